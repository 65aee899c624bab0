package galsavan.voyolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.database.DeviceDatabase;
import galsavan.voyolibrary.Enumerations.ConnectionState;
import standin.DongleStandIn;
import standin.ServerStandIn;

/** The device's server session asks for the phone's GPS; the phone sends its fixes there until told to stop. */
public class PhoneGpsTest extends ServerTestBase {
    static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    @Override
    @Before
    public void startApi() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        super.startApi();
    }

    @After
    public void dropDevices() {
        // devices are process-wide in the library: leave none with a live link to later tests
        for (VoyoDevice d : VoyoDevice.getAllDevices()) d.serverConnect.deactivate();
        VoyoDevice.clearDevices();
    }

    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(3.2f);
        l.setSpeed(20f);
        l.setBearing(91f);
        l.setAltitude(250);
        l.setTime(1_700_000_000_000L);
        return l;
    }

    @Test
    public void phoneGpsGoesToTheDeviceSessionFromRequestUntilStop() {
        int serial = DrivingRecordsTest.nextId();
        int me = server.addUser("gps", "pw", "F", "L", "gps@mail.example", "555");
        server.setDeviceKey(serial, KEY, "REGKEY01");
        server.linkDevice(me, serial, 1, true);
        logIn("gps", "pw");
        waitFor(() -> Arrays.equals(KEY, DeviceDatabase.getInstance().getEncryptionKey(serial)));
        int userLink = server.received().stream().filter(f -> f.bus == 0x90 && f.id == 2).findFirst().get().conn;

        // the dongle comes into range and authenticates: its server session opens
        DongleStandIn dongle = new DongleStandIn(serial, "1FTFW1ET5DFC10312", KEY);
        dongle.advertise();
        dongle.connect();
        VoyoDevice device = api.getVoyoDeviceManager().getVoyoDeviceBySerial(serial);
        waitFor(() -> {
            DongleStandIn.idle();
            return device.serverConnectionState.get() == ConnectionState.CONNECTED;
        });
        waitFor(() -> server.received().stream().anyMatch(f -> f.bus == 0x90 && f.id == 40 && f.conn != userLink));
        int deviceLink = server.received().stream().filter(f -> f.bus == 0x90 && f.id == 40 && f.conn != userLink).findFirst().get().conn;

        // the server asks the device's session for the phone's GPS
        server.pushVehicle(deviceLink, 0x10, new byte[]{1});
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        waitFor(() -> device.phoneGpsProcess != null
                && shadowOf(location).getLocationUpdateListeners().contains(device.phoneGpsProcess.locationListener));
        shadowOf(location).simulateLocation(fix(37.4219999, -122.0840575));
        ServerStandIn.Frame gps = server.awaitReceived(0x80, 1, 5000);
        assertNotNull(gps);
        assertEquals(deviceLink, gps.conn);
        ByteBuffer b = ByteBuffer.wrap(gps.payload);
        b.getInt();                                     // time
        assertEquals(32, b.get());                      // accuracy ×10
        assertEquals(37421999, b.getInt());             // latitude ×10⁶
        assertEquals(-122084057, b.getInt());           // longitude ×10⁶
        assertEquals(72, b.get());                      // km/h
        assertEquals(45, b.get());                      // bearing / 2
        assertEquals(250, b.getShort());                // altitude
        assertEquals((byte) 0xC0, b.get());

        server.pushVehicle(deviceLink, 0x10, new byte[]{0});
        waitFor(() -> device.phoneGpsProcess == null);
        shadowOf(location).simulateLocation(fix(37.5, -122.1));
        assertNull(server.awaitReceived(0x80, 1, 1000));
    }
}
