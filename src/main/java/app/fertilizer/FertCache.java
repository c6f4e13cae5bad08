package app.fertilizer;

import obbemex.backend.Backend;
import obbemex.util.ServerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The saved values: a properties file in the data folder, so settings outlive the program.
 */
public final class FertCache extends Properties {
    private static final long serialVersionUID = 1L;
    private final transient File file = new File(ServerUtil.dataFolder(), "values.properties");

    /** Reads the file where an earlier run saved one; backend is the owner the values go to. */
    public FertCache(final Backend backend) {
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                load(in);
            } catch (final IOException ex) {
                System.out.println("saved values not read: " + ex);
            }
        }
    }

    public synchronized void save() {
        try (OutputStream out = new FileOutputStream(file)) {
            store(out, "saved values");
        } catch (final IOException ex) {
            System.out.println("values not saved: " + ex);
        }
    }
}
