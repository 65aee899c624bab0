/*
 * Tracks diagnostic state for one VoyoDevice: the active trouble-code list, the odometer, the
 * key-sleep cycle, and a cache of scan records keyed by scan time. Vehicle parameter groups and
 * server DTC reports change the active list and notify listeners through notifyMeta, while getDTCs
 * hands out permission-checked copies. Scans enter the cache through storeScanPro, storeScanPros
 * or putScanPro, which also track the newest full scan; the listing methods rebuild scans from
 * cached fields, newest first. A full scan no longer in memory is requested by parking the
 * caller's callback on its entry and recording the date, which missingScanListener later answers
 * from DeviceDatabase. The active list is guarded by this object's monitor and the missing-date
 * set by its own.
 */
package galsavan.voyolibrary;

import app.database.DeviceDatabase;
import app.database.PermissionStore;
import app.database.Visitable;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import galsavan.voyolibrary.Bluetooth.OBDDevice;
import galsavan.voyolibrary.Enumerations.ClientPermission;
import galsavan.voyolibrary.Enumerations.VehicleParamGroupID;
import galsavan.voyolibrary.Enumerations.VehicleParamID;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;

public class DeviceDiagnosticControls extends VoyoNotifier<DeviceDiagnosticControls, VoyoError> {

    public static final String LOG_TAG = "DeviceDiagnosticControls";

    /**
     * Cache slot for one scan time. It holds copies of the scan's summary fields, which stay put,
     * and a soft reference to the full scan object that the garbage collector may clear under
     * memory pressure. It also holds at most one callback waiting for the full scan.
     */
    public static class ScanCacheEntry {

        public long scanTime;
        public int totalIssueCount;
        public String year, make, model, vin;
        public SoftReference<VoyoScanPro> scanProRef;
        public VoyoCallback<VoyoScanPro, VoyoError> pendingCallback;

        /**
         * A null scan leaves the times and counts at zero and the strings null, and a null
         * callback leaves no pending callback.
         */
        public ScanCacheEntry(VoyoScanPro scan, VoyoCallback<VoyoScanPro, VoyoError> callback) {
            scanTime = 0;
            totalIssueCount = 0;
            updateFromScanPro(scan);
            setCallback(callback);
        }

        /**
         * Returns null both when no full scan was ever stored and when the soft reference has been
         * cleared, so callers must be ready to load the scan another way.
         */
        public final VoyoScanPro getCachedScanPro() {
            return scanProRef != null ? scanProRef.get() : null;
        }

        /**
         * Only a scan that is not just metadata replaces the soft reference. A metadata-only scan
         * updates the summary fields but keeps any earlier full scan reachable. A null scan
         * changes nothing and returns false, which lets putScanPro register only a callback on an
         * existing entry.
         */
        public final boolean updateFromScanPro(VoyoScanPro scan) {
            if (scan != null) {
                if (!scan.isJustMeta()) {
                    scanProRef = new SoftReference<>(scan);
                    MyLog.v(LOG_TAG, "scan init actual scan pro object");
                }
                totalIssueCount = scan.getTotal_codes();
                scanTime = scan.getScanTime();
                year = scan.getYear();
                make = scan.getMake();
                model = scan.getModel();
                vin = scan.getVin();
                MyLog.v(LOG_TAG, "scan mIssueCount is " + totalIssueCount);
                return true;
            }
            return false;
        }

        /**
         * Null is ignored rather than stored, so passing null never cancels a callback already
         * waiting.
         */
        public final boolean setCallback(VoyoCallback<VoyoScanPro, VoyoError> callback) {
            if (callback != null) {
                pendingCallback = callback;
                return true;
            }
            return false;
        }

        /**
         * Clearing the field as it is read makes each pending callback fire at most once, even if
         * missingScanListener visits the same date again.
         */
        public final VoyoCallback<VoyoScanPro, VoyoError> takeCallback() {

            VoyoCallback<VoyoScanPro, VoyoError> result = pendingCallback;
            pendingCallback = null;
            return result;
        }

        /**
         * Builds a new scan from the cached summary fields alone, so it works even after the soft
         * reference is cleared; both listing methods rely on this.
         */
        public final VoyoScanPro rebuildScanPro() {
            return new VoyoScanPro(
                    scanTime, totalIssueCount, year, make, model, vin, false
            );
        }

        // helper methods
        public static VoyoScanPro getScanPro(ScanCacheEntry cacheEntry) {
            // Only this helper accepts a null entry; the helpers below call straight through and
            // throw NullPointerException when given null.
            return (cacheEntry != null) ? cacheEntry.getCachedScanPro() : null;
        }

        public static boolean setScanProOf(ScanCacheEntry cacheEntry,
                                           VoyoScanPro scan) {
            return cacheEntry.updateFromScanPro(scan);
        }

        public static boolean setCallbackOf(ScanCacheEntry cacheEntry,
                                            VoyoCallback<VoyoScanPro, VoyoError> callback) {
            return cacheEntry.setCallback(callback);
        }

        public static VoyoCallback<VoyoScanPro, VoyoError> takeCallbackOf(ScanCacheEntry cacheEntry) {
            return cacheEntry.takeCallback();
        }

        public static VoyoScanPro rebuildScanProOf(ScanCacheEntry cacheEntry) {
            return cacheEntry.rebuildScanPro();
        }

    }

    public final VoyoDevice voyoDevice;
    /**
     * Changed under this object's monitor in receivedDTCFromServer and clearActiveDTCs, and copied
     * under it in getDTCs; membership tests use DiagnosticInfo.equals.
     */
    public final ArrayList<DiagnosticInfo> activeDTCs;
    /**
     * Null until the first odometer group arrives; updateFromParamGroup replaces it only when a
     * different value comes in.
     */
    public Float odometerKm;
    public boolean inKeySleep;
    /**
     * Set by a permitted getDTCs call and reset to false on the move into full sleep, so it tells
     * whether the codes were read since the current key cycle began.
     */
    public boolean dtcsReadInKeyCycle;
    /**
     * pendingDeleteScanDate holds one date between deleteScan and deleteScanListener; the listener
     * sets it back to zero after its database delete.
     */
    public long dtcFromServerStartTime, dtcFromServerEndTime, pendingDeleteScanDate;    // pending delete scan date
    /**
     * Newest full scan, held by a strong reference unlike the soft references in the cache; only
     * putScanPro and deleteScan change it.
     */
    public VoyoScanPro latestScanPro;

    /**
     * Scan dates whose callbacks wait for a database load; every access locks this set itself
     * rather than the enclosing object.
     */
    public final HashSet<Long> missingScanDates;
    /**
     * SparseArray keeps its int keys sorted ascending, so index size-1 is the newest scan and
     * reverse iteration gives newest first. Keys are the scan time cast to int, and every lookup
     * here applies the same cast so keys match.
     */
    public SparseArray<ScanCacheEntry> scanCache;

    public DeviceDiagnosticControls(VoyoDevice voyoDevice) {
        this.voyoDevice = voyoDevice;
        activeDTCs = new ArrayList<>();
        inKeySleep = false;
        dtcsReadInKeyCycle = false;
        dtcFromServerStartTime = dtcFromServerEndTime = 0;
        missingScanDates = new HashSet<>();
        scanCache = new SparseArray<>();
    }

    public void notifyNoDeviceConnection() {
        notifyMeta(VoyoError.NO_DEVICE_CONNECTION);
    }

    /**
     * Returns true whenever the scan was put into the cache; the log calls this the
     * should-store-in-db flag. For example, a server scan not from the user that equals
     * latestScanPro returns false, while the same scan passed with fromServer false is saved. A
     * saved scan first goes to activateAutoCodes with no make, code or callback.
     */
    public boolean storeScanPro(VoyoScanPro newScanPro, boolean fromServer) {
        if (newScanPro == null) {
            MyLog.e(LOG_TAG, "Goa voyo scan pro is null what?");
            return false;
        }
        // skip only a server scan that is not from the user and equals the latest scan
        boolean saveScanPro = !fromServer || newScanPro.isFromUser()
                || !newScanPro.equals(latestScanPro);
        if (saveScanPro) {
            MyLog.v(LOG_TAG, "Goa putting VoyoScanPro " + newScanPro.toString()
                    + " with date " + newScanPro.getScanTime() + ". and fromServer is " + fromServer);
            activateAutoCodes(newScanPro, null, null, null);
            putScanPro(newScanPro.getScanTime(), newScanPro, null);
        } else {
            MyLog.v(LOG_TAG, "Goa not puting VoyoScanPro " + newScanPro.toString() + " since saveScanDate is false");
        }
        MyLog.v(LOG_TAG, "Goa should store in db flag is " + saveScanPro);
        return saveScanPro;
    }

    /**
     * Requests server scans from the newest cached scan time onward with no UI callback; with an
     * empty cache getLatestScanTime gives 1 as the start time.
     */
    public void fetchNewerScans() {
        long newestScanTime = getLatestScanTime();
        MyLog.v(LOG_TAG, "getting scan records from server with newestScanTime of " +
                newestScanTime);
        activateHistoricalScans(null, newestScanTime);
    }

    public void updateFromParamGroup(VehicleParameterGroup vpg) {
        if (vpg == null) {
            return;
        }
        // A zero code count clears the list only when it is non-empty, so listeners are notified
        // once per clear rather than on every zero report.
        if (vpg.getID() == VehicleParamGroupID.DTC) {
            Integer num_dtc = (Integer) vpg.getValue(VehicleParamID.DTC_COUNT);
            if ((num_dtc != null) && (num_dtc == 0) && (activeDTCs.size() > 0)) {
                MyLog.d(LOG_TAG, "updateFromParamGroup: clearing active DTCs");
                clearActiveDTCs();
                notifyMeta(VoyoError.SUCCESS);
            }
        }
        // set sleep status
        if (vpg.getID() == VehicleParamGroupID.OBD_STATUS) {
            // A new key cycle starts only on the move into full sleep. While inKeySleep stays
            // true, further sleep reports do not reset dtcsReadInKeyCycle; any other state ends it.
            boolean start_new_key_sleep = (vpg.getValue(VehicleParamID.SLEEP_STATE) == VehicleParameter.SleepState.FULL_SLEEP);
            if (start_new_key_sleep && !inKeySleep) {
                dtcsReadInKeyCycle = false;
                MyLog.v(LOG_TAG, "new key cycle!");
            }
            inKeySleep = start_new_key_sleep;
        } else if (vpg.getID() == VehicleParamGroupID.ODOMETER) {
            Float odometer = (Float) vpg.getValue(VehicleParamID.ODOMETER);
            // Float.equals against a null odometerKm is false, so the first reading is always
            // stored and notified; repeated identical readings send nothing.
            if ((odometer != null) && (!odometer.equals(odometerKm))) {
                odometerKm = odometer;
                MyLog.d(LOG_TAG, "updateFromParamGroup: New odometer reading: " + odometerKm);
                notifyMeta(VoyoError.SUCCESS);
            }
        }
    }
    public Float getOdometerKm() { return odometerKm; }

    /**
     * The list change runs under this object's monitor so it cannot interleave with getDTCs or
     * clearActiveDTCs, while notification and logging run after the lock is released. An active
     * code is added only if absent and an inactive one removed only if present, so a repeated
     * report or the removal of an absent code notifies nobody.
     */
    public void receivedDTCFromServer(DiagnosticInfo newDtc) {
        boolean added = false, removed = false;

        //add or remove newDTC from the list of active dtcs
        synchronized (this) {
            if (newDtc.isActive()) {
                if (!activeDTCs.contains(newDtc)) {
                    activeDTCs.add(newDtc);
                    added = true;
                    MyLog.d(LOG_TAG, "receivedDTCFromServer: New active DTC: " + newDtc.getShort_description() + ", date: " + newDtc.getStartTime());
                    MyLog.s(LOG_TAG, "receivedDTCFromServer: New active DTC: " + newDtc.getShort_description() + ", date: " + newDtc.getStartTime());
                } else {
                    MyLog.s(LOG_TAG, "receivedDTCFromServer: activeDTCs list already contains " + newDtc.toString());
                }
            } else {
                if (activeDTCs.remove(newDtc)) {
                    removed = true;
                    MyLog.d(LOG_TAG, "receivedDTCFromServer: Removed DTC: " + newDtc.getShort_description() + ", date: " + newDtc.getStartTime());
                    MyLog.s(LOG_TAG, "receivedDTCFromServer: Removed DTC: " + newDtc.getShort_description() + ", date: " + newDtc.getStartTime());
                } else {
                    MyLog.s(LOG_TAG, "receivedDTCFromServer: activeDTCS already removed " + newDtc.toString());
                }
            }
        }

        //check if anything has changed
        //if no changes, do nothing
        if (!(added || removed)) {
            MyLog.s(LOG_TAG, "do nothing with dtc since added and removed are both false");
        } else {
            //if changes, notify META
            notifyMeta(VoyoError.SUCCESS);
            //log times
            MyLog.v(LOG_TAG, "added is " + added + ", dtc startTime is " + newDtc.getStartTimeAsLong() + ", global dtcFromServerStartTime is "
                    + dtcFromServerStartTime + ", and isGreater is " + (newDtc.getStartTimeAsLong() > dtcFromServerStartTime));
            MyLog.s(LOG_TAG, "added is " + added + ", dtc startTime is " + newDtc.getStartTimeAsLong() + ", global dtcFromServerStartTime is "
                    + dtcFromServerStartTime + ", and isGreater is " + (newDtc.getStartTimeAsLong() > dtcFromServerStartTime));
            MyLog.v(LOG_TAG, "removed is " + removed + ", dtc endTime is " + newDtc.getLastReported() + ", global dtcFromServerEndTime is "
                    + dtcFromServerEndTime + ", and isGreater is " + (newDtc.getLastReported() > dtcFromServerEndTime));
            MyLog.s(LOG_TAG, "removed is " + removed + ", dtc endTime is " + newDtc.getLastReported() + ", global dtcFromServerEndTime is "
                    + dtcFromServerEndTime + ", and isGreater is " + (newDtc.getLastReported() > dtcFromServerEndTime));
        }
    }

    public VoyoDevice getVoyoDevice() {
        return voyoDevice;
    }

    public boolean getDtcsReadInKeyCycle() { return dtcsReadInKeyCycle; }

    @NonNull
    public List<DiagnosticInfo> getDTCs() {
        // Without VIEW_DTCS the caller gets an empty list and dtcsReadInKeyCycle is left
        // unchanged, so only a permitted read counts toward the key cycle.
        if (!PermissionStore.getInstance().hasPermission(ClientPermission.VIEW_DTCS)) {
            MyLog.w(LOG_TAG, "getDTCS(): Client does not have VIEW_DTCS permission!");
            return new ArrayList<>(0);
        }
        synchronized (this) {
            dtcsReadInKeyCycle = true;
            // Returns a copy, so the caller may keep or change it while the active list changes.
            return new ArrayList<>(activeDTCs);
        }
    }

    public VoyoError scanDTCs() {
        return VoyoError.SUCCESS;
    }

    public void activateAutoCodes(VoyoScanPro vsp, String make, String dtc,
                                  VoyoCallback<VoyoScanPro, VoyoError> callback) {
        new KotlinAutoCodeRequester(vsp, make, dtc, callback);
    }

    /**
     * This method and the two below read the current user's auth token and pass it, with the
     * device and the given callback, to a new requester object that is not kept here.
     */
    public void activateScanPro(VoyoCallback<VoyoScanPro, VoyoError> callbackToUI) {
        String token = VoyoAPI.getInstance().getUserAccountsManager().getVoyoUserAccount().getAuthTokenAsString();
        MyLog.v(LOG_TAG, "created auth token");
        new KotlinDiagnosticRequester(voyoDevice, token, callbackToUI);
    }

    public void activateHistoricalScans(VoyoCallback<ArrayList<ArrayList<VoyoScanPro>>, VoyoError> callbackToUI,
                                        long startTime) {
        String token = VoyoAPI.getInstance().getUserAccountsManager().getVoyoUserAccount().getAuthTokenAsString();
        new KotlinHistoricalDiagnosticRequester(voyoDevice, token, startTime, callbackToUI);
    }

    public void deleteScanPro(VoyoErrorCallback callback, long scanTime) {
        String token = VoyoAPI.getInstance().getUserAccountsManager().getVoyoUserAccount().getAuthTokenAsString();
        new KotlinHistoricalDiagnosticRemover(voyoDevice, token, scanTime, callback);
    }

    /**
     * Erase all DTCs, through the server when the device is cell connected, else through the
     * OBD device, and clear the active DTCs on success.
     *
     * @param callback - A callback for a VoyoError that notifies whether the clear operation was
     *                 successful or unsuccessful.
     */
    public void clearDTCs(VoyoErrorCallback callback) {
        if (callback == null) {
            MyLog.e(LOG_TAG, "callback for clearDTCs is null");
            return;
        }
        if (!PermissionStore.getInstance().hasPermission(ClientPermission.CLEAR_DTCS)) {
            callback.onNotify(VoyoError.NOT_AUTHORIZED);
            return;
        }
        // if cellular connected send request through server
        if (voyoDevice.isCellConnected()) {
            // On the server path the callback goes with the request, and activeDTCs is not cleared
            // here.
            VoyoAPI.getInstance().getUserAccountsManager().cellularClearCodes(voyoDevice.getId(), callback);
        } else {
            OBDDevice obdDevice;
            // The assignment inside the condition lets both a missing OBD device and a failed send
            // report NO_DEVICE_CONNECTION; the local list is cleared only when the send returns
            // true.
            if (((obdDevice = voyoDevice.getObdDevice()) != null) && obdDevice.sendClearDTCs()) {
                clearActiveDTCs();
                callback.onNotify(VoyoError.SUCCESS);
            } else {
                callback.onNotify(VoyoError.NO_DEVICE_CONNECTION);
            }
        }
    }

    public boolean doesScanExist() {
        MyLog.v(LOG_TAG, "scan size list: " + scanCache.size());
        return (scanCache.size() > 0);
    }

    /**
     * Groups rebuilt scans by VIN, walking keys from newest to oldest, so each group is newest
     * first and groups appear in the order their newest scan is met. Scans with an empty VIN are
     * left out. For example, keys 100 (VIN A), 200 (VIN B) and 300 (VIN A) give [[300, 100],
     * [200]].
     */
    public ArrayList<ArrayList<VoyoScanPro>> getScanDateLists() {
        HashMap<String, Integer> vinIndices = new HashMap<>();
        ArrayList<ArrayList<VoyoScanPro>> result = new ArrayList<>();
        for (int i = scanCache.size() - 1; i >= 0; i--) {
            VoyoScanPro currentScan = ScanCacheEntry.rebuildScanProOf(scanCache.get(scanCache.keyAt(i)));
            String vin = currentScan.getVin();
            // vinIndices maps each VIN to the position of its group in result.
            if (!vin.isEmpty() && vinIndices.containsKey(vin)) {
                result.get(vinIndices.get(vin)).add(currentScan);
            } else if (!vin.isEmpty()){
                // has vin and doesnt have index in the result array
                ArrayList<VoyoScanPro> currentArray = new ArrayList<>();
                currentArray.add(currentScan);
                result.add(currentArray);
                vinIndices.put(vin, result.size() - 1);
            }
        }
        return result;
    }

    /**
     * Lists every cached entry newest first, rebuilt from summary fields, so entries whose full
     * scan was collected still appear.
     */
    public ArrayList<VoyoScanPro> getScanDates() {
        ArrayList<VoyoScanPro> scanDates = new ArrayList<>();
        for (int i = scanCache.size() - 1; i >= 0; i--) {
            scanDates.add(ScanCacheEntry.rebuildScanProOf(scanCache.get(scanCache.keyAt(i))));
        }
        return scanDates;
    }

    /**
     * Only dates already in the cache are served. A cached full scan answers at once; otherwise
     * the callback is parked on the entry and the date recorded for missingScanListener to answer.
     * Any exception on the way reports UNKNOWN_ERROR.
     */
    public void getHistoricalScan(long scanTime, VoyoCallback<VoyoScanPro, VoyoError> callbackFromUI) {
        try {
            // check if time even exists within current data
            ScanCacheEntry cacheEntry = scanCache.get((int) scanTime);
            // Because the entry is known to exist past this check, the later putScanPro call
            // always updates it and never creates one.
            if (cacheEntry == null) {
                MyLog.v(LOG_TAG, "nefarious act asking for scan date of " + scanTime + " for device " + voyoDevice.toString());
                callbackFromUI.onNotify(null, VoyoError.NOT_AVAILABLE);
                return;
            }
            VoyoScanPro scanPro = ScanCacheEntry.getScanPro(cacheEntry);
            // get from cache if available
            if (scanPro != null) {
                MyLog.v(LOG_TAG, "avoid doing db query since scan pro is cached");
                callbackFromUI.onNotify(scanPro, VoyoError.SUCCESS);
                return;
            }
            // in the case of bad scan time, report a null scan with
            // not available error
            if (scanTime <= 1) {
                MyLog.v(LOG_TAG, "avoid doing db query since no scan should have time of " + scanTime);
                callbackFromUI.onNotify(null, VoyoError.NOT_AVAILABLE);
            }
            // put empty scan pro with time and callback to scanCache
            // and let the db listener deliver the full scan
            putScanPro(scanTime, null, callbackFromUI);
            // With a null scan and a callback, putScanPro only sets the entry's callback and
            // records the date in missingScanDates. missingScanListener, passed to DeviceDatabase
            // here, is the code that reads those dates and fires their callbacks.
            DeviceDatabase.getInstance().remove(missingScanListener);
            MyLog.v(LOG_TAG, "loading historical scan with date " +
                    scanTime + " for " + toString());
        } catch (Exception e) {
            MyLog.e(LOG_TAG, "error in getHistoricalScan: " + e.toString());
            callbackFromUI.onNotify(null, VoyoError.UNKNOWN_ERROR);
        }
    }

    /**
     * Returns the largest key, since keys are sorted ascending, or 1 for an empty cache. For
     * example, keys 100 and 250 give 250.
     */
    public long getLatestScanTime() {
        long result = 1;
        int size = scanCache.size();
        if ((size - 1) >= 0) {
            result = scanCache.keyAt(size - 1);
        }
        MyLog.v(LOG_TAG, "getLatestScanTime returns " + result);
        return result;
    }

    /**
     * Only a date present in the cache is deleted, from the cache and then through
     * deleteScanListener; any other date is just logged.
     */
    public void deleteScan(long scanTime) {
        if (hasScan(scanTime)) {
            MyLog.v(LOG_TAG, "deleted scan " + scanTime +
                    " present in scan pro list");
            scanCache.remove((int) scanTime);
            VoyoScanPro curLatestScan = latestScanPro;
            if(curLatestScan != null && curLatestScan.getScanTime() == scanTime) {
                MyLog.v(LOG_TAG, "deleted scan is latest scan, update it");
                // The field must be nulled first because getLatestScanPro returns it whenever it
                // is non-null. Afterwards it holds the newest remaining entry's full scan, or null
                // if that reference was cleared or the cache is now empty.
                latestScanPro = null;
                latestScanPro = getLatestScanPro();
            }
            // Only one pending date is held. deleteScanListener deletes whatever value the field
            // has when DeviceDatabase runs it.
            pendingDeleteScanDate = scanTime;
            DeviceDatabase.getInstance().store(deleteScanListener);
        } else {
            MyLog.v(LOG_TAG, "deleted scan " + scanTime +
                    " not present in scan pro list");
        }
    }

    /**
     * Unlike storeScanPro, this bulk path makes no equality check and no auto-code request; null
     * elements are skipped.
     */
    public void storeScanPros(ArrayList<VoyoScanPro> scanPros) {
        for (VoyoScanPro vsp : scanPros) {
            if (vsp != null) {
                putScanPro(vsp.getScanTime(), vsp, null);
            }
        }
    }

    /**
     * May return null when the cache is empty, since the lookup of key 1 then finds nothing, or
     * when the newest entry's soft reference has been cleared.
     */
    public final VoyoScanPro getLatestScanPro() {
        if (latestScanPro != null) {
            MyLog.v(LOG_TAG, "geting cached latest scan pro");
            return latestScanPro;
        } else {
            MyLog.v(LOG_TAG, "getting scan pro from list");
            return ScanCacheEntry.getScanPro(scanCache.get((int) getLatestScanTime()));
        }
    }

    public final boolean hasScan(long scanTime) {
        return scanCache.indexOfKey((int) scanTime) >= 0;
    }

    /**
     * An existing entry keeps its summary when given a null scan and keeps its callback when given
     * a null callback; a new entry is built from whatever is given. For example, with keys 100 and
     * 200 cached, putting 300 lands at index 2 of 3 and becomes latestScanPro, while putting 150
     * lands at index 1 of 3 and does not.
     */
    public final void putScanPro(long scanTime, VoyoScanPro scanPro,
                                 VoyoCallback<VoyoScanPro, VoyoError> scanCallback) {

        // update scan depending on if scan time exists or not
        if (hasScan(scanTime)) {
            ScanCacheEntry cacheEntry = scanCache.get((int) scanTime);
            ScanCacheEntry.setScanProOf(cacheEntry, scanPro);
            ScanCacheEntry.setCallbackOf(cacheEntry, scanCallback);
        } else {
            scanCache.put((int) scanTime, new ScanCacheEntry(scanPro, scanCallback));
        }

        // set latest scan pro if it is the newest entry,
        // otherwise remember a scan date still waiting for its scan
        // latestScanPro moves only when the put key is the last, and so the newest, index. Putting
        // an older scan leaves it unchanged.
        if ((scanPro != null) && scanCache.indexOfKey((int) scanTime) == (scanCache.size() - 1))
        {
            MyLog.v(LOG_TAG, "Goa updating latest scan pro: " + scanPro.toString());
            latestScanPro = scanPro;
        } else if ((scanPro == null) && (scanCallback != null)) {
            // A date counts as missing only when a callback arrives with no scan, which is how
            // getHistoricalScan calls this method.
            synchronized (missingScanDates) {
                missingScanDates.add(scanTime);
            }
            MyLog.v(LOG_TAG, "Goa storing scan date in missing list");
        } else {
            MyLog.v(LOG_TAG, "Goa not updating latest scan pro");
        }
    }

    /**
     * Snapshots and clears the missing dates under the set's lock, so dates added while callbacks
     * run wait for the next visit. Dates deleted from the cache meanwhile are dropped without
     * calling their callbacks. Each remaining callback is taken off its entry, so it fires once,
     * with the scan read from the database and SUCCESS.
     */
    public Visitable missingScanListener = new Visitable() {
        @Override
        public void accept(DeviceDatabase database) {
            ArrayList<Long> missingScanDatesCopy = new ArrayList<>();
            synchronized (missingScanDates) {
                missingScanDatesCopy.addAll(missingScanDates);
                missingScanDates.clear();
            }

            int size = missingScanDatesCopy.size();
            MyLog.v(LOG_TAG, "scan date list has size of " + size);

            for (int i = 0; i < size; i++) {
                long scanTime = missingScanDatesCopy.get(i);
                if (hasScan(scanTime)) {

                    VoyoCallback<VoyoScanPro, VoyoError> scanCallback = ScanCacheEntry.
                                takeCallbackOf(scanCache.get((int) scanTime));

                    // produce scan pro obj callback with result
                    MyLog.v(LOG_TAG, "has missing scan time so try getting callback");
                    if (scanCallback != null) {
                        MyLog.v(LOG_TAG, "firing callback with missing scan pro obj");
                        scanCallback.onNotify(database.getVoyoScanPro(scanTime), VoyoError.SUCCESS);
                    }
                } else {
                    MyLog.v(LOG_TAG, "does not have missing scan time");
                }
            }
        }
    };

    /**
     * Deletes whatever date pendingDeleteScanDate holds when the database runs this listener, then
     * resets the field to zero.
     */
    public Visitable deleteScanListener = new Visitable() {
        @Override
        public void accept(DeviceDatabase database) {
            MyLog.v(LOG_TAG, "db scan delete is " + database.deleteScan(pendingDeleteScanDate));
            pendingDeleteScanDate = 0;
        }
    };

    /**
     * Synchronized on the same monitor as the list code in receivedDTCFromServer and getDTCs.
     */
    public final synchronized void clearActiveDTCs() {
        activeDTCs.clear();
    }

}
