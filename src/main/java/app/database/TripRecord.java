/*
 * Trip information that, when visited, is saved through the database's storeTripUpdate.
 */
package app.database;

import galsavan.voyolibrary.TripInformation;

public class TripRecord extends TripInformation implements Visitable {

    public TripRecord() {}

    @Override
    public void accept(final DeviceDatabase database) {
        database.storeTripUpdate(this);
    }

}
