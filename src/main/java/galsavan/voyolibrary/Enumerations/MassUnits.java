package galsavan.voyolibrary.Enumerations;

/**
 * Enumeration of supported units of measure for mass values.
 *
 */
public enum MassUnits {
    /**
     * Units of measure for mass values.
     */
    Kilograms, Pounds
}
