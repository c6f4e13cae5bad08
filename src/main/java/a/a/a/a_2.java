/*
 * Server adapter: NanoHTTPD 2.3.1 (org.nanohttpd:nanohttpd) under the short names that
 * DSSServerNanolet calls. Every member hands on to the NanoHTTPD member named in its comment.
 */
package a.a.a;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public abstract class a_2 extends NanoHTTPD {

    public a_2(final int port) {
        super(port);
    }

    /**
     * start(..): the listener runs on a non-daemon thread, so main returns and the program stays up.
     */
    public void h() throws IOException {
        start(SOCKET_READ_TIMEOUT, false);
    }

    /** Answers one request; null ends it with NanoHTTPD's error answer. */
    public abstract m a(k session);

    @Override
    public Response serve(final IHTTPSession session) {
        final m answer = a(new k(session));
        return answer == null ? null : answer.response;
    }

    /** newFixedLengthResponse: an OK text/html answer. */
    protected m d(final String text) {
        return new m(newFixedLengthResponse(text));
    }

    /** newChunkedResponse. */
    protected m a(final Response.Status status, final String mimeType, final InputStream data) {
        return new m(newChunkedResponse(status, mimeType, data));
    }

    /** decodeParameters: every value of each name, in order. */
    protected Map<String, List<String>> b(final String queryString) {
        return decodeParameters(queryString);
    }

    /** IHTTPSession. */
    public static final class k {
        private final IHTTPSession session;

        k(final IHTTPSession session) {
            this.session = session;
        }

        /** getMethod. */
        public Method c() {
            return session.getMethod();
        }

        /** parseBody. */
        public void a(final Map<String, String> files) throws IOException, ResponseException {
            session.parseBody(files);
        }

        /** getUri. */
        public String f() {
            return session.getUri();
        }

        /** getParms. */
        @SuppressWarnings("deprecation")
        public Map<String, String> d() {
            return session.getParms();
        }

        /** getQueryParameterString. */
        public String e() {
            return session.getQueryParameterString();
        }
    }

    /** Method. */
    public static final class l {
        public static final Method PUT = Method.PUT;
        public static final Method POST = Method.POST;

        private l() {
        }
    }

    /** Response. */
    public static final class m {
        final Response response;

        m(final Response response) {
            this.response = response;
        }

        /** setMimeType. */
        public void b(final String mimeType) {
            response.setMimeType(mimeType);
        }

        /** addHeader. */
        public void a(final String name, final String value) {
            response.addHeader(name, value);
        }

        /** Response.Status. */
        public static final class c_2 {
            public static final Response.Status OK = Response.Status.OK;

            private c_2() {
            }
        }
    }
}
