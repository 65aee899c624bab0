package galsavan.voyolibrary.Enumerations;

/**
 * Kinds of unit a vehicle parameter can have, each pointing to the matching units enum.
 */
public enum UnitType {
    /** Used for valueless parameters e.g. doors and locks */
    NA,
    /** Used for valued parameters without any units e.g. percentages and logical counts */
    None,
    /** Used for distance parameters e.g. odometer and range */
    Distance,
    /** Used for liquid volume parameters e.g. tank levels */
    LiquidVolume,
    /** Used for economy parameters e.g. miles per gallon */
    Economy,
    /** Used for mass parameters e.g. weight */
    Mass,
    /** Used for speed parameters e.g. cruise setpoint */
    Speed,
    /** Used for angle parameters e.g. steering wheel */
    Angle,
    /** Used for temperature parameters */
    Temperature;
}
