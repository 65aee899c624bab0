package galsavan.voyolibrary.Enumerations;

/**
 * Enumeration of supported units of measure for volume values.
 *
 */
public enum LiquidVolumeUnits {
    /**
     * Units of measure for liquid volume values.
     */
    Liters, Gallons
}
