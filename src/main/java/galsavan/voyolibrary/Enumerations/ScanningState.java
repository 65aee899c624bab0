/*
 * Lists the scanner modes, each flagged as actively scanning or not and labelled for toString.
 */
package galsavan.voyolibrary.Enumerations;

/**
 * The supported states/modes for the scanner to operate in.
 *
 */
public enum ScanningState {
    UNINITIALIZED(false, "Uninitialized"),

    NOT_SCANNING(false,"Idle"),
    PROMISCUOUS(true,"Scanning (Any)"),
    SELECTIVE(true,"Scanning (Selective)"),
    LOCKED_ON(true,"Scanning (Single Device)"),

    DISABLED(false, "Disabled"),
    ERROR(false, "Error");

    public final String description;
    public final boolean scanning;

    ScanningState(boolean _scanning, String _description) {
        this.description = _description;
        this.scanning = _scanning;
    }

    public String toString(){
        return this.description;
    }

    /**
     * Only PROMISCUOUS, SELECTIVE and LOCKED_ON report true; the uninitialized, idle, disabled and
     * error states report false.
     */
    public boolean isScanning(){ return this.scanning; }


}
