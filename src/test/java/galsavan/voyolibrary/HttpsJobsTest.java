package galsavan.voyolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.database.DeviceDatabase;
import app.database.ImageClient;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;
import standin.HttpsStandIn;

/** The jobs that fetch over HTTPS, against the server and HTTPS stand-ins. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpsJobsTest extends ServerTestBase {
    /**
     * VIN_A is the vehicle whose scans and notices are looked up. VIN_B is a second car, whose
     * notice must not show up for VIN_A and whose scans form their own history group.
     */
    static final String VIN_A = "1FADP3F20FL000001", VIN_B = "2T1BURHE0JC000002";
    /**
     * One instance for the whole class, shared by all tests. serverFailureReportsNoConnection
     * closes it and assigns a fresh one, so this field must stay non-final.
     */
    static HttpsStandIn https;

    @BeforeClass
    public static void startHttps() {
        // Started once before any test, so each test has to seed only the serials and keys it
        // uses.
        https = HttpsStandIn.start();
    }

    @AfterClass
    public static void stopHttps() {
        // Closes whichever instance the field holds at the end, which may be the one restarted by
        // the failure test.
        https.close();
    }

    /** Captures the first notification; await() first runs what the library posted to the main looper. */
    static final class Got<A, B> extends VoyoCallback<A, B> {
        /**
         * A count of one makes only the first notification count, so a polling job that notifies
         * again cannot overwrite what the test asserts on.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because the callback may write from a library thread while the test thread
         * reads after await.
         */
        volatile A result;
        volatile B meta;

        /**
         * Synchronized so two notifications arriving together cannot both pass the count check and
         * mix their result and meta.
         */
        @Override
        public synchronized void onNotify(A a, B b) {
            // Later notifications are dropped, for example repeated OBD polls after the first
            // answer.
            if (done.getCount() == 0) return;
            result = a;
            meta = b;
            done.countDown();
        }

        Got<A, B> await() throws InterruptedException {
            // Runs the tasks already posted to the main looper first. Without this, a result
            // posted there would never run and the latch would time out.
            idleMain();
            // Fails after 10 seconds. It returns this so a call can chain, as in got.await().meta.
            assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    static void idleMain() {
        // Robolectric runs the main looper's queued tasks only when asked, so helpers call this
        // wherever the library may have posted work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitIdling(BooleanSupplier condition) {
        // Idles on every poll, so work the library posts while the condition is still false keeps
        // running until the condition turns true.
        waitFor(() -> {
            idleMain();
            return condition.getAsBoolean();
        });
    }

    VoyoUserAccount account() {
        // Read through the current api on each call, because some tests replace api with newApi()
        // and the old manager would be out of date.
        return api.getUserAccountsManager().getVoyoUserAccount();
    }

    /** Logs a new user in, links the device to it on the server and gives the HTTPS stand-in the user's token. */
    VoyoDevice linkedDevice(String user, int serial) {
        // The server's user id is needed to link the device to this user.
        int id = server.addUser(user, "pw", "First", "Last", user + "@mail.example", "5550199");
        logIn(user, "pw");
        server.linkDevice(id, serial, 1, false);
        // The link happens on the server, so this waits until the client's account lists a device
        // with this serial before the device is looked up.
        waitFor(() -> account().linkedDevices.get().stream().anyMatch(d -> d.getId() == serial));
        String token = account().getAuthTokenAsString();
        assertEquals(32, token.length());
        https.setAuthToken(serial, token);
        // Returns the client's own device object for the serial, the one whose controls the tests
        // drive.
        return api.getVoyoDeviceManager().getVoyoDeviceBySerial(serial);
    }

    /**
     * One PCM controller with one active, lit P0301 code first reported at 1699990000. Tests patch
     * this text with replace to add an older code or turn the VIN into null.
     */
    static String scanJson(String vin, long time) {
        return """
                {"vin":"%s","make":"Ford","model":"Focus","year":"2015","odometer":84000.5,"total_codes":1,
                 "controllers":[{"address":2016,"request_id":2024,"name":"PCM","response":"OK","bus":"CAN","show":true,
                  "dtcs":[{"id":11,"first_reported":"1699990000","last_reported":"1700000000","raw_code":769,"symptom":4,
                   "response":"03","active":true,"pending":false,"history":false,"light":true,"name":"P0301",
                   "short":"Cylinder 1 misfire","long":"Misfire detected in cylinder 1","severity":2}]}],
                 "scan_time":%d}""".formatted(vin, time);
    }

    /**
     * ReportReceivedDate uses the "/Date(ms-offset)/" form, and the NHTSA test expects
     * getReceivedDate to give only the millisecond part, 1431057600000, without the -0400 offset.
     */
    static Map<String, String> notice(String campaign, String component) {
        return Map.of("Manufacturer", "Ford Motor Company", "ReportReceivedDate", "/Date(1431057600000-0400)/",
                "Component", component, "Summary", "Summary of " + campaign, "Consequence", "Injury risk",
                "Remedy", "Dealers will replace it", "NHTSACampaignNumber", campaign);
    }

    /** A scan for VIN_A on the server, fetched as history, then the VIN's notices fetched by its scan time. */
    Got<Integer, String> fetchNotices(VoyoDevice device, long scanTime) throws InterruptedException {
        // Notices are looked up by the time of a scan the device already holds. So the scan is
        // first stored on the HTTPS side and pulled in as history with a from-time of 0.
        https.addScan(device.getId(), scanTime, scanJson(VIN_A, scanTime));
        device.getDiagnosticControls().activateHistoricalScans(new Got<>(), 0);
        idleMain();
        // The history fetch's own callback is not awaited. The wait is instead on the device
        // holding the scan, which is what activateNHTSARecalls needs.
        waitFor(() -> device.getDiagnosticControls().hasScan(scanTime));
        Got<Integer, String> got = new Got<>();
        device.getRecallControls().activateNHTSARecalls(got, scanTime);
        return got.await();
    }

    /**
     * Gives "id text" for the first row of VoyoTermsOld, or null when the table is empty, so one
     * string comparison checks both columns.
     */
    static String storedTerms() {
        try (Cursor c = DeviceDatabase.getInstance().getReadableDatabase().rawQuery("SELECT id, terms FROM VoyoTermsOld", null)) {
            return c.moveToNext() ? c.getInt(0) + " " + c.getString(1) : null;
        }
    }

    /**
     * Collects scan times across all vehicles in ascending order, so tests can compare against a
     * sorted list whatever order rows were written in.
     */
    static List<Long> storedScanTimes() {
        List<Long> times = new ArrayList<>();
        try (Cursor c = DeviceDatabase.getInstance().getReadableDatabase().rawQuery(
                "SELECT time FROM ScanProScan JOIN ScanProVehicle ON vehicle_id = ScanProVehicle.id ORDER BY time", null)) {
            while (c.moveToNext()) times.add(c.getLong(0));
        }
        return times;
    }

    static byte[] header(int type, int id) {
        // ByteBuffer writes big-endian, so header(0, 12) gives the bytes 00 00 00 00 0C: one type
        // byte, then the four-byte id. Tests use type 0 with a user id and type 1 with a device
        // serial.
        return java.nio.ByteBuffer.allocate(5).put((byte) type).putInt(id).array();
    }

    static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel, so any pixel sampled after scaling should still have this
        // color.
        bitmap.eraseColor(color);
        return bitmap;
    }

    static Bitmap download(int imageId) {
        CompletableFuture<Bitmap> received = new CompletableFuture<>();
        // The callback completes the future with the bitmap it is handed. The unknown-id case
        // expects that bitmap to be null.
        ImageClient.startDownload(imageId, (id, bitmap) -> received.complete(bitmap));
        // Lets any part of the download posted to the main looper run before blocking on the
        // future.
        idleMain();
        return await(received);
    }

    @Test
    public void termsDownloadStoresNewTermsAndIgnoresTheSameId() throws Exception {
        // 98 ASCII bytes, then "é" across the client's 100-byte reads
        String text = "Drive safely. ".repeat(7) + "Déjà vu.";
        // "Drive safely. " is 14 characters, and 14 × 7 = 98. So "D" is byte 98 and the two UTF-8
        // bytes of "é" are bytes 99 and 100, split between the first and second read.
        https.setTerms(7, text);
        idleMain();
        VoyoTerms terms = api.getUserAccountsManager().getVoyoTerms();
        // Both the in-memory terms and the stored row must show id 7 with the full text, so the
        // split character came through whole.
        waitFor(() -> terms.getID() == 7 && text.equals(terms.getTerms()));
        waitFor(() -> ("7 " + text).equals(storedTerms()));

        // a restart asks for the stored id; the same id with other text changes nothing
        https.setTerms(7, "Other text.");
        // Stopping the manager and building a new api acts as an app restart that reads the stored
        // terms.
        api.getUserAccountsManager().onAppStopped();
        api = newApi();
        idleMain();
        waitFor(() -> https.requests().contains("api.carlink.example /terms.php?terms_id=7"));
        // A waitFor cannot wait for something not to happen, so a fixed pause gives any wrong
        // update time to land before the asserts.
        Thread.sleep(500);
        assertEquals(7, api.getUserAccountsManager().getVoyoTerms().getID());
        assertEquals(text, api.getUserAccountsManager().getVoyoTerms().getTerms());
        assertEquals("7 " + text, storedTerms());
    }

    @Test
    public void recallListIsMergedIntoTheControls() throws Exception {
        VoyoDevice device = linkedDevice("recalls", 50002);
        // The third argument becomes the recall's checked state, as the two isVoyoRecallChecked
        // asserts show.
        https.addRecall(50002, "15V001000", true);
        https.addRecall(50002, "16V002000", false);

        Got<VoyoDevice, VoyoError> got = new Got<>();
        device.getRecallControls().activateScanRecalls(got);
        // The meta is RECEIVED_RECALL rather than SUCCESS, and the result is the same device
        // object that owns the controls.
        assertEquals(VoyoError.RECEIVED_RECALL, got.await().meta);
        assertSame(device, got.result);
        DeviceRecallControls recalls = device.getRecallControls();
        assertEquals(Set.of("15V001000", "16V002000"), recalls.recallsById.keySet());
        assertTrue(recalls.isVoyoRecallChecked("15V001000"));
        assertFalse(recalls.isVoyoRecallChecked("16V002000"));
    }

    @Test
    public void nhtsaRecallsAreFetchedForTheVinOfTheScan() throws Exception {
        VoyoDevice device = linkedDevice("nhtsa", 50003);
        // Only 15V001000 is on the device's recall list, marked true. That is why the first notice
        // is checked and 16V002000, which is absent from the list, is not.
        https.addRecall(50003, "15V001000", true);
        https.addNhtsaRecall(VIN_A, notice("15V001000", "AIR BAGS"));
        https.addNhtsaRecall(VIN_A, notice("16V002000", "STEERING"));
        // A notice for VIN_B is seeded so the count of 2 shows the lookup used only the scan's
        // VIN.
        https.addNhtsaRecall(VIN_B, notice("17V003000", "BRAKES"));

        Got<Integer, String> got = fetchNotices(device, 1700000000L);
        assertEquals(Integer.valueOf(2), got.result);
        // The meta joins the scan's year, make and model in that order: "2015", "Ford" and "Focus"
        // give "2015 Ford Focus".
        assertEquals("2015 Ford Focus", got.meta);
        assertEquals(VIN_A, device.getRecallControls().vin);
        List<NHTSARecall> notices = device.getRecallControls().getNHTSAs();
        // Sorted by id because the test does not depend on the order notices are returned in.
        notices.sort((a, b) -> a.getID().compareTo(b.getID()));
        assertEquals(2, notices.size());
        NHTSARecall first = notices.get(0);
        assertEquals("15V001000", first.getID());
        assertEquals("Ford Motor Company", first.manufacturer);
        assertEquals("1431057600000", first.getReceivedDate());
        assertEquals("AIR BAGS", first.component);
        assertEquals("Summary of 15V001000", first.summary);
        assertEquals("Injury risk", first.consequence);
        assertEquals("Dealers will replace it", first.remedy);
        assertEquals(VIN_A, first.getVehicleIdentifier());
        assertTrue(first.isChecked());
        assertFalse(notices.get(1).isChecked());

        // the device's recall list, fetched again, keeps each notice joined to its id
        Got<VoyoDevice, VoyoError> again = new Got<>();
        device.getRecallControls().activateScanRecalls(again);
        assertEquals(VoyoError.RECEIVED_RECALL, again.await().meta);
        // Fetching the recall list again must not add a second copy of each notice, so the count
        // stays at 2.
        assertEquals(2, device.getRecallControls().getNHTSAs().size());

        // a scan time the device holds no scan for ends the lookup with nothing
        Got<Integer, String> none = new Got<>();
        device.getRecallControls().activateNHTSARecalls(none, 1700000999L);
        assertEquals(Integer.valueOf(0), none.await().result);
        // With no scan at this time there is no vehicle to name, so the meta is null alongside the
        // count of 0.
        assertNull(none.meta);
    }

    @Test
    public void markingARecallCompleteUpdatesServerAndFlipsItsState() throws Exception {
        VoyoDevice device = linkedDevice("complete", 50004);
        https.addNhtsaRecall(VIN_A, notice("18V004000", "FUEL SYSTEM"));
        fetchNotices(device, 1700000000L);
        NHTSARecall recall = device.getRecallControls().getNHTSAs().stream()
                .filter(r -> r.getID().equals("18V004000")).findFirst().orElseThrow();
        // The notice is not on the device's recall list, so it starts unchecked and the flip below
        // can be seen.
        assertFalse(recall.isChecked());

        Got<NHTSARecall, VoyoError> got = new Got<>();
        device.getRecallControls().updateNHTSARecall(recall, got);
        assertEquals(VoyoError.SUCCESS, got.await().meta);
        assertSame(recall, got.result);
        assertEquals(Boolean.TRUE, https.recall(50004, "18V004000"));
        assertTrue(recall.isChecked());
    }

    @Test
    public void obdDataIsPolledWhileACallbackIsRegistered() throws Exception {
        VoyoDevice device = linkedDevice("obddata", 50005);
        // Copied into a HashMap because Map.of is immutable and the test later changes one value.
        // Map.of takes at most ten pairs, and this uses all ten.
        Map<String, Object> data = new HashMap<>(Map.of("ambient_air_temp", 21.5, "battery_voltage", 12.6,
                "fuel_level", "75", "odometer", "84000.5", "lft_pressure", "230", "rft_pressure", "231",
                "lrt_pressure", "232", "rrt_pressure", "233", "cellConnected", true, "time", 1700000000L));
        https.setObdData(50005, data);

        Got<OBDDataInfo, VoyoError> got = new Got<>();
        // Adding a callback is what starts the fetch. No separate activate call is made.
        device.getObdDataControls().addCallback(got);
        OBDDataInfo info = got.await().result;
        assertEquals(VoyoError.SUCCESS, got.meta);
        assertEquals(50005, info.getObd_Serial());
        assertEquals(21.5, info.getAmbient_air_temp(), 0);
        assertEquals(12.6, info.getBattery_voltage(), 0);
        assertEquals("75", info.getFuel_level());
        assertEquals("84000.5", info.getOdometer());
        // Joined into one string so all four tire pressures are checked in one assert.
        assertEquals("230 231 232 233", info.getLft_pressure() + " " + info.getRft_pressure() + " "
                + info.getLrt_pressure() + " " + info.getRrt_pressure());
        assertTrue(info.isCell_connected());
        assertEquals(Long.valueOf(1700000000L), info.getTime());

        // a callback still registered keeps polling going after another is removed
        List<Double> seen = new CopyOnWriteArrayList<>();
        VoyoCallback<OBDDataInfo, VoyoError> other = new VoyoCallback<>() {
            @Override
            public void onNotify(OBDDataInfo result, VoyoError meta) {
                seen.add(result.getAmbient_air_temp());
            }
        };
        device.getObdDataControls().addCallback(other);
        // Only other stays registered. The new temperature reaching it shows polling went on after
        // got was removed.
        device.getObdDataControls().removeCallback(got);
        data.put("ambient_air_temp", 19.0);
        https.setObdData(50005, data);
        // Advances the main looper's clock by 61 seconds, so any poll scheduled within that span
        // becomes due and runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitIdling(() -> seen.contains(19.0));

        // without a callback no request goes out, even once the data is due again
        device.getObdDataControls().removeCallback(other);
        // Counts the getData requests so far, to compare after the clock moves on with no
        // callbacks left.
        long asked = https.requests().stream().filter(r -> r.contains("/getData.php")).count();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Thread.sleep(5500);
        assertEquals(asked, https.requests().stream().filter(r -> r.contains("/getData.php")).count());
    }

    @Test
    public void currentScanIsParsedWithControllersAndCodes() throws Exception {
        VoyoDevice device = linkedDevice("scanpro", 50006);
        String older = """
                {"id":10,"first_reported":"1699900000","last_reported":"1700000000","raw_code":770,"symptom":0,
                 "response":"03","active":true,"pending":false,"history":false,"light":true,"name":"P0302",
                 "short":"Cylinder 2 misfire","long":"Misfire detected in cylinder 2","severity":2},""";
        // The older P0302 code is placed ahead of P0301 in the array, so P0301 leading in the
        // parsed list shows the order comes from the report times, not the input order.
        https.setCurrentScan(50006, scanJson(VIN_A, 1700000500L).replace("\"dtcs\":[", "\"dtcs\":[" + older));

        Got<VoyoScanPro, VoyoError> got = new Got<>();
        device.getDiagnosticControls().activateScanPro(got);
        VoyoScanPro scan = got.await().result;
        assertEquals(VoyoError.SUCCESS, got.meta);
        assertEquals(VIN_A, scan.getVin());
        assertEquals("2015 Ford Focus", scan.getMakeModelYear());
        assertEquals(84000.5, scan.getOdometer(), 0);
        assertEquals(1700000500L, scan.getScanTime());
        DiagnosticController pcm = scan.getControllerList().get(0);
        // Name, address, request id and bus joined into one string, checked in one assert.
        assertEquals("PCM 2016 2024 CAN", pcm.name + " " + pcm.address + " " + pcm.requestId + " " + pcm.bus);
        // two active codes: the newer one leads
        assertEquals(List.of("P0301", "P0302"), pcm.dtcList.stream().map(DiagnosticInfo::getDtc_name).toList());
        DiagnosticInfo code = pcm.dtcList.get(0);
        assertEquals("P0301", code.getDtc_name());
        assertEquals("Cylinder 1 misfire", code.getShort_description());
        // The first_reported string "1699990000" is parsed to a long.
        assertEquals(1699990000L, code.getStartTimeAsLong());
        assertTrue(code.isActive() && code.isLight());
        assertSame(scan, device.getDiagnosticControls().getLatestScanPro());
        // The scan is written to the store in the background, so the test waits for the row rather
        // than asserting at once.
        waitFor(() -> storedScanTimes().contains(1700000500L));

        // deleting the only scan, the latest, leaves no latest scan and no stored one
        https.addScan(50006, 1700000500L, scanJson(VIN_A, 1700000500L));
        CompletableFuture<VoyoError> deleted = new CompletableFuture<>();
        device.getDiagnosticControls().deleteScanPro(completing(deleted), 1700000500L);
        idleMain();
        assertEquals(VoyoError.SUCCESS, await(deleted));
        // Deleting the latest scan clears it in memory as well as in the store.
        assertNull(device.getDiagnosticControls().getLatestScanPro());
        waitFor(() -> storedScanTimes().isEmpty());
    }

    @Test
    public void historicalScansAreStoredGroupedByVinAndDeletable() throws Exception {
        VoyoDevice device = linkedDevice("history", 50007);
        https.addScan(50007, 1700000050L, scanJson(VIN_B, 1700000050L));
        https.addScan(50007, 1700000100L, scanJson(VIN_A, 1700000100L));
        https.addScan(50007, 1700000200L, scanJson(VIN_B, 1700000200L));
        https.addScan(50007, 1700000300L, scanJson(VIN_A, 1700000300L));
        // a scan without a VIN is stored too, and left out of the groups
        https.addScan(50007, 1700000250L, scanJson(VIN_B, 1700000250L).replace("\"" + VIN_B + "\"", "null"));
        DeviceDiagnosticControls diagnostics = device.getDiagnosticControls();

        Got<ArrayList<ArrayList<VoyoScanPro>>, VoyoError> got = new Got<>();
        // From-time 1700000050. The expected groups and stored times leave that scan out, so a
        // scan at exactly the from-time is not fetched.
        diagnostics.activateHistoricalScans(got, 1700000050L);
        assertEquals(VoyoError.SUCCESS, got.await().meta);
        List<List<Long>> groups = new ArrayList<>();
        for (List<VoyoScanPro> group : got.result) groups.add(group.stream().map(VoyoScanPro::getScanTime).toList());
        // Each group is newest first: VIN_A gives [300, 100] and VIN_B gives [200]. The VIN-less
        // 250 is in no group, and the group with the newest scan comes first.
        assertEquals(List.of(List.of(1700000300L, 1700000100L), List.of(1700000200L)), groups);
        // Stored ascending, and the VIN-less scan at 1700000250 is among them.
        waitFor(() -> storedScanTimes().equals(List.of(1700000100L, 1700000200L, 1700000250L, 1700000300L)));

        CompletableFuture<VoyoError> deleted = new CompletableFuture<>();
        diagnostics.deleteScanPro(completing(deleted), 1700000300L);
        idleMain();
        assertEquals(VoyoError.SUCCESS, await(deleted));
        // The delete removes the scan on the HTTPS side and from the device's controls, and then
        // from the store.
        assertFalse(https.hasScan(50007, 1700000300L));
        assertFalse(diagnostics.hasScan(1700000300L));
        waitFor(() -> storedScanTimes().equals(List.of(1700000100L, 1700000200L, 1700000250L)));

        // a time the server holds no scan for is refused and changes nothing
        CompletableFuture<VoyoError> unknown = new CompletableFuture<>();
        diagnostics.deleteScanPro(completing(unknown), 1700000999L);
        idleMain();
        // An unknown time gives UNKNOWN_ERROR, and the scans that are still held are untouched.
        assertEquals(VoyoError.UNKNOWN_ERROR, await(unknown));
        assertTrue(diagnostics.hasScan(1700000100L) && diagnostics.hasScan(1700000200L));

        // another device's scan of a car like it is filed under that device
        server.linkDevice(account().getId(), 50010, 1, false);
        waitFor(() -> VoyoDevice.getDevice(50010) != null);
        https.setAuthToken(50010, account().getAuthTokenAsString());
        https.addScan(50010, 1700000400L, scanJson(VIN_B, 1700000400L).replace("\"" + VIN_B + "\"", "null"));
        VoyoDevice.getDevice(50010).getDiagnosticControls().activateHistoricalScans(new Got<>(), 0);
        idleMain();
        waitFor(() -> storedScanTimes().contains(1700000400L));
        // The VIN-less scan from 50010 must be stored under obd_serial 50010, not merged into
        // 50007's stored vehicle.
        assertEquals("50010", AccountJobsTest.stored("SELECT obd_serial FROM ScanProScan JOIN ScanProVehicle ON vehicle_id = ScanProVehicle.id WHERE time = ?", 1700000400L));

        // with the device's info stored, a restart brings the scans back as dates; one asked for is
        // read from the store with its codes
        server.setDeviceKey(50007, RequestsAndDevicesTest.KEY, null);
        server.linkDevice(account().getId(), 50007, 1, true);
        waitFor(device::hasEncryptionKey);
        api.getUserAccountsManager().onAppStopped();
        // Clearing the device registry makes the new api rebuild devices from what was stored, not
        // from objects left in memory.
        VoyoDevice.clearDevices();
        api = newApi();
        // The scan times come back from storage alone, before any history fetch after the restart.
        waitFor(() -> VoyoDevice.getDevice(50007) != null && VoyoDevice.getDevice(50007).getDiagnosticControls().hasScan(1700000100L));
        Got<VoyoScanPro, VoyoError> stored = new Got<>();
        VoyoDevice.getDevice(50007).getDiagnosticControls().getHistoricalScan(1700000100L, stored);
        DiagnosticInfo code = stored.await().result.getControllerList().get(0).dtcList.get(0);
        // raw_code 769 and symptom 4 from the seeded JSON must survive being stored and read back.
        assertEquals(List.of("P0301", 769, 4), List.of(code.getDtc_name(), code.getDtc_number(), code.getSymptom()));
    }

    @Test
    public void troubleCodeLinksAreFilledForEachQueryForm() throws Exception {
        VoyoDevice device = linkedDevice("autocodes", 50008);
        // Covers all four cases of make and code being present or absent. A null joins into the
        // key as "null", for example "Ford-null".
        String[][] forms = {{"Ford", "P0301"}, {"Ford", null}, {null, "P0301"}, {null, null}};
        for (String[] form : forms) {
            String key = form[0] + "-" + form[1];
            https.setAutoCode(form[0], form[1], "https://codes.example/" + key, "https://codes.example/error/" + key,
                    "https://codes.example/more/" + key);
        }
        // The scan is built locally, so only the link lookup goes over HTTPS.
        VoyoScanPro scan = new VoyoScanPro(1700000000L, 1, "2015", "Ford", "Focus", VIN_A, false);
        for (String[] form : forms) {
            String key = form[0] + "-" + form[1];
            Got<VoyoScanPro, VoyoError> got = new Got<>();
            device.getDiagnosticControls().activateAutoCodes(scan, form[0], form[1], got);
            assertEquals(VoyoError.SUCCESS, got.await().meta);
            assertSame(scan, got.result);
            // The same scan object is filled in, with links switched on and all three URLs
            // matching this case's key.
            assertTrue(scan.enabledAutocodes());
            assertEquals("https://codes.example/" + key, scan.getPrimaryAutoCodeURL());
            assertEquals("https://codes.example/error/" + key, scan.getErrorAutoCodeURL());
            assertEquals("https://codes.example/more/" + key, scan.getSecondaryAutoCodeURL());
        }
    }

    @Test
    public void supportedFeaturesAreFetchedForANewCallback() throws Exception {
        VoyoDevice device = linkedDevice("features", 50009);
        // Feature keys map to titles: lock and unlock to "Door Lock/Unlock", trunk 0 to false, and
        // diagnostics to the ScanPro title. "Low Tire Pressure" has no key here and is expected to
        // be false.
        https.setFeatures(50009, Map.of("lock", 1, "unlock", 1, "trunk", 0, "odometer", 1, "diagnostics", 1));
        DeviceSupportControls support = device.getSupportControls();

        Got<DeviceSupportInfo, VoyoError> got = new Got<>();
        // Logging is on only around this request, so the captured lines come from this fetch.
        MyLog.enableLogging(true);
        support.addCallback(got);
        DeviceSupportInfo info = got.await().result;
        MyLog.enableLogging(false);
        assertEquals(VoyoError.SUCCESS, got.meta);
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("KotlinDeviceSupportRequester");
        // The request line is logged with the token masked as "***", and the real token must
        // appear in no line.
        assertTrue(logged.stream().anyMatch(l -> l.msg.contains("auth_token=***")));
        assertTrue(logged.stream().noneMatch(l -> l.msg.contains(account().getAuthTokenAsString())));
        assertTrue(support.hasSupport());
        assertSame(info, support.supportInfo);
        assertEquals(Boolean.TRUE, info.isSupported("Door Lock/Unlock"));
        assertEquals(Boolean.FALSE, info.isSupported("Trunk Unlock"));
        assertEquals(Boolean.TRUE, info.isSupported("ScanPro - Advanced Diagnostics"));
        assertEquals(Boolean.TRUE, info.isSupported("Odometer"));
        assertEquals(Boolean.FALSE, info.isSupported("Low Tire Pressure"));

        https.setFeatures(50009, Map.of("lock", 1, "unlock", 1));
        // After reset the controls fetch again with the smaller map. Features now absent, odometer
        // and fuel level, report false.
        support.reset();
        waitIdling(() -> support.supportInfo != null);
        List<DeviceSupportFeature> visible = support.supportInfo.getFeatures();
        // The expected data has no "Parameters" entry as the last visible feature.
        assertNotEquals("Parameters", visible.get(visible.size() - 1).getTitle());
        assertEquals(Boolean.FALSE, support.supportInfo.isSupported("Odometer"));
        assertEquals(Boolean.FALSE, support.supportInfo.isSupported("Fuel Level"));
    }

    @Test
    public void imageDownloadIsScaledAndCachedAndUnknownIdGivesNone() {
        // 600 × 400 is expected to come back halved, as 300 × 200, with the centre pixel (150,
        // 100) still the solid color.
        Bitmap picture = solid(600, 400, Color.rgb(200, 40, 30));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        https.putImage(4711, png.toByteArray());

        Bitmap got = download(4711);
        assertEquals(300, got.getWidth());
        assertEquals(200, got.getHeight());
        assertEquals(Color.rgb(200, 40, 30), got.getPixel(150, 100));
        // The download is expected to leave a file named image_<id>.jpg in the app's files
        // directory.
        assertTrue(new File(context.getFilesDir(), "image_4711.jpg").length() > 0);
        // the second download comes from the cached file
        assertEquals(300, download(4711).getWidth());
        // One request in total for the id shows the second download was read from the cached file.
        assertEquals(1, https.requests().stream().filter(r -> r.endsWith("/Vehicle/4711")).count());

        assertNull(download(4712));
    }

    @Test
    public void avatarUploadPostsThePictureUnderTheNewImageId() {
        VoyoDevice device = linkedDevice("avatar", 50011);
        int userId = account().getId();
        CompletableFuture<VoyoError> sent = new CompletableFuture<>();
        // changeAvatar returns true when the upload starts. The completion then reports SUCCESS.
        assertTrue(account().changeAvatar(solid(64, 48, Color.BLUE), completing(sent)));
        assertEquals(VoyoError.SUCCESS, await(sent));
        // The TCP server's received payload is the five-byte header of type 0 and the user's id.
        // The same header must be sent with the image over HTTPS.
        assertArrayEquals(header(0, userId),
                server.awaitReceived(0x90, 31, 5000).payload);
        // The image id is read from the server's record of the user, because the client gets it
        // from the server.
        int imageId = server.user("avatar").imageId;
        waitIdling(() -> https.image(imageId) != null);
        assertArrayEquals(header(0, userId), https.imageHeader(imageId));
        byte[] jpeg = https.image(imageId);
        Bitmap uploaded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A 64 × 48 picture is uploaded at its own size, so these asserts check the decoded JPEG
        // dimensions.
        assertEquals(64, uploaded.getWidth());
        assertEquals(48, uploaded.getHeight());
        // Uploading also writes the picture to the cache file, so the download that follows should
        // find it there.
        waitFor(() -> new File(context.getFilesDir(), "image_" + imageId + ".jpg").length() > 0);
        assertEquals(64, download(imageId).getWidth());

        CompletableFuture<VoyoError> deviceSent = new CompletableFuture<>();
        assertTrue(device.changeAvatar(solid(32, 32, Color.GREEN), completing(deviceSent)));
        assertEquals(VoyoError.SUCCESS, await(deviceSent));
        int deviceImageId = imageId + 1; // the server hands out image ids in order
        waitIdling(() -> https.image(deviceImageId) != null);
        // A device avatar uses type 1 and the device's serial in the header.
        assertArrayEquals(header(1, 50011), https.imageHeader(deviceImageId));
    }

    @Test
    public void serverFailureReportsNoConnection() throws Exception {
        VoyoDevice device = linkedDevice("offline", 50010);
        https.close();
        try {
            Got<VoyoDevice, VoyoError> recalls = new Got<>();
            device.getRecallControls().activateScanRecalls(recalls);
            assertEquals(VoyoError.NO_SERVER_CONNECTION, recalls.await().meta);

            Got<VoyoScanPro, VoyoError> scan = new Got<>();
            device.getDiagnosticControls().activateScanPro(scan);
            assertEquals(VoyoError.NO_SERVER_CONNECTION, scan.await().meta);
            // When the connection fails, no scan object is given.
            assertNull(scan.result);

            // Each future records which thread delivered the NO_SERVER_CONNECTION error.
            CompletableFuture<Thread> removed = new CompletableFuture<>(), fetched = new CompletableFuture<>();
            // The remover and requester are built directly, with their device, token and callback
            // fields set by hand, to run each job on its own.
            HistoricalDiagnosticRemover remover = new HistoricalDiagnosticRemover();
            remover.device = device;
            remover.authToken = account().getAuthTokenAsString();
            remover.callback = new VoyoErrorCallback() {
                @Override
                public void onNotify(VoyoError error) {
                    if (error == VoyoError.NO_SERVER_CONNECTION) removed.complete(Thread.currentThread());
                }
            };
            remover.execute(1700000000L);
            HistoricalDiagnosticRequester requester = new HistoricalDiagnosticRequester();
            requester.device = device;
            requester.authToken = remover.authToken;
            requester.callback = new VoyoCallback<>() {
                @Override
                public void onNotify(ArrayList<ArrayList<VoyoScanPro>> scans, VoyoError error) {
                    if (error == VoyoError.NO_SERVER_CONNECTION) fetched.complete(Thread.currentThread());
                }
            };
            requester.execute(1700000000L);
            waitIdling(() -> removed.isDone() && fetched.isDone());
            // Both errors must arrive on the main looper's thread, the same thread a caller's
            // other callbacks use.
            assertSame(Looper.getMainLooper().getThread(), removed.get());
            assertSame(Looper.getMainLooper().getThread(), fetched.get());
        } finally {
            https = HttpsStandIn.start();
        }
    }
}
