/*
 * Manages one Bluetooth LE link to an OBD device. It opens a GATT client and walks a fixed chain
 * of GATT operations (read serial, ask callbacks for the key, read VIN, subscribe to the
 * peripheral seed and then the peripheral stream, write a central seed). After that it moves bytes
 * both ways under XOR keystreams made by AES-encrypting a seed block again and again. Outgoing
 * commands are framed into outBuffer and drained by flushOutBuffer one chunk at a time; the buffer
 * head and keystream position move on only when onCharacteristicWrite confirms the chunk. Incoming
 * stream notifications are decrypted against the central seed's keystream and handed to the
 * registered OBDDeviceCallbacks, which also hear every connState change, the most recently added
 * first.
 */
package galsavan.voyolibrary.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import galsavan.voyolibrary.Helpers.AESHelper;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.VoyoCallback;

/**
 * Natural order is by serial number, while equals compares the underlying BluetoothDevice, so the
 * two do not agree on what counts as the same device.
 */
public class OBDDevice implements Comparable<OBDDevice> {
    public static final String TAG = OBDDevice.class.getSimpleName();

    public static final String [] uuidParts = { "", "95" };
    public static final String uuidPrefix = uuidParts[0];
    /**
     * isConnected counts CONNECTING, CONNECTED and AUTHENTICATED as connected. STATE_ERROR is set
     * in one place only: when the current client drops with a non-success GATT status.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    /**
     * CONNECTED is reached only when the stream subscription finishes without a key. AUTHENTICATED
     * is reached either from setEncryptionKey or when a central seed write completes while still
     * CONNECTING.
     */
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_AUTHENTICATED = 3;
    public static final int STATE_ERROR = 4;

    // The seven UUIDs below are placeholders: the device's real values are not in the tree.
    public static final UUID SERVICE_UUID = UUID.fromString( "0000f000-0000-1000-8000-00805f9b34fb" + uuidPrefix);
    public static final UUID SERIAL_UUID = UUID.fromString( "0000f001-0000-1000-8000-00805f9b34fb" + uuidPrefix);
    public static final UUID PERIPH_STREAM_UUID = UUID.fromString( "0000f002-0000-1000-8000-00805f9b34fb" + uuidPrefix);
    public static final UUID CENTRAL_STREAM_UUID = UUID.fromString( "0000f003-0000-1000-8000-00805f9b34fb" + uuidPrefix);
    public static final UUID PERIPH_SEED_UUID = UUID.fromString( "0000f004-0000-1000-8000-00805f9b34fb" + uuidPrefix);
    public static final UUID CENTRAL_SEED_UUID = UUID.fromString( "0000f005-0000-1000-8000-00805f9b34fb" + uuidPrefix);
    public static final UUID VIN_UUID = UUID.fromString( "0000f006-0000-1000-8000-00805f9b34fb" + uuidPrefix);

    static {
        // Parsed, result unused.
        UUID.fromString( "0000f000-0000-1000-8000-00805f9b34fb" + uuidPrefix);
    }

    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_INDICATION_VALUE to it makes the device send indications for that characteristic.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString( "00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Matches only advertisements that list SERVICE_UUID; getScanFilters returns it wrapped in a
     * one-element list.
     */
    public static final ScanFilter SCAN_FILTER = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();

    /**
     * Guarded by its own monitor. Notifications run over a snapshot taken under that lock so
     * callbacks execute without it, but requestEncryptionKey is called while the lock is held.
     */
    public final ArrayList<OBDDeviceCallback> callbacks = new ArrayList<>();

    public BluetoothGatt mBluetoothGatt;
    public BluetoothDevice device = null;
    public Integer serial = null;
    public String vin = null;
    /**
     * Plain bytes waiting to be sent, oldest at the head. Bytes leave the head only after the
     * device confirms the write that carried them. The send methods cap the total at 10240, and
     * the deque is guarded by its own monitor.
     */
    public final ArrayDeque<Byte> outBuffer = new ArrayDeque<>(10240);
    /**
     * Count of head bytes carried by the stream write that is still waiting for its
     * onCharacteristicWrite result.
     */
    public int pendingBytes = 0;
    /**
     * keyPosition and lastWrittenSeed hold the outgoing keystream state as it will be once the
     * write in flight is confirmed. They are copied into periphSeedPos and encryptedPeriphSeed
     * only on success.
     */
    public int keyPosition;
    /**
     * Index of the next unused byte of encryptedCentralSeed for incoming data. Once it passes 15,
     * the block is re-encrypted and the index restarts at 0.
     */
    public int centralSeedPos;
    /**
     * Index of the next unused byte of encryptedPeriphSeed for outgoing data. It is reset to 0
     * whenever a new peripheral seed is applied.
     */
    public int periphSeedPos;
    public BluetoothGattService service;

    /**
     * Held as a private copy and checked to be 16 bytes when it comes from a callback; null means
     * no key yet.
     */
    public byte [] encryptionKey = null;
    public byte [] peripheralSeed;
    /**
     * Current 16-byte keystream block for data sent to the device, derived from the device's
     * peripheralSeed.
     */
    public byte [] encryptedPeriphSeed;
    public byte [] lastWrittenSeed;
    /**
     * Random seed written to the device in plain form; its encryption, encryptedCentralSeed,
     * starts the keystream for data the device sends.
     */
    public byte [] centralSeed;
    public byte [] encryptedCentralSeed;
    public long lastSeedTime = 0;
    /**
     * Set when a central seed write could not be queued. Stream write results then send the seed
     * again before any further data.
     */
    public boolean sendSeed = false;
    /**
     * True from the moment a central seed write is queued until its write result arrives. While it
     * is true, peripheral stream notifications are ignored.
     */
    public boolean centralSeedSent = false;
    public OBDScanner scanner;
    /**
     * Set on a stream write failing with status 17. isBusy holds back flushes for one second after
     * it, and setPeriphSeed clears it early.
     */
    public long lastBusyTime = 0;
    /**
     * Time the last stream chunk write was queued, reset to 0 once its result arrives. While it is
     * nonzero, flushOutBuffer waits until 100 ms have passed.
     */
    public long lastWriteTime = 0;
    public int connState = STATE_DISCONNECTED;
    /**
     * Keeps at most one disconnectRunnable scheduled at a time.
     */
    public boolean disconnectPending = false;
    public VoyoCallback<OBDDevice, Integer> rssiCallback;

    /**
     * No connection is made here; a null first callback is simply not registered.
     */
    public OBDDevice ( OBDScanner scanner, BluetoothDevice device, OBDDeviceCallback firstCallback ) {
        if ( firstCallback != null ) {
            callbacks.add(firstCallback);
        }

        this.device = device;

        this.scanner = scanner;
    }

    /**
     * True only when the advertised service UUID list contains SERVICE_UUID; an advertisement with
     * no service list gives false.
     */
    public static Boolean matchesService(ScanResult sr) {
        ScanRecord record = sr.getScanRecord();

        List<ParcelUuid> serviceUuids = record.getServiceUuids();
        if ( serviceUuids == null ) {
            return false;
        }

        for ( ParcelUuid uuid : serviceUuids ) {
            if ( uuid.getUuid().equals(SERVICE_UUID )) {
                return true;
            }
        }

        return false;
    }

    public static ArrayList<ScanFilter> getScanFilters() {
        ArrayList<ScanFilter> ret = new ArrayList<>(1);
        ret.add ( SCAN_FILTER );
        return ret;
    }

    public boolean isConnected() {
        return (connState == STATE_CONNECTING || connState == STATE_CONNECTED || connState == STATE_AUTHENTICATED);
    }

    public int getConnectionState() {
        return connState;
    }

    /**
     * Acts only from STATE_DISCONNECTED, so a device in STATE_ERROR or any other state returns
     * false and nothing happens. autoConnect is true, so Android keeps the request open until the
     * device can be reached. On API 23 and later the LE transport is forced.
     */
    public Boolean connect() {
        if ( connState == STATE_DISCONNECTED ) {
            logInfo (String.format("Connecting to %s (%s)", device.getName(), device.getAddress()));

            BluetoothGatt gatt;
            // Connect to the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = device.connectGatt(null, true,
                        gattCallback,
                        BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(null, true, gattCallback);
            }

            // Stored before the null check, so a failed call leaves mBluetoothGatt null and later
            // disconnect() calls do nothing.
            mBluetoothGatt = gatt;

            if (gatt == null) {
                logWarn("Error: connectGatt returned null");
                return false;
            }

            MyLog.v(TAG, "Fajorn got bluetooth gatt so update to state_connecting");


            // The state becomes CONNECTING before the link is up; the real progress arrives later
            // through gattCallback.
            setConnState(STATE_CONNECTING);

            synchronized (this) {
                SystemClock.elapsedRealtime();
            }

            return true;
        }

        return false;
    }

    /**
     * With immediateCallback false, connState is left as is for onConnectionStateChange to settle.
     * With true, it is set to DISCONNECTED now, and setConnState then ignores a repeat of that
     * same state. The client is not closed here.
     */
    public void disconnect(final boolean immediateCallback) {
        final BluetoothGatt gatt = mBluetoothGatt;

        if (gatt != null) {
            gatt.disconnect();

            if (immediateCallback) {
                MyLog.v(TAG, "Fajorn updating conn state to disconnected since immediateCallback is true");
                setConnState(STATE_DISCONNECTED);
            } else {
                MyLog.v(TAG, "Fajorn not updating conn state to disconnected since immediateCallback is false");
            }
            logInfo ("Disconnected from GATT server.");
        } else {
            logInfo ("disconnect() called without being connected");
        }
    }

    /**
     * Releases the GATT client with close(); the mBluetoothGatt reference itself is kept.
     */
    public void emergency_disconnect() {
        if (mBluetoothGatt != null) {
            MyLog.v(TAG, "going to close old gatt client");
            mBluetoothGatt.close();
        }
    }

    public static String bondStateName(int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE:
                return "NONE";
            case BluetoothDevice.BOND_BONDED:
                return "BONDED";
            case BluetoothDevice.BOND_BONDING:
                return "BONDING";
            default:
                return "Unknown(" + state + ")";
        }
    }

    /**
     * Appends the bytes unframed and tries to send a chunk; true means the bytes were queued, not
     * delivered. It works only while AUTHENTICATED, and a message that would push the buffer past
     * 10240 bytes is refused whole, so nothing is ever half-queued.
     */
    public Boolean sendRaw (byte[] buffer) {
        boolean success = false;

        if ( (connState == STATE_AUTHENTICATED) && (outBuffer.size() + buffer.length <= 10240) ) {
            synchronized (outBuffer) {
                for (byte b : buffer) {
                    outBuffer.addLast(b);
                }

                flushOutBuffer(0,0);
                success = true;
            }
        } else {
            MyLog.v(TAG, "returning false since mConnState is " + connState + " and outBufferSize is " + outBuffer.size() + ", msglength is " + ((buffer != null) ? buffer.length : "null"));
        }

        return (success);
    }

    /**
     * Frames the data as '[' data ']', putting a backslash before every '[', '\' or ']' inside it.
     * For example {0x01, 0x5D} goes out as 5B 01 5C 5D 5D. The capacity check counts the two
     * bracket bytes. header1 and header2 only decide whether flushOutBuffer writes its serverTime
     * log lines, which it does when they are 131 and 3.
     */
    public Boolean sendPackaged( byte[] buffer, int header1, int header2 ) {
        boolean success = false;

        if ( (connState == STATE_AUTHENTICATED) && (outBuffer.size() + buffer.length + 2 <= 10240) ) {
            synchronized (outBuffer) {
                outBuffer.addLast((byte)'[');

                for ( byte b : buffer ) {
                    if ((b == '[') || (b == '\\') || (b == ']')) {
                        outBuffer.addLast((byte) '\\');
                    }

                    outBuffer.addLast(b);
                }

                outBuffer.addLast((byte)']');

                flushOutBuffer(header1, header2);

                success = true;
            }
        }

        return (success);
    }
    /**
     * groupID keeps only its low byte, defaultRate is written big-endian in four bytes (low 32
     * bits of the long) and defaultPeriod in two; a rate of 1000 becomes 00 00 03 E8. In every
     * command built in this class the third byte equals the number of bytes after the fourth (7
     * here), and header2 equals the fourth byte.
     */
    public boolean requestParamGroupSettings(int groupID, long defaultRate, int defaultPeriod)
    {
        byte buffer[] = new byte[11];
        int pos = 0;

        buffer[pos++] = -125;
        buffer[pos++] = 0;
        buffer[pos++] = 7;
        buffer[pos++] = 5;
        buffer[pos++] = (byte) groupID;
        buffer[pos++] = (byte) (defaultRate >> 24);
        buffer[pos++] = (byte) (defaultRate >> 16);
        buffer[pos++] = (byte) (defaultRate >> 8);
        buffer[pos++] = (byte) (defaultRate);
        buffer[pos++] = (byte) (defaultPeriod >> 8);
        buffer[pos++] = (byte) defaultPeriod;

        return sendPackaged(buffer, 131, 5);
    }

    /**
     * networkID keeps only its low byte, so 258 is sent as 2.
     */
    public boolean requestParamGroup(int networkID)
    {
        byte buffer[] = { -125, 0, 1, 2, (byte) networkID };

        return sendPackaged(buffer, 131, 2);
    }

    public boolean sendServerConnected(boolean connected) {
        MyLog.d(TAG, this + " sendServerConnected(" + connected + ")");
        // Same id (0x0D) as sendConnectedUser, sub-function 02 with a one-byte flag
        byte buffer[] = { -125, 0, 2, 13, 2, (byte) ((connected) ? 1 : 0) };

        Boolean sendServerResp = sendPackaged(buffer, 131, 13);
        MyLog.v(TAG, "sendServerResp is " + ((sendServerResp != null) ? sendServerResp : "null"));

        return sendServerResp;
    }

    /**
     * A userID of 0 is refused without sending anything; any other id is written big-endian, so
     * 0x01020304 becomes 01 02 03 04.
     */
    public boolean sendConnectedUser(int userID) {
        MyLog.d(TAG, this + " sendConnectedUser(" + userID + ")");
        if (userID == 0) {
            return false;
        }
        //Format: [ 0x83 0x00 0x06 0x0D 0x01 0x00 HH HH HH HH ]
        byte buffer[] = new byte[12];
        int pos = 0;

        // After the last byte pos is 12, so the copyOfRange below keeps indices 1 to 10: the ten
        // bytes between the two bracket bytes written here.
        buffer[pos++] = 91;
        buffer[pos++] = -125;
        buffer[pos++] = 0;
        buffer[pos++] = 6;
        buffer[pos++] = 13;
        buffer[pos++] = 1;
        buffer[pos++] = 0;
        buffer[pos++] = (byte) (userID >> 24);
        buffer[pos++] = (byte) (userID >> 16);
        buffer[pos++] = (byte) (userID >> 8);
        buffer[pos++] = (byte) (userID);
        buffer[pos++] = 93;

        // Sent between its own brackets with its data escaped, as sendPackaged does: an id byte of
        // 0x5B-0x5D (e.g. user 91) would otherwise end or restart the frame
        return sendPackaged(Arrays.copyOfRange(buffer, 1, pos - 1), 131, 13);
    }

    /**
     * Unlike the other commands, this one passes 3 as header1; header1 only matters to
     * flushOutBuffer's logging.
     */
    public boolean sendLockUnlock(boolean lock) {
        MyLog.d(TAG, this + " sendLockUnlock(" + lock + ")");
        // Function and values are the cellular door command codes: 1 lock, 0 unlock
        byte buffer[] = { -125, 0, 2, 11, 1, (byte) ((lock) ? 1 : 0) };

        return sendPackaged(buffer, 3, 11);
    }

    /**
     * The last byte is 4 to turn the feature on and 5 to turn it off.
     */
    public boolean sendAutoKey(boolean autoKey) {
        MyLog.d(TAG, this + " sendAutoKey(" + autoKey + ")");
        byte buffer[] = new byte[6];
        int pos = 0;
        buffer[pos++] = -125;
        buffer[pos++] = 0;
        buffer[pos++] = 2;
        buffer[pos++] = 11;
        buffer[pos++] = 15;
        buffer[pos++] = (byte) ((autoKey) ? 4 : 5);

        return sendPackaged(buffer, 131, 11);
    }

    public boolean sendTrunkOpen() {
        MyLog.d(TAG, this + " sendTrunkOpen()");
        // Cellular code 2 opens the trunk
        byte buffer[] = { -125, 0, 2, 11, 2, 2 };

        return sendPackaged(buffer, 131, 11);
    }

    public boolean sendImmobilize(boolean immobilize) {
        MyLog.d(TAG, this + " sendImmobilize()");
        // Cellular codes: 33 immobilize, 32 mobilize
        byte buffer[] = { -125, 0, 2, 11, 33, (byte) ((immobilize) ? 33 : 32) };

        return sendPackaged(buffer, 131, 11);
    }

    /**
     * The last byte is 2 when wakeup is true and 3 otherwise.
     */
    public boolean sendWakeup(boolean wakeup)
    {
        MyLog.d(TAG, this + " sendWakeup()");
        byte buffer[] = new byte[6];
        buffer[0] = -125;
        buffer[1] = 0;
        buffer[2] = 2;
        buffer[3] = 11;
        buffer[4] = 64;
        buffer[5] = (byte) ((wakeup) ? 2 : 3);
        return sendPackaged(buffer, 131, 11);
    }

    /**
     * Carries no payload, so the third byte is 0.
     */
    public boolean sendClearDTCs() {
        MyLog.d(TAG, this + " sendClearDTCs()");
        byte buffer[] = { -125, 0, 0, 12 };

        return sendPackaged(buffer, 131, 12);
    }

    /**
     * defaultLocalID keeps its low byte, and rate and period keep their low 16 bits, big-endian. A
     * rate of 70000 (0x11170) is sent as 11 70.
     */
    public boolean sendLocalRequest(int defaultLocalID, int defaultRate, int defaultPeriod) {
        MyLog.d(TAG, this + " sendLocalRequest(" + defaultLocalID + ", " + defaultRate + ", " + defaultPeriod + ")");
        byte buffer[] = new byte[9];
        int pos = 0;

        buffer[pos++] = -125;
        buffer[pos++] = 0;
        buffer[pos++] = 5;

        buffer[pos++] = 6;
        buffer[pos++] = (byte) (defaultLocalID);
        buffer[pos++] = (byte) (defaultRate >> 8);
        buffer[pos++] = (byte) (defaultRate);
        buffer[pos++] = (byte) (defaultPeriod >> 8);
        buffer[pos++] = (byte) (defaultPeriod);
        return sendPackaged(buffer, 131, 6);
    }

    public boolean sendClearLocalRequests() {
        MyLog.d(TAG, this + " sendClearLocalRequests()");
        byte buffer[] = { -125, 0, 0, 7 };

        return sendPackaged(buffer, 131, 7);
    }

    /**
     * Returns -1 until the serial characteristic has been read.
     */
    public Integer getSerial() {
        return ( (serial != null) ? serial : -1 );
    }

    public String getVIN() { return vin; }

    public void setVIN( String newVIN ) { vin = newVIN; }

    public Boolean hasEncryptionKey() {
        return (encryptionKey != null);
    }

    @Override
    public String toString() {
        return "" + serial;
    }

    /**
     * Orders by serial. The other device's serial comes through getSerial, which supplies -1 when
     * it is unset.
     */
    @Override
    public int compareTo(OBDDevice other) {
        if ( serial == null ) {
            if ( other.getSerial() == null ) {
                return 0;
            } else {
                return 1;
            }
        }

        return serial.compareTo(other.getSerial());
    }

    /**
     * Equal to another OBDDevice or a BluetoothDevice that wraps the same BluetoothDevice. Any
     * other object gives false, and a device with no BluetoothDevice equals nothing.
     */
    @Override
    public boolean equals(Object other) {
        if ( device == null ) {
            return false;
        }

        BluetoothDevice otherDevice = null;

        if ( other instanceof BluetoothDevice ) {
            otherDevice = (BluetoothDevice) other;
        } else if ( other instanceof OBDDevice ) {
            otherDevice = ((OBDDevice)other).device;
        }

        return device.equals(otherDevice);
    }

    /**
     * @param key the new encryption key for this device, or null to clear it.
     */
    public void setEncryptionKey ( byte [] key ) {
        // A key already set is never replaced by another non-null key. Passing null clears the key
        // and still runs the seed steps below.
        if ( hasEncryptionKey() && (key != null) ) {
            MyLog.d(TAG, "setEncryptionKey: Already set for " + toString());
            return;
        }

        MyLog.d(TAG, "setEncryptionKey for " + toString());

        // Copied, so later changes to the caller's array do not touch the key.
        encryptionKey = ((key != null) ? key.clone() : null );

        // Re-derives encryptedPeriphSeed from the stored peripheral seed under the new key, but
        // only when both are present.
        setPeriphSeed(null);
        requestHighPriority();

        // sendCentralSeed returns at once without writing when the key is null.
        sendCentralSeed();

        // Only a device that subscribed without a key (CONNECTED) becomes AUTHENTICATED here. A
        // CONNECTING one gets there when the central seed write completes.
        if ( (connState == STATE_CONNECTED) && (key != null) ) {
            MyLog.v(TAG, "Fajorn going to authenticated since new key is not null");
            setConnState(STATE_AUTHENTICATED);
        }
    }

    /**
     * A callback already in the list is not added again, but every call still reports the current
     * state to it at once, on the caller's thread and outside the lock.
     */
    public void addDeviceCallback (OBDDeviceCallback callback) {
        if ( callback == null ) {
            return;
        }

        int currentState;

        synchronized (callbacks) {
            if ( ! callbacks.contains(callback)) {
                callbacks.add(callback);
            }

            currentState = connState;
        }

        callback.onConnectionStateChange( this, currentState );
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * The callback is kept only if the read was accepted. Otherwise it is cleared, so a later
     * onReadRemoteRssi finds none and reports nothing.
     */
    public boolean readRssi ( VoyoCallback<OBDDevice, Integer> rssiCallback ) {
        if ((mBluetoothGatt != null) && mBluetoothGatt.readRemoteRssi()) {
            this.rssiCallback = rssiCallback;
            return(true);
        } else {
            this.rssiCallback = null;
            return(false);
        }
    }

    /**
     * Setting the current state again notifies nobody. The state changes and the list is copied
     * under the lock, and the callbacks run afterwards without it, so one that adds or removes
     * callbacks does not disturb this loop.
     */
    public final void setConnState (int newConnState) {
        final OBDDeviceCallback[] callbackArray;

        synchronized (callbacks) {
            if ( connState == newConnState ) {
                return;
            }

            MyLog.v(TAG, "Fajorn connstate going from " + connState + "" + newConnState);

            connState = newConnState;

            callbackArray = callbacks.toArray(new OBDDeviceCallback[callbacks.size()]);
        }

        //Processing callbacks backwards.
        for (int i = callbackArray.length - 1; i >= 0; --i) {
            callbackArray[i].onConnectionStateChange(this, newConnState);
        }
    }

    /**
     * True for 1000 ms after lastBusyTime; 0 means not busy. With lastBusyTime 5000, a call at
     * 5600 is busy and one at 6000 is not.
     */
    public final boolean isBusy() {
        if ( lastBusyTime == 0 ) {
            return false;
        }

        return ((SystemClock.elapsedRealtime() - lastBusyTime) < 1000);
    }

    /**
     * The first loop only logs the service tree. The second keeps the matching service, reads the
     * serial to start the setup chain, and turns on local notification for the other notify or
     * indicate characteristics. The device-side subscriptions to the seed and stream are written
     * later in the chain.
     */
    public final void processServices(final List<BluetoothGattService> services) {
        logVerbose ("Discovered GATT services: " + services.size());

        for ( int i = 0; i < services.size(); i++) {
            BluetoothGattService currentService = services.get(i);

            for ( int j = 0; j < currentService.getCharacteristics().size(); j++) {
                BluetoothGattCharacteristic currentCharacteristic = currentService.getCharacteristics().get(j);
                for ( int k = 0; k < currentCharacteristic.getDescriptors().size(); k++) {
                    MyLog.v(TAG, "Jargon service at index " + i + " has descriptor " + currentCharacteristic.getDescriptors().get(k) + " at index " + j);
                }
                MyLog.v(TAG, "Jargon service at index " + i + " has characteristic " + currentCharacteristic + " at index " + j);
            }
            for ( int j = 0; j < currentService.getIncludedServices().size(); j++) {
                MyLog.v(TAG, "Jargon service at index " + i + " has service " + currentService.getIncludedServices().get(j) + " at index " + j);
            }
            MyLog.v(TAG, "Jargon service at index " + i + " has type " + currentService.getInstanceId());
            MyLog.v(TAG, "Jargon service at index " + i + " has type " + currentService.getType());
            MyLog.v(TAG, "Jargon service at index " + i + " has type " + currentService.getUuid());
        }

        for ( BluetoothGattService sv : services ) {
            if ( sv.getUuid().equals ( SERVICE_UUID ) ) {
                service = sv;

                for ( BluetoothGattCharacteristic ch : sv.getCharacteristics() ) {
                    if ( ch.getUuid().equals( SERIAL_UUID ) ) {
                        // The answer arrives in onCharacteristicRead, which carries the setup on.
                        boolean readChar = mBluetoothGatt.readCharacteristic( ch );
                        logVerbose ("Requested read on OBD_Serial (" + readChar + ")" );
                    } else if ( (ch.getProperties() & (BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)) > 0 ) {
                        mBluetoothGatt.setCharacteristicNotification(ch, true);
                    }
                }
            }
        }

        // Without the service the link is dropped at once, and connState becomes DISCONNECTED
        // right away.
        if ( service == null ) {
            logWarn("Didn't find VOYO service UUID");
            MyLog.v(TAG, "Fajorn disconnecting from processServicesDiscovered");
            disconnect(true);
        }
    }

    /**
     * A null argument keeps the stored seed, which lets setEncryptionKey re-derive with a new key.
     * The keystream restarts at position 0, the busy hold is lifted, and a flush is tried. If
     * encryption fails, encryptedPeriphSeed is null and nothing is sent until a later seed works.
     */
    public final void setPeriphSeed( final byte [] newPeriphSeed ) {
        if ( newPeriphSeed != null ) {
            peripheralSeed = newPeriphSeed.clone();
        }

        if ( (encryptionKey == null) || (peripheralSeed == null) ) {
            return;
        }

        synchronized (outBuffer) {
            try {
                encryptedPeriphSeed = AESHelper.encryptRaw(encryptionKey, peripheralSeed);
                logVerbose("Peripheral seed: " + AESHelper.toHex(peripheralSeed));
            } catch ( Exception e ) {
                e.printStackTrace();

                logWarn(e.toString());
                encryptedPeriphSeed = null;
            }

            periphSeedPos = 0;
            lastBusyTime = 0;

            flushOutBuffer( 0, 0 );
        }
    }

    public final void requestHighPriority() {
        // High priority means faster comm, but also uh... higher priority. On Android.

        if ( mBluetoothGatt != null ) {
            // Without a client this only logs.
            MyLog.v(TAG, "Fajorn requesting high conn priority");
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } else {
            MyLog.v(TAG, "Fajorn unable to request high conn priority since mBluetoothGat is null");
        }
    }

    /**
     * Sends at most one chunk per call; the next chunk is sent from onCharacteristicWrite after
     * the device confirms this one. header1 and header2 only select log lines.
     */
    public final void flushOutBuffer(int header1, int header2) {
        boolean busy = isBusy();
        long timeInMs;

        // A zero lastWriteTime counts as 100 ms, so the first write is not delayed.
        if ( lastWriteTime == 0 ) {
            timeInMs = 100;
        } else {
            timeInMs = (SystemClock.elapsedRealtime() - lastWriteTime);
        }

        if (header1 == 131 && header2 == 3) {
            MyLog.v(TAG, "serverTime: mConnectionState is " + connState + ", outbuffersize is " + outBuffer.size() + ", periphSeedEncrypted is " + ((encryptedPeriphSeed != null) ? "not null" : "null") + ", waiting is " + busy + ", and timeSinceLastWrite in ms is " + timeInMs);
        }

        // Sends only when all five hold: AUTHENTICATED, data queued, an outgoing keystream
        // present, not busy, and at least 100 ms since a write still awaiting its result.
        if (connState == STATE_AUTHENTICATED && (outBuffer.size() != 0) && (encryptedPeriphSeed != null) && !busy && (timeInMs >= 100)) {
            synchronized (outBuffer) {
                // At most 19 data bytes plus a checksum byte per write.

                int bufLen = Math.min(outBuffer.size(), 19);
                byte buffer[] = new byte[bufLen + 1];

                // Deque order puts the head, the oldest byte, at index 0.
                Byte [] buffObj = outBuffer.toArray( new Byte[buffer.length] );

                for ( int i = 0; i < bufLen; ++i ) {
                    buffer[i] = buffObj[i];
                }
                // The checksum fills the last slot and is computed over the array while that slot
                // is still zero.
                buffer[bufLen] = AESHelper.calc_checksum( buffer );

                try {
                    byte buffToEncrypt[] = new byte[buffer.length];
                    // The work is done on a copy, so encryptedPeriphSeed and periphSeedPos do not
                    // change until the write is confirmed. A refused or failed chunk is therefore
                    // encrypted again from the same keystream bytes.
                    byte [] encryptedTemp = encryptedPeriphSeed.clone();
                    int pos = periphSeedPos;

                    logVerbose ("Resuming peripheral seed encrypted at position " + pos);
                    for ( int i = 0; i < buffToEncrypt.length; ++i ) {
                        buffToEncrypt[i] = (byte) (buffer[i] ^ encryptedTemp[pos++]);
                        // After 16 keystream bytes the block is replaced by its own encryption
                        // under the key. Starting at position 10, a 20-byte chunk uses positions
                        // 10 to 15, refreshes the block, uses 0 to 13, and leaves pos at 14.
                        if ( pos > 15 ) {
                            System.arraycopy( AESHelper.encryptRaw( encryptionKey, encryptedTemp), 0, encryptedTemp, 0, 32 );
                            logVerbose ("Updating peripheral seed encrypted");
                            pos = 0;
                        }
                    }

                    final BluetoothGattCharacteristic characteristic = service.getCharacteristic( CENTRAL_STREAM_UUID );
                    characteristic.setValue( buffToEncrypt );

                    boolean status = mBluetoothGatt.writeCharacteristic(characteristic);

                    if ( status ) {
                        MyLog.v(TAG, "successfully wrote to obd buffer");
                        // The confirmed-write handler uses these values to drop the sent bytes and
                        // adopt the advanced keystream.
                        pendingBytes = bufLen;
                        lastWrittenSeed = encryptedTemp.clone();
                        keyPosition = pos;
                        lastWriteTime = SystemClock.elapsedRealtime();
                        logVerbose("Wrote " + bufLen + " bytes to cstream");
                    } else {
                        MyLog.v(TAG, "failed to write to obd buffer");
                        logVerbose ("Didn't write " + bufLen + " bytes to cstream");

                        // A refused write changes nothing and is tried again by later flushes. If
                        // the last accepted write is older than OBDScanner.mScanTime, the link is
                        // dropped.
                        if ( (lastWriteTime > 0) && (SystemClock.elapsedRealtime() - lastWriteTime > OBDScanner.mScanTime) ) {
                            logWarn("Timed out from last cstream write!");
                            MyLog.v(TAG, "Timed out from last cstream write!");
                            disconnect(true);
                        }
                    }
                } catch ( Exception e ) {
                    // Errors here are only logged, and the queued bytes stay for a later attempt.
                    MyLog.e(TAG, "attemptwrite returns exception " + e.toString() + " with message " + e.getMessage());
                    e.printStackTrace();
                    logWarn ( e.toString() );
                }
            }
        } else if ( header1 == 131 && header2 == 3 ) {
            MyLog.w (TAG, "serverTime wait");
        }
    }

    /**
     * Makes a fresh random 16-byte seed and writes it in plain form. Its encryption restarts the
     * incoming keystream at position 0, even if the write is refused. When the write is queued,
     * centralSeedSent silences the incoming stream until the result arrives; when it is refused,
     * sendSeed asks the next stream write result to try again. Returns false when there is no key.
     */
    @NonNull
    public final Boolean sendCentralSeed() {
        Boolean success;

        if ( encryptionKey == null ) {
            MyLog.v(TAG, "Fajorn mODBKey is null");
            return false;
        }

        try {
            long curElapsed = SystemClock.elapsedRealtime();

            // Every seed written is new: the device restarts its keystream from each one
            centralSeed = AESHelper.getRandom(16);

            MyLog.v(TAG, "Fajorn Generated new central seed: " + AESHelper.toHex( centralSeed ));

            lastSeedTime = curElapsed;

            encryptedCentralSeed = AESHelper.encryptRaw( encryptionKey, centralSeed );
            centralSeedPos = 0;

            final BluetoothGattCharacteristic characteristic = service.getCharacteristic( CENTRAL_SEED_UUID );
            characteristic.setValue( centralSeed );
            success = mBluetoothGatt.writeCharacteristic(characteristic);

            if ( success ) {
                MyLog.v(TAG, "Fajorn Sent new central seed");
                sendSeed = false;
                centralSeedSent = true;
            } else {
                MyLog.v(TAG, "Fajorn Sending central seed failed - device must be busy. Setting mSendSeed to true");
                sendSeed = true;
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            logWarn ( e.toString() );
            MyLog.v(TAG, "Fajorn Exception in generate_central_seed");
            success = false;
        }

        return success;
    }

    /**
     * Returns the plain data without its trailing checksum byte. It returns null when there is no
     * key or seed, when the position is out of range, when the checksum fails or when encryption
     * throws. The keystream position moves on even when the result is rejected. From position 14,
     * 5 bytes use 14 and 15, refresh the block, then use 0 to 2.
     */
    public final byte [] decryptPeriphStream( byte data[] ) {
        if ( (encryptedCentralSeed == null) || (encryptionKey == null) || (centralSeedPos >= encryptedCentralSeed.length)) {
            return null;
        } else {
            byte [] plainData = null;

            try {
                plainData = new byte[data.length];

                logVerbose ("Resuming central seed encrypted at position " + centralSeedPos);
                for (int i = 0; i < plainData.length; ++i) {
                    plainData[i] = (byte) (data[i] ^ encryptedCentralSeed[centralSeedPos++]);
                    if (centralSeedPos > 15) {
                        System.arraycopy( AESHelper.encryptRaw(encryptionKey, encryptedCentralSeed), 0, encryptedCentralSeed, 0, 32 );
                        logVerbose ("Updating central seed encrypted");
                        centralSeedPos = 0;
                    }
                }

                // A 20-byte notification with a good checksum yields 19 bytes of data.
                if ( ! AESHelper.checksum_good( plainData ) ) {
                    plainData = null;
                } else {
                    plainData = Arrays.copyOfRange(plainData, 0, plainData.length - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logWarn ( e.toString() );
                plainData = null;
            }

            return plainData;
        }
    }

    /**
     * Each of these loggers prefixes the serial for MyLog, and passes the bare message with the
     * matching android.util.Log level to every callback's onDebugOutput.
     */
    public final void logInfo ( String message ) {
        MyLog.i(TAG, toString() + ": " + message);

        notifyDebugOutput( message, Log.INFO );
    }

    public final void logWarn( String message ) {
        MyLog.w(TAG, toString() + ": " + message);

        notifyDebugOutput( message, Log.WARN );
    }

    public final void logError( String message ) {
        MyLog.e(TAG, toString() + ": " + message);

        notifyDebugOutput( message, Log.ERROR );
    }

    public final void logDebug( String message ) {
        MyLog.d(TAG, toString() + ": " + message);

        notifyDebugOutput( message, Log.DEBUG );
    }

    public final void logVerbose ( String message ) {
        MyLog.v(TAG, toString() + ": " + message);

        notifyDebugOutput( message, Log.VERBOSE );
    }

    /**
     * Callbacks are called from the snapshot, the most recently added first.
     */
    public final void notifyDebugOutput( String message, int loglevel ) {
        final OBDDeviceCallback [] callbackArray = snapshotCallbacks();

        for ( int i = callbackArray.length - 1; i >= 0; --i ) {
            callbackArray[i].onDebugOutput( this, loglevel, message );
        }
    }

    public final OBDDeviceCallback [] snapshotCallbacks() {
        final OBDDeviceCallback [] callbackArray;

        synchronized (callbacks ) {
            callbackArray = callbacks.toArray(new OBDDeviceCallback[callbacks.size()]);
        }

        return callbackArray;
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status ) {
            // The callback receives the magnitude: -67 dBm is reported as 67.
            if ( rssi < 0 ) {
                rssi *= -1;
            }

            if ( rssiCallback != null ) {
                rssiCallback.onNotify(OBDDevice.this, rssi);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Cached services are used directly when at least four are known. Otherwise discovery
            // starts, and disconnectRunnable is scheduled to drop the link if no service is found
            // within OBDScanner.mScanTime.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                logInfo("Connected to GATT server.");
                MyLog.v(TAG, "Fajorn Connected to GATT server.");

                List<BluetoothGattService> services = mBluetoothGatt.getServices();
                if (services.size() >= 4) {
                    processServices(services);
                } else {
                    MyLog.v(TAG, "Fajorn Starting service discovery: " +
                            mBluetoothGatt.discoverServices() + " since service size is " + services.size());

                    // removeCallbacks together with the flag keeps exactly one pending watchdog.
                    if ( ! disconnectPending ) {
                        scanner.getHandler().removeCallbacks(disconnectRunnable);
                        scanner.getHandler().postDelayed(disconnectRunnable, OBDScanner.mScanTime);

                        disconnectPending = true;
                    }
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt != mBluetoothGatt) {
                // A late event from a client that connect() has since replaced: close only that one
                gatt.close();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Reached only for the client this object currently holds.
                logDebug("onConnectionStateChange: status=" + status + " newState=" + newState);

                MyLog.v(TAG, "Fajorn onConnectionStateChange: status=" + status + " newState=" + newState);

                // A drop with a failure status restarts scanning and reports STATE_ERROR; a clean
                // drop reports STATE_DISCONNECTED.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    MyLog.v(TAG, "Fajorn state error");

                    scanner.restartScanning(OBDScanner.mScanTime, true);
                    setConnState(OBDDevice.STATE_ERROR);
                } else {
                    MyLog.v(TAG, "Fajorn state disconnected");
                    setConnState(OBDDevice.STATE_DISCONNECTED);
                }

                // Clearing the service lets the next connection find it afresh.
                service = null;

                // disconnect(false) leaves the state that was just set, and emergency_disconnect
                // closes the client.
                disconnect(false);
                emergency_disconnect();
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery drops the link and sets DISCONNECTED at once.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                MyLog.v(TAG, "Fajorn process services discovered since status is gatt_success");
                processServices(gatt.getServices());
            } else {
                logError("ERR: onServicesDiscovered received: " + status);
                MyLog.v(TAG, "Fajorn servicesDiscovered status is not gatt_success");

                disconnect(true);
            }
        }

        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(SERIAL_UUID)) {
                    // ByteBuffer reads big-endian by default, so the first four bytes form the
                    // serial.
                    serial = ByteBuffer.wrap (characteristic.getValue()).getInt();

                    byte [] key = null;

                    // Ask the callbacks for the key matching this serial.
                    synchronized (callbacks) {
                        // Callbacks are asked in registration order, and the first non-null key
                        // wins.
                        for ( OBDDeviceCallback c : callbacks ) {
                            key = c.requestEncryptionKey(serial);
                            if ( key != null ) {
                                break;
                            }
                        }
                    }

                    if ( key == null ) {
                        logInfo("No key found for OBD " + serial);
                        MyLog.v(TAG, "Fajorn No key found for OBD " + serial);
                    } else {
                        // A key that is not 16 bytes is ignored, and setup carries on without one.
                        if (key.length != 16) {
                            logError("ERROR: Invalid key length " + key.length + ""+serial);
                            MyLog.v(TAG, "Fajorn ERROR: Invalid key length " + key.length + ""+serial);
                        } else {
                            logInfo("Got encryption key for OBD " + serial);
                            MyLog.v(TAG, "Fajorn Got encryption key for OBD " + serial);

                            // The key is set directly rather than through setEncryptionKey; the
                            // central seed is sent once the stream subscription completes.
                            encryptionKey = key.clone();

                            requestHighPriority();
                        }
                    }

                    // The VIN is read next whether or not a key was found.
                    mBluetoothGatt.readCharacteristic(service.getCharacteristic(VIN_UUID));
                } else if (characteristic.getUuid().equals(VIN_UUID)) {
                    // The bytes are decoded with the platform default charset and surrounding
                    // whitespace is removed.
                    vin = new String(characteristic.getValue()).trim();
                    logInfo(""+ vin + "'");
                    // Subscribes to seed indications; onDescriptorWrite continues the chain when
                    // this write completes.
                    BluetoothGattDescriptor descriptor =
                            service.getCharacteristic(PERIPH_SEED_UUID).getDescriptor(CLIENT_CONFIG_UUID);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                } else {
                    // Any other read result just gives queued data a chance to go out.
                    flushOutBuffer( 0, 0 );
                }
            } else if ( status != BluetoothGatt.GATT_SUCCESS ) {
                logWarn("GATT read error: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged( BluetoothGatt gatt, BluetoothGattCharacteristic ch ) {
            if (ch.getUuid().equals(PERIPH_SEED_UUID)) {
                // A new peripheral seed restarts the outgoing keystream at position 0.
                setPeriphSeed( ch.getValue() );
            } else if (ch.getUuid().equals(PERIPH_STREAM_UUID)) {
                // The characteristic has changed, and we know that's peripStream.
                // Copy the encrypted bytes into data, then decrypt into plainData.
                if ( centralSeedSent ) {
                    // Dropped notifications do not move centralSeedPos.
                    logVerbose ("Ignoring periph stream, waiting on seed write");
                    return;
                }

                byte[] plainData = decryptPeriphStream( ch.getValue() );

                if (plainData != null) {
                    final OBDDeviceCallback [] callbackArray = snapshotCallbacks();
                    for ( int i = callbackArray.length - 1; i >= 0; --i ) {
                        callbackArray[i].onDataReceived(OBDDevice.this, plainData);
                    }
                } else {
                    if ( encryptionKey != null ) {
                        logVerbose ("Decrypt failed, sending new seed");
                    }

                    // A notification that fails to decrypt triggers a fresh central seed to
                    // resynchronise, and the callbacks are told that data was lost.
                    sendCentralSeed();

                    final OBDDeviceCallback [] callbackArray = snapshotCallbacks();
                    for ( int i = callbackArray.length - 1; i >= 0; --i ) {
                        callbackArray[i].onDataDropped(OBDDevice.this);
                    }
                }
            } else {
                logWarn ("Unrecognized characteristic changed: " + ch.getUuid());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            // The chain goes seed subscription, then stream subscription, then either the central
            // seed write or STATE_CONNECTED.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getCharacteristic().getUuid().equals(PERIPH_SEED_UUID)) {
                    logVerbose ("Subscribed to periph seed, now subscribing to periph stream");
                    final BluetoothGattCharacteristic characteristic =
                            service.getCharacteristic(PERIPH_STREAM_UUID);
                    BluetoothGattDescriptor curDesc = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                    curDesc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(curDesc);
                } else if (descriptor.getCharacteristic().getUuid().equals(PERIPH_STREAM_UUID)) {
                    if ( hasEncryptionKey() ) {
                        logVerbose("Subscribed to periph stream! Writing central seed");
                        // If the seed write cannot even be queued, the link is dropped.
                        if (!sendCentralSeed()) {
                            MyLog.v(TAG, "Fajorn generate central seed returns false");
                            disconnect(true);
                        }
                    } else {
                        logVerbose("Subscribed to periph stream! Not writing central stream since we don't have the key");
                        MyLog.v(TAG, "Fajorn Subscribed to periph stream! Not writing central stream since we don't have the key");
                        // The device stays CONNECTED until setEncryptionKey supplies a key.
                        setConnState(STATE_CONNECTED);
                    }
                } else {
                    logVerbose("Desc write succeeded: " + descriptor.getUuid());
                }
            } else {
                logWarn("Descriptor write error: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            if ( status == BluetoothGatt.GATT_SUCCESS) {
                if ( ch.getUuid().equals( CENTRAL_SEED_UUID) ) {
                    //When we first connect, going from state_connecting to state_authenticated
                    if (connState == STATE_CONNECTING) {
                        MyLog.v(TAG, "Fajorn going to authenticated since char uid is voyo cseed uid");
                        setConnState(STATE_AUTHENTICATED);
                    }
                    logVerbose("Central seed write succeeded");
                    // Clearing this lets peripheral stream notifications through again.
                    centralSeedSent = false;

                    sendSeed = false;
                } else if (ch.getUuid().equals( CENTRAL_STREAM_UUID)) {
                    logVerbose("Stream write succeeded (" + pendingBytes + " bytes)" );

                    // Previous packet successfully sent to OBD
                    synchronized (outBuffer) {
                        // Zero lets the next flush go out without the 100 ms wait.
                        lastWriteTime = 0;

                        //Note: pendingBytes instead of bufLen since bufLen is only for the last packetized chunk
                        for ( int i = 0; i < pendingBytes; ++i ) {
                            // Removes exactly the bytes the confirmed chunk carried, head first.
                            outBuffer.pop();
                        }

                        // Adopts the keystream state saved when this chunk was written.
                        encryptedPeriphSeed = lastWrittenSeed.clone();
                        periphSeedPos = keyPosition;

                        pendingBytes = 0;

                        // A pending seed retry is sent instead of the next chunk.
                        if ( sendSeed ) {
                            sendCentralSeed();
                        } else {
                            flushOutBuffer( 0, 0 );
                        }
                    }
                } else {
                    logVerbose("Characteristic write succeeded: " + ch.getUuid());
                }
            } else {
                if (ch.getUuid().equals(CENTRAL_SEED_UUID)) {
                    logVerbose("Central seed write failed (" + status + ")");
                    // A failed seed write is not repeated as is; sendCentralSeed makes a new seed
                    // and a new keystream.
                    centralSeedSent = false;
                    sendCentralSeed();
                } else if (ch.getUuid().equals(CENTRAL_STREAM_UUID)) {
                    // Nothing is committed, so the same chunk stays at the head to be encrypted
                    // again from the old position.
                    lastWriteTime = 0;

                    if ( status == 17 ) {
                        logVerbose("Central stream write failed, waiting for new periph seed.");
                        // Flushes are held back for one second, or until setPeriphSeed brings a
                        // new seed.
                        lastBusyTime = SystemClock.elapsedRealtime();
                    } else if ( status == 133 ) {
                        // Nothing else is done for this status; the link-state callback handles
                        // what follows.
                        logWarn("CStream write returned 133. Disconnect is coming...");
                    } else {
                        logVerbose("Central stream write failed (" + status + ")");

                        // For any other status a pending seed goes first; otherwise the same chunk
                        // is tried again.
                        if (sendSeed) {
                            sendCentralSeed();
                        } else {
                            flushOutBuffer( 0, 0 );
                        }
                        // Keep trying
                    }
                } else {
                    logError("ERROR Characteristic write: " + status);
                }
            }
        }

    };

    /**
     * Runs OBDScanner.mScanTime after service discovery was started. It drops a link that is still
     * connecting or connected but has found no service, and clears disconnectPending even if that
     * throws, so a later connection can schedule it again.
     */
    public Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                boolean currentlyConnected = isConnected();
                if ((service == null) && (currentlyConnected)) {
                    MyLog.v(TAG, "disconnect runnable will disconnect since service is still null");
                    disconnect(true);
                } else {
                    MyLog.v(TAG, "Ignore disconnect runnable since service is " + ((service != null) ? "not null" : "null") + " and isConnected is " + currentlyConnected);
                }
            } catch (Exception e) {
                MyLog.e(TAG, "disconnectEventually throws exception: " + e.toString());
            }

            disconnectPending = false;
        }
    };
}
