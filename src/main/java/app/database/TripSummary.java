/*
 * Trip information that, when visited, is saved through the database's storeTripInfoStart.
 */
package app.database;

import galsavan.voyolibrary.TripInformation;

public class TripSummary extends TripInformation implements Visitable {

    public TripSummary() {}

    @Override
    public void accept(final DeviceDatabase database) {
        database.storeTripInfoStart(this);
    }

}
