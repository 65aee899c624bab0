/*
 * Records which vehicle parameter ids, out of a fixed list, the device has ever reported.
 * buildParamList fills targetParamIds from a range of local ids. Each PARAM_EVER_RECEIVED group is
 * matched to those ids by position, and each value is stored in receivedParams under the id's
 * string. The constructor runs a simulated group of null placeholders, so every resolvable id has
 * a key before any real data arrives. The constructor does not keep the VoyoDevice it is given.
 */
package galsavan.voyolibrary;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import galsavan.voyolibrary.Enumerations.VehicleParamGroupID;
import galsavan.voyolibrary.Enumerations.VehicleParamID;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;

public class DeviceParamControls extends VoyoNotifier<DeviceParamControls, VoyoError> {
    public static final String TAG = "DeviceParamControls";
    /**
     * May hold nulls for local ids that have no VehicleParamID; these keep group positions
     * aligned.
     */
    public ArrayList<VehicleParamID> targetParamIds = new ArrayList<>();
    public HashMap<String, Boolean> receivedParams = new HashMap<>();

    public DeviceParamControls(VoyoDevice _voyoDevice) {
        // Feed a simulated PARAM_EVER_RECEIVED group so every target id gets an entry in the map
        ArrayList<VehicleParameter> placeholders = buildParamList();
        VehicleParameterGroup group = new VehicleParameterGroup(VehicleParamGroupID.PARAM_EVER_RECEIVED, null, placeholders, false);
        handleParamGroup(group, true);
    }

    public void handleParamGroup(VehicleParameterGroup _group, boolean isSimulated) {
        if (_group.getID() == VehicleParamGroupID.PARAM_EVER_RECEIVED) {
            MyLog.v(TAG, "isSimulated is " + isSimulated);
            // The loop stops at the shorter of the group and the target list, and entry idx of the
            // group is taken to describe targetParamIds[idx].
            for (int idx = 0; (idx < _group.size()) && (idx < targetParamIds.size()); idx++) {

                VehicleParamID paramId = targetParamIds.get(idx);
                // A null id skips only this slot, so later entries still line up with their ids.
                if (paramId != null) {
                    String key = paramId.toString();
                    // Placeholder values are null, so the simulated pass stores null for every
                    // key.
                    Boolean value = (Boolean) _group.get(idx).getValue();
                    receivedParams.put(key, value);
                    MyLog.v(TAG, "adding (" + key + ", " + value + ") to the map");
                } else {
                    MyLog.v(TAG, "no param at idx " + idx);
                }
            }
            notifyMeta(VoyoError.SUCCESS);
        } else {
            MyLog.v(TAG, "paramEverReceived param2 null since this is some other message");
        }
    }

    /**
     * Returns null both for ids never in the target list and for ids that have only a placeholder
     * entry.
     */
    public Boolean paramReceived(@NonNull VehicleParamID _param) {
        return receivedParams.get(_param.toString());
    }


    public ArrayList<VehicleParamID> getTargetParamIds() {
        ArrayList<VehicleParamID> retval = new ArrayList<>();
        for (int idx = 0; idx < targetParamIds.size(); idx++) {
            VehicleParamID paramId = targetParamIds.get(idx);
            if (paramId != null) {
                retval.add(paramId);
            }
        }
        return retval;
    }

    public ArrayList<Pair<String, Boolean>> getParamsReceived(boolean _getAll) {
        ArrayList<Pair<String, Boolean>> retval = new ArrayList<>();
        Set<String> keySet = receivedParams.keySet();
        Object[] keys = keySet.toArray();
        for (Object key1 : keys) {
            String key = (String) key1;
            Boolean param = receivedParams.get(key);
            // With _getAll false, only entries whose value is true are kept. The order follows
            // HashMap iteration and is not defined.
            if (_getAll || (param != null && param)) {
                Pair<String, Boolean> pair = new Pair<>(key, param);
                retval.add(pair);
            }
        }
        return retval;
    }

    // One placeholder PARAMETER_RECEIVED entry per expected local param id
    public final ArrayList<VehicleParameter> buildParamList() {
        // The two branches form one run of local ids: idx 0..31 gives 16..47, and idx 32..71 gives
        // 48..87, for example idx 40 gives 48 + 8 = 56.
        int size = 72;
        ArrayList<VehicleParameter> retval = new ArrayList<>();
        for (int idx = 0; idx < size; idx++) {
            boolean isBasic = idx < 32;
            int id = isBasic
                    ? 16 + idx
                    : 48 + (idx - 32);
            VehicleParamID param = VehicleParamID.fromLocalID(id);

            if (param != null) {
                String name = param.toString();
                MyLog.v(TAG, "adding (" + name + ") to the list");
            } else {
                MyLog.v(TAG, "no listed param with id " + id);
            }

            // Null ids are appended as well, so targetParamIds and the returned list share
            // indexes.
            targetParamIds.add(param);
            VehicleParameter placeholder = new VehicleParameter(VehicleParamID.PARAMETER_RECEIVED, null);
            retval.add(idx, placeholder);
        }
        return retval;
    }
}
