/*
 * Base class that starts one server per test class and, before each test, a new VoyoAPI over a
 * reset database that is started and connected to that server. Tests log in through logIn, turn a
 * callback's VoyoError into a value with completing and await, and poll library or server state
 * with waitFor. The server and its received frames are shared by all tests of a class, so each
 * test first drains what earlier tests left.
 */
package galsavan.voyolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.Settings;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.database.DeviceDatabase;
import galsavan.voyolibrary.Enumerations.ConnectionState;
import galsavan.voyolibrary.Enumerations.VoyoError;
import standin.ServerStandIn;

/** Starts the server stand-in and the library as an app does; tests run against both. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.ON)
public abstract class ServerTestBase {
    /**
     * Client id passed to VoyoAPI.getInstance, as 32 hexadecimal digits.
     */
    static final String CLIENT_ID = "00112233445566778899AABBCCDDEEFF";
    static ServerStandIn server;

    Context context;
    VoyoAPI api;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerStandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void startApi() {
        context = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID gives every test the same device identity.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6071");
        // Takes each frame left over from earlier tests with a zero wait, so later awaitReceived
        // calls see only this test's frames.
        server.received().forEach(f -> server.awaitReceived(f.bus, f.id, 0));
        api = newApi();
    }

    @After
    public void stopApi() {
        api.getUserAccountsManager().onAppStopped();
    }

    /** A fresh VoyoAPI over this test's database file, started and connected. */
    VoyoAPI newApi() {
        // Clearing both singletons makes getInstance build a new library and database instead of
        // returning the previous test's.
        VoyoAPI.instance = null;
        DeviceDatabase.instance = null;
        VoyoAPI.setRandomKey(-1);
        VoyoAPI started = VoyoAPI.getInstance(context, CLIENT_ID);
        started.onStart();
        // Returns only once the account manager's server connection is CONNECTED, failing after
        // ten seconds.
        waitFor(() -> started.getUserAccountsManager().serverConnectionState.get() == ConnectionState.CONNECTED);
        return started;
    }

    /** Registers a user on the server and logs in to it through the library. */
    void logIn(String username, String password) {
        CompletableFuture<VoyoError> result = new CompletableFuture<>();
        api.getUserAccountsManager().loginToAccount(username, password, completing(result));
        assertEquals(VoyoError.SUCCESS, await(result));
        // the history request goes out once the login is fully applied
        assertNotNull(server.awaitReceived(0x90, 30, 5000));
    }

    /**
     * Adapts a VoyoErrorCallback to a future; only the first error reported completes it.
     */
    static VoyoErrorCallback completing(CompletableFuture<VoyoError> future) {
        return new VoyoErrorCallback() {
            @Override
            public void onNotify(VoyoError error) {
                future.complete(error);
            }
        };
    }

    static <T> T await(CompletableFuture<T> future) {
        try {
            // A timeout, an interruption or an exception from the future all become an
            // AssertionError, so a missing answer fails the test after ten seconds.
            return future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError("no answer", e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any sleep, so one that is already true returns at once.
        // Otherwise it is polled every 20 ms until ten seconds have passed.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
