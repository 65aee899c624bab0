/*
 * Names the connection states, each with a display label that toString returns; there is no
 * numeric code, only declaration order.
 */
package galsavan.voyolibrary.Enumerations;

public enum ConnectionState {
    INITIALIZING("Initializing"),
    CONNECTED("Connected"),
    IN_RANGE("In Range"),
    CONNECTING("Connecting"),
    DISCONNECTED("Disconnected"),
    FAILED("Failed")
    ;

    public String label;

    ConnectionState(String _label){
        this.label = _label;
    }

    public String toString(){
        return this.label;
    }
}
