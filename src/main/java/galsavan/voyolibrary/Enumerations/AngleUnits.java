/*
 * Names the three units in which angle values can be expressed.
 */
package galsavan.voyolibrary.Enumerations;

public enum AngleUnits {
    Radians, Rotations, Degrees
}
