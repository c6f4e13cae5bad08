/*
 * Stand-in for the analytics server, which is outside this program. It takes the tables that a
 * report uploads (a POST: one tab-separated line a row, the table's name first), numbers each
 * upload as a new entry, puts that number in place of "[entry no]", keeps the rows and prints them.
 * Start it with: java stubs/analytics/AnalyticsReceiver.java PORT
 */
package analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class AnalyticsReceiver {
    /** Every row received, with its entry number. */
    public final List<String> rows = new ArrayList<String>();
    private final HttpServer server;
    private int entries;

    public AnalyticsReceiver(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::receive);
        server.start();
    }

    private synchronized void receive(final HttpExchange exchange) throws IOException {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
        }
        final String entry = String.valueOf(++entries);
        for (final String line : new String(body.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            if (!line.isEmpty()) {
                rows.add(line.replace("[entry no]", entry));
                System.out.println(rows.get(rows.size() - 1));
            }
        }
        final byte[] answer = entry.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        new AnalyticsReceiver(Integer.parseInt(args[0]));
        System.out.println("analytics receiver on http://localhost:" + args[0] + "/");
    }
}
