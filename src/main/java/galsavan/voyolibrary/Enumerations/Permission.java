/*
 * Names access levels with codes 1 to 4; fromInt converts a value back and getInt returns the
 * code.
 */
package galsavan.voyolibrary.Enumerations;

public enum Permission {

    ADMIN(1),
    USER(2),
    REQUESTING(3),
    DENIED(4);

    public final int code;

    Permission(int _code)
    {
        this.code = _code;
    }

    public static Permission fromInt(int _val){
        // Only the low four bits are matched, so 0x12 gives USER; 0, 4 and 5 to 15 all give
        // DENIED.
        switch (_val & 0xF)
        {
            case 1:
                return Permission.ADMIN;
            case 2:
                return Permission.USER;
            case 3:
                return REQUESTING;
            default:
                return Permission.DENIED;
        }
    }

    public int getInt(){
        return this.code;
    }

}
