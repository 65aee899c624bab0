/*
 * Names the two-door and four-door body layouts, each with a label that toString returns.
 */
package galsavan.voyolibrary.Enumerations;

public enum DoorConfiguration {
    TwoDoor("Two Door"), FourDoor("Four Door");

    public String label;

    DoorConfiguration(String _label){
        this.label = _label;
    }

    public String toString(){
        return this.label;
    }
}
