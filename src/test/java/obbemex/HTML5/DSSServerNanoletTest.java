/*
 * Starts the NanoHTTPD server once for the whole class and checks it over real HTTP. It covers the
 * start page and the static files it serves. It also checks that a sub request's repeated p values
 * reach the backend in order, and that the backend keeps its state after an unknown command.
 */
package obbemex.HTML5;

import fi.iki.elonen.NanoHTTPD;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DSSServerNanoletTest {
    private static DSSServerNanolet server;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the server is built, so ServerUtil.init puts the data folder, and with it the
        // database file, in a new temporary folder on each run.
        System.setProperty("nerch.data", Files.createTempDirectory("nerch").toString());
        server = new DSSServerNanolet();
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The answer's content type, then its body. */
    private static String[] get(final String path) throws Exception {
        // contextURL ends in /NERCH, so swapping that for path reaches any file on the same host
        // and port.
        final HttpURLConnection connection = (HttpURLConnection) new URL(DSSServerNanolet.contextURL.replace("/NERCH", path))
                .openConnection();
        // The \A delimiter makes next() return the whole body. An empty body has no token, so ""
        // is returned instead.
        try (InputStream in = connection.getInputStream(); Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new String[] {connection.getContentType(), body.hasNext() ? body.next() : ""};
        }
    }

    @Test
    public void servesThePageAndItsFiles() throws Exception {
        final String[] page = get("/NERCH");
        assertTrue(page[1].matches("(?s).*DRYcode\\.js\\?v=\\d+.*"));
        assertEquals("application/javascript", get("/DRYcode.js")[0]);
        assertTrue(get("/jquery.min.js")[1].contains("jQuery"));
        // getInputStream throws on an error status, so these pass only while unknown paths get an
        // empty body with no error code.
        assertEquals("", get("/index.php")[1]);
        assertEquals("", get("/missing.js")[1]);
    }

    @Test
    public void answersRequestsWithTheirValuesInOrder() throws Exception {
        get("/NERCH?type=sub&doWhat=setCurrentNM&p=Juan&p=6&p=20&p=2&p=&p=3&p=1&p=10");
        final String[] answer = get("/NERCH?type=sub&doWhat=loadFromBackendCurrentNM");
        assertEquals("text/html;charset=utf-8", answer[0]);
        assertTrue(answer[1].contains("'Juan'") && answer[1].contains("'5.58'"));
        // An unknown doWhat gives an empty answer, and the plan stored just before it is still
        // there afterwards.
        assertEquals("", get("/NERCH?type=sub&doWhat=noSuchThing&p=1")[1]);
        assertTrue(get("/NERCH?type=sub&doWhat=loadFromBackendCurrentNM")[1].contains("'Juan'"));
    }
}
