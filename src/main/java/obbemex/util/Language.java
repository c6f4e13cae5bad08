package obbemex.util;

import obbemex.backend.Backend;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarEntry;

/**
 * The texts of one locale, and the [..] tokens that answers and tables carry.
 */
public final class Language {
    private static final String FOLDER = "obbemex/util/lang/";
    private final Backend backend;
    private final Properties texts = new Properties();

    public Language(final Backend backend) {
        this.backend = backend;
        setLocale("en");
    }

    /** Loads the locale's file; English where no file of that name is shipped. */
    public void setLocale(final String locale) {
        try (Reader in = new InputStreamReader(ServerUtil.openResource(
                "/" + FOLDER + (locales().contains(locale) ? locale : "en") + ".properties"), StandardCharsets.UTF_8)) {
            texts.clear();
            texts.load(in);
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** The locales shipped: the names of the files in the language folder, from a jar or a folder. */
    public static List<String> locales() {
        final List<String> names = new ArrayList<String>();
        try {
            final URL url = Language.class.getResource("/" + FOLDER);
            if (url.getProtocol().equals("jar")) {
                for (final JarEntry entry : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                    if (entry.getName().startsWith(FOLDER) && entry.getName().endsWith(".properties")) {
                        names.add(entry.getName().substring(FOLDER.length()).replace(".properties", ""));
                    }
                }
            } else {
                for (final String file : new File(url.toURI()).list()) {
                    names.add(file.replace(".properties", ""));
                }
            }
        } catch (final IOException | URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Resolves the tokens innermost first: [key] the locale's text, [x:text] and [mk:text] the text,
     * [str_prop:key] and [num_propPoint2:key] a value, [iif:a:b:yes:no]. A token it does not know
     * stays as it is, so a script's own brackets pass.
     */
    public String translate(final String text) {
        final StringBuilder out = new StringBuilder(text.length());
        final Deque<Integer> open = new ArrayDeque<Integer>();
        for (final char c : text.toCharArray()) {
            if (c == ']' && !open.isEmpty()) {
                final int start = open.pop();
                final String resolved = resolve(out.substring(start + 1));
                if (resolved != null) {
                    out.setLength(start);
                    out.append(resolved);
                    continue;
                }
            } else if (c == '[') {
                open.push(out.length());
            }
            out.append(c);
        }
        return out.toString();
    }

    private String resolve(final String token) {
        final int colon = token.indexOf(':');
        final String kind = colon < 0 ? "" : token.substring(0, colon), rest = token.substring(colon + 1);
        if (kind.equals("x") || kind.equals("mk")) {
            return rest;
        } else if (kind.equals("str_prop")) {
            return backend.getString(rest);
        } else if (kind.equals("num_propPoint2")) {
            return String.format(Locale.ROOT, "%.2f", backend.getFloat(rest));
        } else if (kind.equals("iif")) {
            final String[] parts = rest.split(":", 4);
            return parts[0].equals(parts[1]) ? parts[2] : parts[3];
        }
        return texts.getProperty(token);
    }
}
