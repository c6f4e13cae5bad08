package obbemex.HTML5;

/**
 * The servlet host's side of an online deployment: realPath is the folder it keeps the database
 * in. The embedded server leaves it null, which ServerUtil.init reads as "not online".
 */
public final class DSSServer {
    public static String realPath;

    private DSSServer() {
    }
}
