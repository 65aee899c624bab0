/*
 * Names the relay packages, each with a label that getRelayPackages returns; toString still gives
 * the constant name.
 */
package galsavan.voyolibrary.Enumerations;

public enum RelayPackages {

    Immobilization("Immobilization"),
    StopAtPark("Stop At Park"),
    StartStop("Start Stop")

    ;

    public String label;

    RelayPackages(String _label)
    {
        this.label = _label;
    }

    public String getRelayPackages(){
        return this.label;
    }
}
