package obbemex.backend;

import java.util.Locale;

/**
 * Number formats of the recommendation's figures.
 */
public final class CalcEngine {

    public CalcEngine(final Backend backend) {
    }

    /** A yield in t/ha with one decimal. */
    public String formatYield(final float yield) {
        return String.format(Locale.ROOT, "%.1f", yield);
    }
}
