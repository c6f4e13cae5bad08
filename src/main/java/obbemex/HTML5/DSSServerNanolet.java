package obbemex.HTML5;

import a.a.a.a_2;

import app.store.FertRecApp;
import obbemex.backend.GPS;
import obbemex.backend.Backend;
import obbemex.util.AndroidRepCopier;
import obbemex.util.RequestData;
import obbemex.util.SMS;
import obbemex.util.ServerUtil;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

/**
 * Embedded HTTP server for the web app and its requests.
 */
public class DSSServerNanolet extends a_2 {
    private final static HashMap<String, String> mimeTypes=new HashMap<String, String>();
    private FertRecApp store = new FertRecApp();
    /**
     * Chosen once at class load, searching from 9001, so every instance and contextURL share the
     * same port.
     */
    private static int port = ServerUtil.freePort(9001);
    public static String contextURL=null;
    public DSSServerNanolet() {
        super(port);
        // Each construction overwrites the static contextURL.
        contextURL="http://localhost:"+port+"/NERCH";
    }

    static {
        // Keys include the leading dot and are lower-case; requests with any other extension get
        // an empty response.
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
            new DSSServerNanolet().h();

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * The static Backend hooks are set before the server starts, so they are in place for the
     * first request.
     */
    public static void main_(final AndroidRepCopier copier,final SMS sm,final GPS gps){
    	try {
            ServerUtil.debug = false;
            Backend.copier=copier;
            Backend.sms=sm;
            Backend.gps=gps;
            new DSSServerNanolet().h();

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }    

    @Override
    public m a(final k session) {
        // For PUT and POST, a failure here ends the request with null.
        if (l.PUT.equals(session.c()) || l.POST.equals(session.c())) {
            try {
                session.a(new HashMap<String, String>());
            } catch (final Exception ioe) {
                return null;
            }

        }

        final String uri = (session.f());
        try {
            if (uri == null) {
                return null;
            } else {
                // The bare page without parameters is matched first; the same path with parameters
                // reaches the third branch, since "/NERCH" has no dot.
                if (uri.equals("/NERCH") && session.d().isEmpty()) {

                    final long time = new Date().getTime();
                    // use the stored page unless the store answers with the key itself
                    String html = store.lookup("cache");
                    if (html.equals("cache")) {
                        html = ServerUtil.readResource("/obbemex/HTML5/index.html");
                    }
                    // The timestamp query makes each page load fetch DRYcode.js afresh rather than
                    // reuse a cached copy.
                    return d(html.replace("DRYcode.js", "DRYcode.js?v=" + time));
                } else if (uri.contains(".")) {
                    String contentType = null;
                    // Takes the text from the last dot, e.g. "/css/site.min.css" gives ".css".
                    final String extension = uri.substring(uri.lastIndexOf("."));
                    InputStream istream=null;
                    // "/HTML5res/x.png" is read from "/obbemex/util/HTML5res/x.png"; other paths
                    // are read from under the webapp folder.
                    if(uri.startsWith("/HTML5res/")){
                    	istream = DSSServerNanolet.class.getResourceAsStream(("/obbemex/util")+(uri));                    	
                    }else{
                    	istream = DSSServerNanolet.class.getResourceAsStream(("/obbemex/HTML5/webapp")+(uri));
                    }
                    contentType = mimeTypes.get(extension.toLowerCase());

                    if (contentType != null && istream != null) {

                    	return a(m.c_2.OK, contentType, istream);
                    }
                    if (istream != null) {
                        istream.close();
                    }
                    
                } else if (uri.equals("/NERCH") && !session.d().isEmpty()) {

                    final String path[] = store.handle(new RequestData(b(session.e()), true));
                    final m response = d(path[0]);
                    response.b("text/html");
                    response.a("Content-Type", "text/html;charset=utf-8");
                    // A second element marks the result as a download named report.html.
                    if (path.length > 1) {
                        response.a("Content-Disposition", "attachment;filename=\"report.html\"");
                    }
					return response;

                }
                return d("");
            }
        } catch (final Exception exx) {
            exx.printStackTrace();
        }

        // Exceptions are printed and null is returned.
        return null;
    }
}
