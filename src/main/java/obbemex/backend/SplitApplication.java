package obbemex.backend;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * One application of fertilizer, some days after sowing or transplanting. The class also keeps the
 * fertilizer databases by name and the one that queries use.
 */
public final class SplitApplication {
    public static final Map<String, Connection> registry = new HashMap<String, Connection>();
    static Connection current;

    public int das;
    private Fertilizer[] ferts = new Fertilizer[0];
    /** N, P and K in kg/ha as of the last finishSplit. */
    float[] totals = new float[3];

    public SplitApplication(final int das) {
        this.das = das;
    }

    /** Makes the registered database of that name the one that queries use. */
    public static void select(final String name) {
        current = registry.get(name);
    }

    public void setDas(final int das) {
        this.das = das;
    }

    public Fertilizer[] getFerts() {
        return ferts;
    }

    public void setFerts(final Fertilizer[] ferts) {
        this.ferts = ferts;
    }

    public void clearFerts() {
        ferts = new Fertilizer[0];
        finishSplit();
    }

    /** Totals the list, once it is complete. */
    public void finishSplit() {
        totals = Fertilizer.orgNutrients(ferts);
    }
}
