/*
 * Declares CoordinateRect as an empty class with no fields or methods.
 */
package galsavan.voyolibrary;

public class CoordinateRect {
}
