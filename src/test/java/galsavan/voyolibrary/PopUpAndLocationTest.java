/*
 * Checks two server pushes through a freshly created, logged-in user. A pop-up record reaches
 * callbacks, including callbacks added after it arrived, until the pop-up is marked displayed. A
 * trip record followed by one of its points moves both the user's and the trip device's location
 * monitor, and an intersection record then fills the device's next intersection.
 */
package galsavan.voyolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import galsavan.voyolibrary.Enumerations.VoyoError;
import standin.ServerStandIn.Records;
import standin.ServerStandIn.Trip;

/** Pop-ups and the live location of users and devices, as the server pushes them. */
public class PopUpAndLocationTest extends ServerTestBase {

    /**
     * Adds a server user whose name serves as both username and email prefix, logs in with it, and
     * returns the id the server gave, which later pushes are addressed to.
     */
    int logInNew(String name) {
        int id = server.addUser(name, "pw", "F", "L", name + "@mail.example", "555");
        logIn(name, "pw");
        return id;
    }

    /**
     * Callback that only counts how many times it is notified.
     */
    static VoyoCallback<VoyoPopUp, VoyoError> counting(AtomicInteger count) {
        return new VoyoCallback<VoyoPopUp, VoyoError>() {
            @Override
            public void onNotify(VoyoPopUp p, VoyoError e) { count.incrementAndGet(); }
        };
    }

    @Test
    public void popUpFromServerIsHandedToListenersUntilDisplayed() {
        int me = logInNew("popper");
        CompletableFuture<VoyoPopUp> shown = new CompletableFuture<>();
        api.getPopUp().addCallback(new VoyoCallback<VoyoPopUp, VoyoError>() {
            @Override
            public void onNotify(VoyoPopUp p, VoyoError e) { shown.complete(p); }
        });
        // Records.popUp takes the text first and the title second, as the assertions below show.
        server.push(me, 49, Records.popUp("Your weekly report is ready", "Reports"));
        VoyoPopUp popUp = await(shown);
        assertEquals("Reports", popUp.getTitle());
        assertEquals("Your weekly report is ready", popUp.getText());
        assertFalse(popUp.isPlayStorePopup());

        AtomicInteger late = new AtomicInteger(), afterDisplay = new AtomicInteger();
        // A callback added while an undisplayed pop-up is held is notified at once, within
        // addCallback, so the count is already 1.
        api.getPopUp().addCallback(counting(late));
        assertEquals(1, late.get());
        api.getPopUp().setDisplayed();
        // After setDisplayed the pop-up is no longer handed to new callbacks.
        api.getPopUp().addCallback(counting(afterDisplay));
        assertEquals(0, afterDisplay.get());
    }

    @Test
    public void livePointMovesUserAndDeviceAndIntersectionFillsTheNextOne() {
        int me = logInNew("locator");
        Trip t = DrivingRecordsTest.trip(me, 2, true);
        t.heading = 90;
        // The trip info is pushed first so the device exists and knows this trip id before a point
        // for it arrives.
        server.push(me, 16, Records.tripInfo(t));
        waitFor(() -> VoyoDevice.getDevice(t.serial) != null && VoyoDevice.getDevice(t.serial).getLastTripId() == t.id);
        LocationMonitor user = api.getUserAccountsManager().getVoyoUserAccount().getVoyoUser().getLocationMonitor();
        LocationMonitor device = VoyoDevice.getDevice(t.serial).getLocationMonitor();

        server.push(me, 19, Records.tripPoint(t, 2));
        waitFor(() -> user.getCoordinate() != null && device.getCoordinate() != null);
        for (LocationMonitor m : new LocationMonitor[]{user, device}) {
            assertEquals(45.002, m.getCoordinate().getLatitude(), 1e-5);
            assertEquals(7.0, m.getCoordinate().getLongitude(), 1e-5);
            // The trip heading of 90 degrees is reported as π/2 radians, and the point's time,
            // START + 2 seconds, is reported in milliseconds.
            assertEquals(Math.PI / 2, m.getOrientation(), 1e-9);
            assertEquals((DrivingRecordsTest.START + 2) * 1000, m.getLastLocationUpdate().getTime());
            assertEquals(t.id, m.getTripID());
        }

        server.push(me, 29, Records.intersection(t.serial, 35, 45.01, 7.01, "Main St & 1st Ave"));
        waitFor(() -> "Main St & 1st Ave".equals(device.getNextIntersection().getName()));
        assertEquals(35, device.getNextIntersection().getAverageStopTime());
        assertEquals(45.01, device.getNextIntersection().getLocation().getLatitude(), 1e-7);
        assertEquals(7.01, device.getNextIntersection().getLocation().getLongitude(), 1e-7);
    }
}
