/*
 * Tests the library's start-up through `VoyoAPI.getInstance` under Robolectric. It checks that one
 * instance is kept, that the managers exist, that the state starts logged out and that the
 * database tables are created. It also checks that start-up does not log the device id, and that a
 * bad client id leaves no singleton behind.
 */
package galsavan.voyolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashSet;
import java.util.Set;

import app.database.DeviceDatabase;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Enumerations.LoginState;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String CLIENT_ID = "00112233445566778899AABBCCDDEEFF";

    private Context context;

    /**
     * Both singletons are cleared so each test builds a new api and database. A fixed ANDROID_ID
     * is set because start-up reads it.
     */
    @Before
    public void setUp() {
        VoyoAPI.instance = null;
        DeviceDatabase.instance = null;
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6071");
    }

    @Test
    public void startCreatesTablesAndManagersLoggedOut() {
        // Verbose logging is on only during creation, so every start-up message reaches ShadowLog
        // for the check below.
        MyLog.logLevel = MyLog.VERBOSE;
        VoyoAPI api = VoyoAPI.getInstance(context, CLIENT_ID);
        MyLog.logLevel = MyLog.NO_LOGGING;
        // the key material taken from the device's id stays out of the log
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.toLowerCase().contains("0a1b2c3d4e5f6071")));

        // Both the no-argument and the argument-taking `getInstance` return the first instance.
        assertSame(api, VoyoAPI.getInstance());
        assertSame(api, VoyoAPI.getInstance(context, CLIENT_ID));
        assertNotNull(api.getUserAccountsManager());
        assertNotNull(api.getVoyoDeviceManager());
        assertNotNull(api.getDrivingRecordManager());
        assertEquals(LoginState.LOGGED_OUT, api.getUserAccountsManager().getVoyoUserAccount().loginState.get());
        assertEquals(0, api.getLoggedInUserId());

        Set<String> tables = new HashSet<>();
        try (Cursor c = DeviceDatabase.getInstance().getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        assertTrue(tables.toString(), tables.contains("AccountInfo"));
        assertTrue(tables.toString(), tables.contains("Trips"));
        assertTrue(tables.toString(), tables.contains("ControllerToDTC"));
    }

    @Test
    public void clientIdOfWrongLengthIsRefused() {
        // An 8-character id is refused, while the 32-character CLIENT_ID is accepted. The refusal
        // sets neither singleton.
        assertThrows(IllegalArgumentException.class, () -> VoyoAPI.getInstance(context, "00112233"));
        assertNull(VoyoAPI.instance);
        assertNull(DeviceDatabase.instance);
    }
}
