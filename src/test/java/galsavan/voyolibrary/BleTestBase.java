package galsavan.voyolibrary;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.database.DeviceDatabase;
import app.database.PermissionStore;
import galsavan.voyolibrary.Enumerations.ConnectionState;
import standin.DongleStandIn;
import standin.ServerStandIn;

/** A phone with Bluetooth LE on and the scan permissions granted, the server stand-in, and the dongle stand-in. */
public abstract class BleTestBase extends ServerTestBase {
    static final int SERIAL = 0x00C0FFEE;
    static final String VIN = "1FTFW1ET5DFC10312";
    static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    /** ClientPermission FULL_CONTROL (0) and every local parameter id. */
    static final int[] FULL_CONTROL = {0};
    /**
     * Thirty-two bytes with every bit set.
     */
    static final byte[] ALL_PARAMS = filled(32);

    DongleStandIn dongle;
    int userId;
    ServerStandIn.Device serverDevice;

    @Override
    @Before
    public void startApi() {
        // All of this is set before super.startApi() runs, so the API starts on a phone that
        // already has the permissions, the LE feature and an enabled adapter.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Devices and client permissions are process-wide in the library, and the server's store outlives a
        // test: start each test without them.
        VoyoDevice.clearDevices();
        PermissionStore.instance = null;
        server.close();
        try {
            server = ServerStandIn.start();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        super.startApi();
        dongle = new DongleStandIn(SERIAL, VIN, KEY);
    }

    @After
    public void closeDeviceLinks() {
        // devices are process-wide in the library: leave none with a live link to later tests
        for (VoyoDevice d : VoyoDevice.getAllDevices()) d.serverConnect.deactivate();
        VoyoDevice.clearDevices();
    }

    private static byte[] filled(int n) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) 0xFF);
        return b;
    }

    /** A user linked (admin, OBD) to the dongle's serial, with full client permissions, signed in. */
    void signInLinked(boolean serverHasKey) {
        userId = server.addUser("driver", "pw", "Dee", "Driver", "dee@mail.example", "5550199");
        if (serverHasKey) serverDevice = server.setDeviceKey(SERIAL, KEY, "REGKEY01");
        server.linkDevice(userId, SERIAL, 1, true);
        server.setGrants(userId, FULL_CONTROL, ALL_PARAMS);
        logIn("driver", "pw");
        // The key reaches the phone's device database after the sign-in returns, so wait until it
        // matches.
        if (serverHasKey) waitFor(() -> Arrays.equals(KEY, DeviceDatabase.getInstance().getEncryptionKey(SERIAL)));
    }

    /** A user with no device signs in; returns once the (empty) link list from the sign-in is applied. */
    void signInUnlinked() {
        userId = server.addUser("owner", "pw", "Owen", "Owner", "owen@mail.example", "5550198");
        // Compared by reference below: the sign-in sets a new list object even when it is empty,
        // like this one.
        Object before = api.getUserAccountsManager().getVoyoUserAccount().linkedDevices.get();
        logIn("owner", "pw");
        // until then a nearby device would be dropped as one the user is not linked to
        waitFor(() -> api.getUserAccountsManager().getVoyoUserAccount().linkedDevices.get() != before);
    }

    VoyoDeviceManager devices() {
        return api.getVoyoDeviceManager();
    }

    /** The dongle comes into range and the phone connects to it; returns its VoyoDevice once the link is up. */
    VoyoDevice connectDongle() {
        // Advertising must make the phone open a new GATT link; the same object as before means it
        // never connected.
        BluetoothGatt before = dongle.gatt();
        dongle.advertise();
        assertNotSame("the phone did not connect", before, dongle.gatt());
        dongle.connect();
        VoyoDevice device = devices().getVoyoDeviceBySerial(SERIAL);
        assertNotNull(device);
        return device;
    }

    /** A signed-in user's dongle, connected and authenticated; what the phone wrote while connecting is cleared. */
    VoyoDevice connectedDevice() {
        signInLinked(true);
        VoyoDevice device = connectDongle();
        idleUntil(() -> connected(device));
        // Later command() calls then see only what the phone writes after the connection is up.
        dongle.clearWritten();
        return device;
    }

    boolean connected(VoyoDevice device) {
        return device.getConnectionState() == ConnectionState.CONNECTED;
    }

    /** Runs the main looper, where the link's callbacks arrive, until the condition holds (10 s at most). */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            DongleStandIn.idle();
            // The condition is checked after each idle pass, so one that already holds returns
            // without sleeping; fail() throws, which ends the loop.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The body of the next command the phone wrote with this id and first body bytes. */
    byte[] command(int id, int... first) {
        byte[] frame = dongle.awaitWritten(f -> {
            byte[] body = DongleStandIn.commandBody(f);
            // Each expected first value is compared by its low byte, so 0xFF matches a body byte
            // of -1; a body shorter than the prefix never matches.
            if (DongleStandIn.commandId(f) != id || body.length < first.length) return false;
            for (int i = 0; i < first.length; i++) if (body[i] != (byte) first[i]) return false;
            return true;
        }, 2000);
        // A null frame means no matching command was written within 2000 ms.
        assertNotNull("no command " + id + " written to the dongle", frame);
        return DongleStandIn.commandBody(frame);
    }
}
