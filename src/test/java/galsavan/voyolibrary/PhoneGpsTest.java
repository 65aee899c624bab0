/*
 * Drives a linked sign-in and a dongle connection until the device has its own server connection.
 * The server then sends a vehicle message carrying 1 on that connection. The test checks that a
 * simulated phone location comes back on that connection as a packed GPS frame, and that after a
 * message carrying 0 the phone sends nothing more. The device's connection is told apart from the
 * user's by the connection number its first frame arrives on.
 */
package galsavan.voyolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;

import java.nio.ByteBuffer;

import galsavan.voyolibrary.Enumerations.ConnectionState;
import standin.DongleStandIn;
import standin.ServerStandIn;

/** The device's server session asks for the phone's GPS; the phone sends its fixes there until told to stop. */
public class PhoneGpsTest extends BleTestBase {

    /**
     * Builds a GPS fix whose accuracy, speed, bearing, altitude and time are fixed, so the packed
     * bytes checked below depend only on latitude and longitude.
     */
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
        signInLinked(true);
        // The user's server connection is the one the first 0x90/2 frame arrived on; the device's
        // connection is later found as a different one.
        int userLink = server.received().stream().filter(f -> f.bus == 0x90 && f.id == 2).findFirst().get().conn;

        // the dongle comes into range and authenticates: its server session opens
        VoyoDevice device = connectDongle();
        // DongleStandIn.idle() is called on every poll, before the connection state is read.
        waitFor(() -> {
            DongleStandIn.idle();
            return device.serverConnectionState.get() == ConnectionState.CONNECTED;
        });
        waitFor(() -> server.received().stream().anyMatch(f -> f.bus == 0x90 && f.id == 40 && f.conn != userLink));
        int deviceLink = server.received().stream().filter(f -> f.bus == 0x90 && f.id == 40 && f.conn != userLink).findFirst().get().conn;

        // the server asks the device's session for the phone's GPS
        server.pushVehicle(deviceLink, 0x10, new byte[]{1});
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The shadow's simulateLocation reaches only listeners registered with the location
        // manager, so the test waits until the device's GPS process exists and its listener is
        // registered.
        waitFor(() -> device.phoneGpsProcess != null
                && shadowOf(location).getLocationUpdateListeners().contains(device.phoneGpsProcess.locationListener));
        shadowOf(location).simulateLocation(fix(37.4219999, -122.0840575));
        ServerStandIn.Frame gps = server.awaitReceived(0x80, 1, 5000);
        assertNotNull(gps);
        assertEquals(deviceLink, gps.conn);
        // The payload is read big-endian, ByteBuffer's default. Accuracy 3.2 m gives 32. Latitude
        // 37.4219999 gives 37421999 and longitude -122.0840575 gives -122084057, with fractions
        // dropped toward zero. 20 m/s gives 72 km/h, and bearing 91 gives 45.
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
        // A second fix after the stop must produce no 0x80/1 frame within one second.
        assertNull(server.awaitReceived(0x80, 1, 1000));
    }
}
