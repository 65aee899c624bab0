/*
 * A trip-to-aggregate link that, when visited, is stored in the database first and only then
 * reported to the VoyoAPI instance through onRecordUpdate.
 */
package app.database;

import java.util.List;

import galsavan.voyolibrary.VoyoAPI;

public class TripToAggregate extends TripAggregateLink {

    public TripToAggregate(long id, long type, long aggregate, int value) {
        super(id, type, aggregate, value);
    }

    public TripToAggregate(List<Integer> raw) {
        super(raw);
    }

    @Override
    public String toString() {
        return "TripToAggregate {trip=" + tripID + ", agg=" + aggregate + "}";
    }

    @Override
    public void accept(final DeviceDatabase database) {
        database.storeTripToAggregate(this);
        VoyoAPI.getInstance().onRecordUpdate(this);
    }
}
