package app.database;

import java.util.List;

import galsavan.voyolibrary.Server.ParseHelper;

public class TripStatistics implements Visitable {

    public int tripId;
    public int mode;
    public int version;
    public int startTime;
    public int endTime;
    public int maxSpeed;
    public int avgSpeed;
    public int distance;
    public int fuel;
    public int hardBrakes;
    public int hardAccels;
    public int idleTime;

    /**
     * Fixed layout: 12 fields in 44 entries, 4-entry ints except mode and version at 2 entries
     * each.
     */
    public TripStatistics(List<Integer> raw) {
        tripId = ParseHelper.multInt(0, 4, raw);
        mode = ParseHelper.multInt(4, 2, raw);
        version = ParseHelper.multInt(6, 2, raw);
        startTime = ParseHelper.multInt(8, 4, raw);
        endTime = ParseHelper.multInt(12, 4, raw);
        maxSpeed = ParseHelper.multInt(16, 4, raw);
        avgSpeed = ParseHelper.multInt(20, 4, raw);
        distance = ParseHelper.multInt(24, 4, raw);
        fuel = ParseHelper.multInt(28, 4, raw);
        hardBrakes = ParseHelper.multInt(32, 4, raw);
        hardAccels = ParseHelper.multInt(36, 4, raw);
        idleTime = ParseHelper.multInt(40, 4, raw);
    }

    @Override
    public void accept(final DeviceDatabase device) {
        device.storeVehicle(tripId, mode, version, startTime, endTime, maxSpeed, avgSpeed, distance,
                fuel, hardBrakes, hardAccels, idleTime);
    }

    @Override
    public String toString() {
        return TripStatistics.class.getSimpleName() + ": " + tripId;
    }
}
