/*
 * Names the states of a request with codes 1 to 4; fromInt and getInt convert between code and
 * constant.
 */
package galsavan.voyolibrary.Enumerations;

public enum RequestStatus {

    NEW(1),
    VIEWED(2),
    ACCEPTED(3),
    REJECTED(4),

    ;

    public final int code;

    RequestStatus (int _code)
    {
        this.code = _code;
    }

    public static RequestStatus fromInt(int _val) {
        switch (_val)
        {
            case 1:
                return RequestStatus.NEW;
            case 2:
                return RequestStatus.VIEWED;
            case 3:
                return RequestStatus.ACCEPTED;
            // Every value other than 1, 2 or 3, including 0 and negatives, maps to REJECTED, so
            // fromInt never returns null.
            default:
                return RequestStatus.REJECTED;
        }
    }

    public int getInt(){
        return this.code;
    }
}
