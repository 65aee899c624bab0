/*
 * Drives the account jobs of UserAccountsManager and VoyoUserAccount against a ServerStandIn:
 * username checks and search, username and password recovery, password changes, profile edits and
 * terms acceptance. Each test seeds users on the server, calls the library, and turns its
 * callbacks into CompletableFutures that await resolves. Frames the server got are checked with
 * awaitReceived, and rows the library wrote are checked with stored, which queries the library's
 * own SQLite database. Edits are checked again after restartOnFreshDatabase, so the values that
 * come back there can only have come from the server.
 */
package galsavan.voyolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import app.database.DeviceDatabase;
import app.database.KeyedNotifier;
import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Enumerations.UnitSystem;
import galsavan.voyolibrary.Enumerations.VoyoError;
import standin.HttpsStandIn;
import standin.ServerStandIn;

public class AccountJobsTest extends ServerTestBase {

    /**
     * Looked up through api on each call, so calls made after restartOnFreshDatabase reach the new
     * instance's manager and not the replaced one.
     */
    private UserAccountsManager accounts() {
        return api.getUserAccountsManager();
    }

    private VoyoUserAccount account() {
        return accounts().getVoyoUserAccount();
    }

    /** First column of the first row of a query on the library's database, or null. */
    static String stored(String sql, Object... args) {
        // rawQuery binds only strings, so every argument goes through String.valueOf; an int id of
        // 5 binds as "5".
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        // The cursor is closed by try-with-resources. getString returns integer columns as text,
        // which is why callers compare with "1".
        try (Cursor c = DeviceDatabase.getInstance().getReadableDatabase().rawQuery(sql, a)) {
            // Only the first row is read. An empty result gives null, which the waitFor conditions
            // treat as not yet written.
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    /** Stops the library and starts it again over an empty database. */
    void restartOnFreshDatabase() {
        // The library is stopped and the singleton database closed before the file is deleted, so
        // the new api opens an empty voyo.db and not the handle that is still open.
        accounts().onAppStopped();
        DeviceDatabase.getInstance().close();
        context.deleteDatabase("voyo.db");
        // newApi comes from the base class; accounts() and account() read the replaced api from
        // here on.
        api = newApi();
    }

    private VoyoError checkName(KeyedNotifier check) {
        // Only the error is kept. The first notification completes the future, and
        // CompletableFuture ignores any later completions.
        CompletableFuture<VoyoError> answer = new CompletableFuture<>();
        check.addCallback(new VoyoCallback<KeyedNotifier, VoyoError>() {
            @Override
            public void onNotify(KeyedNotifier result, VoyoError error) {
                answer.complete(error);
            }
        });
        return await(answer);
    }

    @Test
    public void usernameCheckReportsFreeOrTakenWithSuggestionsAndSearchListsMatches() {
        // The search below expects USER for carol, who shares device 501 with the searcher, and
        // DENIED for carl, who shares no device with them.
        int carol = server.addUser("carol", "pw", "Carol", "C", "carol@mail.example", "5550301");
        server.addUser("carl", "pw", "Carl", "C", "carl@mail.example", "5550302");
        int searcher = server.addUser("searcher", "pw", "Sea", "R", "sea@mail.example", "5550303");
        server.user("carol").imageId = 77;
        server.linkDevice(searcher, 501, 1, false);
        server.linkDevice(carol, 501, 2, false);

        // A name nobody has gives SUCCESS. A taken name gives NOT_AVAILABLE, and the notifier's
        // values carry three suggestions: the name followed by 1, 2 and 3.
        assertEquals(VoyoError.SUCCESS, checkName(accounts().checkUsernameAvailability("freename")));
        KeyedNotifier taken = accounts().checkUsernameAvailability("carol");
        assertEquals(VoyoError.NOT_AVAILABLE, checkName(taken));
        assertArrayEquals(new String[]{"carol1", "carol2", "carol3"}, taken.values);

        // The availability checks above run signed out; the search runs as searcher.
        logIn("searcher", "pw");
        CompletableFuture<GenericUser[]> found = new CompletableFuture<>();
        accounts().accountsMatchingString("car", new VoyoCallback<GenericUser[], VoyoError>() {
            @Override
            public void onNotify(GenericUser[] users, VoyoError error) {
                assertEquals(VoyoError.SUCCESS, error);
                found.complete(users);
            }
        });
        GenericUser[] users = await(found);
        // Both names containing "car" come back, carol first, and carol's imageId of 77, set on
        // the server, is passed through.
        assertEquals(2, users.length);
        assertEquals("carol", users[0].getName());
        assertEquals(77, users[0].imageId);
        assertEquals(Permission.USER, users[0].getPermission());
        assertEquals("carl", users[1].getName());
        assertEquals(Permission.DENIED, users[1].getPermission());
    }

    @Test
    public void forgottenDetailsRecoverUsernameAndResetPassword() {
        server.addUser("dora", "old1", "Dora", "Explorer", "dora@mail.example", "5550304");

        CompletableFuture<VoyoError> username = new CompletableFuture<>();
        // The account is looked up by phone number with the flag true; only the SUCCESS code is
        // checked.
        accounts().forgotUsername("5550304", true, completing(username));
        assertEquals(VoyoError.SUCCESS, await(username));

        CompletableFuture<VoyoUser> stepOne = new CompletableFuture<>();
        accounts().forgotPasswordStepOne("dora", new VoyoCallback<VoyoUser, VoyoError>() {
            @Override
            public void onNotify(VoyoUser user, VoyoError error) {
                assertEquals(VoyoError.SUCCESS, error);
                stepOne.complete(user);
            }
        });
        VoyoUser user = await(stepOne);
        // the step-one user carries last name, first name and username in its name, phone and email
        assertEquals("Explorer", user.getName());
        assertEquals("Dora", user.getPhoneNumber());
        assertEquals("dora", user.getEmail());

        CompletableFuture<VoyoError> stepTwo = new CompletableFuture<>();
        accounts().forgotPasswordStepTwo("dora@mail.example", false, completing(stepTwo));
        assertEquals(VoyoError.SUCCESS, await(stepTwo));
        String code = server.user("dora").resetCode;
        assertNotNull(code);

        CompletableFuture<VoyoError> stepThree = new CompletableFuture<>();
        // Logging in afterwards with new2 is what shows that the reset took effect.
        accounts().forgotPasswordStepThree(code, "new2", "dora", completing(stepThree));
        assertEquals(VoyoError.SUCCESS, await(stepThree));
        logIn("dora", "new2");
    }

    @Test
    public void changePasswordLetsTheNewPasswordLogIn() {
        server.addUser("erin", "pw1", "Erin", "E", "erin@mail.example", "5550305");
        logIn("erin", "pw1");

        CompletableFuture<VoyoError> changed = new CompletableFuture<>();
        account().changePassword("pw1", "pw2", completing(changed));
        assertEquals(VoyoError.SUCCESS, await(changed));

        // Logging out and then in with pw2 shows that the server accepted the new password, not
        // just the account object.
        accounts().logout();
        logIn("erin", "pw2");
    }

    @Test
    public void passwordErrorsReportTheServersCodes() {
        server.addUser("fay", "pw1", "Fay", "F", "fay@mail.example", "5550306");

        CompletableFuture<VoyoError> unknown = new CompletableFuture<>();
        // An unknown username and a made-up code each come back as their own specific error, not
        // as a generic failure.
        accounts().forgotPasswordStepOne("ghost", new VoyoCallback<VoyoUser, VoyoError>() {
            @Override
            public void onNotify(VoyoUser user, VoyoError error) {
                unknown.complete(error);
            }
        });
        assertEquals(VoyoError.INVALID_USERNAME, await(unknown));

        CompletableFuture<VoyoError> badCode = new CompletableFuture<>();
        accounts().forgotPasswordStepThree("000000", "new2", "fay", completing(badCode));
        assertEquals(VoyoError.INVALID_VERIFICATION_CODE, await(badCode));

        logIn("fay", "pw1");
        CompletableFuture<VoyoError> wrongOld = new CompletableFuture<>();
        account().changePassword("nope", "pw2", completing(wrongOld));
        assertEquals(VoyoError.OLD_PASSWORD_MISMATCH, await(wrongOld));
        // A wrong old password must leave the server's stored password as it was.
        assertEquals("pw1", server.user("fay").password);
    }

    @Test
    public void accountEditsAreSentStoredNotifiedAndKeptByTheServer() {
        int id = server.addUser("gus", "pw", "Gus", "G", "gus@mail.example", "5550307");
        logIn("gus", "pw");
        // Waiting until the account info is applied keeps its arrival from adding to the
        // notification count measured below.
        waitFor(() -> "G".equals(account().getLastName()));
        AtomicInteger notified = new AtomicInteger();
        account().addCallback(new VoyoCallback<BasicIdentifier, VoyoError>() {
            @Override
            public void onNotify(BasicIdentifier result, VoyoError error) {
                notified.incrementAndGet();
            }
        });
        int before = notified.get();

        // Six edits give six notifications: each setter, including setUnits and
        // setRoadsideEnabled, which return nothing, notifies the account's callbacks once.
        assertTrue(account().setFirstName("Gustav"));
        assertTrue(account().setLastName("Mahler"));
        assertTrue(account().setEmail("gustav@mail.example"));
        assertTrue(account().setPhoneNumber("5550399"));
        account().setUnits(UnitSystem.Metric);
        account().setRoadsideEnabled(true);
        assertEquals(before + 6, notified.get());

        // Each edit is matched to its own frame of type 0x90, 15 on the server, and each frame is
        // waited for up to 5000 ms.
        for (int i = 0; i < 6; i++) assertNotNull(server.awaitReceived(0x90, 15, 5000));
        ServerStandIn.User kept = server.user("gus");
        // The local rows are polled until both the phone number and the roadside flag are present.
        // Metric is stored in units as 1, and SQL concatenation joins three AccountInfo columns so
        // one comparison covers them.
        waitFor(() -> "5550399".equals(stored("SELECT phone_number FROM AccountInfo WHERE id = ?", id))
                && "1".equals(stored("SELECT roadside FROM UserSettings WHERE id = ?", id)));
        assertEquals("Gustav Mahler gustav@mail.example",
                stored("SELECT first_name || ' ' || last_name || ' ' || email FROM AccountInfo WHERE id = ?", id));
        assertEquals("1", stored("SELECT units FROM UserSettings WHERE id = ?", id));
        assertEquals("Gustav Mahler gustav@mail.example 5550399",
                kept.first + " " + kept.last + " " + kept.email + " " + kept.phone);

        // With the local database wiped, the edited values seen after logging in again can only
        // have come from the server.
        restartOnFreshDatabase();
        logIn("gus", "pw");
        waitFor(() -> "Mahler".equals(account().getLastName()) && account().getUnits() == UnitSystem.Metric);
        assertEquals("Gustav", account().getFirstName());
        assertEquals("gustav@mail.example", account().getEmail());
        assertEquals("5550399", account().getPhoneNumber());
    }

    @Test
    public void acceptingTheCurrentTermsIsSentAndMakesThemCurrent() {
        try (HttpsStandIn https = HttpsStandIn.start()) {
            https.setTerms(7, "Terms, seventh edition");
            server.addUser("hal", "pw", "Hal", "H", "hal@mail.example", "5550308");
            // Idling the main looper runs the work posted there before the terms id is polled for
            // 7.
            shadowOf(Looper.getMainLooper()).idle();
            VoyoTerms terms = accounts().getVoyoTerms();
            waitFor(() -> terms.getID() == 7);
            logIn("hal", "pw");
            waitFor(() -> "H".equals(account().getLastName()));   // account info (terms 0) applied
            // The account info arrives with terms 0, so while terms 7 are published the account is
            // not current.
            assertFalse(account().getTermsCurrent());

            // The frame is expected to carry 23 at payload byte 8. getTermsCurrent is checked only
            // after the server has recorded termsId 7.
            account().acceptTerms(terms.getID());
            ServerStandIn.Frame sent = server.awaitReceived(0x90, 15, 5000);
            assertEquals(23, sent.payload[8]);
            waitFor(() -> server.user("hal").termsId == 7);
            assertTrue(account().getTermsCurrent());
        }
    }
}
