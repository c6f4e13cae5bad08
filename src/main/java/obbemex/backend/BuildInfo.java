package obbemex.backend;

/**
 * When the program was built; FertRecApp sets it at start and the report shows it.
 */
public final class BuildInfo {
    public static String buildTime = "";

    private BuildInfo() {
    }
}
