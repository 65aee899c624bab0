package galsavan.voyolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;

import app.database.DeviceDatabase;
import galsavan.voyolibrary.Enumerations.AggregateType;
import galsavan.voyolibrary.Enumerations.AlertIcon;
import galsavan.voyolibrary.Enumerations.AlertSeverity;
import galsavan.voyolibrary.Enumerations.AlertType;
import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Enumerations.VoyoError;
import standin.ServerStandIn;
import standin.ServerStandIn.Aggregate;
import standin.ServerStandIn.Alert;
import standin.ServerStandIn.Records;
import standin.ServerStandIn.Trip;

/** Trips, trip paths and maps, aggregates and alerts as the server sends them and DrivingRecordManager serves them. */
public class DrivingRecordsTest extends ServerTestBase {
    /**
     * DAY rounds START down to a whole multiple of 86400 seconds. 1_700_000_000 % 86400 is 80_000,
     * so DAY is 1_699_920_000.
     */
    static final long START = 1_700_000_000L, DAY = START - START % 86400;
    // VoyoUser and VoyoDevice objects outlive a test, and their last trip only moves forward: ids keep rising.
    static int lastId = (int) (System.currentTimeMillis() / 10 % 1_000_000_000);

    /**
     * Synchronized because lastId is a shared static. Each call returns one more than the last, so
     * trip() gets two distinct fresh ids.
     */
    static synchronized int nextId() { return ++lastId; }

    DrivingRecordManager drm() { return api.getDrivingRecordManager(); }

    /**
     * Every user made here has password "pw", and the deleteAllTrips and deleteAllAlerts calls
     * below rely on that.
     */
    int logInNew(String name) {
        int id = server.addUser(name, "pw", "F", "L", name + "@mail.example", "555");
        logIn(name, "pw");
        return id;
    }

    /** The first row of a query as strings, or null. */
    static List<String> row(String sql, Object... args) {
        // rawQuery takes only string selection arguments, so each argument becomes its decimal
        // text.
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        // The cursor is closed by try-with-resources. Only the first row is read, and every column
        // is read with getString, so numbers compare as strings such as "1".
        try (Cursor c = DeviceDatabase.getInstance().getReadableDatabase().rawQuery(sql, a)) {
            if (!c.moveToNext()) return null;
            List<String> out = new ArrayList<>();
            for (int i = 0; i < c.getColumnCount(); i++) out.add(c.getString(i));
            return out;
        }
    }

    /** Flags (DrivingRecord.TRIP_ADDED …) a record raised to its listeners since this call. */
    static <T> List<Integer> flags(VoyoNotifier<T, Integer> record) {
        // The list is synchronized because the callback adds to it while waitFor reads it from the
        // test.
        List<Integer> seen = Collections.synchronizedList(new ArrayList<>());
        record.addCallback(new VoyoCallback<T, Integer>() {
            @Override
            public void onNotify(T r, Integer flag) { seen.add(flag); }
        });
        seen.clear();   // a callback added later replays the last flag
        return seen;
    }

    VoyoUser user() { return api.getUserAccountsManager().getVoyoUserAccount().getVoyoUser(); }

    /**
     * Each int is masked to its low byte. Shifting an id by 24, 16, 8 and 0 therefore gives its
     * big-endian bytes: 0x01020304 becomes "01020304".
     */
    static String hex(int... bytes) {
        StringBuilder b = new StringBuilder();
        for (int x : bytes) b.append(String.format("%02X", x & 0xFF));
        return b.toString();
    }

    /**
     * The same upper-case two-digit rendering for a byte array, so a received payload compares as
     * a string with hex(int...).
     */
    static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02X", x & 0xFF));
        return b.toString();
    }

    /**
     * A trip with two fresh ids, starting at START, 600 s, 12.5 km and 1.25 fuel, with three
     * points 0.001 degrees apart heading north. Permission 1 is the admin case, as
     * tripIsStoredOnlyForItsPresentUserOrAnAdmin shows.
     */
    static Trip trip(int userId, int permission, boolean present) {
        Trip t = new Trip(nextId(), nextId(), START).user(userId, permission, present);
        t.time = 600;
        t.km = 12.5;
        t.fuel = 1.25;
        t.point(45.0, 7.0).point(45.001, 7.0).point(45.002, 7.0);
        return t;
    }

    // ---------------------------------------------------------------- job 1: trips

    @Test
    public void tripFromServerIsStoredServedFollowedAndDeleted() {
        // The info (16), update (17) and completion (18) are pushed in order. end is set only
        // before the completion, so end_time > 0 shows that the completion was stored.
        int me = logInNew("driver1");
        Trip t = trip(me, 2, true);
        server.add(t);
        server.push(me, 16, Records.tripInfo(t));
        server.push(me, 17, Records.tripUpdate(t));
        t.end = START + 600;
        server.push(me, 18, Records.tripCompleted(t));
        waitFor(() -> row("SELECT end_time FROM Trips WHERE id = ? AND end_time > 0", t.id) != null);
        // The UserTrips row carries this user, present 1 and permission 2, as the trip was built.
        assertEquals(List.of(String.valueOf(me), "1", "2"), row("SELECT user_id, present, permission FROM UserTrips WHERE trip_id = ?", t.id));

        // The returned object fills its totals asynchronously, so they are polled rather than
        // asserted at once.
        TripInformation trip = drm().getTripByID(t.id);
        waitFor(() -> trip.getTimeDriven() == 600 && trip.getFuelUsed() == 1.25);
        assertEquals(12.5, trip.getDistanceDriven(), 1e-6);
        assertEquals(3, trip.getNumPoints());
        assertEquals(t.serial, trip.getObd_serial());
        assertEquals(me, trip.getPresentUserId());
        assertTrue(trip.getCompleted());
        assertTrue(drm().getAllTrips().contains(trip));
        // The user's and the device's last trip moved to this trip. This holds because ids only
        // rise across tests.
        assertEquals(t.id, VoyoUser.getUserById(me).getLastTripId());
        assertEquals(t.id, VoyoDevice.getDevice(t.serial).getLastTripId());

        CompletableFuture<VoyoError> deleted = new CompletableFuture<>();
        // completing(deleted) completes the future with the error the delete reports, and await
        // blocks for it.
        drm().deleteTrip(trip, completing(deleted));
        assertEquals(VoyoError.SUCCESS, await(deleted));
        // Deletion removes the Trips and UserTrips rows, marks the object deleted and drops it
        // from getAllTrips.
        waitFor(() -> row("SELECT id FROM Trips WHERE id = ?", t.id) == null);
        waitFor(() -> row("SELECT trip_id FROM UserTrips WHERE trip_id = ?", t.id) == null);
        waitFor(trip::getDeleted);
        assertFalse(drm().getAllTrips().contains(trip));
    }

    @Test
    public void tripsOfAggregateAreRequestedReturnedAndAllDeleted() {
        int me = logInNew("driver2");
        // a is an admin trip without the user present, and b is a present user's trip.
        Trip a = trip(me, 1, false), b = trip(me, 2, true);
        Aggregate g = new Aggregate(0, nextId(), me, me, DAY);
        server.add(a);
        server.add(b);
        server.add(g);
        server.link(g, a);
        server.link(g, b);
        // DAY + 100 falls inside the daily aggregate starting at DAY. The server reports two trips
        // for it before the client holds any link.
        DrivingAggregate agg = drm().getAggregateForDateRange(user(), DAY + 100, AggregateType.DAILY);
        waitFor(() -> agg.getNumTrips() == 2);
        // Link command 27 adds only a's id to the aggregate.
        server.push(me, 27, Records.link(a, g, 0));
        waitFor(() -> agg.getTripIds().contains((long) a.id));

        // trip a is neither cached nor stored: the client asks for the aggregate's trips
        assertTrue(drm().getTripsForAggregate(agg).isEmpty());
        // The payload is 1 and 0, then the aggregate id's four big-endian bytes.
        ServerStandIn.Frame request = server.awaitReceived(0x90, 50, 5000);
        assertNotNull(request);
        assertEquals(hex(1, 0, g.id >> 24, g.id >> 16, g.id >> 8, g.id), hex(request.payload));
        waitFor(() -> agg.getTripIds().equals(Set.of((long) a.id, (long) b.id)));
        waitFor(() -> row("SELECT id FROM Trips WHERE id = ?", b.id) != null);
        // The flags are registered before the second lookup, so the TRIP_ADDED raised while the
        // trips fill is caught.
        List<Integer> flags = flags(agg);
        List<TripInformation> trips = drm().getTripsForAggregate(agg);
        waitFor(() -> flags.contains(DrivingRecord.TRIP_ADDED) && trips.size() == 2);
        assertEquals(Set.of((long) a.id, (long) b.id), Set.of(trips.get(0).getId(), trips.get(1).getId()));
        assertEquals(600, trips.get(0).getTimeDriven());

        CompletableFuture<VoyoError> wrong = new CompletableFuture<>();
        // A wrong password is refused with OLD_PASSWORD_MISMATCH before the correct one succeeds.
        drm().deleteAllTrips("nope", completing(wrong));
        assertEquals(VoyoError.OLD_PASSWORD_MISMATCH, await(wrong));
        CompletableFuture<VoyoError> deleted = new CompletableFuture<>();
        drm().deleteAllTrips("pw", completing(deleted));
        assertEquals(VoyoError.SUCCESS, await(deleted));
        waitFor(() -> agg.getTripIds().isEmpty());
        // No WHERE clause: the whole Trips table must be empty.
        waitFor(() -> row("SELECT id FROM Trips") == null);
    }

    @Test
    public void tripIsStoredOnlyForItsPresentUserOrAnAdmin() {
        // other (permission 2, not present) must not be stored and creates no device. admin
        // (permission 1, not present) is stored and sets its device's last trip.
        int me = logInNew("driver3");
        Trip other = trip(me, 2, false), admin = trip(me, 1, false);
        server.push(me, 16, Records.tripInfo(other));
        server.push(me, 16, Records.tripInfo(admin));
        waitFor(() -> row("SELECT id FROM Trips WHERE id = ?", admin.id) != null);
        assertNull(row("SELECT id FROM Trips WHERE id = ?", other.id));
        waitFor(() -> VoyoDevice.getDevice(admin.serial) != null
                && VoyoDevice.getDevice(admin.serial).getLastTripId() == admin.id);
        assertNull(VoyoDevice.getDevice(other.serial));
    }

    // ---------------------------------------------------------------- job 2: trip points and map

    @Test
    public void tripPathComesFromRequestedBundleAndMapsWithPaddedBounds() {
        int me = logInNew("mapper");
        Trip t = trip(me, 2, true);
        t.points.clear();
        // Sixty points 0.0001 degrees apart in latitude, so the last is at 45.0059. The heading of
        // 90 shows up on the path's points.
        for (int i = 0; i < 60; i++) t.point(45 + i * 0.0001, 7.0);
        t.time = 60;
        t.km = 0.66;
        t.end = START + 60;
        t.heading = 90;
        server.add(t);
        server.push(me, 16, Records.tripInfo(t));
        server.push(me, 17, Records.tripUpdate(t));
        server.push(me, 18, Records.tripCompleted(t));
        waitFor(() -> row("SELECT id FROM Trips WHERE id = ? AND end_time > 0", t.id) != null);
        TripInformation trip = drm().getTripByID(t.id);
        waitFor(() -> trip.getNumPoints() == 60 && trip.getCompleted());
        // The callback reads completed only once the late update's stopped time of 5 has arrived.
        // A later total must not undo the completion.
        CompletableFuture<Boolean> stillCompleted = new CompletableFuture<>();
        trip.addCallback(new VoyoCallback<TripInformation, Integer>() {
            @Override
            public void onNotify(TripInformation r, Integer flag) { if (r.getStoppedTime() == 5) stillCompleted.complete(r.getCompleted()); }
        });
        t.stopped = 5;
        server.push(me, 17, Records.tripUpdate(t));     // totals again, after the end
        assertTrue(await(stillCompleted));

        // the completed trip lacks its points: the first look at its path asks for its bundle
        trip.getPath();
        // The payload is 1, then the trip id's four big-endian bytes.
        ServerStandIn.Frame request = server.awaitReceived(0x90, 41, 5000);
        assertNotNull(request);
        assertEquals(hex(1, t.id >> 24, t.id >> 16, t.id >> 8, t.id), hex(request.payload));
        waitFor(() -> trip.getPath().size() == 60);
        assertEquals(45.0059, trip.getPath().get(59).getLatitude(), 1e-5);
        assertEquals(90, trip.getPath().get(59).getHeading());
        // The reduced path keeps 50 of the 60 points, and its last point is still the trip's last.
        List<LocationCoordinate> reduced = trip.getReducedPath();
        assertEquals(50, reduced.size());
        assertEquals(45.0059, reduced.get(49).getLatitude(), 1e-5);
        // All 60 bundled points are stored in TripPoints.
        waitFor(() -> "60".equals(row("SELECT COUNT(*) FROM TripPoints WHERE trip_id = ?", t.id).get(0)));

        KotlinTripManager full = map(trip, true);
        assertEquals(1, full.getPoints().size());
        assertEquals(60, full.getPoints().get(0).size());
        // The latitude span is 0.0059, padded by 20% on each side: 44.99882 to 45.00708. The
        // longitude span is zero, so 7.0 stays unpadded.
        LatLngBounds bounds = full.getBuilder().build();
        assertEquals(45 - 0.2 * 0.0059, bounds.southwest.latitude, 1e-5);
        assertEquals(45.0059 + 0.2 * 0.0059, bounds.northeast.latitude, 1e-5);
        assertEquals(7.0, bounds.southwest.longitude, 1e-5);
        assertEquals(7.0, bounds.northeast.longitude, 1e-5);
        // the path did not change, and later callers still hear back
        assertEquals(50, map(trip, false).getPoints().get(0).size());
        assertEquals(60, map(trip, true).getPoints().get(0).size());
    }

    /** The trip's map (full or reduced path) as the callback of getPath(cb) / getReducedPath(cb) hands it. */
    static KotlinTripManager map(TripInformation trip, boolean full) {
        // The future holds the map only on SUCCESS and null on any other error. It is completed
        // from the callback that getPath or getReducedPath is given.
        CompletableFuture<KotlinTripManager> done = new CompletableFuture<>();
        VoyoCallback<KotlinTripManager, VoyoError> cb = new VoyoCallback<KotlinTripManager, VoyoError>() {
            @Override
            public void onNotify(KotlinTripManager m, VoyoError e) { done.complete(e == VoyoError.SUCCESS ? m : null); }
        };
        if (full) trip.getPath(cb);
        else trip.getReducedPath(cb);
        // The callback is delivered through the main looper, so it is run before await blocks.
        shadowOf(Looper.getMainLooper()).idle();
        return await(done);
    }

    @Test
    public void gapInLivePointsRequestsTheTripsBundle() {
        int me = logInNew("mapper2");
        Trip t = trip(me, 2, true);
        t.points.clear();
        for (int i = 0; i < 10; i++) t.point(45 + i * 0.0001, 7.0);
        server.add(t);
        server.push(me, 16, Records.tripInfo(t));
        server.push(me, 17, Records.tripUpdate(t));
        // These two points are added after the update was pushed. The stored point_total stays 10,
        // while the server's bundle will hold 12.
        t.point(45.001, 7.0).point(45.0011, 7.0);
        waitFor(() -> row("SELECT id FROM Trips WHERE id = ? AND point_total = 10", t.id) != null);
        TripInformation trip = drm().getTripByID(t.id);
        waitFor(() -> trip.getNumPoints() == 10);
        // Indices 0, 1, 2 and 11 leave a gap from 3 to 10, and the trip holds those 4 points.
        for (int i : new int[]{0, 1, 2, 11}) server.push(me, 19, Records.tripPoint(t, i));
        waitFor(() -> trip.pathSize == 4);

        ((TripInformation.PointRequestTask) trip.pointRequestTask).timerSet -= 10_000;   // its wall clock, too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ServerStandIn.Frame request = server.awaitReceived(0x90, 41, 5000);
        assertNotNull(request);
        assertEquals(hex(1, t.id >> 24, t.id >> 16, t.id >> 8, t.id), hex(request.payload));
        // The bundle fills the path to all 12 points the server holds.
        waitFor(() -> trip.pathSize == 12);
        assertEquals(-1, trip.requestIndex);     // a later gap is asked for again
    }

    @Test
    public void pathDueNorthDriftingEastAndWestStaysOneLineAcrossAGap() {
        int me = logInNew("mapper4");
        Trip t = trip(me, 2, true);
        t.points.clear();
        // points 10-19 (2.5 km) are never sent
        for (int i = 0; i < 25; i++) t.point(45 + i * 0.0001 + (i < 20 ? 0 : 0.025), 7 + i % 2 * 0.00001);
        t.time = 1;
        t.km = 0.001;
        server.add(t);
        server.push(me, 16, Records.tripInfo(t));
        server.push(me, 17, Records.tripUpdate(t));
        waitFor(() -> row("SELECT id FROM Trips WHERE id = ? AND point_total = 25", t.id) != null);
        TripInformation trip = drm().getTripByID(t.id);
        waitFor(() -> trip.getNumPoints() == 25);
        // Only indices 0–9 and 20–24 are pushed, so the trip holds 15 points with a jump between
        // them.
        for (int i = 0; i < 25; i++) if (i < 10 || i >= 20) server.push(me, 19, Records.tripPoint(t, i));
        waitFor(() -> trip.pathSize == 15);

        KotlinTripManager full = map(trip, true);
        // The 15 points are mapped as one list, not split at the gap or at the east–west drift.
        assertEquals(1, full.getPoints().size());
        assertEquals(15, full.getPoints().get(0).size());
    }

    @Test
    public void boundsOfPathAcrossTheAntimeridianArePaddedTheShortWay() {
        int me = logInNew("mapper3");
        Trip t = trip(me, 2, true);
        t.points.clear();
        // Longitude goes from 179.9 across 180 to -179.9, and latitude rises by 0.003 in all.
        t.point(10.0, 179.9).point(10.001, 179.95).point(10.002, -179.95).point(10.003, -179.9);
        server.add(t);
        server.push(me, 16, Records.tripInfo(t));
        TripInformation trip = drm().getTripByID(t.id);
        // Only the info and the points are pushed, with no update, and the four points alone make
        // up the path.
        for (int i = 0; i < 4; i++) server.push(me, 19, Records.tripPoint(t, i));
        waitFor(() -> trip.pathSize == 4);

        LatLngBounds bounds = map(trip, true).getBuilder().build();
        // Latitude is padded by 20% of its 0.003 span on each side.
        assertEquals(10.0 - 0.2 * 0.003, bounds.southwest.latitude, 1e-5);
        assertEquals(10.003 + 0.2 * 0.003, bounds.northeast.latitude, 1e-5);
        // 0.2 degrees wide across 180: padded by 0.04 on each side
        assertEquals(179.86, bounds.southwest.longitude, 1e-4);
        assertEquals(-179.86, bounds.northeast.longitude, 1e-4);
    }

    // ---------------------------------------------------------------- job 3: aggregates

    @Test
    public void aggregateIsRequestedFilledLinkedAndThenServedFromStore() {
        int me = logInNew("counter");
        DrivingAggregate daily = user().getDailyAggregate();
        // Asking for the daily aggregate sends request 48. Its payload is 0, the user id's four
        // bytes, then the bottom time as 8 bytes (16 hex digits).
        long bottom = daily.getRawAggregate().bottomTime;
        ServerStandIn.Frame request = server.awaitReceived(0x90, 48, 5000);
        assertNotNull(request);
        assertEquals(hex(0, me >> 24, me >> 16, me >> 8, me) + String.format("%016X", bottom), hex(request.payload));
        // The bottom time is a whole multiple of 86400 and lies within two days of now.
        assertEquals(0, bottom % 86400);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - bottom) < 2 * 86400);

        // Totals of 80.5 km on 6.25 fuel give an economy of 80.5 / 6.25 = 12.88.
        Aggregate g = new Aggregate(0, nextId(), me, me, bottom);
        g.time = 3600;
        g.km = 80.5;
        g.fuel = 6.25;
        Trip t = trip(me, 2, true);
        server.add(g);
        server.add(t);
        server.link(g, t);
        List<Integer> seen = flags(daily);
        server.push(me, 23, Records.aggregate(g));
        waitFor(() -> seen.contains(DrivingRecord.TOTALS_UPDATED));
        assertEquals(3600, daily.getTimeDriven());
        assertEquals(80.5, daily.getDistanceDriven(), 1e-6);
        assertEquals(12.88, daily.getFuelEconomy(), 1e-6);
        // The count of 1 comes from the server-side link made above, before the client holds the
        // trip.
        assertEquals(1, daily.getNumTrips());
        // The trip info followed by link 27 raises TRIP_ADDED, sets the trip ids and stores a
        // TripToAggregate row.
        server.push(me, 16, Records.tripInfo(t));
        server.push(me, 27, Records.link(t, g, 0));
        waitFor(() -> seen.contains(DrivingRecord.TRIP_ADDED));
        assertEquals(Set.of((long) t.id), daily.getTripIds());
        waitFor(() -> row("SELECT trip_id FROM TripToAggregate WHERE aggregate_id = ?", g.id) != null);

        // A fresh API serves the aggregate's totals and trip ids from the store, and no request 48
        // goes out within 500 ms.
        api.getUserAccountsManager().onAppStopped();
        api = newApi();
        DrivingAggregate stored = drm().getAggregateForDateRange(user(), bottom + 3600, AggregateType.DAILY);
        waitFor(() -> stored.getTimeDriven() == 3600 && Math.abs(stored.getDistanceDriven() - 80.5) < 1e-6);
        waitFor(() -> stored.getTripIds().equals(Set.of((long) t.id)));
        assertNull(server.awaitReceived(0x90, 48, 500));
    }

    @Test
    public void dailyAggregateIsTodaysAtLateEveningOutsideDaylightSaving() {
        logInNew("counter2");
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis(), day = 86_400_000L, half = day / 2;
        // raw is the offset, between -12 h and +12 h, that makes local time 23:30 now. At 10:00
        // UTC: 86.4M − 1.8M − 36M + 43.2M is 91.8M, mod 86.4M is 5.4M, minus 43.2M is −37.8M ms,
        // or −10.5 h.
        int raw = (int) (Math.floorMod(day - 1_800_000 - now % day + half, day) - half);   // 23:30 there now
        int month = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MONTH);
        // saving an hour, but only from three months on
        TimeZone.setDefault(new SimpleTimeZone(raw, "Late", (month + 3) % 12, 1, 0, 0, (month + 4) % 12, 1, 0, 0));
        try {
            // The local day's number, (now + raw) / day, times 86400. Both a user's and a new
            // device's daily aggregate must start there.
            long today = (now + raw) / day * 86400;
            assertEquals(today, user().getDailyAggregate().getRawAggregate().bottomTime);
            assertEquals(today, VoyoDevice.getOrCreateDevice(nextId()).getDailyAggregate().getRawAggregate().bottomTime);
        } finally {
            // The default zone is process-wide, so it is restored even when an assert fails.
            TimeZone.setDefault(zone);
        }
    }

    // ---------------------------------------------------------------- job 4: alerts

    static Alert alert(int id, Trip t, int me, int bits) {
        Alert a = new Alert(id, t.serial, t.id).user(me, bits);
        a.type = 16;        // Accident
        a.severity = 2;     // Urgent
        a.icon = 1;         // Bolt
        // The alert spans 60 to 70 s after START. The getters check these times in milliseconds.
        a.start = START + 60;
        a.end = START + 70;
        a.lat = 45.5;
        a.lon = -7.25;
        a.drivingRecord = true;
        a.name = "Crash";
        a.message = "Hard stop";
        a.detail = "Rear sensor";
        return a;
    }

    @Test
    public void alertsLiveBundledAndLinkedAttachToTripsAndAggregatesAndAreDeleted() {
        int me = logInNew("alerter");
        Trip t = trip(me, 2, true);
        Aggregate g = new Aggregate(0, nextId(), me, me, DAY);
        // The user bits read back as the last test shows: 0x10|2 gives present 1, permission 2,
        // can_view 0, and 0x08|1 gives present 0, permission 1, can_view 1.
        Alert live = alert(nextId(), t, me, 0x10 | 2), bundled = alert(nextId(), t, me, 0x08 | 1), linked = alert(nextId(), t, me, 2);
        server.add(t);
        server.add(g);
        server.add(live);
        server.add(bundled);
        server.add(linked);
        // Only live and bundled are linked on the server, so the aggregate counts 2. linked is
        // joined later by push 28.
        server.link(g, live);
        server.link(g, bundled);
        server.push(me, 16, Records.tripInfo(t));
        waitFor(() -> row("SELECT id FROM Trips WHERE id = ?", t.id) != null);
        TripInformation trip = drm().getTripByID(t.id);
        waitFor(() -> trip.getStartTime() == START);

        // Command 21 delivers a single alert, which attaches to its trip through the trip id.
        server.push(me, 21, Records.alert(live));
        waitFor(() -> drm().getAlertsForTrip(trip).size() == 1);
        AlertInfo a = drm().getAlertsForTrip(trip).get(0);
        assertEquals(List.of(AlertType.Accident, AlertSeverity.Urgent, AlertIcon.Bolt), List.of(a.getType(), a.getSeverity(), a.getIcon()));
        assertEquals(List.of("Crash", "Hard stop", "Rear sensor"), List.of(a.getName(), a.getMessage(), a.getDetail()));
        assertEquals((START + 60) * 1000, a.getStartTime().getTime());
        assertEquals((START + 70) * 1000, a.getEndTime().getTime());
        assertEquals(45.5, a.getLatitude(), 1e-5);
        assertEquals(-7.25, a.getLongitude(), 1e-5);
        assertEquals(t.id, a.getTripId());
        assertTrue(a.userPresent(me));
        assertFalse(a.userCanView(me));
        assertEquals(Permission.USER, a.userPermission(me));
        // the trip's query for its other alerts keeps the one it holds, with its user bits
        CompletableFuture<Boolean> queried = new CompletableFuture<>();
        DeviceDatabase.getInstance().store(database -> queried.complete(true));
        await(queried);
        assertTrue(drm().getAlertsForTrip(trip).get(0).userPresent(me));

        // the aggregate counts two alerts, the client holds none of its links: it asks for them
        DrivingAggregate agg = drm().getAggregateForDateRange(user(), DAY, AggregateType.DAILY);
        waitFor(() -> agg.getNumAlerts() == 2);
        assertTrue(drm().getAlertsForAggregate(agg).isEmpty());
        // The payload is 1 and 0, then the aggregate id's four big-endian bytes. The reply fills
        // both the aggregate and the trip with the two alerts.
        ServerStandIn.Frame request = server.awaitReceived(0x90, 42, 5000);
        assertNotNull(request);
        assertEquals(hex(1, 0, g.id >> 24, g.id >> 16, g.id >> 8, g.id), hex(request.payload));
        waitFor(() -> drm().getAlertsForAggregate(agg).size() == 2);
        waitFor(() -> drm().getAlertsForTrip(trip).size() == 2);
        assertTrue(drm().getAlertsForAggregate(agg).stream().anyMatch(x -> x.getId() == bundled.id && x.userCanView(me)));

        // linked is stored from push 21 and only then tied to the aggregate by link 28, which
        // makes three.
        server.push(me, 21, Records.alert(linked));
        waitFor(() -> row("SELECT id FROM Alerts WHERE id = ?", linked.id) != null);
        server.push(me, 28, Records.link(linked, g, 0));
        waitFor(() -> drm().getAlertsForAggregate(agg).size() == 3);

        CompletableFuture<VoyoError> deleted = new CompletableFuture<>();
        // Deleting one alert removes it from the trip and from the Alerts table, and the aggregate
        // drops to 2.
        drm().deleteAlert(a, completing(deleted));
        assertEquals(VoyoError.SUCCESS, await(deleted));
        waitFor(() -> drm().getAlertsForTrip(trip).stream().noneMatch(x -> x.getId() == live.id));
        waitFor(() -> row("SELECT id FROM Alerts WHERE id = ?", live.id) == null);
        assertEquals(2, drm().getAlertsForAggregate(agg).size());
        CompletableFuture<VoyoError> all = new CompletableFuture<>();
        // deleteAllAlerts with the right password empties the trip, the aggregate and the whole
        // Alerts table.
        drm().deleteAllAlerts("pw", completing(all));
        assertEquals(VoyoError.SUCCESS, await(all));
        waitFor(() -> drm().getAlertsForAggregate(agg).isEmpty() && drm().getAlertsForTrip(trip).isEmpty());
        waitFor(() -> row("SELECT id FROM Alerts") == null);
    }

    @Test
    public void flagsReachListenersWithoutRemovingAlerts() {
        int me = logInNew("flagger");
        Trip t = trip(me, 2, true);
        Aggregate g = new Aggregate(0, nextId(), me, me, DAY);
        // alert ids equal to the flags TOTALS_UPDATED (11) and TRIP_ADDED (13)
        Alert eleven = alert(11, t, me, 2), thirteen = alert(13, t, me, 2);
        server.add(g);
        server.link(g, eleven);
        server.link(g, thirteen);
        DrivingAggregate agg = drm().getAggregateForDateRange(user(), DAY, AggregateType.DAILY);
        // Waits until the manager returns this same aggregate for its id, so the bundle pushed
        // next lands on it.
        waitFor(() -> agg.getNumAlerts() == 2 && drm().getAggregateById(agg.getId(), false) == agg);
        server.push(me, 66, Records.alertBundle(List.of(eleven, thirteen)));
        waitFor(() -> agg.alerts.size() == 2);

        List<Integer> seen = flags(agg);
        server.push(me, 23, Records.aggregate(g));
        server.push(me, 27, Records.link(t, g, 0));
        // Both flags reach the listener, while the alerts keyed 11 and 13 stay in the map.
        waitFor(() -> seen.contains(DrivingRecord.TOTALS_UPDATED) && seen.contains(DrivingRecord.TRIP_ADDED));
        assertEquals(Set.of(11, 13), agg.alerts.keySet());
    }

    @Test
    public void alertUserBitsAreReadAsSentSingleAndInBundles() {
        int me = logInNew("bits");
        int other = server.addUser("bits2", "pw", "F", "L", "b2@mail.example", "555");
        Trip t = trip(me, 2, true);
        // The same bits go to a single alert and to a bundled one, so the two decoding paths are
        // compared.
        Alert single = alert(nextId(), t, me, 0x10 | 2).user(other, 0x80 | 0x08 | 1);
        Alert bundled = alert(nextId(), t, me, 0x10 | 2).user(other, 0x80 | 0x08 | 1);
        server.push(me, 21, Records.alert(single));
        server.push(me, 66, Records.alertBundle(List.of(bundled)));
        for (Alert x : List.of(single, bundled)) {
            // The other user's row is awaited first. Then both users' rows are checked for each
            // alert.
            waitFor(() -> row("SELECT alert_id FROM UserAlerts WHERE alert_id = ? AND user_id = ?", x.id, other) != null);
            String sql = "SELECT present, permission, can_view FROM UserAlerts WHERE alert_id = ? AND user_id = ?";
            assertEquals(List.of("1", "2", "0"), row(sql, x.id, me));
            assertEquals(List.of("0", "1", "1"), row(sql, x.id, other));
        }
    }
}
