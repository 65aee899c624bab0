package galsavan.voyolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import app.database.DeviceDatabase;
import app.device.link.MessageWriter;
import galsavan.voyolibrary.Enumerations.ConnectionState;
import galsavan.voyolibrary.Enumerations.LoginState;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Server.ServerConnect;
import galsavan.voyolibrary.Server.ServerDeviceCallback;
import standin.ServerStandIn;

public class SignInTest extends ServerTestBase {

    private VoyoUserAccount account() {
        return api.getUserAccountsManager().getVoyoUserAccount();
    }

    /**
     * Returns the five AccountInfo columns for the id, or null when no row exists yet. Callers
     * poll on it for that reason.
     */
    private String[] storedAccount(int id) {
        try (Cursor c = DeviceDatabase.getInstance().getReadableDatabase().rawQuery(
                "SELECT username, first_name, last_name, email, phone_number FROM AccountInfo WHERE id = ?",
                new String[]{String.valueOf(id)})) {
            if (!c.moveToNext()) return null;
            return new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)};
        }
    }

    @Test
    public void startConnectsSendsVersionAndStopSchedulesIdleTimeout() {
        // Request 40 arrives on start without any login. Its payload is a length byte followed by
        // that many bytes of version text.
        ServerStandIn.Frame version = server.awaitReceived(0x90, 40, 5000);
        assertNotNull(version);
        assertEquals(VoyoAPI.version, new String(version.payload, 1, version.payload[0]));
        // the start's catalogue request was queued before the link existed and still goes out
        assertNotNull(server.awaitReceived(0x90, 9, 5000));

        // After `onStop`, idling the main looper for three minutes of looper time is enough for
        // the idle timeout to drop the connection.
        api.onStop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        waitFor(() -> api.getUserAccountsManager().serverConnectionState.get() == ConnectionState.DISCONNECTED);
    }

    @Test
    public void writerReportsALinkThatFailsOnItsIdlePing() {
        List<Integer> states = new CopyOnWriteArrayList<>();
        ServerConnect conn = new ServerConnect(null, new ServerDeviceCallback() {
            @Override
            public void onConnectionStateChanged(int state) {
                states.add(state);
            }
        }, "Test");
        OutputStream out = new OutputStream() {     // takes the version message, then the link is down
            // The first `write(byte[])` sees 0 and passes, then the counter is 1, so every later
            // array write throws.
            int writes;
            @Override public void write(int b) { }
            @Override public void write(byte[] b) throws IOException {
                if (writes++ > 0) throw new IOException("link down");
            }
        };
        // No messages are queued, so the only writes are the ones the writer makes on its own. The
        // second of these fails and stops the writer.
        MessageWriter writer = new MessageWriter(conn, "Test", out, false, new LinkedBlockingQueue<>());
        waitFor(() -> !writer.running);
        // Exactly one state change is expected: the failure is reported as a single disconnect.
        assertEquals(List.of(ServerConnect.STATE_DISCONNECTED), states);
    }

    @Test
    public void registerStoresLoginAndTakenNameReportsError() {
        CompletableFuture<VoyoError> created = new CompletableFuture<>();
        api.getUserAccountsManager().createAccount("newdriver", "Ada", "Lovelace", "ada@mail.example",
                "5550100", "secret1", null, completing(created));
        assertEquals(VoyoError.SUCCESS, await(created));
        // Login state is polled because the created callback can fire before the state changes.
        waitFor(() -> account().loginState.get() == LoginState.LOGGED_IN);
        int id = server.user("newdriver").id;
        assertEquals(id, account().getId());
        // The stored auth token carries the same user id as the server's record.
        assertEquals(id, DeviceDatabase.getInstance().getAuthToken().userId);
        assertNotNull(server.awaitReceived(0x90, 30, 5000));

        api.getUserAccountsManager().logout();
        CompletableFuture<VoyoError> taken = new CompletableFuture<>();
        // The name is already registered, so the second attempt fails and leaves the manager
        // logged out.
        api.getUserAccountsManager().createAccount("newdriver", "Bob", "Other", "bob@mail.example",
                "5550101", "secret2", null, completing(taken));
        assertEquals(VoyoError.USERNAME_EXISTS, await(taken));
        assertEquals(LoginState.LOGGED_OUT, account().loginState.get());
    }

    @Test
    public void loginFillsAccountFieldsAndWrongPasswordReportsError() {
        int id = server.addUser("grace", "pw1", "Grace", "Hopper", "grace@mail.example", "5550102");

        CompletableFuture<VoyoError> wrong = new CompletableFuture<>();
        api.getUserAccountsManager().loginToAccount("grace", "nope", completing(wrong));
        // A wrong password reports the mismatch and leaves the state logged out.
        assertEquals(VoyoError.USERNAME_PASSWORD_MISMATCH, await(wrong));
        assertEquals(LoginState.LOGGED_OUT, account().loginState.get());
        // the failed login ends with a logout, sent after the callback
        assertNotNull(server.awaitReceived(0x90, 3, 5000));

        logIn("grace", "pw1");
        // Name fields arrive after login succeeds, so they are polled for.
        waitFor(() -> "Hopper".equals(account().getLastName()));
        assertEquals(LoginState.LOGGED_IN, account().loginState.get());
        assertEquals("Grace", account().getFirstName());
        assertEquals("grace", account().getUsername());
        assertEquals("grace@mail.example", account().getEmail());
        assertEquals("5550102", account().getPhoneNumber());
        // The AccountInfo row is written asynchronously, so both its presence and its last-name
        // column are waited on.
        waitFor(() -> storedAccount(id) != null && "Hopper".equals(storedAccount(id)[2]));
        assertEquals("[grace, Grace, Hopper, grace@mail.example, 5550102]",
                java.util.Arrays.toString(storedAccount(id)));
    }

    @Test
    public void savedLoginIsRestoredByTokenAndUnknownTokenLogsOut() throws Exception {
        server.addUser("linus", "pw2", "Linus", "T", "linus@mail.example", "5550103");
        logIn("linus", "pw2");
        int id = account().getId();
        // Stops the current api so the next `newApi()` must start from the stored token alone.
        api.getUserAccountsManager().onAppStopped();

        api = newApi();
        // The id is known immediately from the stored token, before the token login request is
        // even answered.
        assertEquals(id, api.getLoggedInUserId());
        // Request 258 is the login by stored token; account fields then follow from the server's
        // answer.
        ServerStandIn.Frame tokenLogin = server.awaitReceived(0x90, 258, 5000);
        assertNotNull(tokenLogin);
        waitFor(() -> "Linus".equals(account().getFirstName()));
        assertEquals(LoginState.LOGGED_IN, account().loginState.get());
        api.getUserAccountsManager().onAppStopped();

        // a server that never issued the token refuses it, and the library ends logged out
        server.close();
        server = ServerStandIn.start();
        api = newApi();
        assertNotNull(server.awaitReceived(0x90, 258, 5000));
        // the refusal logs out after reporting the error: the stored token goes last
        waitFor(() -> DeviceDatabase.getInstance().getAuthToken() == null);
        assertEquals(LoginState.LOGGED_OUT, account().loginState.get());
    }

    @Test
    public void logoutSendsRequestAndClearsStoredLogin() {
        server.addUser("ken", "pw3", "Ken", "T", "ken@mail.example", "5550104");
        logIn("ken", "pw3");

        api.getUserAccountsManager().logout();
        assertNotNull(server.awaitReceived(0x90, 3, 5000));
        assertEquals(LoginState.LOGGED_OUT, account().loginState.get());
        assertNull(DeviceDatabase.getInstance().getAuthToken());
        // Both the api and the device manager report 0 once logged out.
        assertEquals(0, api.getLoggedInUserId());
        assertEquals(0, api.getVoyoDeviceManager().getLoggedInUserId());
    }

    @Test
    public void socialTokenChecksCreatesAndLogsIn() {
        UserAccountsManager accounts = api.getUserAccountsManager();
        CompletableFuture<VoyoError> unknown = new CompletableFuture<>();
        accounts.accountExistsForToken("fb-token-1", completing(unknown));
        // No account exists yet for the token, which the manager reports as an invalid username.
        assertEquals(VoyoError.INVALID_USERNAME, await(unknown));

        CompletableFuture<VoyoError> created = new CompletableFuture<>();
        accounts.createFacebookAccount("social", "Sam", "Social", "sam@mail.example", "5550105",
                "fb-token-1", null, completing(created));
        assertEquals(VoyoError.SUCCESS, await(created));
        assertNotNull(server.awaitReceived(0x90, 30, 5000));
        accounts.logout();

        CompletableFuture<VoyoError> exists = new CompletableFuture<>();
        accounts.accountExistsForToken("fb-token-1", completing(exists));
        assertEquals(VoyoError.SUCCESS, await(exists));

        CompletableFuture<VoyoError> login = new CompletableFuture<>();
        // This overload logs in with the social token alone, with no username or password.
        accounts.loginToAccount("fb-token-1", completing(login));
        assertEquals(VoyoError.SUCCESS, await(login));
        assertEquals(server.user("social").id, account().getId());
        waitFor(() -> "Sam".equals(account().getFirstName()));
    }
}
