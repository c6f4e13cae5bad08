package obbemex.backend;

/**
 * Position source that an Android shell hands to DSSServerNanolet.main_.
 */
public interface GPS {
    /** Latitude and longitude in degrees. */
    double[] position();
}
