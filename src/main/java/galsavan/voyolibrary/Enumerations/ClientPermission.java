/*
 * Lists the permissions a client can be granted, each with a numeric code from 0 to 14 and a
 * readable description. fromID maps a code back to its constant, and getID and getDescription
 * return the two fields.
 */
package galsavan.voyolibrary.Enumerations;

public enum ClientPermission {

    FULL_CONTROL(0,"Full Control (devices, trips, and user account)"),
    RAW_PARAMETER_GROUPS(1, "View raw parameter groups"),
    LOCAL_PARAMETERS(2, "Request/view local parameters"),
    LOCK_UNLOCK(3, "Lock/unlock vehicle(s)"),
    OPEN_TRUNKS(4, "Open vehicle trunk(s)"),
    VIEW_LOCATIONS(5, "View current vehicle location(s)"),

    VIEW_TRIPS(6, "View historical trip/event data"),
    MANAGE_TRIPS(7, "Manage historical trip/event data"),
    VIEW_ACCOUNT(8, "View user account information"),
    MANAGE_ACCOUNT(9, "Manage user account information"),
    VIEW_CONNECTIONS(10, "View user account connections"),
    MANAGE_CONNECTIONS(11, "Manage user account connections"),
    VIEW_DTCS(12, "View Diagnostic Trouble Codes (DTCs)"),
    CLEAR_DTCS(13, "Clear Diagnostic Trouble Codes (DTCs)"),
    IMMOBILIZER(14, "Control vehicle immobilizer(s)");

    public final int permissionCode;
    public final String description;

    ClientPermission(int _permissionCode, String _description) {
        this.permissionCode = _permissionCode;
        this.description = _description;
    }

    /**
     * Searches values() in declaration order and returns the first constant whose code matches;
     * the codes are distinct, so at most one can match.
     */
    public static ClientPermission fromID (int _id){
        for (ClientPermission x : ClientPermission.values())
            if (x.permissionCode == _id)
                return x;
        // An unknown code, such as 15 or -1, ends here with null, so callers must check the result
        // before use.
        return null;
    }

    public int getID(){
        return this.permissionCode;
    }

    public String getDescription(){
        return this.description;
    }
}
