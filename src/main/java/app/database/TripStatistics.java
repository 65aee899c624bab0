/*
 * Decodes a fixed vehicle record from a server integer list: model id, year range, vehicle id and
 * eight image ids. When visited, it passes every field unchanged to storeVehicle; toString shows
 * only the model id.
 */
package app.database;

import java.util.List;

import galsavan.voyolibrary.Server.ParseHelper;

public class TripStatistics implements Visitable {

    public int modelId;
    public int minYear;
    public int maxYear;
    public int vehicleId;
    public int obdImageId;
    public int fuseImageId;
    public int preImmobilizerImageId;
    public int postImmobilizerImageId;
    public int preSapImageId;
    public int postSapImageId;
    public int preSsImageId;
    public int postSsImageId;

    /**
     * Fixed layout: 12 fields in 44 entries, 4-entry ints except minYear and maxYear at 2 entries
     * each.
     */
    public TripStatistics(List<Integer> raw) {
        // Offsets run back to back, each field starting where the previous one ended. minYear uses
        // 4–5 and maxYear uses 6–7, so changing any width shifts every later offset.
        modelId = ParseHelper.multInt(0, 4, raw);
        minYear = ParseHelper.multInt(4, 2, raw);
        maxYear = ParseHelper.multInt(6, 2, raw);
        vehicleId = ParseHelper.multInt(8, 4, raw);
        obdImageId = ParseHelper.multInt(12, 4, raw);
        fuseImageId = ParseHelper.multInt(16, 4, raw);
        preImmobilizerImageId = ParseHelper.multInt(20, 4, raw);
        postImmobilizerImageId = ParseHelper.multInt(24, 4, raw);
        preSapImageId = ParseHelper.multInt(28, 4, raw);
        postSapImageId = ParseHelper.multInt(32, 4, raw);
        preSsImageId = ParseHelper.multInt(36, 4, raw);
        postSsImageId = ParseHelper.multInt(40, 4, raw);
    }

    @Override
    public void accept(final DeviceDatabase database) {
        // All twelve arguments are ints, so a swapped position would still compile; the order must
        // follow storeVehicle's parameters.
        database.storeVehicle(modelId, minYear, maxYear, vehicleId, obdImageId, fuseImageId,
                preImmobilizerImageId, postImmobilizerImageId, preSapImageId, postSapImageId,
                preSsImageId, postSsImageId);
    }

    @Override
    public String toString() {
        return TripStatistics.class.getSimpleName() + ": " + modelId;
    }
}
