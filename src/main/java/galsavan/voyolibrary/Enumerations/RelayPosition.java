package galsavan.voyolibrary.Enumerations;

/**
 * Informational enumeration for the relay box configuration, for each relay; it specifies the location
 * of that relay in the harness/circuit.
 *
 */
public enum RelayPosition {

    /**
     * Indicates that the relay is in the EFI circuit
     */
    EFI,
    /**
     * Indicates that the relay is in the starter circuit
     */
    Starter,
    /**
     * Indicates that the relay position is unknown
     */
    Unknown

}
