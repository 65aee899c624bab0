/*
 * Names five vehicle states, each carrying a display label that toString returns in place of the
 * constant name, so OFF prints as "Off".
 */
package galsavan.voyolibrary.Enumerations;

/**
 * Possible states for the vehicle.
 */


public enum VehicleState {
    OFF ("Off"), 
    KEY_ON ("Key On"), 
    ENGINE_RUNNING ("Engine Running"),
    MOVING ("Moving"),
    ENGINE_OFF ("Engine Off");


    public String description;
    
    VehicleState (String description){
        this.description = description;
    }
    
    @Override
    public String toString (){
        return description;
    }
}
