/*
 * Names the aggregation periods, each with a code and a label for toString. getID adds 0x40 to the
 * code for device aggregates, and fromID reads the code back from an ID.
 */
package galsavan.voyolibrary.Enumerations;

public enum AggregateType {

    DAILY(0, "Daily"),
    WEEKLY(1, "Weekly"),
    MONTHLY(2, "Monthly"),
    YEARLY(3, "Yearly"),
    LIFETIME(4, "Lifetime")

    ;

    public String displayName;
    public int typeCode;

    AggregateType(int _typeCode, String _displayName)
    {
        this.typeCode = _typeCode;
        this.displayName = _displayName;
    }

    public static AggregateType fromID(long _id) {
        for(AggregateType type : AggregateType.values()) {
            // Only the low four bits count, so 0x42 and 2 both give MONTHLY; codes 5 to 15 give
            // null.
            if (type.typeCode == (_id & 0xF)) return type;
        }
        return null;
    }

    public String toString()
    {
        return this.displayName;
    }

    public int getID(IdentifierType _type){
        if (_type == IdentifierType.DEVICE){
            return this.typeCode + 0x40;
        }
        return this.typeCode;
    }





}
