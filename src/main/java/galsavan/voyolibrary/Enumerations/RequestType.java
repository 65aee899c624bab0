/*
 * Distinguishes a request for access, code 0, from a grant of access, code 1.
 */
package galsavan.voyolibrary.Enumerations;

public enum RequestType {

    REQUEST_ACCESS(0),
    GRANT_ACCESS(1)

    ;


    public final int code;

    RequestType (int _code)
    {
        this.code = _code;
    }

    public static RequestType fromInt (int _val) {
        switch (_val)
        {
            case 0:
                return RequestType.REQUEST_ACCESS;

            // Any value other than 0 is read as GRANT_ACCESS, so 2 or -1 give GRANT_ACCESS too.
            case 1:
            default:
                return RequestType.GRANT_ACCESS;
        }
    }

    public int getInt(){
        return this.code;
    }
}
