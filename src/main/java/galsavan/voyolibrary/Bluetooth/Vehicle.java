/*
 * Keeps the latest parameter groups by name and parameters by ID for one OBD device. connect
 * copies the device's serial and VIN and empties both maps. update then stores each received group
 * and its parameters, and a later entry replaces any earlier one with the same key.
 */
package galsavan.voyolibrary.Bluetooth;

import androidx.annotation.Nullable;

import java.util.HashMap;

import galsavan.voyolibrary.Enumerations.VehicleParamID;
import galsavan.voyolibrary.VehicleParameter;
import galsavan.voyolibrary.VehicleParameterGroup;

public class Vehicle {
    public String vin;
    public int serial;

    // Container of parameters and parameter groups
    public HashMap<VehicleParamID, VehicleParameter> paramsById;
    public HashMap<String, VehicleParameterGroup> groupsByName;

    public Vehicle(OBDDevice obd_device) {
        paramsById = new HashMap<>();
        groupsByName = new HashMap<>();
        // connect clears the maps, so they must be created before this call.
        connect(obd_device);
    }

    public void connect(OBDDevice obd_device) {
        serial = obd_device.getSerial();
        vin = obd_device.getVIN();

        // Clear old data
        paramsById.clear();
        groupsByName.clear();
    }

    public void update(VehicleParameterGroup paramGroup) {
        // SAVE DATA
        groupsByName.put(paramGroup.getName(), paramGroup);
        // A parameter that was also in an earlier group is overwritten here, so getParam returns
        // the value from the most recent update.
        for (VehicleParameter param : paramGroup)
            paramsById.put(param.getID(), param);
    }

    @Nullable
    public VehicleParameter getParam(VehicleParamID paramID) {
        return paramsById.get(paramID);
    }

    @Nullable
    public VehicleParameterGroup getParamGroup(String groupName) {
        return groupsByName.get(groupName);
    }

    @Nullable
    public String getVIN() {
        return vin;
    }

    public int getOBDSerial() {
        return serial;
    }

}
