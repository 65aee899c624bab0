package galsavan.voyolibrary.Enumerations;

/**
 * Enumeration of supported units of measure for distance values.
 *
 */
public enum DistanceUnits {
    /**
     * Units of measure for distance values.
     */
    Kilometers, Miles
}
