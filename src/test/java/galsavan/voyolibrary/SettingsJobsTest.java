package galsavan.voyolibrary;

import static galsavan.voyolibrary.AccountJobsTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import app.database.DeviceDatabase;
import galsavan.voyolibrary.Enumerations.PrivacySetting;
import galsavan.voyolibrary.Enumerations.VoyoError;
import standin.ServerStandIn;

public class SettingsJobsTest extends ServerTestBase {

    private VoyoUserAccount account() {
        return api.getUserAccountsManager().getVoyoUserAccount();
    }

    /** Counts a notifier's notifications, including what it reports when the callback is added. */
    private static <T, M> AtomicInteger counting(VoyoNotifier<T, M> notifier) {
        AtomicInteger count = new AtomicInteger();
        notifier.addCallback(new VoyoCallback<T, M>() {
            @Override
            public void onNotify(T result, M meta) {
                count.incrementAndGet();
            }
        });
        return count;
    }

    /** The setting id and value of the next setting message (request 15) the server received. */
    private String nextSetting() {
        // Waits up to 5 s for a message with request number 15. The first 8 payload bytes are
        // dropped, so only the setting id and its value bytes are compared.
        ServerStandIn.Frame f = server.awaitReceived(0x90, 15, 5000);
        assertNotNull(f);
        return Arrays.toString(Arrays.copyOfRange(f.payload, 8, f.payload.length));
    }

    @Test
    public void controlSettersSendTheirSettingsAndNotify() {
        int id = server.addUser("ivy", "pw", "Ivy", "I", "ivy@mail.example", "5550401");
        logIn("ivy", "pw");
        VoyoUserAccount a = account();
        AtomicInteger notification = counting(a.getNotificationControls());
        AtomicInteger convenience = counting(a.getConvenienceControls());
        AtomicInteger awards = counting(a.getAwardsControls());
        AtomicInteger traffic = counting(a.getTrafficAlertControls());

        a.getNotificationControls().setAccidentNotificationsEnabled(true);
        assertEquals("[11, 1]", nextSetting());
        a.getNotificationControls().setOverspeedSetting(100);
        // The value 100 arrives as two bytes, 0 then 100, after setting id 15. The one-byte
        // settings before it each carried a single 0 or 1.
        assertEquals("[15, 0, 100]", nextSetting());
        a.getConvenienceControls().setAutoKeyEnabled(true);
        assertEquals("[1, 1]", nextSetting());
        a.getAwardsControls().setMyAwardsEnabled(true);
        assertEquals("[5, 1]", nextSetting());
        a.getTrafficAlertControls().setTrafficAlertsEnabled(false);
        assertEquals("[3, 0]", nextSetting());
        a.getPrivacyControls().setSetting(PrivacySetting.NO_SHARING);
        assertEquals("[18, 3]", nextSetting());

        // each count includes the held result the control replays when the callback is added
        assertEquals(1 + 2, notification.get());
        assertEquals(1, convenience.get());
        assertEquals(1 + 1, awards.get());
        assertEquals(1 + 1, traffic.get());
        assertEquals(PrivacySetting.NO_SHARING, a.getPrivacyControls().getSetting());
        assertEquals(100, a.getNotificationControls().getOverspeedSetting());
        // stored too: traffic alerts off, the threshold notifications kept on
        waitFor(() -> "3".equals(stored("SELECT privacy_setting FROM UserSettings WHERE id = ?", id)));
        // Columns are joined in the order traffic alerts, threshold, accident, overspeed. So "0 1
        // 1 100" is the traffic alert just turned off, two flags left on and the threshold of 100.
        assertEquals("0 1 1 100", stored("SELECT traffic_alerts || ' ' || threshold_notifications || ' ' || accident"
                + " || ' ' || overspeed FROM UserSettings WHERE id = ?", id));
    }

    @Test
    public void settingsPushedByTheServerLandInTheControls() {
        int id = server.addUser("jay", "pw", "Jay", "J", "jay@mail.example", "5550402");
        logIn("jay", "pw");
        VoyoUserAccount a = account();
        AtomicInteger notification = counting(a.getNotificationControls());
        AtomicInteger privacy = counting(a.getPrivacyControls());
        waitFor(() -> privacy.get() == 1);   // adding a callback reports the delete-allowed answers

        // A: notifications, awards, threshold, auto key, vehicle safety (no traffic); B: diagnostic and
        // the three ways; C: privacy 1 (no storing); overspeed 90; newer than anything local
        long later = System.currentTimeMillis() / 1000 + 1000;
        // The 17 bytes are a 4-byte user id at offset 0, flag bytes A, B and C at offsets 4 to 6,
        // the 2-byte overspeed at 7 and 8, and the 8-byte time at 9 to 16. The time is a thousand
        // seconds ahead of now, so it beats any local record.
        byte[] record = ByteBuffer.allocate(17).putInt(id).put((byte) 0xE9).put((byte) 0xE4).put((byte) (1 << 5))
                .putShort((short) 90).putLong(later).array();
        server.push(id, 13, record);

        // Applying the push is asynchronous, so the stored overspeed is the signal that the
        // controls are ready to read.
        waitFor(() -> "90".equals(stored("SELECT overspeed FROM UserSettings WHERE id = ?", id)));   // stored once applied
        assertEquals(90, a.getNotificationControls().getOverspeedSetting());
        assertTrue(a.getNotificationControls().getDiagnosticNotificationsEnabled());
        assertFalse(a.getTrafficAlertControls().getTrafficAlertsEnabled());
        assertTrue(a.getAwardsControls().getAwardsEnabled());
        assertTrue(a.getConvenienceControls().getAutoKeyEnabled());
        assertEquals(PrivacySetting.NO_STORING, a.getPrivacyControls().getSetting());
        assertEquals(1 + 1, notification.get());
        // The privacy count rises from the replayed 1 to 2, so a pushed record notifies privacy
        // callbacks once.
        assertEquals(2, privacy.get());

        // an older record that arrives later is ignored; a newer one turning traffic alerts on applies
        record[8] = 70;   // overspeed
        // Overspeed's high byte is 0, so writing 70 to offset 8 makes the value 70. The clone
        // keeps the time in `record` at `later`, and this copy gets `later - 500`, which is older
        // than what is applied.
        server.push(id, 13, ByteBuffer.wrap(record.clone()).putLong(9, later - 500).array());
        record[8] = 90;
        // Byte A gets bit 0x10, which the copy then stamps 10 s newer than the first record, so it
        // must apply.
        record[4] |= 0x10;   // traffic alerts
        server.push(id, 13, ByteBuffer.wrap(record.clone()).putLong(9, later + 10).array());
        waitFor(() -> a.getTrafficAlertControls().getTrafficAlertsEnabled());
        assertEquals(90, a.getNotificationControls().getOverspeedSetting());
        // The notification count is still 2 after both pushes, so neither the ignored record nor
        // the traffic-only change notified the notification controls.
        assertEquals(1 + 1, notification.get());
    }

    @Test
    public void privacyDeleteAnswersComeFromStoredAdminTripsAndAlerts() {
        int id = server.addUser("kay", "pw", "Kay", "K", "kay@mail.example", "5550403");
        logIn("kay", "pw");
        UserPrivacyControls privacy = account().getPrivacyControls();
        AtomicInteger answers = counting(privacy);
        // The first answers are delivered asynchronously after the callback is added; with no
        // trips or alerts stored, both deletes are refused.
        waitFor(() -> answers.get() == 1);
        assertFalse(privacy.deleteTripsAllowed());
        assertFalse(privacy.deleteAlertsAllowed());

        android.database.sqlite.SQLiteDatabase db = DeviceDatabase.getInstance().getWritableDatabase();
        // One present trip with permission 1 is inserted for the user.
        db.execSQL("INSERT INTO UserTrips (trip_id, user_id, present, permission) VALUES (1, ?, 1, 1)", new Object[]{id});
        // Aggregates 10 to 14 each take one of types 0 to 4 and all point at alert 1, so every
        // type holds an alert.
        for (int type = 0; type < 5; type++) {   // one alert, in the user's aggregate of each type
            db.execSQL("INSERT INTO Aggregates (id, user_id, creator, agg_type) VALUES (?, ?, ?, ?)", new Object[]{10 + type, id, id, type});
            db.execSQL("INSERT INTO AlertToAggregate (aggregate_id, alert_id) VALUES (?, 1)", new Object[]{10 + type});
        }
        // Adding a second callback makes the control answer again from the rows now stored, which
        // turns both answers true.
        AtomicInteger again = counting(privacy);
        waitFor(() -> again.get() == 1);
        assertTrue(privacy.deleteTripsAllowed());
        assertTrue(privacy.deleteAlertsAllowed());
    }

    @Test
    public void emergencyContactsChangeWithTheServersPushes() {
        server.addUser("lee", "pw", "Lee", "L", "lee@mail.example", "5550404");
        logIn("lee", "pw");
        UserEmergencyContactsControls contacts = account().getEmergencyContactControls();

        CompletableFuture<VoyoError> added = new CompletableFuture<>();
        contacts.addEmergencyContact(new EmergencyContact("Max", "M", "5550501", "max@mail.example"), completing(added));
        assertEquals(VoyoError.SUCCESS, await(added));
        // The add call succeeds before the contact appears locally, so the list is polled until it
        // holds one entry.
        waitFor(() -> contacts.getEmergencyContacts().size() == 1);
        EmergencyContact max = contacts.getEmergencyContacts().get(0);
        // The contact's id comes from the server's copy, not from the object that was passed in.
        assertEquals(server.user("lee").contacts.get(0).id, max.getId());
        assertEquals("Max M 5550501 max@mail.example",
                max.getFirstName() + " " + max.getLastName() + " " + max.getPhoneNumber() + " " + max.getEmail());

        CompletableFuture<VoyoError> updated = new CompletableFuture<>();
        // The update is matched by the id the server gave, and it changes the phone and email.
        contacts.updateEmergencyContact(new EmergencyContact(max.getId(), "Max", "M", "5550502", "max2@mail.example"),
                completing(updated));
        assertEquals(VoyoError.SUCCESS, await(updated));
        waitFor(() -> "max2@mail.example".equals(contacts.getEmergencyContact(max.getId()).getEmail()));
        assertEquals("5550502", contacts.getEmergencyContact(max.getId()).getPhoneNumber());

        CompletableFuture<VoyoError> removed = new CompletableFuture<>();
        contacts.removeEmergencyContact(max, completing(removed));
        assertEquals(VoyoError.SUCCESS, await(removed));
        waitFor(() -> contacts.getEmergencyContacts().isEmpty());
        assertTrue(server.user("lee").contacts.isEmpty());
    }
}
