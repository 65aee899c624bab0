/*
 * Builds recall entries from a server JSON reply and adds them to a device's recall controls. Each
 * entry is a two-element array: index 0 is the code and index 1 is the active flag. If the reply
 * succeeds but has no recalls list, a given NHTSA recall is merged instead.
 */
package galsavan.voyolibrary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import galsavan.voyolibrary.Helpers.MyLog;

public class VoyoRecall {

    public static final String TAG = "VoyoRecall";
    public static final String OBD_SERIAL = "obd_serial";

    public boolean active;
    public String code;

    /**
     * A null code becomes "". The recall is active only when index 1 is present and equals 1. If a
     * JSONException occurs, it is printed and the fields keep their defaults (code null, active
     * false).
     */
    public VoyoRecall(JSONArray json, VoyoDevice device) {
        MyLog.v(TAG, "VoyoRecall init json: "+json.toString());
        try {
            int obd_serial = device.getId();
            this.code = json.isNull(0) ? "" : json.getString(0);
            this.active = !json.isNull(1) && json.getInt(1) == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCode() {
        return code;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Errors are logged and never thrown, including a missing "success" key. If the loop fails
     * partway through, the recalls added before the failure stay on the device.
     */
    public static void formatVoyoRecalls(JSONObject json, VoyoDevice voyoDevice, NHTSARecall recallToBeUpdated) {
        MyLog.v(TAG, "VoyoRecall jsonPackage: "+json.toString());
        try {
            boolean isSuccess = json.getInt("success") > 0;
            boolean hasRecalls = !json.isNull("recalls");
            MyLog.v(TAG, "isSuccess is "+isSuccess);
            MyLog.v(TAG, "hasRecalls is "+hasRecalls);
            MyLog.v(TAG, "recallToBeUpdated is "+(recallToBeUpdated != null ? "not null" : "null"));
            if (isSuccess && hasRecalls) {
                JSONArray recallsJson = json.getJSONArray("recalls");
                MyLog.v(TAG, "adding "+recallsJson.length()+" voyorecalls to voyodevice "+voyoDevice.toString());
                for (int i = 0; i < recallsJson.length(); i++) {
                    VoyoRecall newRecall = new VoyoRecall(recallsJson.getJSONArray(i), voyoDevice);
                    voyoDevice.getRecallControls().addVoyoRecall(newRecall);
                }
            } else if (isSuccess && recallToBeUpdated != null) {
                voyoDevice.getRecallControls().mergeNhtsaRecall(recallToBeUpdated, true);
            }
        } catch (Exception e) {
            MyLog.e(TAG, "Exception thrown in formatVoyoRecalls: "+e.toString());
        }
    }

    @Override
    public String toString() {
        return code+" "+active;
    }
}
