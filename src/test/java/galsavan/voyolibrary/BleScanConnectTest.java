package galsavan.voyolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.database.DeviceDatabase;
import galsavan.voyolibrary.Bluetooth.OBDDevice;
import galsavan.voyolibrary.Enumerations.ConnectionState;
import galsavan.voyolibrary.Enumerations.ScanningState;
import galsavan.voyolibrary.Enumerations.VoyoError;
import standin.DongleStandIn;
import standin.ServerStandIn;

public class BleScanConnectTest extends BleTestBase {

    /**
     * Reads the device manager's current scanner state afresh on each call.
     */
    private ScanningState scanning() {
        return devices().scanningState.get();
    }

    private void bluetooth(boolean on) {
        // The adapter state is changed and the state-change broadcast is sent explicitly. The
        // looper is then idled so registered receivers run before the caller checks the scanner.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannerReadinessAndPermissionRequestsFollowTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Each change below disables one more requirement, and the error returned shows the
        // precedence: a missing location permission outranks location being off, which outranks
        // Bluetooth being off.
        assertEquals(VoyoError.SUCCESS, VoyoAPI.checkScannerReady(app));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(VoyoError.BLUETOOTH_NOT_ENABLED, VoyoAPI.checkScannerReady(app));
        shadowOf(location).setLocationEnabled(false);
        assertEquals(VoyoError.LOCATION_NOT_ENABLED, VoyoAPI.checkScannerReady(app));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(VoyoError.NO_LOCATION_PERMISSION, VoyoAPI.checkScannerReady(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With location denied and Bluetooth off, the status flags show which requirements are
        // missing, and hasAllPermissions reads false.
        api.queryPermissionStatus(activity, false);
        assertFalse(api.hasLocationPermission());
        assertTrue(api.hasBluetoothPermission());
        assertFalse(api.hasBluetoothEnabled());
        assertFalse(api.hasAllPermissions());

        // what is missing is asked for: the location grant, Bluetooth on, the battery exemption, location
        // services and the auto-revoke exemption (settings screens behind dialogs)
        api.enablePermissions(activity);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Request code 2 asks only for fine location; turning Bluetooth on and the battery
        // exemption are asked for through settings intents instead.
        assertEquals(2, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        assertEquals(Set.of(BluetoothAdapter.ACTION_REQUEST_ENABLE, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS),
                startedSettings(shadow));
        // Location services and the auto-revoke exemption account for the two dialogs.
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());

        // Granting everything, background location included, and then querying again turns
        // hasAllPermissions true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(true);
        api.queryPermissionStatus(activity, false);
        assertTrue(api.hasAllPermissions());
        assertEquals(VoyoError.SUCCESS, VoyoAPI.checkScannerReady(app));
        // nothing is missing, nothing is asked
        api.enablePermissions(activity);
        assertTrue(startedSettings(shadow).isEmpty());
        // ShadowAlertDialog counts every dialog shown during the test, so a count that stays at 2
        // means no new dialog was shown.
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
    }

    private static Set<String> startedSettings(ShadowActivity shadow) {
        Set<String> actions = new HashSet<>();
        // Drains every recorded activity start. The permission request is recorded as an activity
        // start too and is skipped, which leaves only settings actions.
        for (Intent i; (i = shadow.getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) actions.add(i.getAction());
        }
        return actions;
    }

    @Test
    public void scanFindsDongleReadsSerialAndVinAndAuthenticatesWithStoredKey() {
        signInLinked(true);
        // Signing in linked with a stored key starts a promiscuous scan.
        assertEquals(ScanningState.PROMISCUOUS, scanning());
        VoyoDevice device = connectDongle();
        idleUntil(() -> connected(device));
        assertEquals(OBDDevice.STATE_AUTHENTICATED, device.getObdDevice().getConnectionState());
        assertEquals(SERIAL, device.getObdDevice().getSerial().intValue());
        assertEquals(VIN, device.VIN.get());
        // Only authenticated devices appear in the connected list.
        assertEquals(Arrays.asList(device), devices().getConnectedVoyoDevices());
        // the link is encrypted both ways: the dongle decodes the phone's first requests
        assertEquals(1, dongle.centralSeedWrites());
        assertArrayEquals(new byte[]{0x18}, command(0x02));
    }

    @Test
    public void withoutKeyTheDongleStaysInRangeUntilTheServerSendsIt() {
        signInLinked(false);
        VoyoDevice device = connectDongle();
        idleUntil(() -> device.getConnectionState() == ConnectionState.IN_RANGE);
        // The dongle is connected but not authenticated: the VIN is read, yet no seed is written
        // and the device is not among the connected ones.
        assertEquals(OBDDevice.STATE_CONNECTED, device.getObdDevice().getConnectionState());
        assertEquals(VIN, device.VIN.get());
        assertEquals(0, dongle.centralSeedWrites());
        assertTrue(devices().getConnectedVoyoDevices().isEmpty());

        // the server learns the key; its next link list makes the phone ask for the device's info
        server.setDeviceKey(SERIAL, KEY, "REGKEY01");
        // Once the key and the link are set on the server, authentication writes one seed and the
        // key is stored locally.
        server.linkDevice(userId, SERIAL, 1, true);
        idleUntil(() -> connected(device));
        assertEquals(OBDDevice.STATE_AUTHENTICATED, device.getObdDevice().getConnectionState());
        assertEquals(1, dongle.centralSeedWrites());
        waitFor(() -> Arrays.equals(KEY, DeviceDatabase.getInstance().getEncryptionKey(SERIAL)));
    }

    @Test
    public void selectiveAndLockedScansRefuseOtherDevices() {
        signInLinked(false);
        waitFor(() -> devices().getVoyoDeviceBySerial(SERIAL) != null);
        VoyoDevice device = devices().getVoyoDeviceBySerial(SERIAL);

        // In selective mode the dongle is not taken up, and a scan locked to a different serial
        // refuses it too; locking to its own serial lets it reach IN_RANGE.
        devices().setScanningModeSelective();
        connectDongle();
        // Pending dongle work is run first, so the DISCONNECTED check below sees the outcome.
        DongleStandIn.idle();
        assertEquals(ConnectionState.DISCONNECTED, device.getConnectionState());

        devices().setScanningModePromiscuous();
        devices().setScanningLocked(SERIAL + 1);
        connectDongle();
        DongleStandIn.idle();
        assertEquals(ConnectionState.DISCONNECTED, device.getConnectionState());

        devices().setScanningLocked(SERIAL);
        connectDongle();
        idleUntil(() -> device.getConnectionState() == ConnectionState.IN_RANGE);
    }

    @Test
    public void hostServiceStopsAndStartsTheScanner() {
        signInLinked(true);
        VoyoDevice device = connectDongle();
        idleUntil(() -> connected(device));

        // Stopping from the service disconnects the dongle, disables scanning and leaves no active
        // scan.
        api.onStopFromService();
        idleUntil(() -> !connected(device));
        assertEquals(ScanningState.DISABLED, scanning());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        // the restarted scan finds the dongle, still advertising, and connects again
        BluetoothGatt before = dongle.gatt();
        // Restarting opens a new GATT client, a different object from the one before.
        api.onStartFromService(null);
        assertEquals(ScanningState.PROMISCUOUS, scanning());
        assertNotSame(before, dongle.gatt());
        dongle.connect();
        idleUntil(() -> connected(device));
    }

    @Test
    public void scannerIsRefusedWhileBluetoothIsOffAndResumesWhenItComesBack() {
        api.onStartFromService(null);
        assertEquals(ScanningState.PROMISCUOUS, scanning());

        bluetooth(false);
        assertEquals(ScanningState.DISABLED, scanning());
        // startScanning refuses while Bluetooth is off, and the state stays DISABLED.
        assertFalse(devices().startScanning());
        assertEquals(ScanningState.DISABLED, scanning());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        // Turning Bluetooth back on resumes exactly one scan.
        bluetooth(true);
        assertEquals(ScanningState.PROMISCUOUS, scanning());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void packetWithBadChecksumIsDroppedAndTheLinkReseeds() {
        VoyoDevice device = connectedDevice();
        int seeds = dongle.centralSeedWrites();
        byte[] seed = dongle.centralSeed();
        byte[] odometer = {0x00, (byte) 0xBC, 0x61, 0x4E};      // 12345.678 km
        // sendChunk with false delivers a frame that fails its checksum, so the odometer stays
        // unset and the phone writes a fresh seed.
        dongle.sendChunk(DongleStandIn.frame(DongleStandIn.group(0x0B, odometer)), false);
        DongleStandIn.idle();
        assertNull(device.getDiagnosticControls().getOdometerKm());
        assertEquals(seeds + 1, dongle.centralSeedWrites());
        // a new seed, so the dongle never repeats a keystream
        assertFalse(Arrays.equals(seed, dongle.centralSeed()));

        // After reseeding, the same odometer bytes sent normally arrive: 00 BC 61 4E = 12345678
        // thousandths, or 12345.678 km.
        dongle.sendGroup(0x0B, odometer);
        idleUntil(() -> device.getDiagnosticControls().getOdometerKm() != null);
        assertEquals(12345.678f, device.getDiagnosticControls().getOdometerKm(), 0.001f);
    }

    @Test
    public void authenticatedDongleGetsItsOwnServerSessionCarryingItsFrames() {
        VoyoDevice device = connectedDevice();
        idleUntil(() -> device.serverConnectionState.get() == ConnectionState.CONNECTED);
        // the dongle is told its cloud link is up
        assertNotNull(command(0x0D, 0x02, 0x01));

        byte[] odometer = {0x00, (byte) 0xBC, 0x61, 0x4E};
        dongle.sendGroup(0x0B, odometer);
        // The dongle's group is relayed to the server as a frame of type 0x80 with group id 0x0B
        // and the same payload bytes.
        ServerStandIn.Frame relayed = server.awaitReceived(0x80, 0x0B, 5000);
        assertNotNull(relayed);
        assertArrayEquals(odometer, relayed.payload);
        // The login frame, already received and so read without waiting, came over a different
        // connection from the relayed frame.
        ServerStandIn.Frame login = server.awaitReceived(0x90, 2, 0);
        assertNotEquals(login.conn, relayed.conn);

        // the session closes and opens again with the dongle, and the frame it already carried is not sent twice
        dongle.disconnect();
        idleUntil(() -> device.serverConnectionState.get() != ConnectionState.CONNECTED);
        connectDongle();
        idleUntil(() -> device.serverConnectionState.get() == ConnectionState.CONNECTED);
        assertNull(server.awaitReceived(0x80, 0x0B, 2000));
    }

    @Test
    public void lateDisconnectEventOfAReplacedClientClosesOnlyThatClient() {
        OBDDevice obd = connectedDevice().getObdDevice();
        BluetoothGatt old = obd.mBluetoothGatt;
        // Disconnecting and then connecting again replaces mBluetoothGatt with a new client.
        obd.disconnect(true);
        assertTrue(obd.connect());
        BluetoothGatt fresh = obd.mBluetoothGatt;
        // A late disconnect callback for the old client closes only that client; the new one stays
        // open and the state stays CONNECTING.
        obd.gattCallback.onConnectionStateChange(old, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(old).isClosed());
        assertFalse(shadowOf(fresh).isClosed());
        assertEquals(OBDDevice.STATE_CONNECTING, obd.getConnectionState());
    }
}
