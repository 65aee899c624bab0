/*
 * Holds one diagnostic scan of a vehicle: VIN, make, model, year, odometer, code counts and a
 * sorted list of controllers. The JSON constructors pass through extractMainData. It parses the
 * fields, links the scan to its device, and registers it with the device's diagnostic controls.
 * When that registration returns true, it queues the scan for database storage through
 * storeListener. Two other constructors build a scan from plain values. equals compares
 * controllers in order and also rejects historical duplicates. parseAutoCodes fills in the
 * auto-code settings separately.
 */
package galsavan.voyolibrary;

import app.database.Visitable;
import app.database.DeviceDatabase;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import galsavan.voyolibrary.Helpers.MyLog;

public class VoyoScanPro {

    private static final String TAG = "VoyoScanPro";

    public int obdSerial;
    public String vin;
    public String make;
    public String model;
    public String year;
    public double odometer;
    public int totalControllers;
    public int totalCodes;
    public ArrayList<DiagnosticController> controllers;

    public long scanTime;
    public boolean justMeta;
    public boolean historical;
    public boolean fromUser;
    public VoyoDevice device;
    public int autoCodesEnabled = 0;
    public String primaryAutoCodeURL;
    public String secondaryAutoCodeURL;
    public String errorAutoCodeURL;

    /**
     * This Visitable is handed to DeviceDatabase.store by storeInDb. Its accept method saves this
     * scan under the id of the logged-in user.
     */
    public Visitable storeListener = new Visitable() {
        @Override
        public void accept(DeviceDatabase deviceDatabase) {
            MyLog.v(TAG, "Goa storing voyo scan pro in db");
            deviceDatabase.storeScan(VoyoScanPro.this, VoyoAPI.getInstance().getLoggedInUserId());
        }

        @Override
        public String toString() {
            return "voyoscanpro tostring";
        }
    };

    /**
     * Used for scans from the server history: historical is true and fromUser is false.
     */
    public VoyoScanPro(JSONObject json, VoyoDevice device) {
        controllers = new ArrayList<>();
        extractMainData(json, device, false, true);
    }

    /**
     * Used for new scans: historical is false, and fromUser is set by the caller.
     */
    public VoyoScanPro(JSONObject json, VoyoDevice device, boolean fromUser) {
        controllers = new ArrayList<>();
        extractMainData(json, device, fromUser, false);
    }

    /**
     * Builds a scan from stored fields, with no controllers. It looks up or creates the device for
     * the serial and registers the scan with storeScanPro(this, false). It does not queue a
     * database write.
     */
    public VoyoScanPro(long dateOfScan, int obd_serial, String vin, String make, String model, String year, Double odometer, int total_codes, int total_controllers) {
        this.scanTime = dateOfScan;
        this.obdSerial = obd_serial;
        this.vin = vin;
        this.make = make;
        this.model = model;
        this.year = year;
        this.odometer = odometer;
        this.totalCodes = total_codes;
        this.totalControllers = total_controllers;
        controllers = new ArrayList<>(0);
        this.device = VoyoDevice.getOrCreateDevice(obdSerial);
        this.device.getDiagnosticControls().storeScanPro(this, false);
    }

    /**
     * Builds a scan with metadata only. justMeta is set, and the scan has no device and no
     * controllers. fromDb is only logged.
     */
    public VoyoScanPro(long dateOfScan, int total_codes, String year, String make, String model, String vin, boolean fromDb) {
        controllers = new ArrayList<>();
        this.scanTime = dateOfScan;
        this.totalCodes = total_codes;
        this.year = year;
        this.make = make;
        this.model = model;
        this.vin = vin;
        justMeta = true;
        MyLog.v(TAG, "scan -> dateOfScan is "+scanTime+
                ", total_codes is "+totalCodes+
                ", fromDb is "+fromDb+
                ", and justMeta is "+justMeta);
    }

    public void addController(DiagnosticController con) {
        controllers.add(con);
    }
    public long getScanTime() {
        return scanTime;
    }
    public boolean enabledAutocodes() {
        return autoCodesEnabled > 0;
    }
    public String getPrimaryAutoCodeURL() {
        return primaryAutoCodeURL;
    }
    public String getSecondaryAutoCodeURL() {
        return secondaryAutoCodeURL;
    }
    public String getErrorAutoCodeURL() {
        return errorAutoCodeURL;
    }

    public boolean isJustMeta() {
        return justMeta;
    }
    public boolean isFromUser() {
        MyLog.v(TAG, "Goa returning fromUser flag "+fromUser);
        return fromUser;
    }
    public int getObd_serial() { return obdSerial; }
    public String getVin() {
        return vin;
    }
    public String getMake() {
        return make != null ? make : "";
    }
    public String getModel() {
        return model != null ? model : "";
    }
    public String getYear() {
        return year != null ? year : "";
    }
    /**
     * Returns null if any part is null or the model is empty. If all three parts are non-empty, it
     * returns "year make model", for example "2015 Ford F150". Otherwise it returns the model
     * alone, so a year of "" with model "F150" gives "F150".
     */
    public String getMakeModelYear() {
        if (make == null || model == null || year == null || model.isEmpty()) {
            return null;
        }
        return !(year.isEmpty() || make.isEmpty() || model.isEmpty()) ?
            year + " " + make + " " + model : model;
    }
    public double getOdometer() {
        return odometer;
    }
    public int getTotal_codes() {
        return totalCodes;
    }
    public int getTotal_controllers() {
        return totalControllers;
    }
    /**
     * Returns a copy, so callers can change the list without affecting this scan.
     */
    public ArrayList<DiagnosticController> getControllerList() {
        return new ArrayList<DiagnosticController>(controllers);
    }

    /**
     * Equal means the same number of controllers, each equal to the one at the same position, and
     * not a historical duplicate under isHistoricalDuplicate.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VoyoScanPro)) {
            return false;
        }
        VoyoScanPro other = (VoyoScanPro)obj;
        if (other.getControllerList().size() != getControllerList().size()) {
            return false;
        }
        for (int i = 0; i < other.getControllerList().size(); i++) {
            DiagnosticController otherController = other.getControllerList().get(i);
            DiagnosticController curController = getControllerList().get(i);
            if (!otherController.equals(curController)) {
                return false;
            }
        }
        if (isHistoricalDuplicate(other)) {
            return false;
        }
        return true;
    }
    /**
     * A null object or a missing "enable" key turns auto codes off. If an exception occurs partway
     * through, autoCodesEnabled is reset to 0, but any URLs already read stay set. Missing URLs
     * become "".
     */
    public void parseAutoCodes(JSONObject json) {
        if (json == null || json.isNull("enable")) {
            MyLog.v(TAG, "missing enable header");
            autoCodesEnabled = 0;
            return;
        }

        MyLog.v(TAG, "auto code resp: "+json.toString());
        try {
            autoCodesEnabled = json.getInt("enable");
            primaryAutoCodeURL = json.isNull("url") ? "" : json.getString("url");
            errorAutoCodeURL = json.isNull("error_url") ? "" : json.getString("error_url");
            secondaryAutoCodeURL = json.isNull("secondary_url") ? "" : json.getString("secondary_url");
        } catch (Exception e) {
            e.printStackTrace();
            autoCodesEnabled = 0;
        }
    }

    /**
     * Each scan object becomes a historical VoyoScanPro. The constructor registers and stores
     * itself, so the new object is not kept here. Nothing is done unless "success" is above 0 and
     * "scans" is present.
     */
    public static void formatHistoricalScans(JSONObject json, VoyoDevice device) {
        try {
            MyLog.v(TAG, "VoyoRecall jsonPackage: "+json.toString());
            boolean isSuccess = json.getInt("success") > 0;
            boolean hasScans = !json.isNull("scans");
            MyLog.v(TAG, "isSuccess is "+isSuccess);
            MyLog.v(TAG, "hasRecalls is "+hasScans);
            if (!isSuccess || !hasScans) {
                return;
            }
            JSONArray scansArr = json.getJSONArray("scans");
            for (int i = 0; i < scansArr.length(); i++) {
                JSONObject scanObj = scansArr.getJSONObject(i);
                new VoyoScanPro(scanObj, device);
            }
        } catch (Exception e) {
            MyLog.e(TAG, "formatHistoricalScans exception: "+e.toString());
        }
    }
    /**
     * Missing strings become "" and a missing odometer becomes -1. total_codes and controllers are
     * required. If reading them fails, the error is logged and the remaining fields keep their
     * earlier values, so the scan is not registered.
     */
    public final void extractMainData(JSONObject json, VoyoDevice device, boolean fromUser, boolean historical) {
        try {
            vin = (json.isNull("vin") ? "" : json.getString("vin"));
            make = (json.isNull("make") ? "" : json.getString("make"));
            model = (json.isNull("model") ? "" : json.getString("model"));
            year = (json.isNull("year") ? "" : json.getString("year"));
            odometer = (json.isNull("odometer") ? -1 : json.getDouble("odometer"));
            totalCodes = json.getInt("total_codes");

            // Because missing fields were set to "" and not null, this replacement only happens
            // when the model is empty. For example, make "Ford", model "", year "2010" and name
            // "X" give make "", model "X", year "". getMakeModelYear then returns "X".
            if(!json.isNull("name")) {
                if(null == getMakeModelYear()){
                    make = "";
                    model = json.getString("name");
                    year = "";
                }
            }

            JSONArray controlArr = json.getJSONArray("controllers");
            totalControllers = controlArr.length();
            controllers = new ArrayList<>(totalControllers);
            for (int i = 0; i < totalControllers; i++) {
                JSONObject controlObj = controlArr.getJSONObject(i);
                DiagnosticController controller = new DiagnosticController(controlObj);
                controllers.add(controller);
            }
            // Sorting puts the controllers in a fixed order, so the position-by-position
            // comparison in equals works.
            Collections.sort(controllers);
            this.device = device;
            obdSerial = device.getId();
            scanTime = json.isNull("scan_time") ? 0 : json.getLong("scan_time");
            this.historical = historical;
            this.fromUser = fromUser;
            // The scan is written to the database only when the device's diagnostic controls
            // accept it.
            if (this.device.getDiagnosticControls().storeScanPro(this, true)) {
                storeInDb();
            }
        } catch (Exception e) {
            MyLog.e(TAG, "exception in extractMainData: "+e.toString());
        }
    }

    /**
     * Returns true only when this scan is historical and either the other scan is also historical
     * or the two scan times differ by at least 60. For example, a historical scan at 1000 and a
     * non-historical scan at 1030 differ by 30, which gives false. If the other scan were at 1100,
     * the result would be true.
     */
    public final boolean isHistoricalDuplicate(VoyoScanPro other) {
        // A plain difference of scanTime in whatever unit the server
        // sends; 60 is the threshold.
        long scanTimeDiff = this.scanTime - other.scanTime;
        boolean historicalDuplicate = this.historical &&
            (other.historical || Math.abs(scanTimeDiff) >= 60L);
        MyLog.v(TAG, "Goa isHistorical scanTimeDiff is "+(scanTimeDiff)+
                ", this.isHistorical is "+historical+
                ", and other.isHistorical is "+other.historical);
        return historicalDuplicate;
    }
    public final void storeInDb() {
        MyLog.v(TAG, "going to store voyo scan pro in db background");
        DeviceDatabase db = DeviceDatabase.getInstance();
        db.store(storeListener);
    }

}
