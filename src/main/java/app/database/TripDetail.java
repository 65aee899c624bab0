/*
 * Trip information that, when visited, is saved through the database's storeTripCompleted.
 */
package app.database;

import galsavan.voyolibrary.TripInformation;

public class TripDetail extends TripInformation implements Visitable {

    public TripDetail(){
    }
    @Override
    public void accept(final DeviceDatabase database) {
        database.storeTripCompleted(this);
    }

}
