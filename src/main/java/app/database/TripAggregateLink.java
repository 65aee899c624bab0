package app.database;

import java.util.List;

import galsavan.voyolibrary.Server.ParseHelper;

/**
 * The type is kept in the upper 32 bits of aggregate and the aggregate ID in the lower bits.
 * Base of TripToAggregate and AlertToAggregate; tripID holds the trip or alert id.
 */
public abstract class TripAggregateLink implements Visitable {

    public long type;
    public long tripID;
    public long aggregate;
    public int value;

    public TripAggregateLink(long id, long type, long aggregate, int value) {
        this.tripID = id;
        this.type = type;
        // For example, type 64 and aggregate 5 give (64<<32)+5. A negative aggregate would borrow
        // from the type bits.
        this.aggregate = (type << 32);
        this.aggregate += aggregate;
        this.value = value;
    }

    /**
     * Layout: trip ID in entries 0 to 3, type in 4, aggregate in 5 to 8, value in 9 to 12.
     */
    public TripAggregateLink(List<Integer> raw) {
        tripID     = ParseHelper.multInt(0, 4, raw);

        type       = raw.get(4).intValue();
        // The type is a long here, so shifting by 32 moves it into the upper half; shifting an int
        // by 32 would leave it unchanged.
        aggregate  = type << 32;
        aggregate += ParseHelper.multInt(5, 4, raw);
        value      = ParseHelper.multInt(9, 4, raw);
    }

    /**
     * Returns the packed value with the type included; the plain aggregate ID is the lower 32
     * bits.
     */
    public long getAggregate() {
        return aggregate;
    }

    public long getTripID() {
        return tripID;
    }

    public int getValue() {
        return value;
    }
}
