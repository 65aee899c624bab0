/*
 * Discovers OBD devices over Bluetooth LE, connects to them and relays their events to one client
 * callback. initialize() registers for Bluetooth and location changes and records the client
 * callback. finishInitializing() obtains the Bluetooth adapter once permissions exist, and
 * onStart() starts a scan that mRestartScanRunnable restarts on the main-thread handler. Each scan
 * result becomes an OBDDevice that is connected unless it is blacklisted or already in
 * mConnectedDevices. deviceCallback then removes, blacklists or forwards devices according to the
 * promiscuous flag and the locked serial. mConnectedDevices doubles as the lock for the scanner
 * and the callback field, and mBlacklist has its own lock.
 */
package galsavan.voyolibrary.Bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import galsavan.voyolibrary.Enumerations.ScanningState;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.VoyoAPI;
import galsavan.voyolibrary.VoyoErrorCallback;

public class OBDScanner {
    public static final String TAG = "OBDScanner";
    /**
     * Grows by 1000 on each device STATE_ERROR and returns to 3000 on STATE_AUTHENTICATED. Two
     * errors in a row give 5000. It is static, so every OBDScanner instance shares it.
     */
    public static int mScanTime = 3000;
    /**
     * Devices for which connect() returned true; they are removed when they report STATE_ERROR or
     * STATE_DISCONNECTED. It is also the monitor that guards mPublicCallback assignment and
     * scanner setup.
     */
    public final ArrayList<OBDDevice> mConnectedDevices = new ArrayList<>();
    /**
     * Devices refused by connectBluetoothDevice(). Lookups use indexOf and contains, so matching
     * follows OBDDevice equality rather than object identity.
     */
    public final ArrayList<OBDDevice> mBlacklist = new ArrayList<>();
    public boolean mScanning = false;
    /**
     * While true, connected devices are kept even without an encryption key. While false, a device
     * reaching STATE_CONNECTED is blacklisted.
     */
    public boolean mPromiscuous = true;
    public int mLockedSerial = 0;  // Must be positive for serials to be considered valid
    /**
     * Set by onStart(). The restart runnable, finishInitializing() and the Bluetooth-on broadcast
     * only resume scanning while this is true.
     */
    public boolean mShouldScan = false;
    /**
     * Tells mRestartScanRunnable that restartScanning() already stopped the scan, so the runnable
     * skips its own stopScanning() call once and then clears the flag.
     */
    public boolean stopImmediately = false;
    /**
     * Notified with VoyoError.SUCCESS from scan results once no device has connected for more than
     * three days.
     */
    public VoyoErrorCallback timeoutCallback;
    /**
     * elapsedRealtime() of the last lock change; lockOnDevice() ignores a repeat of the same
     * serial within 2000 ms of this.
     */
    public long mLastLockTime;

    // Callback clients might set
    public OBDScannerCallback mPublicCallback;

    /**
     * Every change goes through setScanningState() so the client callback hears of it.
     */
    public ScanningState mScanningStatus = ScanningState.UNINITIALIZED;

    // Set once a Bluetooth / location enable request has been logged
    public boolean mRequestBT = false;
    public boolean mRequestLoc = false;

    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothLeScanner mBluetoothLeScanner;

    /**
     * Starts at construction time, so the three-day check in onScanResult counts from creation
     * until the first successful connect.
     */
    public long mLastConnectTimeSecs = currentTimeSeconds();
    /**
     * Bound to the main looper, so mRestartScanRunnable always runs on the main thread whatever
     * thread scheduled it.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by initialize(); isLocationEnabled() and the receiver cleanup read it, so those need
     * initialize() to have run first.
     */
    public Context mContext;

    /*
    Registers for Bluetooth and location state changes and passes events
    to the given OBDScannerCallback.
    Scanning is set up once permissions are granted.
    */
    public void initialize(VoyoAPI voyoAPI, Context context, OBDScannerCallback callback) {

        // Thrown before any state changes, so a failed call leaves the scanner exactly as it was.
        if (callback == null) throw new NullPointerException("OBDScanner cannot be initialized with null callback");

        // Pass initialized status to callback immediately.
        callback.onScanningStateChanged(ScanningState.UNINITIALIZED);

        // Unregister the receiver from any previous context.
        if (null != mContext) mContext.unregisterReceiver(mReceiver);
        // Unregistering from the old context before replacing it lets initialize() be called again
        // with a new context.
        mContext = context;

        // Missing BLE hardware only sets ERROR; the method goes on registering receivers.
        // startScanning() later refuses to run while the state is ERROR.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            setScanningState(ScanningState.ERROR);
            MyLog.w(TAG, "BLE not supported on this hardware! No device connections possible.");
        }
        // Same receiver object as the location registration below; onReceive() tells the two
        // broadcasts apart by action.
        context.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        //System Control interface; 1 = initialize
        voyoAPI.getUserAccountsManager().getServiceControls().setBluetoothStatus(
                voyoAPI.queryBluetoothEnabled(false), 1
        );

        //Location Manager error check
        LocationManager locationManager;
        // A null LocationManager is treated like missing BLE: state ERROR, and initialization
        // continues.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager) {
            setScanningState(ScanningState.ERROR);
            MyLog.w(TAG, "Could not open LocationManager! Probably no device connections possible.");
        }

        // Location mode changes reach the same receiver, which reports them to the service
        // controls and may mark scanning DISABLED.
        context.registerReceiver(mReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));

        //System Control interface; 1 = initialize
        voyoAPI.getUserAccountsManager().getServiceControls().setLocationGrantedStatus(
                voyoAPI.queryLocationPermission(context, false), 1
        );
        voyoAPI.getUserAccountsManager().getServiceControls().setLocationEnabledStatus(
                voyoAPI.queryLocationEnabled(false), 1
        );

        // Set callback and get a copy of the devices
        ArrayList<OBDDevice> devices;
        // The callback is assigned and the device list copied under the same lock, so the replay
        // below sees a consistent snapshot while deviceCallback may be changing the list.
        synchronized (mConnectedDevices) {
            mPublicCallback = callback;  // synchronized with other thread(s)
            devices = new ArrayList<>(mConnectedDevices);
        }

        // A non-empty list means a previous initialize() already connected devices. Each one's
        // current state is replayed to the new callback, for example a device in
        // STATE_AUTHENTICATED is reported once as STATE_AUTHENTICATED.
        if (devices.size() > 0) {
            // Report the state of already known devices to the new callback
            logInfo(null, "Initializing OBDScanner more than once!");
            for (OBDDevice device : devices) {
                logDebug(device, "Calling back connection state: " + device.getConnectionState());
                MyLog.s(TAG, "Calling back connection state: " + device.getConnectionState());
                mPublicCallback.onConnectionStateChange(device, device.getConnectionState());
            }
        }

        /*
         * Without permissions the app must request them and call
         * permissionsUpdated() to finish initialization.
         */
        if (hasLocationPermission(context) && hasBluetoothPermission(context)) {
            MyLog.d(TAG, "initialize(): Permissions already granted");
            MyLog.s(TAG, "initialize(): Permissions already granted");
            // Runs only when both checks pass; otherwise the status stays UNINITIALIZED until
            // permissionsUpdated() sees the permissions.
            finishInitializing(context);
        } else {
            MyLog.i(TAG, "initialize(): Don't have permissions yet. Waiting for UI to request them and call permissionsUpdated().");
            MyLog.s(TAG, "initialize(): Don't have permissions yet. Waiting for UI to request them and call permissionsUpdated().");
        }
    }

    /**
     * The context is only checked for null here; initialize() is what stores a context.
     */
    public OBDScanner(Context context) {

        if (context == null) throw new NullPointerException("Can't initialize OBDScanner with null Context");
    }

    /**
     * On API levels below 23 (M) this always returns true; from 23 on it reflects the runtime
     * grant of ACCESS_FINE_LOCATION.
     */
    public static boolean hasLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED);
        else return true;  // API < 23 uses different mechanism and not an issue
    }

    /**
     * Same rule as the location check, for the BLUETOOTH permission.
     */
    public static boolean hasBluetoothPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (context.checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED);
        else return true;  // API < 23 uses different mechanism and not an issue
    }

    /**
     * True when the app is exempt from battery optimizations. A null PowerManager counts as not
     * exempt, and below API 23 the answer is always true.
     */
    public static boolean hasBatteryPermission(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return (pm != null && pm.isIgnoringBatteryOptimizations(packageName));
        }
        else return true;  // API < 23 uses different mechanism and not an issue
    }

    /**
     * The main-looper handler that also carries the scan restarts.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Notify of location permissions updates (client asks for permissions after initialize() call)
     */
    public void permissionsUpdated(VoyoAPI voyoAPI, Context context) {

        // The UNINITIALIZED check makes finishing happen at most once through this path. After a
        // successful finish, later calls only log and report the grant status with code 3.
        if (hasLocationPermission(context) && hasBluetoothPermission(context) && mScanningStatus == ScanningState.UNINITIALIZED) {
            finishInitializing(context);
        } else {
            MyLog.d(TAG, "permissionsUpdated: hasLocationPermission is " + hasLocationPermission(context) +
                    ", mScanningStatus is " + mScanningStatus.toString());
            MyLog.s(TAG, "permissionsUpdated: hasLocationPermission is " + hasLocationPermission(context) +
                    ", hasBluetoohPermission is " + hasBluetoothPermission(context) +
                    ", mScanningStatus is " + mScanningStatus.toString());
        }

        //System Control interface; 3 = permissionsUpdated (ask again)
        voyoAPI.getUserAccountsManager().getServiceControls().setLocationGrantedStatus(
                voyoAPI.queryLocationPermission(context, false), 3
        );

    }

    /**
     * Last value passed to setScanningState().
     */
    public ScanningState getStatus() {
        return mScanningStatus;
    }

    // Starts scanning and keeps restarting it when the restart timer fires.
    public void onStart(VoyoErrorCallback timeout) {
        // startScanning() runs before mShouldScan is set, so its checks do not depend on the flag.
        // Setting the flag afterwards lets later restarts and Bluetooth-on events resume scanning.
        startScanning();
        mShouldScan = true;
        timeoutCallback = timeout;
    }

    /**
     * When promiscuous mode is enabled, connect to all OBD devices regardless of
     * encryption key.
     */
    public void setPromiscuous(boolean promiscuous) {
        // Only a real change acts. Turning promiscuous on clears the blacklist, so previously
        // refused devices can connect again. Turning it off disconnects devices without an
        // encryption key. Setting the same value twice does nothing.
        boolean prev = mPromiscuous;
        mPromiscuous = promiscuous;
        if (mPromiscuous && !prev) {
            clearBlacklist();
        } else if (!mPromiscuous && prev) {
            disconnectUnwanted2();
        }
    }

    /**
     * Connect to the device which has deviceSerial only.
     * Stays connected to device until a different device
     * lockOnDevice is invoked
     * auto-disconnects anything not the locked-on device.
     */
    public void lockOnDevice(int deviceSerial) {
        MyLog.v(TAG, "Varek lockOnDevice with serial " + deviceSerial);
        // Captured before the serial changes, so unlocking (serial <= 0) can tell whether there
        // was a lock to release.
        boolean wasLocked = mLockedSerial > 0;
        long currTime = SystemClock.elapsedRealtime();
        // Debounces repeats: locking serial 42 at 10,000 ms and again at 11,500 ms returns here. A
        // call at 12,500 ms passes, since 2,500 > 2000, and re-applies the unblacklist and
        // disconnect steps.
        if (mLockedSerial == deviceSerial && (currTime - mLastLockTime) <= 2000) {
            MyLog.v(TAG, "Varek return since serial has not changed");
            return;
        }
        mLastLockTime = currTime;
        mLockedSerial = deviceSerial;
        // Positive serials lock on. The target is removed from the blacklist so it can reconnect,
        // and every connected device with another serial is disconnected. Zero or negative serials
        // unlock, clearing the blacklist only if a lock was active.
        if (deviceSerial > 0) {
            unBlacklistDevice(deviceSerial);
            disconnectUnwanted2();
        } else if (wasLocked) {
            clearBlacklist();
        }
    }

    /**
     * Start scanning for OBD devices. Returns false if scanning could not be started.
     */
    @NonNull
    public boolean startScanning() {

        // Returns false without side effects when already scanning or uninitialized. For the
        // Bluetooth and location checks it sets DISABLED before returning false. On success it
        // returns true and schedules the next restart.
        MyLog.d(TAG, "startScanning()");
        MyLog.s(TAG, "startScanning()");

        // Do not allow a startScan after a scan has already been started
        if (mScanning) {
            // mScanning stays true until stopScanning() runs, so this guard keeps startScan from
            // being called twice with the same callback.
            MyLog.w(TAG, "do not start scanning again to avoid scan error");
            return false;
        }

        // finishInitializing() moves the status out of UNINITIALIZED, so scanning cannot begin
        // until permissions are granted.
        if (mScanningStatus == ScanningState.UNINITIALIZED) {
            logDebug(null, "startScanning() called before initialize()");
            MyLog.s(TAG, "startScanning() called before initialize()");
            return false;
        }

        if (mScanningStatus == ScanningState.ERROR) {
            logDebug(null, "startScanning() called but ScanningState is ERROR.");
            MyLog.s(TAG, "startScanning() called but ScanningState is ERROR.");
            return false;
        }

        // mRequestBT makes the enable-request message appear only once, however many scan attempts
        // fail while Bluetooth is off.
        if (!isBluetoothEnabled()) {
            logDebug(null, "Can't scan with bluetooth disabled");
            MyLog.s(TAG, "startScanning() called but ScanningState is ERROR.");
            setScanningState(ScanningState.DISABLED);
            if (!mRequestBT) {
                mRequestBT = true;
                logDebug(null, "Requesting BT enable");
                MyLog.s(TAG, "Requesting BT enable");
            }
            return false;
        }

        // Location services must also be on, because LE scan results are gated on location mode.
        // mRequestLoc limits the request message to one log entry.
        if (!isLocationEnabled()) {
            logDebug(null, "Can't scan with location services disabled");
            MyLog.s(TAG, "Can't scan with location services disabled");
            setScanningState(ScanningState.DISABLED);
            if (!mRequestLoc) {
                mRequestLoc = true;
                logDebug(null, "Requesting Location enable");
                MyLog.s(TAG, "Requesting Location enable");
            }
            return false;
        }

        // Holding the device-list lock keeps scanner creation and startScan from overlapping
        // finishInitializing(), which assigns mBluetoothLeScanner under the same lock.
        synchronized (mConnectedDevices) {

            // Initialize the scanner.
            if (null == mBluetoothLeScanner) {

                MyLog.d(TAG, "Need to initialize bluetoothLeScanner");
                MyLog.s(TAG, "Need to initialize bluetoothLeScanner");
                // mBluetoothAdapter was set by finishInitializing(); getBluetoothLeScanner() can
                // return null while the adapter is off.
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

                // This could be a broken BT adapter.
                if (null == mBluetoothLeScanner) {
                    logWarning(null, "getBluetoothLeScanner() returned null again! startScanning() aborted");
                    MyLog.s(TAG, "getBluetoothLeScanner() returned null again! startScanning() aborted");
                    return false;
                }
            }

            logDebug(null, "startScan");
            // Set before startScan so computeScanningState() below reports a scanning state rather
            // than NOT_SCANNING.
            mScanning = true;

            ScanSettings scanSettings;

            // setMatchMode exists on ScanSettings.Builder only from API 23, so older versions
            // build settings without it. Both variants use low-power mode and immediate reporting
            // (delay 0).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scanSettings = new ScanSettings.Builder()
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                        .setReportDelay(0)
                        .build();
            } else {
                scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                        .setReportDelay(0)
                        .build();
            }

            // Only advertisements matching OBDDevice.getScanFilters() reach mScanCallback.
            mBluetoothLeScanner.startScan(OBDDevice.getScanFilters(), scanSettings, mScanCallback);

            MyLog.s(TAG, "Setting scanning status desired state " + computeScanningState().toString());
            // The state follows the mode priority in computeScanningState(). After this block the
            // next restart is scheduled 90,000,000 ms ahead, which is 25 hours, without stopping
            // the scan first.
            setScanningState(computeScanningState());

        }

        // Schedule the next restart of the scan.
        restartScanning(90000000L, false);

        return true;

    }


    /**
     * Only one restart is ever pending, because the previous runnable is removed before the new
     * one is posted. For example, restartScanning(5000, true) stops the scan now, and five seconds
     * later the runnable restarts it without a second stop.
     */
    public void restartScanning(long milliseconds, boolean immediate) {

        // Must be set before the runnable can fire, so the runnable knows whether the scan was
        // already stopped here.
        stopImmediately = immediate;
        if (immediate) stopScanning();

        // Removing first means a later call replaces the earlier timer instead of adding a second
        // one.
        mHandler.removeCallbacks(mRestartScanRunnable);
        mHandler.postDelayed(mRestartScanRunnable, milliseconds);

    }

    /**
     * Clears mScanning and cancels any pending restart, so nothing resumes until startScanning()
     * or restartScanning() is called again.
     */
    public void stopScanning() {

        MyLog.d(TAG, "OBDScanner told to stop scanning!");
        MyLog.s(TAG, "OBDScanner told to stop scanning!");
        // Cleared before stopping so a concurrent startScanning() call is not rejected by its
        // mScanning guard after the scan ends.
        mScanning = false;
        mHandler.removeCallbacks(mRestartScanRunnable);
        stopScanningInternal();

    }

    /**
     * Returns a copy made under the lock; callers can iterate it while devices connect or
     * disconnect.
     */
    public List<OBDDevice> getDevices() {
        synchronized (mConnectedDevices) {
            return new ArrayList<>(mConnectedDevices);
        }
    }

    /**
     * A device is added at most once, judged by OBDDevice equality. It is then force-disconnected
     * unless it already reports STATE_DISCONNECTED.
     */
    public void blacklistDevice(OBDDevice device) {
        synchronized (mBlacklist) {
            if (!mBlacklist.contains(device)) {
                mBlacklist.add(device);
                MyLog.d(TAG, "Added " + device + " to blacklist");
                MyLog.s(TAG, "Added " + device + " to blacklist");
            }
        }

        // Disconnecting happens outside the blacklist lock, so callbacks triggered by the
        // disconnect do not run while that lock is held.
        if (device.getConnectionState() != OBDDevice.STATE_DISCONNECTED) {
            MyLog.s(TAG, "Going to disconnect blacklisted device immediately");
            MyLog.s(TAG, "Olund Going to disconnect blacklisted device immediately");
            device.disconnect(true);
        }
    }

    /**
     * Removes every entry with the given serial, so duplicates with the same serial all go. An
     * unknown serial leaves the list unchanged.
     */
    public void unBlacklistDevice(int obd_serial) {
        synchronized (mBlacklist) {
            // Iterator.remove() is used so entries can be dropped during the loop without a
            // ConcurrentModificationException.
            Iterator<OBDDevice> it = mBlacklist.iterator();
            while (it.hasNext()) {
                if (it.next().getSerial() == obd_serial) {
                    it.remove();
                    MyLog.d(TAG, "Removed serial " + obd_serial + " from blacklist");
                }
            }
        }
    }

    /**
     * Clear blacklisted devices.
     */
    public void clearBlacklist() {
        // Once cleared, any device seen in the next scan result may be connected again.
        synchronized (mBlacklist) {
            mBlacklist.clear();
        }
        MyLog.d(TAG, "Cleared blacklist");
        MyLog.s(TAG, "Cleared blacklist");
    }

    // Receives BLE scan results and connects to matching OBD devices
    public ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {

            // Every result is logged and also forwarded to the client as verbose debug output.
            logVerbose(null, result.toString());

            // Results that do not match the OBD service are only logged. Matching ones go to
            // connectBluetoothDevice(), which skips blacklisted and already-known devices.
            if (OBDDevice.matchesService(result)) {
                BluetoothDevice bluetoothDevice = result.getDevice();
                connectBluetoothDevice(bluetoothDevice);
            } else {
                MyLog.s(TAG, "onScanResult isValidOBDDevice check failed");
            }

            // The timeout check runs on every result, matching or not. Because
            // mLastConnectTimeSecs only changes on a successful connect, the callback fires again
            // on every later result until a device connects.
            long checkTime = currentTimeSeconds();

            // 259200 seconds is 3 × 24 × 3600, so the callback fires once more than three days
            // pass without a connect.
            if (checkTime - mLastConnectTimeSecs > 259200) {//259200 = 3 days

                if (timeoutCallback != null) {

                    timeoutCallback.onNotify(VoyoError.SUCCESS);
                }
            }
        }

        // Batched results are replayed one by one through onScanResult with callbackType 0, so
        // they take the same connect and timeout path.
        @Override
        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
            for (android.bluetooth.le.ScanResult result : results) {
                onScanResult(0, result);
            }
        }

        // An already-started scan and a registration failure are only logged here; other error
        // codes are also passed to the base ScanCallback.
        @Override
        public void onScanFailed(int errorCode) {
            logError(null, "Scan Failed: " + errorCode);
            switch (errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:
                    return;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    return;
            }
            super.onScanFailed(errorCode);
        }

    };

    /*
    Restarts the LE scan when the delay set in restartScanning() expires.
     */
    public Runnable mRestartScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main looper when the delay from restartScanning() expires.
            MyLog.v(TAG, "Varek stopimmediately is " + stopImmediately);
            // stopImmediately true means restartScanning() already stopped the scan, so stopping
            // is skipped once and the flag is reset for the next cycle.
            if (!stopImmediately) stopScanning();
            stopImmediately = false;

            // With mShouldScan false the scan stays stopped and no new restart is scheduled.
            // Otherwise startScanning() schedules the following restart itself.
            if (mShouldScan) {
                MyLog.d(TAG, "Restart Scanning timer fired!!!");
                startScanning();
            } else {
                MyLog.s(TAG, "Tried to restart scanning where mShouldScan is " +
                        mScanning + " and mToldToStart is " + mScanning);
            }
        }
    };

    /**
     * Called from initialize() or permissionsUpdated() once permissions are granted.
     */
    public final void finishInitializing(@NonNull Context context) {

        // Invoked from initialize() when permissions already exist, or from permissionsUpdated()
        // while still UNINITIALIZED.
        MyLog.v(TAG, "finish_initializing()");
        MyLog.s(TAG, "finish_initializing()");
        // The adapter is looked up once and kept. A missing BluetoothManager or adapter sets ERROR
        // and returns, leaving mBluetoothAdapter null, so isBluetoothEnabled() stays false.
        if (null == mBluetoothAdapter) {//Only get the bluetoothADapter if it hasn't been gotten already

            BluetoothManager bluetoothManager = (BluetoothManager)
                    context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (null == bluetoothManager) {
                MyLog.e(TAG, "BLE adapter not available on this device");
                MyLog.s(TAG, "BLE adapter not available on this device");
                setScanningState(ScanningState.ERROR);
                return;
            }

            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (null == mBluetoothAdapter) {
                MyLog.e(TAG, "BLE adapter not available on this device");
                MyLog.s(TAG, "BLE adapter not available on this device");
                setScanningState(ScanningState.ERROR);
                return;
            }

            // Log currently connected GATT devices.
            List<BluetoothDevice> devices;

            // GATT client and GATT server connections that already exist are only logged; they are
            // not added to mConnectedDevices.
            devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice device : devices) {
                logInfo(null, "Connected GATT: " + device.getName() + "(" + device.getAddress() + ")");
                MyLog.s(TAG, "Connected GATT: " + device.getName() + "(" + device.getAddress() + ")");
                MyLog.v(TAG, "Olund Connected GATT: " + device.getName() + "(" + device.getAddress() + ")");
            }

            devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
            for (BluetoothDevice device : devices) {
                logInfo(null, "Connected GATT_SERVER: " + device.getName() + "(" + device.getAddress() + ")");
                MyLog.s(TAG, "Connected GATT_SERVER: " + device.getName() + "(" + device.getAddress() + ")");
                MyLog.v(TAG, "Olund Connected GATT_SERVER: " + device.getName() + "(" + device.getAddress() + ")");
            }
        }

        synchronized (mConnectedDevices) {
            // The LE scanner is fetched again on each call. DISABLED is set whenever it is null or
            // onStart() has not yet set mShouldScan. Otherwise any running scan is stopped,
            // NOT_SCANNING is set, and a fresh scan starts.
            if (null != (mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner()) && mShouldScan) {
                stopScanning();
                setScanningState(ScanningState.NOT_SCANNING);
                startScanning();
            } else {
                logDebug(null, "finish_initializing(): getBluetoothLeScanner() returned null");
                setScanningState(ScanningState.DISABLED);
            }
        }
    }

    /**
     * Calls back to callback (if set) regardless of new status.
     */
    public final void setScanningState(@NonNull ScanningState newState) {
        // The callback fires on every call, even when the state is unchanged, so clients can see
        // repeated notifications such as two DISABLED events from shutDown().
        mScanningStatus = newState;
        MyLog.s(TAG, "mScanningStatus set to " + newState.toString());
        // Before initialize() sets mPublicCallback, only the field and the log change.
        if (null != mPublicCallback) {
            mPublicCallback.onScanningStateChanged(newState);
        }
    }

    //Callback for turning on off Bluetooth & Location
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The action selects the branch. Both branches then fall through to the shared
            // availability check at the end.
            final String action = intent.getAction();

            // System Controls interface is notified of any changes in the system immediately.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                MyLog.d(TAG, "Received BluetoothAdapter.ACTION_STATE_CHANGED");
                MyLog.s(TAG, "Received BluetoothAdapter.ACTION_STATE_CHANGED");

                //Check for specific cases of Bluetooth state change.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                // Turning-off and off both shut the scanner down. Only STATE_OFF and STATE_ON
                // report to the service controls, with codes 2 and 3.
                switch (state) {

                    case BluetoothAdapter.STATE_OFF:
                        logDebug(null, "Bluetooth off");
                        MyLog.s(TAG, "Bluetooth off");
                        // shutDown() ignores the call if the state is already DISABLED, ERROR or
                        // UNINITIALIZED, so TURNING_OFF followed by OFF does the disconnect work
                        // once.
                        shutDown();
                        //System Control interface; 2 = bluetoothStatusChange
                        VoyoAPI.getInstance().getUserAccountsManager().getServiceControls().setBluetoothStatus(false, 2);
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        logDebug(null, "Bluetooth Turning off...");
                        MyLog.s(TAG, "Bluetooth Turning off...");
                        shutDown();
                        break;

                    case BluetoothAdapter.STATE_ON:
                        logDebug(null, "Bluetooth on");
                        MyLog.s(TAG, "Bluetooth on");
                        // Scanning resumes automatically only when Bluetooth loss caused the
                        // DISABLED state and onStart() was called. In any other state, Bluetooth
                        // coming on is only logged.
                        if (mScanningStatus == ScanningState.DISABLED && mShouldScan) {
                            setScanningState(ScanningState.NOT_SCANNING);
                            startScanning();
                        } else {
                            logInfo(null, "Bluetooth on, but status = " + mScanningStatus);
                            MyLog.s(TAG, "Bluetooth on, but status = " + mScanningStatus);
                        }
                        //System Control interface; 3 = bluetoothStatusChange
                        VoyoAPI.getInstance().getUserAccountsManager().getServiceControls().setBluetoothStatus(true, 3);
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        logDebug(null, "Bluetooth Turning on...");
                        MyLog.s(TAG, "Bluetooth Turning on...");
                        break;
                }

            } else if (action.equals(LocationManager.MODE_CHANGED_ACTION)) {

                MyLog.d(TAG, "Received LocationManager.MODE_CHANGED_ACTION");
                MyLog.s(TAG, "Received LocationManager.MODE_CHANGED_ACTION");

                //System Control interface; 2 = location permission changed
                VoyoAPI instance = VoyoAPI.getInstance();
                // Both the permission grant and the location-enabled setting are re-queried and
                // reported with code 2 on each mode change.
                instance.getUserAccountsManager().getServiceControls().setLocationGrantedStatus(
                        instance.queryLocationPermission(context, false), 2
                );
                //System Control interface; 2 = location enabled changed
                instance.getUserAccountsManager().getServiceControls().setLocationEnabledStatus(
                        instance.queryLocationEnabled(false), 2
                );
            }

            /*
            Mark the scanner disabled when location or bluetooth is unavailable.
             */
            if (!isLocationEnabled() || !isBluetoothEnabled()) {

                // Runs for both actions. DISABLED is set only from an active state, so ERROR and
                // UNINITIALIZED are never overwritten and an existing DISABLED is not
                // re-announced.
                if (mScanningStatus != ScanningState.DISABLED &&
                        mScanningStatus != ScanningState.ERROR &&
                        mScanningStatus != ScanningState.UNINITIALIZED) {

                    setScanningState(ScanningState.DISABLED); //Set the state to Disabled
                }
            }
        }
    };

    /**
     * Callback for end devices connecting and disconnecting to this scanner.
     * States are the connection states reported by OBDDevice.
     */
    public OBDDeviceCallback deviceCallback = new OBDDeviceCallback() {
        @Override
        public void onConnectionStateChange(OBDDevice device, int newState) {
            // Invoked by each OBDDevice created in connectBluetoothDevice(); it maintains
            // mConnectedDevices and decides what the client hears.
            MyLog.d(TAG, device + " onConnectionStateChange: " + newState);
            MyLog.s(TAG, device + " onConnectionStateChange: " + newState);

            // A successful authentication resets the shared mScanTime to its base of 3000.
            if (newState == OBDDevice.STATE_AUTHENTICATED) {
                mScanTime = 3000;
                MyLog.v(TAG, "resetting scanMillis to " + mScanTime);
            }
            boolean doCallback = true;
            // Error and disconnect both drop the device from the list. If it was not in the list,
            // remove() returns false and the client is not told, which keeps repeated disconnect
            // reports from reaching it twice.
            if (newState == OBDDevice.STATE_ERROR || newState == OBDDevice.STATE_DISCONNECTED) {
                if (newState == OBDDevice.STATE_ERROR) {
                    mScanTime = mScanTime + 1000;
                    MyLog.v(TAG, "setting scanMillis to " + mScanTime);
                }
                synchronized (mConnectedDevices) {
                    doCallback = mConnectedDevices.remove(device);
                }
            }

            // && binds tighter than ||. A device is blacklisted if it reaches CONNECTED while
            // promiscuous is off, or reaches CONNECTED or AUTHENTICATED while locked onto another
            // serial. For example, with lock 42, device 7 authenticating is blacklisted and
            // disconnected, and the client never sees that state.
            if (newState == OBDDevice.STATE_CONNECTED && !mPromiscuous ||
                    ((newState == OBDDevice.STATE_CONNECTED || newState == OBDDevice.STATE_AUTHENTICATED) &&
                            mLockedSerial > 0 &&
                            mLockedSerial != device.getSerial())) {
                // Connection not allowed in the current mode; blacklist (and disconnect) the device
                blacklistDevice(device);
            } else if (null != mPublicCallback && doCallback) {
                mPublicCallback.onConnectionStateChange(device, newState);
            }
        }

        @Override
        public void onDebugOutput(OBDDevice device, int level, String message) {
            if (null != mPublicCallback) {
                mPublicCallback.onDebugOutput(device, level, message);
            }
        }

        @Override
        public byte[] requestEncryptionKey(int obd_serial) {
            // Returns null when no client callback is set; what OBDDevice does with a null key is
            // decided in OBDDevice.
            if (null != mPublicCallback) {
                return mPublicCallback.requestEncryptionKey(obd_serial);
            } else {
                return null;
            }
        }

        @Override
        public void onDataReceived(OBDDevice device, byte[] message) {
            // Without a client callback the data is dropped and only logged.
            if (null != mPublicCallback) {
                mPublicCallback.onDataReceived(device, message);
            } else {
                MyLog.d(TAG, "Data received from " + device + " after destroy()");
                MyLog.s(TAG, "Data received from " + device + " after destroy()");
            }
        }

    };

    public final void shutDown() {
        // Acts only from an active state, so repeated Bluetooth-off broadcasts do the work once.
        if (mScanningStatus == ScanningState.DISABLED ||
                mScanningStatus == ScanningState.ERROR ||
                mScanningStatus == ScanningState.UNINITIALIZED) {
            logInfo(null, "Bluetooth turning off, but status = " + mScanningStatus);
        } else {
            // DISABLED is set first so the client learns of the shutdown before devices start
            // reporting disconnects.
            setScanningState(ScanningState.DISABLED);
            disconnectAll2();
            stopScanning();
            // stopScanningInternal() can switch a scanning state to NOT_SCANNING, so DISABLED is
            // set again to make it the final state.
            setScanningState(ScanningState.DISABLED);
        }
    }

    /**
     * Builds a fresh OBDDevice for every result and uses it only as a lookup key when the device
     * is blacklisted or already listed. A new connection is made only when neither list contains
     * an equal device.
     */
    public final void connectBluetoothDevice(BluetoothDevice bluetoothDevice) {
        MyLog.v(TAG, "Olund connecting to bluetoothDevice, addr=" +
                bluetoothDevice.getAddress() + ", iHC=" +
                Integer.toHexString(System.identityHashCode(bluetoothDevice)));
        MyLog.s(TAG, "connecting to bluetoothDevice, addr=" +
                bluetoothDevice.getAddress() + ", iHC=" +
                Integer.toHexString(System.identityHashCode(bluetoothDevice)));

        // The wrapper is tied to this scanner and to deviceCallback, so its state changes arrive
        // in deviceCallback.
        OBDDevice d = new OBDDevice(this, bluetoothDevice, deviceCallback);

        synchronized (mBlacklist) {
            // A blacklisted device is reported through the blacklisted entry, not the new wrapper,
            // and the scan result is dropped.
            if (mBlacklist.indexOf(d) >= 0) {
                logDebug(mBlacklist.get(mBlacklist.indexOf(d)), "Blacklisted, not connecting");
                MyLog.s(TAG, "Blacklisted, not connecting " + mBlacklist.get(mBlacklist.indexOf(d)).toString());
                return; // black list device ignored
            }
        }

        synchronized (mConnectedDevices) {
            // Repeated advertisements from a device already in the list are ignored, so each
            // device is connected at most once while it stays listed.
            if (mConnectedDevices.indexOf(d) >= 0) {
                return;
            }
            MyLog.v(TAG, "connect right away");
            // Called while holding the mConnectedDevices lock, which covers the unsynchronized add
            // inside connectDevices().
            connectDevices(d);
        }
    }

    /**
     * Adds to mConnectedDevices without locking, so callers must hold the mConnectedDevices lock
     * as connectBluetoothDevice() does.
     */
    public final void connectDevices(OBDDevice... devices) {

        for (OBDDevice device : devices) {

            // Null entries in the varargs are skipped rather than aborting the remaining connects.
            if (device == null) {
                MyLog.v(TAG, "device is null continue on executeConnect()");
                continue;
            }

            // Only devices whose connect() returned true are listed, and only they reset the
            // three-day timeout clock.
            if (device.connect()) {
                mConnectedDevices.add(device);
                mLastConnectTimeSecs = currentTimeSeconds();
            } else if (device.getDevice() != null) {
                logWarning(null, "Failed to connect to " + device.getDevice().getName());
                MyLog.s(TAG, "Failed to connect to " + device.getDevice().getName());
            }
        }
    }

    public final boolean isLocationEnabled() {

        int locationMode;
        // A missing setting defaults to 0, which equals LOCATION_MODE_OFF, so an unreadable mode
        // counts as disabled. mContext must already be set by initialize().
        locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
        MyLog.d(TAG, "Location Mode: " + locationMode);
        MyLog.s(TAG, "Location Mode is " +
                ((locationMode == Settings.Secure.LOCATION_MODE_OFF) ? "not enabled" : "enabled"));

        // Any mode other than off counts as enabled, whatever its accuracy level.
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /*
    Check whether the Bluetooth adapter is enabled.
    */
    public final boolean isBluetoothEnabled() {

        MyLog.s(TAG, "Bluetooth mode is " +
                (((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) ?
                        "enabled" : "not enabled"));

        // Null until finishInitializing() obtains the adapter, so this reports false before
        // initialization completes.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Stop listening for advertised devices and flush any pending.
     */
    public final void stopScanningInternal() {

        // With no scanner yet, nothing is stopped and the state is left unchanged.
        if (null != mBluetoothLeScanner) {

            logDebug(null, "stopScanningInternal");

            try {
                // BluetoothLeScanner throws IllegalStateException when the adapter is not on;
                // catching it lets shutdown continue while Bluetooth is turning off.
                mBluetoothLeScanner.stopScan(mScanCallback);
                mBluetoothLeScanner.flushPendingScanResults(mScanCallback);
            } catch (IllegalStateException e) {
                logDebug(null, "mBluetoothLeScanner threw exception: " + e.getMessage());
            }

            // Only a scanning state is changed to NOT_SCANNING, so DISABLED or ERROR survive a
            // stop.
            if (mScanningStatus.isScanning()) {
                setScanningState(ScanningState.NOT_SCANNING);
            }
        }
    }

    /**
     * Disconnect all OBDDevice's
     */
    public final void disconnectAll2() {

        logDebug(null, "disconnectAll()");
        MyLog.s(TAG, "disconnectAll()");
        ArrayList<OBDDevice> connectedDevices;

        // The loop works on a copy, so removals made by deviceCallback while devices disconnect do
        // not disturb the iteration.
        synchronized (mConnectedDevices) {
            connectedDevices = new ArrayList<>(mConnectedDevices);
        }

        // Each device is force-disconnected and then given emergency_disconnect(); devices are not
        // removed here but leave the list through their own disconnect callbacks.
        for (OBDDevice device : connectedDevices) {
            // Force disconnect in case device is stuck somehow
            MyLog.v(TAG, "Olund disconnecting all");
            device.disconnect(true);
            device.emergency_disconnect(); // clean up service resources to avoid service resource exhaust.
        }
    }

    /**
     * Disconnect all connected devices that don't match the lock-on serial, if any,
     * or that have no encryption key while promiscuous mode is off.
     */
    public final void disconnectUnwanted2() {

        // Called when a lock is set or promiscuous mode is turned off. Devices are disconnected
        // but not blacklisted here.
        logDebug(null, "disconnectUnwanted()");
        MyLog.s(TAG, "disconnectUnwanted()");
        ArrayList<OBDDevice> connectedDevices;

        synchronized (mConnectedDevices) {
            connectedDevices = new ArrayList<>(mConnectedDevices);
        }

        for (OBDDevice device : connectedDevices) {
            if (device != null) {
                // With lock 42, a connected device with serial 7 is dropped. With no lock and
                // promiscuous off, a device without an encryption key is dropped. A device
                // matching the lock and holding a key stays.
                if (mLockedSerial > 0 && mLockedSerial != device.getSerial() ||
                        !mPromiscuous && !device.hasEncryptionKey()) {
                    MyLog.v(TAG, "Olund disconnecting unwanted");
                    device.disconnect(true);
                }
            }
        }
    }

    /**
     * Compute resulting scanning state for the current settings.
     */
    public final ScanningState computeScanningState() {
        // Checked in priority order, so promiscuous wins over a lock. With mScanning true,
        // promiscuous true and lock 42 the result is PROMISCUOUS, not LOCKED_ON.
        if (!mScanning) {
            return ScanningState.NOT_SCANNING;
        } else if (mPromiscuous) {
            return ScanningState.PROMISCUOUS;
        } else if (mLockedSerial > 0) {
            return ScanningState.LOCKED_ON;
        } else {
            return ScanningState.SELECTIVE;
        }
    }

    /**
     * The log helpers share one pattern: the log line is prefixed with the device when one is
     * given, while the client's onDebugOutput receives the unprefixed message with the matching
     * android.util.Log level.
     */
    public final void logInfo(OBDDevice device, String message) {
        MyLog.i(TAG, (device != null ? device.toString() + ": " : "") + message);
        if (null != mPublicCallback) {
            mPublicCallback.onDebugOutput(device, Log.INFO, message);
        }
    }

    public final void logWarning(OBDDevice device, String message) {
        MyLog.w(TAG, (device != null ? device.toString() + ": " : "") + message);
        if (null != mPublicCallback) {
            mPublicCallback.onDebugOutput(device, Log.WARN, message);
        }
    }

    public final void logError(OBDDevice device, String message) {
        MyLog.e(TAG, (device != null ? device.toString() + ": " : "") + message);
        if (null != mPublicCallback) {
            mPublicCallback.onDebugOutput(device, Log.ERROR, message);
        }
    }

    public final void logDebug(OBDDevice device, String message) {
        MyLog.d(TAG, (device != null ? device.toString() + ": " : "") + message);
        if (null != mPublicCallback) {
            mPublicCallback.onDebugOutput(device, Log.DEBUG, message);
        }
    }

    public final void logVerbose(OBDDevice device, String message) {
        MyLog.v(TAG, (device != null ? device.toString() + ": " : "") + message);
        if (null != mPublicCallback) {
            mPublicCallback.onDebugOutput(device, Log.VERBOSE, message);
        }
    }

    /**
     * Integer division truncates, so 12,345 ms becomes 12 seconds; the three-day check therefore
     * works in whole seconds.
     */
    public final long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
