/*
 * Distinguishes user from device identifiers; opposite swaps one for the other.
 */
package galsavan.voyolibrary.Enumerations;

public enum IdentifierType {
    USER("User"),
    DEVICE("Device")
    ;

    public String label;

    IdentifierType(String _label)
    {
        this.label = _label;
    }

    public static IdentifierType fromAggregateTypeID (int _id){
        // The 0xC0 bits of an aggregate ID decide: 0x42 & 0xC0 = 0x40 gives DEVICE, while 0x02 or
        // 0x82 give USER.
        return ((_id & 0xC0) == 0x40 ? DEVICE : USER);
    }

    public String toString(){
        return this.label;
    }

    public IdentifierType opposite(){
        return (this == USER) ? DEVICE : USER;
    }
}
