/*
 * Keeps a vehicle's recalls keyed by recall id, pairing the VoyoRecall and the NHTSARecall that
 * share an id in one RecallPair. The two kinds arrive separately, through addVoyoRecall and
 * mergeNhtsaRecall. Each keeps whatever the other side already stored under that id. getNHTSAs
 * filters by the stored vin, so it needs setVehicleInfo to have set vin first. The last three
 * methods start network requests with the current user's auth token and pass along the caller's
 * callback.
 */
package galsavan.voyolibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;

public class DeviceRecallControls {

    public static final String TAG = "DeviceRecallControls";
    public String vin;
    public String makeModelYear;
    public VoyoDevice voyoDevice;

    /**
     * Voyo recalls are keyed by getCode and NHTSA recalls by getID, so they only pair up when
     * those strings match.
     */
    public HashMap<String, RecallPair> recallsById = new HashMap<>();

    public DeviceRecallControls(VoyoDevice _voyoDevice) {
        voyoDevice = _voyoDevice;
    }

    public void setVehicleInfo(String _makeModelYear, String _vin) {
        makeModelYear = _makeModelYear;
        vin = _vin;
    }

    public String getMakeModelYear() {
        return (makeModelYear == null) ? "" : makeModelYear;
    }

    public void addVoyoRecall(VoyoRecall _recall) {
        // Any earlier VoyoRecall under this code is replaced outright.
        RecallPair old = recallsById.get(_recall.getCode());
        // A new pair for this code keeps the NHTSA recall merged earlier under the same id.
        RecallPair pair = new RecallPair(_recall, (old != null) ? old.getNhtsaRecall() : null);
        recallsById.put(_recall.getCode(), pair);
    }

    public void mergeNhtsaRecall(NHTSARecall _recall, boolean _toggle) {

        MyLog.v(TAG, "nhtsa recall id is " +_recall.getID() );
        RecallPair pair = recallsById.get(_recall.getID());
        if (pair == null) {
            // The first NHTSA recall for an id creates a pair with no VoyoRecall.
            recallsById.put(_recall.getID(), new RecallPair(null, _recall));
            MyLog.v(TAG, "putting new recall pair with nhtsa recall " + _recall.toString() + " and a null voyorecall");
        } else {
            NHTSARecall oldRecall = pair.getNhtsaRecall();
            // The checked flag carries over from the stored recall: with _toggle false it is
            // copied, with _toggle true it is flipped (stored true becomes false), and with no
            // stored recall the incoming value stays.
            if ((oldRecall != null) && !_toggle) {
                _recall.setChecked(oldRecall.isChecked());
                MyLog.v(TAG, "reusing oldNHTSA checked value");
            } else if (oldRecall != null) {
                _recall.setChecked(!oldRecall.isChecked());
                MyLog.v(TAG, "flipping oldNHTSA checked value");
            } else {
                MyLog.v(TAG, "old nhtsa not found");
            }
            pair.setNhtsaRecall(_recall);
            MyLog.v(TAG, "nhtsa to be set is " +  _recall.toString());
            recallsById.put(_recall.getID(), pair);
        }
    }

    public ArrayList<NHTSARecall> getNHTSAs() {
        // The size is only a capacity hint; entries with no NHTSA recall or another vehicle's
        // identifier are left out.
        ArrayList<NHTSARecall> retval = new ArrayList<>(recallsById.size());
        Set<String> keySet = recallsById.keySet();
        for (String key : keySet) {
            RecallPair pair = recallsById.get(key);
            if (pair != null) {
                NHTSARecall nhtsa = pair.getNhtsaRecall();

                // Only NHTSA recalls whose vehicle identifier equals vin exactly are returned.
                if ((nhtsa != null) && (vin.equals(nhtsa.getVehicleIdentifier()))) {
                    retval.add(nhtsa);
                }
            }
        }
        return retval;
    }

    public boolean isVoyoRecallChecked(String _code) {
        boolean retval = false;
        RecallPair pair = recallsById.get(_code);
        // Only the Voyo half decides this: the result is true only when a VoyoRecall exists for
        // the code and is active.
        if ((pair != null)
                && (pair.getVoyoRecall() != null)
                && (pair.getVoyoRecall().isActive())) {

            retval = true;
        }
        return retval;
    }


    /**
     * Inner class holding the two recalls for one id; either side may be null.
     */
    public class RecallPair {
        public VoyoRecall voyoRecall;
        public NHTSARecall nhtsaRecall;

        public RecallPair(VoyoRecall _voyoRecall, NHTSARecall _nhtsaRecall) {
            voyoRecall = _voyoRecall;
            nhtsaRecall = _nhtsaRecall;
        }

        public void setNhtsaRecall(NHTSARecall _nhtsaRecall) {
            nhtsaRecall = _nhtsaRecall;
        }

        public VoyoRecall getVoyoRecall() { return voyoRecall; }

        public NHTSARecall getNhtsaRecall() { return nhtsaRecall; }
    }


    //////////////////////////////////////////////////////////////////
    ////////////////////// Device Interface  /////////////////////////
    //////////////////////////////////////////////////////////////////

    public void activateScanRecalls(VoyoCallback<VoyoDevice, VoyoError> _callbackToUI) {
        String token = VoyoAPI.getInstance().getUserAccountsManager().getVoyoUserAccount().getAuthTokenAsString();

        // The requester is created and not kept; the callback is handed to it.
        new KotlinRecallRequester(voyoDevice, token, _callbackToUI);
    }

    public void activateNHTSARecalls(VoyoCallback<Integer, String> _callbackToUI, long _scanningStartedTime) {
        String token = VoyoAPI.getInstance().getUserAccountsManager().getVoyoUserAccount().getAuthTokenAsString();

        // _scanningStartedTime is passed through to the requester unchanged.
        new KotlinNHTSARequester(voyoDevice, token, _scanningStartedTime, _callbackToUI);
    }

    public void updateNHTSARecall(NHTSARecall _nhtsaRecall, VoyoCallback<NHTSARecall, VoyoError> _callbackToUI) {
        String token = VoyoAPI.getInstance().getUserAccountsManager().getVoyoUserAccount().getAuthTokenAsString();

        new KotlinRecallUpdater(voyoDevice, _nhtsaRecall, token, _callbackToUI);

    }
}
