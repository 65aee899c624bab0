package galsavan.voyolibrary.Enumerations;

/**
 * Enumeration of supported units of measure for speed values.
 *
 */
public enum SpeedUnits {
    /**
     * Speed units: metres per second, kilometres per hour and miles per hour.
     */
    mps, kph, mph
}
