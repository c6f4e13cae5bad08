/*
 * Runs an embedded NanoHTTPD server for the web app on a port fixed when the class loads, and
 * answers each request in serve. A bare /NERCH request returns the main page, and a path with a
 * dot returns a packaged resource when its extension has a known MIME type. A /NERCH request with
 * parameters goes to a FertRecApp store, whose answer becomes an HTML response or a report
 * download. The two entry points differ only in that main_ first hands device services to Backend
 * statics.
 */
package obbemex.HTML5;

import app.store.FertRecApp;
import obbemex.backend.GPS;
import obbemex.backend.Backend;
import obbemex.util.AndroidRepCopier;
import obbemex.util.RequestData;
import obbemex.util.SMS;
import obbemex.util.ServerUtil;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

/**
 * Embedded HTTP server for the web app and its requests.
 */
public class DSSServerNanolet extends NanoHTTPD {
    /**
     * Keys are lowercase extensions with their dot, matching the lowercased suffix taken in serve;
     * a resource whose extension is not listed here is never served.
     */
    private final static HashMap<String, String> mimeTypes=new HashMap<String, String>();
    private FertRecApp store = new FertRecApp();
    /**
     * Static, so it is set once at class load, and every instance and contextURL use the same
     * port.
     */
    private static int port = ServerUtil.freePort(9001);
    public static String contextURL=null;
    public DSSServerNanolet() {
        super(port);
        // Each construction rewrites this to the address of this port plus the app path.
        contextURL="http://localhost:"+port+"/NERCH";
    }

    static {
        mimeTypes.put(".js", "application/javascript");
        mimeTypes.put(".svg", "image/svg+xml");
        mimeTypes.put(".png", "image/png");
        mimeTypes.put(".css", "text/css");
        mimeTypes.put(".xml", "text/xml");
        mimeTypes.put(".html", "text/html");
        mimeTypes.put(".txt", "text/plain");
        mimeTypes.put(".ttf", "application/x-font-ttf");
        mimeTypes.put(".eot", "application/vnd.ms-fontobject");
        mimeTypes.put(".woff", "application/x-font-woff");
        mimeTypes.put(".woff2", "application/x-font-woff");
    }
    public static void main(final String[] args) {
        try {
            ServerUtil.debug = false;
            // not a daemon: the listener keeps the program up after main returns
            new DSSServerNanolet().start(SOCKET_READ_TIMEOUT, false);

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Stores the copier, SMS and GPS hooks in Backend before starting, so they are in place before
     * any request reaches the store.
     */
    public static void main_(final AndroidRepCopier copier,final SMS sm,final GPS gps){
    	try {
            ServerUtil.debug = false;
            Backend.copier=copier;
            Backend.sms=sm;
            Backend.gps=gps;
            new DSSServerNanolet().start(SOCKET_READ_TIMEOUT, false);

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }    

    @Override
    @SuppressWarnings("deprecation")
    public Response serve(final IHTTPSession session) {
        if (Method.PUT.equals(session.getMethod()) || Method.POST.equals(session.getMethod())) {
            try {
                // The body must be read before its parameters are available; if reading fails, the
                // request gets no response object.
                session.parseBody(new HashMap<String, String>());
            } catch (final Exception ioe) {
                return null;
            }

        }

        final String uri = session.getUri();
        try {
            if (uri == null) {
                return null;
            } else {
                if (uri.equals("/NERCH") && session.getParms().isEmpty()) {

                    final long time = new Date().getTime();
                    // use the stored page unless the store answers with the key itself
                    String html = store.lookup("cache");
                    if (html.equals("cache")) {
                        html = ServerUtil.readResource("/obbemex/HTML5/index.html");
                    }
                    // The millisecond timestamp makes the script URL differ on each load, so the
                    // browser fetches DRYcode.js afresh.
                    return newFixedLengthResponse(html.replace("DRYcode.js", "DRYcode.js?v=" + time));
                } else if (uri.contains(".")) {
                    // Takes the suffix from the last dot, e.g. /js/app.min.js gives .js.
                    final String extension = uri.substring(uri.lastIndexOf("."));
                    final InputStream istream;
                    // "/HTML5res/x.png" is read from "/obbemex/util/HTML5res/x.png"; other paths
                    // are read from under the webapp folder.
                    if(uri.startsWith("/HTML5res/")){
                    	istream = DSSServerNanolet.class.getResourceAsStream("/obbemex/util" + uri);                    	
                    }else{
                    	istream = DSSServerNanolet.class.getResourceAsStream("/obbemex/HTML5/webapp" + uri);
                    }
                    final String contentType = mimeTypes.get(extension.toLowerCase());

                    if (contentType != null && istream != null) {

                    	return newChunkedResponse(Response.Status.OK, contentType, istream);
                    }
                    // A resource found with an unknown type is closed here, and the request falls
                    // through to the empty response below.
                    if (istream != null) {
                        istream.close();
                    }
                    
                } else if (uri.equals("/NERCH") && !session.getParms().isEmpty()) {

                    // An answer with more than one element is sent as a download named
                    // report.html; only the first element is the body.
                    final String answer[] = store.handle(new RequestData(decodeParameters(session.getQueryParameterString()), true));
                    final Response response = newFixedLengthResponse(answer[0]);
                    response.setMimeType("text/html");
                    response.addHeader("Content-Type", "text/html;charset=utf-8");
                    if (answer.length > 1) {
                        response.addHeader("Content-Disposition", "attachment;filename=\"report.html\"");
                    }
					return response;

                }
                // Paths that match no branch, and missing resources, get an empty page.
                return newFixedLengthResponse("");
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        // Reached only after an exception, which is printed, so the session gets no response.
        return null;
    }
}
