/*
 * Ties the Bluetooth OBD scanner, the shared VoyoDevice registry and server messages together for
 * one API instance. The scanner reports connection and scanning changes through scannerCallback,
 * which attaches OBD links to VoyoDevice objects, asks the server for missing encryption keys and
 * refreshes connection state. Onboarding and vehicle-info requests follow one pattern: store the
 * caller's callback in a single field, send a ServerMessage, and arm a timeout on the main-thread
 * handler. Whichever comes first, the server reply handler or the timeout, notifies the callback
 * and clears the field.
 */
package galsavan.voyolibrary;

import app.database.DeviceDatabase;
import app.database.DeviceSettings;
import app.database.UserDevicePermission;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import galsavan.voyolibrary.Bluetooth.OBDDevice;
import galsavan.voyolibrary.Bluetooth.OBDScanner;
import galsavan.voyolibrary.Bluetooth.OBDScannerCallback;
import galsavan.voyolibrary.Enumerations.ConnectionState;
import galsavan.voyolibrary.Enumerations.DrivingState;
import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Enumerations.RelayPackages;
import galsavan.voyolibrary.Enumerations.ScanningState;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ParseHelper;
import galsavan.voyolibrary.Server.ServerMessage;

public class VoyoDeviceManager extends VoyoNotifier<VoyoDeviceManager, VoyoError> {
    public static final String TAG = "VoyoDeviceManager";

    /**
     * Created in the constructor and initialized with scannerCallback; every scanning and locking
     * method here delegates to it.
     */
    public final OBDScanner scanner;

    public final VoyoAPI voyoAPI;

    /**
     * Source of per-serial encryption keys for the scanner, and the store for DeviceSettings
     * received from the server.
     */
    public final DeviceDatabase keyStore;

    /**
     * Stays 0 until setLoggedInUser is called; a positive ID means a user is logged in.
     */
    public int loggedInUserId = 0;

    /**
     * First nearby device of the last scanForDevice that went to the server. It is returned alone
     * if the server answers with empty data, and cleared after a parsed device list.
     */
    public VoyoDevice pendingDevice = null;

    /**
     * Only one onboarding request can wait at a time: the slot is nulled once it is notified, and
     * replies arriving after that are dropped.
     */
    public VoyoCallback<List<VoyoDevice>, VoyoError> devicesCallback;
    public VoyoCallback<VehicleInfo, VoyoError> vehicleInfoCallback;

    public VoyoCallback<RelayInformation[], VoyoError> relaysCallback;

    /**
     * Fires one second after scanForRelays and always answers with no relays and NOT_AVAILABLE.
     */
    public Runnable relayScanTimeout = new Runnable() {
        @Override
        public void run() {
            if (relaysCallback != null) {
                relaysCallback.onNotify(null, VoyoError.NOT_AVAILABLE);
            }
        }
    };

    public VoyoCallback<VoyoDevice, VoyoError> relayInstallCallback;

    public VoyoDevice relayInstallDevice;

    /**
     * Reports the stored device with NOT_AVAILABLE one second after checkRelayInstallation.
     */
    public Runnable relayInstallTimeout = new Runnable() {
        @Override
        public void run() {
            if (relayInstallCallback != null) {
                relayInstallCallback.onNotify(relayInstallDevice, VoyoError.NOT_AVAILABLE);
            }
        }
    };

    /**
     * Runs ten seconds after a device list is sent with no reply; clearing devicesCallback makes a
     * late onOnboardableDevicesReceived return early.
     */
    public Runnable deviceRegisteredTimeout = new Runnable() {
        @Override
        public void run() {
            MyLog.d(TAG, "Timed out waiting for deviceRegistered response");
            if (devicesCallback != null) {
                scanner.restartScanning(0, false);
                devicesCallback.onNotify(new ArrayList<>(), VoyoError.TIMEOUT);
                devicesCallback = null;
            }
        }
    };

    /**
     * Bound to the main looper, so every timeout runnable runs on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Nulls the slot after notifying, so a reply that arrives later finds no callback.
     */
    public Runnable vehicleInfoTimeout = new Runnable() {
        @Override
        public void run() {
            MyLog.d(TAG, "Timed out waiting for requestVehicleInfo response");
            if (vehicleInfoCallback != null) {
                vehicleInfoCallback.onNotify(null, VoyoError.TIMEOUT);
                vehicleInfoCallback = null;
            }
        }
    };

    /**
     * Created in the constructor before the scanner starts; scanningState is seeded with
     * UNINITIALIZED and this manager.
     */
    public VoyoNotifier<BasicIdentifier, VoyoError> allVoyoDevices;
    public VoyoNotifier<ConnectionState, BasicIdentifier> allBluetoothConnectionStates;
    public VoyoNotifier<ConnectionState, VoyoDevice> allServerConnectionStates;
    public VoyoNotifier<VehicleParameterGroup, VoyoDevice> allRawParamGroups;
    public VoyoNotifier<String, VoyoDevice> allVINs;
    public VoyoNotifier<DrivingState, BasicIdentifier> allDevicesDrivingStates;
    public VoyoNotifier<ScanningState, VoyoDeviceManager> scanningState;

    public final OBDScannerCallback scannerCallback = new OBDScannerCallback() {
        @Override
        public byte[] requestEncryptionKey(int deviceSerial) {
            // The key is looked up by device serial in the DeviceDatabase each time the scanner
            // asks.
            return keyStore.getEncryptionKey(deviceSerial);
        }

        @Override
        public void onDebugOutput(OBDDevice obd, int status, String debugInfo) {
        }

        @Override
        public void onConnectionStateChange(OBDDevice obdDevice, int newState) {
            // states 3 and 2 attach the OBD device to its VoyoDevice
            if (newState == OBDDevice.STATE_AUTHENTICATED || newState == OBDDevice.STATE_CONNECTED) {
                int serial = obdDevice.getSerial();

                // A serial of 0 returns before both branches, so even an authenticated report
                // skips the connection-state refresh.
                if (serial == 0) {
                    MyLog.w(TAG, "onConnectionStateChange with serial=0 wtf");
                    return;
                }

                VoyoDevice device = VoyoDevice.getOrCreateDevice(serial);

                //request the encryption key
                if (device.isAuthenticated() && !device.hasEncryptionKey()) {
                    // Sent on every qualifying state report, so a device that stays keyless asks
                    // again on each connected or authenticated event.
                    voyoAPI.sendMessage(VoyoDevice.createSerialMessage(serial));
                }

                MyLog.v(TAG, "Attaching " + obdDevice + " to " + device);
                device.setObdDevice(obdDevice);
            }
            // states 3 and 0 refresh the connection state
            if (newState == OBDDevice.STATE_AUTHENTICATED || newState == OBDDevice.STATE_DISCONNECTED) {
                // Uses the logged-in user held by voyoAPI, not this manager's loggedInUserId
                // field.
                voyoAPI.updateConnectionState(voyoAPI.getLoggedInUserId());
            }
        }

        @Override
        public void onScanningStateChanged(ScanningState newState) {
            MyLog.d(TAG, "onScanningStateChanged(" + newState + ")");
            // Forwards every scanner state change to the scanningState listeners.
            scanningState.notifyResult(newState);
        }
    };

    /**
     * The notifiers, voyoAPI and keyStore are all set before scannerCallback is handed to the
     * scanner, because its methods dereference scanningState, keyStore and voyoAPI.
     */
    public VoyoDeviceManager(VoyoAPI voyoAPI, Context context, DeviceDatabase keyStore) {
        allVoyoDevices = new VoyoNotifier<>();
        allBluetoothConnectionStates = new VoyoNotifier<>();
        allServerConnectionStates = new VoyoNotifier<>();
        allRawParamGroups = new VoyoNotifier<>();
        allVINs = new VoyoNotifier<>();
        allDevicesDrivingStates = new VoyoNotifier<>();
        scanningState = new VoyoNotifier<>(ScanningState.UNINITIALIZED, this);

        this.voyoAPI = voyoAPI;
        this.keyStore = keyStore;

        // Registers this manager with VoyoDevice before the scanner is initialized, ahead of any
        // scanner callback that calls getOrCreateDevice.
        VoyoDevice.setDeviceManager(this);

        scanner = new OBDScanner(context);
        scanner.initialize(voyoAPI, context, scannerCallback);
    }

    public OBDScanner getOBDScanner() {
        return scanner;
    }

    /**
     * Start up the scanner of the voyo device manager
     *
     * @param errorCallback tell the caller the result of the attempt to start the scanner.
     */
    public void startScanner(VoyoErrorCallback errorCallback) {
        scanner.onStart(errorCallback);
    }

    public synchronized void reset() {
        scanner.shutDown();
    }

    public boolean startScanning() {
        return scanner.startScanning();
    }

    public void stopScanning() {
        scanner.stopScanning();
    }

    /**
     * Stores the callback and arms relayScanTimeout for one second; calling again restarts that
     * second.
     */
    public void scanForRelays(VoyoDevice device, RelayPackages relayPackages, VoyoCallback<RelayInformation[], VoyoError> callback) {
        relaysCallback = callback;
        postDelayed(relayScanTimeout, 1000);
    }

    /**
     * Keeps the callback and the device for relayInstallTimeout, which reports them after one
     * second.
     */
    public void checkRelayInstallation(VoyoDevice device, RelayPackages relayPackages, VoyoCallback<VoyoDevice, VoyoError> callback) {
        relayInstallCallback = callback;
        relayInstallDevice = device;
        postDelayed(relayInstallTimeout, 1000);
    }

    /**
     * Throws a NullPointerException itself for a null device instead of passing a serial on.
     */
    public void setScanningLocked(VoyoDevice device)  {
        if (device != null) {
            scanner.lockOnDevice(device.getDeviceSerialNumber());
        } else {
            throw new NullPointerException("Can't lockOntoDevice with null device");
        }
    }

    public void setScanningLocked(int serialNumber) {
        scanner.lockOnDevice(serialNumber);
    }

	/*
	 * Unlocks the scanner by setting the serial lock to 0
	 */
    public void setScanningUnlocked() {
        scanner.lockOnDevice(0);
    }

    public void setScanningModePromiscuous() {
        scanner.setPromiscuous(true);
    }

    public void setScanningModeSelective() {
        scanner.setPromiscuous(false);
    }

    /**
     * Settings are stored in the keyStore before the device lookup, so they are kept even when no
     * VoyoDevice exists yet for that serial.
     */
    public void onDeviceSettingsReceived(List<Integer> data) {
        DeviceSettings deviceSettings = new DeviceSettings(data);
        keyStore.store(deviceSettings);

        VoyoDevice device = VoyoDevice.getDevice(deviceSettings.getObdSerial());

        if (device != null) {
            device.updateDeviceSettings(deviceSettings, 1);
        } else {
            MyLog.w(TAG, "Received device settings for unknown serial " + deviceSettings.getObdSerial());
        }
    }

    /**
     * A positive ID starts scanning and sends the ID to the OBD link of each currently connected
     * device. Zero or a negative ID stops scanning and calls updateLinkedDevices with an empty
     * list. Because no linked entry can then match, that call removes the encryption key from
     * every device that has one or is OBD-connected.
     */
    public void setLoggedInUser(int user_id) {
        MyLog.v(TAG, "Set logged in user id for VoyoDeviceManager to " + user_id);

        loggedInUserId = user_id;
        if (user_id > 0) {
            startScanning();

            for (VoyoDevice device : getConnectedVoyoDevices()) {
                device.getObdDevice().sendConnectedUser(user_id);
            }
        } else {
            stopScanning();
            updateLinkedDevices(new ArrayList<>(0));
        }
    }

    public int getLoggedInUserId() {
        return loggedInUserId;
    }

    public void updateTripLocation(LocationCoordinate voyoLocationCoordinate) {
        // Matches by trip ID; when no device is on that trip, the point is only logged.
        VoyoDevice voyoDevice = VoyoDevice.getDeviceOnTrip(voyoLocationCoordinate.getTripID());

        if (voyoDevice == null) {
            MyLog.v(TAG, "updateDevice trip point found no device with last trip " + voyoLocationCoordinate.getTripID());
            MyLog.s(TAG, "updateDevice trip point found no device with last trip " + voyoLocationCoordinate.getTripID());
        } else {
            MyLog.v(TAG, "new locationMonitor trip point for device: " + voyoDevice.getId());
            MyLog.s(TAG, "new locationMonitor trip point " + voyoLocationCoordinate + " for device: " + voyoDevice.getId());

            voyoDevice.getLocationMonitor().updateCoordinate(voyoLocationCoordinate, false);
        }
    }

    public VoyoDevice getVoyoDeviceBySerial(int deviceSerial) {
        return VoyoDevice.getDevice(deviceSerial);
    }

    public VoyoDevice getVoyoDeviceByVIN(String vin) {
        return VoyoDevice.getDeviceByVin(vin);
    }

    public List<VoyoDevice> getVoyoDevices() {
        return VoyoDevice.getAllDevices();
    }

    /**
     * Builds a fresh list on each call, holding only devices whose state is CONNECTED.
     */
    public List<VoyoDevice> getConnectedVoyoDevices() {
        List<VoyoDevice> connectedDevices = new ArrayList<>();

        for (VoyoDevice device : getVoyoDevices()) {
            if (device.getConnectionState() == ConnectionState.CONNECTED) {
                connectedDevices.add(device);
            }
        }

        return connectedDevices;
    }

    /**
     * With a serial, getDevicesWithSerial gives at most one device, so the call ends at once: 0
     * devices restarts scanning and answers SUCCESS with an empty list, and 1 device answers
     * SUCCESS with it. Without a serial, 0 nearby devices takes the first path, and 1 or more go
     * to the server with the first kept as pendingDevice. Example: with no serial and three
     * devices in range, their serials are sent and the callback waits for
     * onOnboardableDevicesReceived or the 10-second timeout.
     */
    public void scanForDevice(VoyoCallback<List<VoyoDevice>, VoyoError> registerCallback, Integer deviceSerial) {
        ArrayList<VoyoDevice> nearbyDevices = deviceSerial != null
                ? getDevicesWithSerial(deviceSerial) : getNearbyDevices();

        MyLog.v("onboarding", "scanForDevice found " + nearbyDevices.size() + " devices");

        if (nearbyDevices.size() == 0) {
            scanner.restartScanning(0, false);
            registerCallback.onNotify(nearbyDevices, VoyoError.SUCCESS);
        } else if (nearbyDevices.size() == 1 && deviceSerial != null) {
            registerCallback.onNotify(nearbyDevices, VoyoError.SUCCESS);
        } else {
            pendingDevice = nearbyDevices.get(0);
            devicesCallback = registerCallback;
            // Only NO_SERVER_CONNECTION and NOT_AVAILABLE count as failure below; every other
            // result leaves devicesCallback waiting on the timeout.
            VoyoError err = voyoAPI.sendMessage(buildDeviceListMessage(nearbyDevices));
            // the call has failed and therefore no message will be sent
            if (err == VoyoError.NO_SERVER_CONNECTION || err == VoyoError.NOT_AVAILABLE) {
                registerCallback.onNotify(new ArrayList<>(), err);
                scanner.restartScanning(0, false);
                devicesCallback = null;
            } else {
                postDelayed(deviceRegisteredTimeout, (long) 1e4);//timeout after 10 seconds
            }
        }
    }

    /**
     * When a callback is given, a null or "Unknown" VIN answers NEGATIVE_SUCCESS without
     * contacting the server. Otherwise the callback replaces any earlier one, the VIN goes to the
     * server and the 10-second timeout is armed.
     */
    public void requestVehicleInfo(VoyoDevice device, VoyoCallback<VehicleInfo, VoyoError> vehicleInfoCallback) {
        MyLog.v("onboarding", "requesting vehicle info for dev: " + device.getId() +
                ", vin: " + device.VIN.get());

        String vin = device.VIN.get();

        if ((vin == null || vin.equals("Unknown")) && vehicleInfoCallback != null) {
            vehicleInfoCallback.onNotify(null, VoyoError.NEGATIVE_SUCCESS);
            return;
        }

        this.vehicleInfoCallback = vehicleInfoCallback;
        VoyoError err = voyoAPI.sendMessage(buildVinMessage(vin));
        postDelayed(vehicleInfoTimeout, (long) 1e4);//timeout after 10 seconds
        // The timeout is armed before this check and cancelled inside it, so a failed send
        // notifies once, straight away.
        if ((err == VoyoError.NO_SERVER_CONNECTION || err == VoyoError.NOT_AVAILABLE)
                && vehicleInfoCallback != null) {
            vehicleInfoCallback.onNotify(null, err);
            this.vehicleInfoCallback = null;
            cancelPending(vehicleInfoTimeout);
        }
    }

    /**
     * Cancels the timeout and ends the waiting request with NEGATIVE_SUCCESS.
     */
    public void cancelVehicleInfoRequest(int vinToken) {
        cancelPending(vehicleInfoTimeout);

        if (vehicleInfoCallback != null) {
            vehicleInfoCallback.onNotify(null, VoyoError.NEGATIVE_SUCCESS);
            vehicleInfoCallback = null;
        }
    }

    /**
     * Cancels the timeout, turns the server's numeric code into a VoyoError with fromID, and hands
     * that error to the waiting callback.
     */
    public void reportVehicleInfoError(int errorCode) {
        cancelPending(vehicleInfoTimeout);

        if (vehicleInfoCallback != null) {
            vehicleInfoCallback.onNotify(null, VoyoError.fromID(errorCode));
            vehicleInfoCallback = null;
        }
    }

    public void onVehicleInfoReceived(VehicleInfo info) {
        VoyoDevice device = getVoyoDeviceByVIN(info.getVIN());
        // Info for an unknown VIN leaves the pending callback waiting, with its timeout still
        // armed.
        if (device == null) {
            return;
        }
        // The timeout is cancelled and the device updated before notifying, so the callback sees
        // the VehicleInfo already set on the device.
        cancelPending(vehicleInfoTimeout);
        device.setVehicleInfo(info);

        if (vehicleInfoCallback != null) {
            vehicleInfoCallback.onNotify(info, VoyoError.SUCCESS);
            vehicleInfoCallback = null;
        }
    }

    /**
     * Cancels the timeout before anything else; when no callback is waiting, the reply is ignored.
     */
    public void onOnboardableDevicesReceived(ArrayList<Integer> data, VoyoError status) {
        MyLog.v("onboarding", "onboardable device callback - message size: " + data.size());
        cancelPending(deviceRegisteredTimeout);
        if (devicesCallback == null) {
            return;
        }

        // Empty data answers with the server's status and pendingDevice alone, or an empty list if
        // there is none, then restarts scanning.
        if (data.size() == 0) {
            ArrayList<VoyoDevice> list = new ArrayList<>();

            if (pendingDevice != null) {
                list.add(pendingDevice);
            }

            devicesCallback.onNotify(list, status);
            scanner.restartScanning(0, false);
            devicesCallback = null;
            return;
        }

        // Layout is a count followed by four values per serial, e.g. two devices take indexes 1-4
        // and 5-8; a count of 0 answers with an empty list.
        int deviceCount = data.get(0);

        // Unlike empty data, this path neither restarts scanning nor clears pendingDevice.
        if (deviceCount == 0) {
            devicesCallback.onNotify(new ArrayList<>(), status);
            devicesCallback = null;
            return;
        }

        ArrayList<VoyoDevice> voyoDevices = new ArrayList<>(deviceCount);

        for (int i = 0; i < deviceCount; i++) {
            int offset = i * 4 + 1;
            // ParseHelper.multInt rebuilds each serial from four consecutive values, the same
            // four-value form buildDeviceListMessage sends with longToFourIntegers. Whatever
            // getVoyoDeviceBySerial returns for each serial is added in reply order.
            int serial = ParseHelper.multInt(offset, 4, data);
            voyoDevices.add(getVoyoDeviceBySerial(serial));
        }

        devicesCallback.onNotify(voyoDevices, status);
        devicesCallback = null;
        pendingDevice = null;
    }

    /**
     * Only devices that hold a key or have an OBD link are checked. A device keeps its key if some
     * entry's device equals it with any permission other than DENIED; a DENIED entry or no
     * matching entry removes the key. Duplicate entries make no difference, since the first
     * allowing match ends the search.
     */
    public void updateLinkedDevices(List<UserDevicePermission> linkedDevices) {
        MyLog.d(TAG, "updateLinkedDevices: " + linkedDevices);

        for (VoyoDevice device : getVoyoDevices()) {
            if (device.hasEncryptionKey() || device.isObdConnected()) {
                boolean remove = true;

                for (UserDevicePermission linkedDevice : linkedDevices) {
                    if (linkedDevice.device.equals(device)
                            && linkedDevice.permission != Permission.DENIED) {
                        remove = false;
                        break;
                    }
                }

                if (remove) {
                    MyLog.i(TAG, "Removing encryption key for " + device);

                    device.removeEncryptionKey();
                }
            }
        }
    }

    public void onDiagnosticInfoReceived(DiagnosticInfo diagnosticInfo) {
        // A known serial passes the DTC to the device's diagnostic controls; an unknown one is
        // only logged.
        VoyoDevice voyoDevice = getVoyoDeviceBySerial(diagnosticInfo.getObd_serial());

        if (voyoDevice != null) {
            MyLog.s(TAG, "Received DTC for known serial " + diagnosticInfo.getObd_serial());
            voyoDevice.getDiagnosticControls().receivedDTCFromServer(diagnosticInfo);
        } else {
            MyLog.w(TAG, "Received DTC for unknown serial " + diagnosticInfo.getObd_serial());
            MyLog.s(TAG, "Received DTC for unknown serial " + diagnosticInfo.getObd_serial());
        }
    }

    public VoyoAPI getVoyoAPI() {
        return voyoAPI;
    }

    public DeviceDatabase getKeyStore() {
        return keyStore;
    }

    /**
     * Adds the device only when it is IN_RANGE or CONNECTED and returns whether it did, which
     * getDevicesWithSerial uses to stop searching.
     */
    public final boolean addDeviceIfAvailable(ArrayList<VoyoDevice> nearbyDevices, VoyoDevice device) {
        ConnectionState connectionState = device.getConnectionState();
        MyLog.v("onboarding", "device: " + device.getId() +
                ", connectionState: " + connectionState);
        if (connectionState == ConnectionState.IN_RANGE || connectionState == ConnectionState.CONNECTED) {
            nearbyDevices.add(device);
            return true;
        } else {
            return false;
        }
    }

    public final ArrayList<VoyoDevice> getNearbyDevices() {
        ArrayList<VoyoDevice> nearbyDevices = new ArrayList<>();

        for (VoyoDevice device : getVoyoDevices()) {
            addDeviceIfAvailable(nearbyDevices, device);
        }

        return nearbyDevices;
    }

    /**
     * Stops at the first available device with the serial, so the list holds zero or one entry;
     * unavailable matches are skipped and the search goes on.
     */
    public final ArrayList<VoyoDevice> getDevicesWithSerial(int deviceSerial) {
        ArrayList<VoyoDevice> nearbyDevices = new ArrayList<>();

        for (VoyoDevice device : getVoyoDevices()) {
            if (device.getDeviceSerialNumber() == deviceSerial) {
                if (addDeviceIfAvailable(nearbyDevices, device)) {
                    break;
                }
            }
        }

        return nearbyDevices;
    }

    /**
     * Removing first means re-arming a runnable restarts its delay instead of queueing a second
     * run.
     */
    public final void postDelayed(Runnable runnable, long delay) {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, delay);
    }

    public final void cancelPending(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    /**
     * Each serial becomes four integers via longToFourIntegers, appended in list order, and the
     * escape value follows all the serials.
     */
    public final ServerMessage buildDeviceListMessage(ArrayList<VoyoDevice> nearbyDevices) {
        ServerMessage message = new ServerMessage();

        for (VoyoDevice device : nearbyDevices) {
            message.appendMultiple(message.longToFourIntegers(device.getDeviceSerialNumber()));
        }

        message.addEscapeValue(0x90, 0x0A);

        return message;
    }

    /**
     * The VIN string is appended first, with the escape value after it.
     */
    public final ServerMessage buildVinMessage(String vin) {
        ServerMessage message = new ServerMessage();

        message.appendMultiple(vin);

        message.addEscapeValue(0x90, 0x0B);

        return message;
    }
}
