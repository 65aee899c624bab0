package galsavan.voyolibrary.Enumerations;

/**
 * Enumeration of supported units of measure for temperature values.
 *
 */
public enum TemperatureUnits {

    /**
     * Units of measure for temperature values.
     */
    Kelvin, Celcius, Fahrenheit
}
