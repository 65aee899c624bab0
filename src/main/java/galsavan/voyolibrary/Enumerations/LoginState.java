/*
 * Names whether a user is logged in or out, with a label that toString returns.
 */
package galsavan.voyolibrary.Enumerations;

public enum LoginState {
    LOGGED_IN("Logged In"),
    LOGGED_OUT("Logged Out")
    ;

    public String label;

    LoginState(String _label){
        this.label = _label;
    }

    public String toString(){
        return this.label;
    }
}
