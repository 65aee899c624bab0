package galsavan.voyolibrary.Enumerations;

/**
 * Enumeration to specify the type of world data.
 *
 */
public enum EventType {
    /**
     * Kinds of world event data.
     */
    Police, Traffic, Hazard, Accident
}
