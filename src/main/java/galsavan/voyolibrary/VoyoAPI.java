package galsavan.voyolibrary;

import app.database.AlertCollection;
import app.database.AlertToAggregate;
import app.database.DeviceDatabase;
import app.database.PermissionStore;
import app.database.PointBundle;
import app.database.TripBundle;
import app.database.TripDetail;
import app.database.TripRecord;
import app.database.TripToAggregate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;

import galsavan.voyolibrary.Bluetooth.OBDScanner;
import galsavan.voyolibrary.Enumerations.ConnectionState;
import galsavan.voyolibrary.Enumerations.DrivingState;
import galsavan.voyolibrary.Enumerations.IdentifierType;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ServerMessage;

/**
 * This is the core class for the Voyo Library.  Each client needs to instantiate
 * this class upon initialization.
 * VoyoAPI reacts in real time to state updates in this device and from
 * the VoyoDevice via Bluetooth and the server via internet connection
 * (e.g., driving information)
 */
public class VoyoAPI {
    public static final String TAG = "VoyoAPI";

    // number of trip updates received per trip id
    public static final SparseArray<Integer> tripUpdateCounts = new SparseArray<>();

    public static int locationMinTime = 1000; //default 1 second = 1000ms
    public static int locationAccuracy = Criteria.ACCURACY_HIGH; //default best accuracy
    public static int locationPower = Criteria.POWER_LOW; //default low power
    public static int randomBound = 10;
    public static int randomKey = 1;

    public static VoyoAPI instance = null;

    public static HashSet<Integer> serverIds = new HashSet<Integer>();

    // user and device registration, logging in and out.
    public final UserAccountsManager userAccountsManager;
    public final VoyoDeviceManager voyoDeviceManager;
    public final DrivingRecordManager drivingRecordManager;

    // alert popup manager
    public final VoyoPopUp popUp;

    public int loggedInUserId = 0;

    public final LocationManager locationManager;

    // Create a SparseArray to hold references to Error callbacks associated with message ids
    public final SparseArray<VoyoErrorCallback> pendingCallbacks = new SparseArray<>(64);

    // Create a handler for scheduling one-off tasks after a delay
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final DeviceDatabase apiCore;

    // Keep track of last permissions requests
    public static long permissionRequestLockout = 60 * 60 * 1000; // 60 minutes in ms
    public long lastLocationRequestMs = 0;
    public long lastBluetoothRequestMs  = 0;
    public long lastBatteryRequestMs  = 0;
    public long lastLocationEnableRequestMs = 0;
    public long lastBluetoothEnableRequestMs = 0;
    public long lastNetworkRequestMs = 0;
    public long lastBackgroundRequestMs = 0;

    public long lastAutoResetRequestMs = 0;

    public boolean locationPermission = false;
    public boolean bluetoothPermission = false;
    public boolean batteryPermission = false;
    public boolean locationEnabled = false;
    public boolean bluetoothEnabled = false;
    public boolean networkConnected = false;
    public boolean backgroundEnabled = false;
    public boolean autoResetDisabled = false;


    public int appStartCount = 0;

    /**
     * 3 * 60 * 1000 = 180000 ms.
     */
    private static final int idleMaxTime = 3 * 60 * 1000; // 3 minutes in ms
    public boolean accountsLoaded = false;
    /**
     * Clearing accountsLoaded makes the next first onStart reload the accounts.
     */
    public Runnable idleTimeoutTask = new Runnable() {
        @Override
        public void run() {
            userAccountsManager.onAppStopped();
            accountsLoaded = false;
        }
    };

    public final String contextHash;

    public boolean historicalLoadingPaused = false;

    public static final String buildDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(BuildConfig.BUILD_TIME);

    public final static String version = BuildConfig.VERSION_NAME + " " + buildDate;

    /**
     * Factory Method
     * Should only be instantied once per application
     */
    public static synchronized VoyoAPI getInstance(Context applicationContext, String clientID) throws IllegalArgumentException {
        // Normalizing to the application context means calls from different activities of the same
        // app compare equal below.
        applicationContext = applicationContext.getApplicationContext();
        // A new instance is built only when there is none yet or the application context's
        // identity hash differs from the stored one. Every caller then shares the one instance.
        if(instance == null || instance.isNewContext(applicationContext)) {
            instance = new VoyoAPI(applicationContext, clientID);
        }
        return instance;
    }

    public static synchronized VoyoAPI getInstance() throws IllegalStateException {
        if(instance != null) {
            return instance;
        }
        throw new IllegalStateException("Attempting to call VoyoAPI.getInstance() before it has been initialized");
    }


    /**
     * Instantiates VoyoAPI.  On initialization, loads VoyoDeviceManager
     * and UserAccountsManager
     *
     * @param applicationContext Context of application
     * @throws IllegalArgumentException if client id is not 32 characters
     */
    public VoyoAPI(Context applicationContext, String clientID)
            throws IllegalArgumentException {
        MyLog.i(TAG, "Initializing VoyoAPI version " + version);
        // The id is checked before any field or database work, so a bad id leaves no partial
        // state.
        if (clientID.length() != 32) {
            throw new IllegalArgumentException("Invalid clientID. Must be 32 characters");
        }

        contextHash = Integer.toHexString(System.identityHashCode(applicationContext));
        MyLog.v(TAG, "setting voyoAPI context to " + contextHash);

        locationManager = (LocationManager) applicationContext.getSystemService(
                Context.LOCATION_SERVICE);
        PowerManager pm;
        try {
            pm = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
            // Only proceed if pm is not null
            if (pm != null) {
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "galsavan.voyolibrary:VoyoAPI");
            }
            // Otherwise, show a warning that we failed to get pm
            else {
                MyLog.w(TAG, "Failed to create WakeLock - null PowerManager");
            }
        }
        catch (Exception e) {
            MyLog.w(TAG, "Failed to create WakeLock", e);
        }

        try {
            WifiManager wm = (WifiManager) applicationContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Only create the WifiLock if wm is not null
            if (wm != null) {
                wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "VoyoAPI");
            }
            // Otherwise, show a warning that we failed to get wm
            else {
                MyLog.w(TAG, "Failed to create WifiLock - null WifiManager");
            }
        }
        catch (Exception e) {
            MyLog.w(TAG, "Failed to create WifiLock", e);
        }

        // Instantiate database before the managers that use it.
        apiCore = DeviceDatabase.initialize(applicationContext, clientID);

        // Stored permissions are restored from the database before the managers are built on it.
        PermissionStore.getInstance().restoreFrom(apiCore);
        userAccountsManager = new UserAccountsManager(this, apiCore);
        voyoDeviceManager = new VoyoDeviceManager(this, applicationContext, apiCore);
        drivingRecordManager = new DrivingRecordManager(this, apiCore);
        // load the user account, then set the logged-in user from it
        userAccountsManager.loadUserAccount();
        setLoggedInUser(userAccountsManager.getVoyoUserAccount().getId());

        // Runs after the database exists, since the request reads its last-updated time.
        requestMakeModelYear();
        // setup our popup too
        popUp = new VoyoPopUp();

        MyLog.v(TAG, "end of VoyoAPI initialization");
    }

    /**
     * This method just runs some checks to make sure the app is ready to connect to an OBD device. If it believes that
     * anything is wrong with the settings or permissions it will return that the device is not ready along with the
     * problem. If nothing is wrong it will return SUCCESS.
     * @return - NO_LOCATION_PERMISSION, LOCATION_NOT_ENABLED, BLUETOOTH_NOT_ENABLED, or SUCCESS
     */
    public static VoyoError checkScannerReady(Context applicationContext) {
        // first check the permissions
        if(!OBDScanner.hasLocationPermission(applicationContext)) {
            return VoyoError.NO_LOCATION_PERMISSION;
        }
        try{
            // If the setting is missing, the location check is skipped and the Bluetooth result
            // decides.
            int isEnabled = Settings.Secure.getInt(applicationContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
            if(isEnabled == Settings.Secure.LOCATION_MODE_OFF){
                return VoyoError.LOCATION_NOT_ENABLED;
            }
        }catch (Settings.SettingNotFoundException e){
            e.printStackTrace();
        }
        // now check for bluetooth
        final BluetoothManager btManager = (BluetoothManager) applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter btAdapter = btManager.getAdapter();
        // A missing adapter is reported as BLUETOOTH_NOT_ENABLED.
        if (btAdapter != null && btAdapter.isEnabled()){
            return VoyoError.SUCCESS;
        }else{
            return VoyoError.BLUETOOTH_NOT_ENABLED;
        }
    }

    public static int getLocationMinTime() {
        return locationMinTime;
    }

    /**
     * @param time_in_ms - minimum time in milliseconds
     * Sets the minimum time in milliseconds between location updates.
     * Default is 1000 (1 second).
     */
    public static void setLocationMinTime(int time_in_ms) {
        locationMinTime = time_in_ms;
    }

    public static int getLocationAccuracy() {
        return locationAccuracy;
    }

    public static void setLocationAccuracy(int accuracy) {
        locationAccuracy = accuracy;
    }

    public static int getLocationPower() {
        return locationPower;
    }

    public static void setLocationPower(int power) {
        locationPower = power;
    }

    public static boolean setRandomBound(int newBound) {
        // A bound of 0 or less is rejected, so the modulo in setRandomKey never divides by zero.
        if(newBound <= 0) return false;
        randomBound = newBound;
        return true;
    }

    public static int getRandomBound() {
        return randomBound;
    }

    public static void setRandomKey(int newKey) {
        // Keeps the key below randomBound. Java keeps the sign of the dividend, so 27 gives 7 and
        // -3 gives -3.
        randomKey = newKey % randomBound;
    }

    public static int getRandomKey() {
        return randomKey;
    }

    public static void addToServerIds(int mID) {
        serverIds.add(mID);
    }

    public static boolean hasServerId(int mID) {
        return serverIds.contains(mID);
    }

    /**
     * Currently does nothing.
     */
    public void onReady() {
        /* This is a stub.  Extend this method if you need it. */
    }

    /**
     * Currently does nothing.
     */
    public void onReset() {
        /* This is a stub.  Extend this method if you need it. */
    }

    /**
     * This method should be called the first time that an Android component is started via
     * onResume(), onStart(), or onCreate().
     */
    public void onStart() {
        MyLog.d(TAG, "onStart()");
        // Only the transition from 0 to 1 started components cancels a pending idle timeout and
        // loads accounts. Nested starts only count.
        if (++appStartCount == 1) {
            handler.removeCallbacks(idleTimeoutTask);
            if (!accountsLoaded) {
                userAccountsManager.onAppStarted();
                accountsLoaded = true;
            }
        }
    }

    /**
     * This method should be called when the scanner is being re-initialized from the service.
     * @param cb - callback passed on to the scanner start.
     */
    public void onStartFromService(VoyoErrorCallback cb) {
        voyoDeviceManager.startScanner(cb);
    }

    /**
     * This method should be called when the scanner is being closed down from the service.
     */
    public void onStopFromService() {
        voyoDeviceManager.reset();
    }

    /**
     * This method should be called the last time that the containing activity or service
     * is completely closed via onStop() or onDestroy().
     */
    public void onStop() {
        MyLog.d(TAG, "onStop()");
        // When the last component stops, accounts are unloaded after 3 minutes (180000 ms) unless
        // onStart runs again first.
        if (--appStartCount == 0) {
            handler.postDelayed(idleTimeoutTask, idleMaxTime);
        }
    }

    /**
     * Returns the locationManager.
     * @return - locationManager object associated with this instance of VoyoAPI
     */
    public LocationManager getLocationManager() {
        return locationManager;
    }

    public UserAccountsManager getUserAccountsManager() {
        return userAccountsManager;
    }

    public VoyoDeviceManager getVoyoDeviceManager() {
        return voyoDeviceManager;
    }

    public DrivingRecordManager getDrivingRecordManager() {
        return drivingRecordManager;
    }

    public boolean isAppStarted() {
        return appStartCount > 0;
    }

    public void setLoggedInUser(int loggedInUserId) {
        // This must run before loggedInUserId is overwritten, because the logout path reads the
        // previous id to mark that user disconnected.
        updateConnectionState(loggedInUserId);
        this.loggedInUserId = loggedInUserId;
        drivingRecordManager.setUserId(loggedInUserId);
        voyoDeviceManager.setLoggedInUser(loggedInUserId);
    }

    public void updateConnectionState(int loggedInUserId) {
        // Ids above 0 are logged-in users, and 0 means logged out.
        if(loggedInUserId > 0) {
            // If a user has been logged in, set its connectionState.
            VoyoUser user = VoyoUser.getOrCreateUser(loggedInUserId);

            ConnectionState cs = (voyoDeviceManager.getConnectedVoyoDevices().size() > 0) ?
                    ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;

            user.bluetoothConnectionState.notifyResult(cs);
        }
        else {
            // If logged out, take the previous logged-in user's connectionState to disconnected.
            VoyoUser user = VoyoUser.getUserById(this.loggedInUserId);
            if(user != null) {
                user.bluetoothConnectionState.notifyResult(ConnectionState.DISCONNECTED);
            }
        }
    }

    /**
     * Passes the given DrivingAggregate on to the driving record manager.
     * @param aggregate the aggregate to apply
     */
    public void recordDrivingAggregate(DrivingAggregate aggregate) {
        drivingRecordManager.applyAggregateUpdate(aggregate);
    }


    /* Returns the user on the given trip. If no user is on the trip, the device's last user is used.
       If preventDupes is set and the device is not pinging, null is returned unless the device was just set to ping.
     */
    public VoyoUser getTripPresentUser(long tripID, VoyoDevice tripDevice, boolean preventDupes) {

        VoyoUser tripPresentUser = VoyoUser.getUserOnTrip(tripID);
        boolean devNotPinging = false;
        boolean didNotifyUser = false;

        // if no user is on the trip, fall back to the device's last user
        if(tripPresentUser == null) {
            if(tripDevice != null) {
                MyLog.v(TAG, "getTripPresentUser device is on active last trip but user is null - on later trip");
                tripPresentUser = tripDevice.getLastUser();
            }
            else {
                MyLog.v(TAG, "getTripPresentUser ignoring update since user and dev are not on active trip -- null");
            }

        }
        else if(tripDevice != null) {
            MyLog.v(TAG, "getTripPresentUser both user and dev are on active trip");
        }
        else { // tripPresentUser is not null and tripDevice is null (?)
            MyLog.v(TAG, "getTripPresentUser user on active trip but dev is null...?");
        }
        MyLog.v(TAG, "tripdevice is " + (tripDevice != null ? tripDevice.toString() + " and pinguserlocupdates is " + tripDevice.isPingUser() : "null"));
        MyLog.v(TAG, "present user is " + (tripPresentUser != null ? tripPresentUser.toString() + " and lasttripcompleted is " + tripPresentUser.isLastTripComplete() : "null"));
        // A device that is not pinging is switched to pinging only when the present user's last
        // trip is complete. That switch is what "notified" means below.
        if(tripDevice != null && ! tripDevice.isPingUser()) {
            devNotPinging = true;
            MyLog.v(TAG, "settting devNotPinging to true");
            if(tripPresentUser != null && tripPresentUser.isLastTripComplete()) {
                didNotifyUser = true;
                tripDevice.setPingUser(true);
            }
        }

        // With preventDupes, a non-pinging device yields null unless it was just switched to
        // pinging in this call.
        if(preventDupes && devNotPinging && !didNotifyUser) {
            tripPresentUser = null;
        }

        return tripPresentUser;
    }


    /**
     * Callback for a received driving trip or multiple trips
     * @param trip The newly received driving-trip data
     */
    public void onTripUpdate(@NonNull TripRecord trip) {

        boolean receivedFirstTripUpdate;

        final long tripID = trip.getId();

        // Determine if this is the first trip update for the trip
        synchronized (tripUpdateCounts) {
            // Only the low 32 bits of the trip id are used as the key. For example, 4294967297 and
            // 1 share the same slot.
            int key = (int) tripID;
            int previousValue = tripUpdateCounts.get(key, 0);
            // A trip counts as new when its stored count is 0 or missing. The first update only
            // records the count. From the second update on, the present user and device are
            // notified with the trip still open. For example, counts go 0 → 1 with no notify,
            // then 1 → 2 with a notify.
            receivedFirstTripUpdate = previousValue <= 0;
            MyLog.v(TAG, "iDev trip update count for trip " + tripID + " is " + previousValue + ", so complete is " + receivedFirstTripUpdate );
            tripUpdateCounts.put(key, previousValue + 1);
        }


        // pass the trip on to the driving records
        drivingRecordManager.onTripUpdate(trip);

        final VoyoDevice tripDevice = VoyoDevice.getDeviceOnTrip(tripID);
        final VoyoUser presentUser = getTripPresentUser(tripID, tripDevice, false);

        MyLog.v(TAG, "iDev trip update for trip " + tripID + " for device " + (tripDevice != null ? tripDevice.toString() : "(null)") + " and user " + (presentUser != null ? presentUser.toString() : "(null)"));

        if (!receivedFirstTripUpdate) {
            notifyTripCompleted(presentUser, tripDevice, tripID, false);
        }
    }



    public void onTripComplete(@NonNull TripDetail trip) {

        drivingRecordManager.onTripComplete(trip);

        final long tripID = trip.getId();

        final VoyoDevice tripDevice = VoyoDevice.getDeviceOnTrip(tripID);
        final VoyoUser presentUser = getTripPresentUser(tripID, tripDevice, false);


        MyLog.v(TAG, "received trip complete for trip " + tripID + " on device " + tripDevice + " and user " + presentUser );
        MyLog.s(TAG, "received trip complete for trip " + tripID + " on device " + tripDevice + " and user " + presentUser );
        synchronized (tripUpdateCounts) {
            // The count is dropped on completion, so an id that is seen again later starts over as
            // a first update.
            tripUpdateCounts.remove((int) trip.getId());
        }

        MyLog.v(TAG, "iDev trip complete for trip " + tripID + " for device " + (tripDevice != null ? tripDevice.toString() : "(null)") + " and user " + (presentUser != null ? presentUser.toString() : "(null)"));



        // Completion always notifies with the trip complete, even when no update was counted before.
        notifyTripCompleted(presentUser, tripDevice, tripID, true);

    }

    public void onTripInfo(@NonNull TripInformation tripInfo) {

        final VoyoDevice tripDevice = VoyoDevice.getOrCreateDevice(tripInfo.getObd_serial());
        final VoyoUser presentUser = tripInfo.getPresentUser();
        final long tripID = tripInfo.getId();

        MyLog.v(TAG, "received tripinfo for trip " + tripID + " on device " + tripDevice + " and user " + presentUser );
        MyLog.s(TAG, "received tripinfo for trip " + tripID + " on device " + tripDevice + " and user " + presentUser );



        notifyTripCompleted(presentUser, tripDevice, tripID, true);

    }

    public void updateUserDrivingState(VoyoDevice device, VoyoUser user) {
        // 0 means no user is logged in, and then the user's driving state is left unchanged.
        if (loggedInUserId != 0) {
            DrivingState ds = device.getDrivingState();
            MyLog.d(TAG, "Updating logged-in user drivingState due to device update: " + user + " => " + ds);
            user.userDrivingState.notifyResult(ds);
        }
    }

    public void onLocationUpdate(LocationCoordinate lc) {
        drivingRecordManager.onLocationUpdate(lc);
        voyoDeviceManager.updateTripLocation(lc);
    }

    public void onDrivingEvent(PointBundle pb) {
        drivingRecordManager.onPointBundleReceived(pb);
    }

    public void onDrivingStatus(TripBundle tb) {
        drivingRecordManager.onAggregateTripsReceived(tb);
    }

    public void onBatchUpdate(AlertCollection alertCollection) {
        drivingRecordManager.onAlertsReceived(alertCollection);
    }

    public void onRecordUpdate(TripToAggregate tripLink) {
        drivingRecordManager.onAggregateTripAdded(tripLink);
    }

    public void onCrashEvent(AlertToAggregate alertLink) {
        drivingRecordManager.onAlertAggregateLinked(alertLink);
    }

    public void onTimeUpdate(long tripID) {
        drivingRecordManager.applyTripIdToAggregates(tripID);
    }

    public void onIntervalUpdate(int alertId) {
        drivingRecordManager.applyFlagToAll(alertId);
    }

    public void onAlert(AlertInfo ai) {
        drivingRecordManager.onAlertReceived(ai);
    }

    public void requestMakeModelYear() {
        ServerMessage sm = new ServerMessage();
        sm.appendMultiple(sm.longToEightIntegers(apiCore.getLastUpdatedTime(0, 0)));
        sm.addEscapeValue(144, 9);
        sendToServer(sm);
        MyLog.d(TAG, "Requesting Make/Model/Year");
    }

    public String[] getMakes() {
        return apiCore.getMakes();
    }

    public String[] getModels(String make) {
        return apiCore.getModelsByMake(make);
    }

    /**
     * Gets the instance of the current popUp.
     * @return A VoyoPopUp object.
     */
    public VoyoPopUp getPopUp() {
        return popUp;
    }

    /**
     * Get the years for a given make and model.
     *
     * @param make
     * @param model
     * @return 2D integer array of the model years.
     */
    public int[][] getYears(String make, String model){
        return apiCore.getModelYears(make, model);
    }

    /**
     * Retrieves the vehicle info for the given make, model, and year and requests its images.
     * @param make - car make
     * @param model - car model
     * @param year - car year
     * @param cb - callback added to the returned VehicleInfo.
     * @return The VehicleInfo for the given vehicle.
     */
    public VehicleInfo getVehicleInfo(String make, String model, int year, VoyoCallback<VehicleInfo,VoyoError> cb) {
        int[] ids = apiCore.getImageIds(make, model, year);
        VehicleInfo vi = new VehicleInfo(make, model, year);
        vi.addCallback(cb);
        // Each image is requested with its position in the id array as its index.
        for(int i = 0; i < ids.length; i++) {
            vi.requestImage(i, ids[i]);
        }
        return vi;
    }

    /**
     * Getter for logged in user id.
     * @return the logged in user id. 0 for no user
     */
    public int getLoggedInUserId() {
        return loggedInUserId;
    }

    /**
     * Getter for the library user or the VoyoDevice given the IdCode and Serial number.
     *
     * @param type the type of object to return
     * @param ID   The idCode of the library USER or the device Serial Number
     * @return The BasicIdentifier of either the user for the given idCode or the VoyoDevice for the given serial number.
     * @throws IllegalArgumentException if the type is neither a user id nor a serial number.
     */
    public BasicIdentifier getVoyoUserOrDevice(IdentifierType type, int ID) {
        switch (type) {
            case USER:
                return userAccountsManager.getVoyoUserByID(ID);
            case DEVICE:
                return voyoDeviceManager.getVoyoDeviceBySerial(ID);
            default:
                throw new IllegalArgumentException("Invalid IdentifierType");
        }
    }

    /**
     * Pause the historical update messages from the server. Though they may still be received and stored, they will
     * not be processed further.
     */
    public void pauseHistoricalLoading() {
        historicalLoadingPaused = true;
    }

    /**
     * Resume the processing of historical updates by requesting them again, so some messages may be duplicates.
     * There is an internal guard, so repeated calls to this method will have no effect unless historicalLoading
     * has been paused again.
     */
    public void resumeHistoricalLoading() {
        // Only the first call after a pause re-requests history. Further calls do nothing until
        // paused again.
        if (historicalLoadingPaused) {
            historicalLoadingPaused = false;
            userAccountsManager.sendHistoricRequest();
        }
    }

    public boolean isHistoricalLoadingPaused() {
        return historicalLoadingPaused;
    }

    /**
     * Sends the message to the server through the user accounts manager.
     * Returns NOT_AVAILABLE if there is no user accounts manager.
     */
    public VoyoError sendMessage(ServerMessage sm) {
        // With no accounts manager, this returns NOT_AVAILABLE instead of sending.
        return userAccountsManager != null ? userAccountsManager.sendMessage(sm) : VoyoError.NOT_AVAILABLE;
    }

    /**
     * Sends the given message to the user accounts manager
     *
     * @param sm       The {@link ServerMessage} to send to the server.
     * @param callback A callback function that provides the {@link VoyoError} as an argument
     * @param timeout  The timeout period in milliseconds in which the VoyoError.TIMEOUT callback
     *                 will fire if no server response is received
     * @return false if previous request is still pending
     */
    public boolean sendRequestWithTimeout(@NonNull final ServerMessage sm, final VoyoErrorCallback callback, long timeout) {
        final int messageId = sm.getId();

        // Only one request may be outstanding per message id. A second request gets
        // REQUEST_PENDING, is not sent, and the first callback is kept.
        if (pendingCallbacks.get(messageId) != null) {
            MyLog.w(TAG, "Previous request still pending - wait for server response before sending another request");
            // Fire the callback to notify the caller that the request is pending
            callback.onNotify(VoyoError.REQUEST_PENDING);
            // Do not send the request at all
            return false;
        }

        // Keep a reference to the callback associated with this message id
        // This will be used to fire the callback once the server responds
        pendingCallbacks.put(messageId, callback);

        // Send the message to the server using the accounts manager
        sendToServer(sm);

        // Start timeout
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fire the callback with a timeout; fireCallback() will take care of null checking
                fireCallback(messageId, VoyoError.TIMEOUT.getID());
            }
        }, timeout);

        return true;
    }


    /**
     * Same as {@link #sendRequest(ServerMessage, VoyoErrorCallback, long)} with a timeout of 10 seconds.
     *
     * @param sm       The {@link ServerMessage} to send to the server.
     * @param callback A callback function that provides the {@link VoyoError} as an argument
     */
    public boolean sendRequestDefault(@NonNull ServerMessage sm, VoyoErrorCallback callback) {
        // 10 * 1000 = 10000 ms.
        return sendRequest(sm, callback, 10 * 1000);
    }

    /* Sends the message with the given timeout; fails right away with NO_SERVER_CONNECTION
       if the message cannot be sent.
     */
    public boolean sendRequest(@NonNull ServerMessage sm, VoyoErrorCallback callback, long timeout) {
        final int messageId = sm.getId();

        if (pendingCallbacks.get(messageId) != null) {
            MyLog.w(TAG, "Previous request still pending - wait for server response before sending another request");
            // Fire the callback to notify the caller that the request is pending
            callback.onNotify(VoyoError.REQUEST_PENDING);
            // Do not send the request at all
            return false;
        }

        // Keep a reference to the callback associated with this message id
        // This will be used to fire the callback once the server responds
        pendingCallbacks.put(messageId, callback);

        // Send the message to the server using the accounts manager
        VoyoError sendError = sendMessage(sm);
        // Only NO_SERVER_CONNECTION fails right away. Any other result keeps waiting for a reply
        // or the timeout.
        if (sendError == VoyoError.NO_SERVER_CONNECTION) {
            // The pending entry is removed first, so an immediate retry is not rejected as
            // pending.
            pendingCallbacks.remove(messageId);
            callback.onNotify(VoyoError.NO_SERVER_CONNECTION);
            return false;
        }

        // Start timeout
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fire the callback with a timeout; fireCallback() will take care of null checking
                fireCallback(messageId, VoyoError.TIMEOUT.getID());
            }
        }, timeout);

        return true;

    }

    /**
     * @param mID     - message id to check for
     * @param errorId - VoyoError ID to pass to callback
     * @return true iff the request corresponding to mID has a callback
     * Executes any callback function corresponding to the given message ID and then
     * removes that function's reference from pendingCallbacks
     */
    public boolean fireCallback(int mID, int errorId) {
        boolean isServerMID = hasServerId(mID);
        VoyoErrorCallback pendingCallback;
        // Lookup and removal happen under one lock, so each callback fires at most once even when
        // a reply and a timeout race.
        synchronized (pendingCallbacks) {
            pendingCallback = pendingCallbacks.get(mID);
            if (isServerMID) {
                MyLog.v(TAG, "mID is " + mID + " and error is " + errorId + " and callback is " + (pendingCallback != null ? "not null" : "null"));
            }
            if (pendingCallback == null) return false;
            pendingCallbacks.remove(mID);
        }

        VoyoError errorMessage = VoyoError.fromID(errorId);

        if (isServerMID) {
            MyLog.v(TAG, "firing callback with voyoerror " + errorMessage);
        }

        // Fire the callback now
        pendingCallback.onNotify(errorMessage);
        return true;
    }

    /**
     * Get location permission status
     * @return boolean result indicating location permission state
     */
    public boolean hasLocationPermission() {
        return locationPermission;
    }

    /**
     * Get bluetooth permission status
     * @return boolean result indicating bluetooth permission state
     */
    public boolean hasBluetoothPermission(){
        return bluetoothPermission;
    }

    /**
     * Get whitelist permission status
     * @return boolean result indicating whitelist permission state
     */
    public boolean hasBatteryPermission(){
        return batteryPermission;
    }

    public boolean hasLocationEnabled() {
        return locationEnabled;
    }

    public boolean hasBluetoothEnabled(){
        return bluetoothEnabled;
    }

    public boolean hasNetworkConnected(){
        return networkConnected;
    }

    public boolean hasBackgroundEnabled(){
        return backgroundEnabled;
    }

    public boolean hasAutoResetDisabled(){
        return autoResetDisabled;
    }

    /**
     * Get overall permission statuses
     * @return boolean result indicating overall permission state
     */
    public boolean hasAllPermissions(){
        // All eight flags must be true. They reflect the last queryPermissionStatus call, not the
        // live state.
        return hasLocationPermission() && hasBluetoothPermission()
                && hasBatteryPermission() && hasLocationEnabled()
                && hasBluetoothEnabled()  && hasNetworkConnected()
                && hasBackgroundEnabled() && hasAutoResetDisabled();
    }

    /**
     * Query permission status and permission-related events
     * @param context - Context of activity or service
     * @param queryLockoutTimes Query with lockout times
     */
    public void queryPermissionStatus(Context context, boolean queryLockoutTimes){
        locationPermission = queryLocationPermission(context, queryLockoutTimes);
        bluetoothPermission = queryBluetoothPermission(context, queryLockoutTimes);
        batteryPermission = queryBatteryPermission(context, queryLockoutTimes);
        locationEnabled = queryLocationEnabled(queryLockoutTimes);
        bluetoothEnabled = queryBluetoothEnabled(queryLockoutTimes);
        networkConnected = queryNetworkConnected(context, queryLockoutTimes);
        backgroundEnabled = queryBackgroundEnabled(context, queryLockoutTimes);
        autoResetDisabled = queryAutoResetDisabled(context, queryLockoutTimes);
    }

    /**
     * Returns true when the permission is granted. It also returns true when queryLockoutTimes is
     * set and the last request was within the lockout. A recently denied permission is then
     * reported as held, so enablePermissions will not ask again.
     */
    public boolean queryLocationPermission(Context context, boolean queryLockoutTimes){
        return OBDScanner.hasLocationPermission(context)
                || (queryLockoutTimes && !isLockoutExpired(lastLocationRequestMs));
    }

    public boolean queryBluetoothPermission(Context context, boolean queryLockoutTimes){
        return OBDScanner.hasBluetoothPermission(context)
                || (queryLockoutTimes && !isLockoutExpired(lastBluetoothRequestMs));
    }

    public boolean queryBatteryPermission(Context context, boolean queryLockoutTimes){
        return OBDScanner.hasBatteryPermission(context)
                || (queryLockoutTimes && !isLockoutExpired(lastBatteryRequestMs));
    }

    public boolean queryLocationEnabled(boolean queryLockoutTimes) {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || (queryLockoutTimes && !isLockoutExpired(lastLocationEnableRequestMs));
    }

    public boolean queryBluetoothEnabled(boolean queryLockoutTimes){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter counts as enabled, so it is never asked to turn
        // Bluetooth on.
        return (adapter == null)
                || adapter.isEnabled()
                || (queryLockoutTimes && !isLockoutExpired(lastBluetoothEnableRequestMs));
    }

    public boolean queryNetworkConnected(Context context, boolean queryLockoutTimes){
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        MyLog.v(TAG, "conntype is " + (connMgr != null && connMgr.getActiveNetworkInfo() != null ? connMgr.getActiveNetworkInfo().getTypeName() : "null"));
        // Counts a network that is connecting as connected, or one inside the lockout when
        // queryLockoutTimes is set.
        return (connMgr != null && connMgr.getActiveNetworkInfo() != null
               && connMgr.getActiveNetworkInfo().isConnectedOrConnecting())
               ||(queryLockoutTimes && !isLockoutExpired(lastNetworkRequestMs));
    }

    public boolean queryBackgroundEnabled(Context context, boolean queryLockoutTimes){
        // True here means a background-location request is still needed, and the method returns
        // the opposite. Below Android 10 no request is needed, so it always returns true.
        boolean backgroundRequest = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                && context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && (!queryLockoutTimes || isLockoutExpired(lastBackgroundRequestMs)));

        MyLog.v(TAG, "Marlow request 1 is " + backgroundRequest);
        // On Android 11 and up, only request again if a rationale should be shown
        if (backgroundRequest && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && context instanceof Activity) {
            backgroundRequest = ((Activity)context).shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            MyLog.v(TAG, "Marlow request 2 is " + backgroundRequest);
        }

        return (!backgroundRequest);
    }

    public boolean queryAutoResetDisabled(Context context, boolean queryLockoutTimes){
        // Below Android 11 there is nothing to request, so this always returns true.
        boolean autoResetMessage = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !context.getPackageManager().isAutoRevokeWhitelisted()
                && (!queryLockoutTimes || isLockoutExpired(lastAutoResetRequestMs)));

        return (!autoResetMessage);
    }


    /**
     * Sets request lockout duration as a number of milliseconds.  Requests are locked out
     * for this duration if user selects "deny"
     * @param lockout_in_milliseconds - integral duration of post-deny lockout period
     */
    public void setPermissionRequestLockout(int lockout_in_milliseconds){
        // The field is static, so this changes the lockout for every instance.
        permissionRequestLockout = lockout_in_milliseconds;
    }

    /* Stores the time of the permission request for the given request code and notifies the scanner.
     */
    public void onRequestPermissionsResult(int requestCode, Context context){
        MyLog.d(TAG, "onRequestPermissionsResult("
                +requestCode+", "+context.getClass().getSimpleName()+")");
        // The codes 2, 3 and 4 match those passed to requestPermissions for location and
        // Bluetooth, and used for the battery request. Other codes return without notifying the
        // scanner.
        switch(requestCode){
            case 2:
                lastLocationRequestMs = SystemClock.elapsedRealtime();
                break;
            case 3:
                lastBluetoothRequestMs = SystemClock.elapsedRealtime();
                break;
            case 4:
                lastBatteryRequestMs = SystemClock.elapsedRealtime();
                break;
            default:
                return;
        }
        voyoDeviceManager.getOBDScanner().permissionsUpdated(this, context);
    }

    /**
     * This method provides a shortcut to enable the requesting permissions that the current app
     * doesn't already have. After getting the Activity from the current app, it will enable the
     * correct permissions.
     * @param appActivity The Activity of the current app.
     */
    public void enablePermissions(final Activity appActivity) {
        MyLog.d(TAG, "enablePermissionsShorthand("+appActivity.getClass().getSimpleName()+")");
        queryPermissionStatus(appActivity, true);
        enablePermissions(appActivity, locationPermission, bluetoothPermission, batteryPermission,
                          locationEnabled, bluetoothEnabled, networkConnected, backgroundEnabled,
                          autoResetDisabled);
    }

    /**
     * This method sends requests for any permission that is not already acquired.
     * @param appActivity The Activity of the current app.
     * @param locationPermissionBoolean a boolean representing the presence of the location permission. True if present.
     * @param bluetoothPermissionBoolean a boolean representing the presence of the bluetooth permission. True if present.
     * @param batteryPermissionBoolean a boolean representing the presence of the unrestricted battery permission. True if present.
     * @param locationBoolean a boolean representing the presence of the enabled location. True if enabled.
     * @param bluetoothBoolean a boolean representing the presence of the enabled bluetooth. True if enabled.
     * @param networkBoolean a boolean representing the presence of the network connection. True if connected.
     * @param backgroundBoolean a boolena representing the presence of background location. True if present.
     * @param autoResetDisabledBoolean a boolean representing whether auto reset of permissions is disabled. True if disabled.
     */
    public void enablePermissions(final Activity appActivity, boolean locationPermissionBoolean,
                                  boolean bluetoothPermissionBoolean, boolean batteryPermissionBoolean,
                                  boolean locationBoolean, boolean bluetoothBoolean,
                                  boolean networkBoolean, boolean backgroundBoolean, boolean autoResetDisabledBoolean) {
        MyLog.d(TAG, "enablePermissions("+appActivity.getClass().getSimpleName()+")");
        // One timestamp is shared, so every request made in this pass records the same time.
        final long curr_ms = SystemClock.elapsedRealtime();

        // Runtime permissions, the battery exemption and the network prompt are asked only on
        // Android 6 and up. The Bluetooth, location and auto-reset prompts run on every version.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            //Request location permissions
            requestLocationGrant(appActivity, locationPermissionBoolean, curr_ms);

            //Request bluetooth permissions
            if(!bluetoothPermissionBoolean) {
                lastBluetoothRequestMs = curr_ms;
                appActivity.requestPermissions(new String[] {Manifest.permission.BLUETOOTH},
                        3);
            }
            else{
                MyLog.d(TAG, "Skipping bluetooth permissions request - last request "+(curr_ms-lastBluetoothRequestMs)/1000+" s ago");
            }

            //Request whitelisting permissions
            if(!batteryPermissionBoolean) {
                lastBatteryRequestMs = curr_ms;
                Intent intent = new Intent();
                String packageName = appActivity.getPackageName();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                appActivity.startActivity(intent);
            }

            //Connect to Network for data or wifi
            requestNetworkConnect(appActivity, networkBoolean, curr_ms);
        }

        //Enable Bluetooth
        requestBluetoothEnable(appActivity, bluetoothBoolean, false, curr_ms);

        //Enable Location and Background.
        requestLocationEnable(appActivity, locationBoolean, backgroundBoolean, curr_ms);

        //Disabling Autoreset of permissions.
        requestAutoResetSettings(appActivity, autoResetDisabledBoolean, curr_ms);
    }

    public void requestNetworkConnect(final Activity app, boolean booleanCheck, long curr_ms) {
        if(!booleanCheck) {
            lastNetworkRequestMs = curr_ms;
            Intent firstAction = new Intent();
            firstAction.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.Settings$DataUsageSummaryActivity"));

            showChoiceDialog(app, "Application is requesting permission  to turn on Network Services. Allow?", "No",
                    firstAction, "Yes, Data", new Intent(Settings.ACTION_WIFI_SETTINGS), "Yes, Wi-Fi");
        }else{
            MyLog.d(TAG, "Skipping whitelist permissions request - last request "+(curr_ms-lastBatteryRequestMs)/1000+" s ago");
        }
    }

    public void requestLocationEnable(final Activity app, boolean locationBoolean, boolean backgroundBoolean, long curr_ms) {
        // Background location takes priority. Location services are asked for only when background
        // is already fine, so at most one of the two dialogs is shown per call.
        if (!backgroundBoolean) {
            lastBackgroundRequestMs = curr_ms;
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", app.getPackageName(), null);
            intent.setData(uri);
            String actualMessage = "Please go into Location permissions and select 'Allow all the time'.";
            MyLog.v(TAG, "Marlow actualMessage is " + actualMessage);
            showChoiceDialog(app, actualMessage, "No", intent, "Yes", null, null);
        } else if (!locationBoolean) {
            lastLocationEnableRequestMs = curr_ms;
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            showChoiceDialog(app, "Application is requesting permission to turn on Location Services. Allow?", "No", intent, "Yes", null, null);
        } else {
            MyLog.d(TAG, "Skipping location enable request - last request " + (curr_ms - lastLocationEnableRequestMs) / 1000 + " s ago");
        }
    }

    public void requestLocationGrant(final Activity app, boolean locationBoolean, long curr_ms) {
        if (!locationBoolean && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            lastLocationRequestMs = curr_ms;
            app.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
        }
        else {
            MyLog.d(TAG, "Skipping location permissions request - last request "+(curr_ms-lastLocationRequestMs)/1000+" s ago");
        }
    }

    public void requestBluetoothEnable(final Activity app, boolean bluetoothBoolean, boolean goToSettings, long curr_ms) {
        boolean bluetoothAdapterOffOrGoingOff = !bluetoothBoolean;
        MyLog.v(TAG, "1 bluetoothAdapterOffOrGoingOff is " + bluetoothAdapterOffOrGoingOff);
        BluetoothAdapter blAdapter = BluetoothAdapter.getDefaultAdapter();
        // Runs only when Bluetooth was reported off but the adapter is on. The result of disable()
        // then decides whether the enable request below is made.
        if (!bluetoothBoolean && blAdapter != null && blAdapter.isEnabled()) {
            bluetoothAdapterOffOrGoingOff = blAdapter.disable();
            MyLog.v(TAG, "2 bluetoothAdapterOffOrGoingOff is " + bluetoothAdapterOffOrGoingOff);
        }
        // The enable request goes out only when Bluetooth is reported off and the adapter is off
        // or turning off.
        if (!bluetoothBoolean && bluetoothAdapterOffOrGoingOff) {
            lastBluetoothEnableRequestMs = curr_ms;
            // either ask directly to enable bluetooth or offer the bluetooth settings
            if (!goToSettings) {
                app.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } else {
                String message = "Application is requesting permission to open Bluetooth Settings. Allow?";
                Intent newIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                showChoiceDialog(app, message, "No", newIntent, "Yes", null, null);
            }
            MyLog.v(TAG, "trying to enable bluetooth");
        } else {
            MyLog.d(TAG, "Skipping bluetooth enable request - last request " + (curr_ms - lastBluetoothEnableRequestMs) / 1000 + " s ago");
        }
    }

    public void permissionsUpdated(Context context){
        MyLog.v(TAG, "PermissionsUpdated");
        voyoDeviceManager.getOBDScanner().permissionsUpdated(this, context);
    }

    public final boolean isNewContext(Context applicationContext) {
        String hashNow = Integer.toHexString(System.identityHashCode(applicationContext));
        // The identity hash is compared as a hex string against the one taken at construction.
        if (!contextHash.equals(hashNow)) {
            MyLog.i(TAG, "getInstance called from new application!");
            return true;
        }
        return false;
    }

    public final void sendToServer(ServerMessage sm) {
        if (userAccountsManager != null) {
            // With no accounts manager, the message is dropped without an error.
            userAccountsManager.sendMessageEventually(sm);
        }
    }

    public final void notifyTripCompleted(VoyoUser presentUser, VoyoDevice tripDevice, long tripID, boolean tripComplete) {

        // Either the user or the device may be null. Each side is updated only when present, and
        // receives the other, which may be null.
        if (presentUser != null) {
            presentUser.updateTripInformation(tripID, tripComplete, tripDevice);
        }

        if (tripDevice != null) {
            tripDevice.updateLastUser(tripID, tripComplete, presentUser);
        }

    }


    public final boolean isLockoutExpired(long lastRequestMs){
        long curr_ms = SystemClock.elapsedRealtime();
        // An elapsed time of 0 means "never requested", which counts as expired. Elapsed realtime
        // counts from boot, so wall-clock changes do not affect it. For example, with a lockout of
        // 3600000, a request at 1000000 is still locked out at 4000000 (a gap of 3000000). At
        // 4700000 it has expired.
        return (lastRequestMs == 0 || ((curr_ms - lastRequestMs) > permissionRequestLockout));
    }

    /**
     * This method will display a dialog to the user with 3 options, yes, no, and an optional third option.
     * @param activity The Activity that the dialog must be called within.
     * @param actualMessage A String that will show the user what the form is asking for.
     * @param negativeButton The label of the no button.
     * @param firstIntent The first intent to the settings menu that the user would want to go to.
     * @param positiveButton The label of the first yes button.
     * @param secondIntent The second intent to the settings menu that the user would want to go to.
     * @param middleButton The label of the second yes button.
     */
    public final void showChoiceDialog(final Activity activity, String actualMessage, String negativeButton,
                                   final Intent firstIntent, String positiveButton,
                                   final Intent secondIntent, String middleButton){
        // Used when a specific settings screen cannot be started, so the user still reaches the
        // general settings.
        final Intent fallbackIntent = new Intent(Settings.ACTION_SETTINGS);
        AlertDialog.Builder ad = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
        ad.setMessage(actualMessage) // message about the feature needed and also give the chance to go into settings
                .setCancelable(false);
        ad.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() { // set what will happen when the user presses yes
            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                try{
                    activity.startActivity(firstIntent);
                }catch (Exception e){
                    activity.startActivity(fallbackIntent);
                }
            }
        });

        // The neutral button is added only when both its intent and its label are given.
        if(secondIntent != null && middleButton != null) { // if there is a second yes
            ad.setNeutralButton(middleButton, new DialogInterface.OnClickListener() { // add an option for a yes as well
                public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                    try{
                        activity.startActivity(secondIntent);
                    }catch (Exception e){
                        activity.startActivity(fallbackIntent);
                    }
                }
            });
        }

        ad.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() { //set what will happen when the user presses the no option
            public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = ad.create(); //create a dialog to run
        alertDialog.show(); //now actually run it
    }

    /**
     * This method opens this app's settings page so the user can turn off automatic permission resets.
     * @param activity The activity for this app.
     * @param autoResetDisabledBoolean true if auto reset of permissions is already disabled, in which case nothing is shown.
     * @param curr_ms current elapsed realtime in milliseconds.
     */
    public final void requestAutoResetSettings(Activity activity, boolean autoResetDisabledBoolean, long curr_ms) {
        if (!autoResetDisabledBoolean) {
            lastAutoResetRequestMs = curr_ms;
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            String autoResetMessage = "Please toggle off 'Auto revoke permissions'.";
            MyLog.v(TAG, "Marlow autoResetMessage is " + autoResetMessage);
            showChoiceDialog(activity, autoResetMessage, "No", intent, "Yes", null, null);
        }
    }
}
