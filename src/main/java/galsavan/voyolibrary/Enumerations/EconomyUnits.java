package galsavan.voyolibrary.Enumerations;

/**
 * Enumeration of supported units of measure for economy values.
 *
 */
public enum EconomyUnits {
    /**
     * Units of measure for fuel economy values.
     */
    LitersPerKilometer, MilesPerGallon, LitersPerHundredKilometers
}
