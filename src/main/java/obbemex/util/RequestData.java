package obbemex.util;

import java.util.List;
import java.util.Map;

/**
 * One request's parameters, each name with its values in order.
 */
public final class RequestData {
    private final Map<String, List<String>> parameters;

    /**
     * decoded: the values arrive already URL-decoded (NanoHTTPD decodes them); the server always
     * passes true, so nothing here decodes again.
     */
    public RequestData(final Map<String, List<String>> parameters, final boolean decoded) {
        this.parameters = parameters;
    }

    /** The first value of name, "" where there is none. */
    public String get(final String name) {
        final String[] values = getArray(name);
        return values.length == 0 ? "" : values[0];
    }

    /** Every value of name in order; empty where there is none. */
    public String[] getArray(final String name) {
        final List<String> values = parameters.get(name);
        return values == null ? new String[0] : values.toArray(new String[0]);
    }
}
