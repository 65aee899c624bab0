/*
 * Describes a subscription to one vehicle parameter, given by a VehicleParamID, with a maximum
 * rate and a period that can be changed after construction; as a VoyoNotifier it delivers
 * VehicleParameter values, tagged with the VoyoDevice, to registered callbacks.
 */
package galsavan.voyolibrary;

import galsavan.voyolibrary.Enumerations.VehicleParamID;
import galsavan.voyolibrary.Helpers.MyLog;

public class LocalParameterRequest extends VoyoNotifier<VehicleParameter, VoyoDevice> {
    public static final String LOG_TAG = "LocalParameterRequest";
    public final VehicleParamID paramID;
    public int maxRate;
    public int period;

    public LocalParameterRequest(VehicleParamID paramID, int rate, int period) {
        this.maxRate = rate;
        this.period = period;
        this.paramID = paramID;
    }

    public void setRateAndPeriod(int rate, int period) {
        this.maxRate = rate;
        this.period = period;
    }

    public int getMaxRate() {
        return this.maxRate;
    }

    public int getPeriod() {
        return this.period;
    }

    public VehicleParamID getParamID() {
        return this.paramID;
    }

    public int getLocalParamID() {
        // Maps the parameter to its local numeric id through VehicleParamID.
        return paramID.getLocalID();
    }

    @Override
    public void callbackAdded(VoyoCallback<VehicleParameter, VoyoDevice> callback) {
        MyLog.d(LOG_TAG, "Callback added");
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LocalParameterRequest)) {
            return false;
        }
        LocalParameterRequest request = (LocalParameterRequest) other;
        // Equality uses only paramID identity, ignoring rate and period, so a list lookup finds
        // the existing request for a parameter.
        if (request.paramID == this.paramID) {
            return true;
        }
        return false;
    }
}
