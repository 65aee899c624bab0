/*
 * Links an alert to an aggregate as a TripAggregateLink; a DeviceDatabase visit stores it and then
 * passes it to the VoyoAPI instance's crash-event handler.
 */
package app.database;

import java.util.ArrayList;

import galsavan.voyolibrary.VoyoAPI;

public class AlertToAggregate extends TripAggregateLink {
    public AlertToAggregate(long alertId, long type, long aggregate, int value) {
        super(alertId, type, aggregate, value);
    }

    public AlertToAggregate(ArrayList<Integer> ints){
        super(ints);
    }

    @Override
    public void accept(DeviceDatabase database){
        database.storeAlertToAggregate(this);
        VoyoAPI.getInstance().onCrashEvent(this);
    }

    @Override
    public String toString(){
        return "AlertToAggregate {alert=" + getTripID() + ", agg=" + getAggregate()+"}";
    }
}
