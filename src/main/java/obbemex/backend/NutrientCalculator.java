package obbemex.backend;

import java.util.Arrays;

/**
 * The local weight and area units. The first of each list is taken for an unknown name.
 */
public final class NutrientCalculator {
    public static final String[] WEIGHTS = {"kg", "t", "jin", "bag"};
    /** kg per weight unit. */
    private static final float[] KG = {1, 1000, 0.5f, 50};
    public static final String[] AREAS = {"ha", "mu", "acre"};
    /** ha per area unit. */
    private static final float[] HA = {1, 1 / 15f, 0.404686f};

    public String weightUnit;
    public float weightFactor;
    public String areaUnit;
    public float areaFactor;

    public NutrientCalculator(final String weight, final String area, final Backend backend) {
        update(weight, area, backend);
    }

    /** Takes the units and gives their factors to the conversions as locWeightConversion and locAreaConversion. */
    public void update(final String weight, final String area, final Backend backend) {
        final int w = Math.max(0, Arrays.asList(WEIGHTS).indexOf(weight)), a = Math.max(0, Arrays.asList(AREAS).indexOf(area));
        weightUnit = WEIGHTS[w];
        weightFactor = KG[w];
        areaUnit = AREAS[a];
        areaFactor = HA[a];
        backend.setValues("locWeightConversion", weightFactor, "locAreaConversion", areaFactor);
    }
}
