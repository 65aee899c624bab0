package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import galsavan.voyolibrary.DeviceUserControls;
import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Helpers.AESHelper;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ServerMessage;
import galsavan.voyolibrary.VoyoDevice;
import galsavan.voyolibrary.VoyoUser;

// SQLite helper that stores the app's devices, device users, login tokens and raw messages.
public class DeviceDatabase extends SQLiteOpenHelper {

    // Saved login: user id and auth token.
    public class AuthToken {
        public int index;
        public String label;

        public AuthToken() {}
    }

    public static final String TAG = DeviceDatabase.class.getSimpleName();

    public static DeviceDatabase instance = null;

    public static final String[] TRIP_COLUMNS = {"id", "obd_serial", "start_time", "end_time", "duration", "distance_driven",
            "fuel_used", "fuel_economy", "stop_time", "idle_time", "fuel_saved", "co2_saved", "point_total",
            "valid_gps", "start_stop", "alert_count", "user_id"};
    public static final String[] ALERT_COLUMNS = {"id", "obd_serial", "vehicle_id", "type", "severity", "icon", "start_time",
            "end_time", "latitude", "longitude", "active", "trip_id", "name", "message", "detail"};

    public final File databaseFile;
    /**
     * Emptied whenever the login is cleared.
     */
    public HashSet<Long> pendingIds = new HashSet<>();
    public final StorageHelper callbacks;

    // Android ID and client ID as bytes
    public final byte[] encryptionKey;
    public final byte[] keyBytes;

    public SQLiteStatement controlPanelStatement;
    public SQLiteStatement controllerStatement;
    public SQLiteStatement cachedStatement3;
    public SQLiteStatement cachedStatement4;
    public SQLiteStatement cachedStatement5;
    public SQLiteStatement cachedStatement6;
    public SQLiteStatement cachedStatement7;
    public SQLiteStatement cachedStatement8;
    public SQLiteStatement cachedStatement9;
    public SQLiteStatement cachedStatement10;
    public SQLiteStatement cachedStatement11;
    public SQLiteStatement cachedStatement12;
    public SQLiteStatement cachedStatement13;
    public SQLiteStatement cachedStatement14;
    public SQLiteStatement cachedStatement15;
    public SQLiteStatement cachedStatement16;
    public SQLiteStatement cachedStatement17;
    public SQLiteStatement cachedStatement18 = null;
    public SQLiteStatement cachedStatement19;
    public SQLiteStatement cachedStatement20;
    public SQLiteStatement cachedStatement21;
    public SQLiteStatement cachedStatement22;
    public SQLiteStatement cachedStatement23;
    public SQLiteStatement cachedStatement24;
    public SQLiteStatement cachedStatement25;
    public SQLiteStatement cachedStatement26;
    public SQLiteStatement cachedStatement27;
    public SQLiteStatement cachedStatement28;
    public SQLiteStatement cachedStatement29;
    public SQLiteStatement cachedStatement30;

    /**
     * Only the first call constructs the database. Later calls return that instance and ignore
     * their clientKey.
     */
    public static synchronized DeviceDatabase initialize(Context context, String clientKey){
        if (instance == null)
            instance =  new DeviceDatabase(context, clientKey);
        return instance;
    }

    public DeviceDatabase(Context context, String clientId){
        // Raising the version number (57) triggers onUpgrade for existing installs.
        super(context, "voyo.db", null, 57);

        try {
            // AESHelper.toByte throws IndexOutOfBoundsException on bad hex. It is rethrown as
            // IllegalArgumentException, so a bad Android ID or client id fails construction.
            encryptionKey = AESHelper.toByte(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            keyBytes = AESHelper.toByte(clientId);
        }catch (java.lang.IndexOutOfBoundsException ioob){
            throw new IllegalArgumentException("Invalid hex character in either clientID or androidID");
        }
        MyLog.v(TAG, "Got Android ID: " + AESHelper.toHex(encryptionKey));

        // This holds the app's private files directory, not the database file itself.
        databaseFile = context.getFilesDir();

        callbacks = new StorageHelper(this);
    }

    /**
     * Throws until initialize has run once.
     */
    public static synchronized DeviceDatabase getInstance(){
        if (instance == null)
            throw new IllegalStateException("Attempting to call VoyoDatabase.getInstance() before it has been initialized");
        return instance;
    }

    // Joins the items' string forms with commas.
    public static <T> String join(Iterable<T> items) {
        // For example, items 1, 2, 3 become "1,2,3". An empty iterable gives "". A null item
        // throws NullPointerException from toString.
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                builder.append(",");
            }
            first = false;
            builder.append(item.toString());
        }
        return builder.toString();
    }

    /**
     * Tasks are queued at the back and handled by the StorageHelper.
     */
    public void store(DatabaseTask task){
        callbacks.enqueue(task);
    }
    /**
     * Removals jump the queue by going to the front, ahead of pending stores.
     */
    public void remove(DatabaseTask task) {
        callbacks.enqueueFirst(task);
    }




    //
    //
    //            Set up the database!
    //
    //






    @Override
    public void onCreate(SQLiteDatabase database) {
        createTable(database, "DeviceInfo");
        createTable(database, "DeviceUsers");
        createTable(database, "DeviceSettings");
        createTable(database, "ControlPanelSettings");
        createTable(database, "AccountInfo");
        createTable(database, "UserSettings");
        createTable(database, "VoyoTermsOld");
        createTable(database, "UserRequests");
        createTable(database, "Trips");
        createTable(database, "UserTrips");
        createTable(database, "DeviceTrips");
        createTable(database, "TripPoints");
        createTable(database, "Aggregates");
        createTable(database, "TripToAggregate");
        createTable(database, "Alerts");
        createTable(database, "UserAlerts");
        createTable(database, "AlertToAggregate");
        createTable(database, "EmergencyContacts");
        createTable(database, "ContactLinks");
        createTable(database, "Makes");
        createTable(database, "Models");
        createTable(database, "Vehicles");
        createTable(database, "UpdateTimes");
        createTable(database, "RawMessages");
        createTable(database, "AuthTokens");
        createTable(database, "ScanProVehicle");
        createTable(database, "ScanProScan");
        createTable(database, "ScanProDTC");
        createTable(database, "ScanProController");
        createTable(database, "ScanToController");
        createTable(database, "ControllerToDTC");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        MyLog.v(TAG, "onUpgrade: " + oldVersion + " => " + newVersion);
        // Stored versions below 49, and any downgrade, rebuild the listed tables from scratch,
        // which loses their data. AuthTokens and the ScanPro tables are not in this list and keep
        // their rows.
        if (oldVersion < 49 || oldVersion > newVersion){

            database.execSQL("DROP TABLE IF EXISTS DeviceInfo");
            createTable(database, "DeviceInfo");
            database.execSQL("DROP TABLE IF EXISTS DeviceUsers");
            createTable(database, "DeviceUsers");
            database.execSQL("DROP TABLE IF EXISTS DeviceSettings");
            createTable(database, "DeviceSettings");
            database.execSQL("DROP TABLE IF EXISTS AccountInfo");
            createTable(database, "AccountInfo");
            database.execSQL("DROP TABLE IF EXISTS ControlPanelSettings");
            createTable(database, "ControlPanelSettings");
            database.execSQL("DROP TABLE IF EXISTS UserSettings");
            createTable(database, "UserSettings");
            database.execSQL("DROP TABLE IF EXISTS VoyoTermsOld");
            createTable(database, "VoyoTermsOld");
            database.execSQL("DROP TABLE IF EXISTS RawMessages");
            createTable(database, "RawMessages");
            database.execSQL("DROP TABLE IF EXISTS Trips");
            createTable(database, "Trips");
            database.execSQL("DROP TABLE IF EXISTS UserRequests");
            createTable(database, "UserRequests");
            database.execSQL("DROP TABLE IF EXISTS UserTrips");
            createTable(database, "UserTrips");
            database.execSQL("DROP TABLE IF EXISTS DeviceTrips");
            createTable(database, "DeviceTrips");
            database.execSQL("DROP TABLE IF EXISTS TripPoints");
            createTable(database, "TripPoints");
            database.execSQL("DROP TABLE IF EXISTS Aggregates");
            createTable(database, "Aggregates");
            database.execSQL("DROP TABLE IF EXISTS TripToAggregate");
            createTable(database, "TripToAggregate");
            database.execSQL("DROP TABLE IF EXISTS Alerts");
            createTable(database, "Alerts");
            database.execSQL("DROP TABLE IF EXISTS AlertToAggregate");
            createTable(database, "AlertToAggregate");
            database.execSQL("DROP TABLE IF EXISTS EmergencyContacts");
            createTable(database, "EmergencyContacts");
            database.execSQL("DROP TABLE IF EXISTS ContactLinks");
            createTable(database, "ContactLinks");
            database.execSQL("DROP TABLE IF EXISTS Makes");
            createTable(database, "Makes");
            database.execSQL("DROP TABLE IF EXISTS Models");
            createTable(database, "Models");
            database.execSQL("DROP TABLE IF EXISTS Vehicles");
            createTable(database, "Vehicles");
            database.execSQL("DROP TABLE IF EXISTS UpdateTimes");
            createTable(database, "UpdateTimes");
        }
        // UserAlerts is dropped and recreated on every upgrade, whatever the old version.
        database.execSQL("DROP TABLE IF EXISTS UserAlerts");
        createTable(database, "UserAlerts");
        MyLog.v(TAG, "finished onUpgrade");
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        MyLog.v(TAG, "***** onDowngrade *****");
        // A downgrade reuses the upgrade path. Since oldVersion is then greater than newVersion,
        // it always takes the full rebuild branch.
        onUpgrade(database, oldVersion, newVersion);
    }






    //
    //
    //            Protocol Off-Board Storage
    //
    //






    public void saveRawMessage(int messageNumber, List<Integer> message){
        SQLiteDatabase db = getWritableDatabase();


        // The message list is stored as a blob via ServerMessage.toBytes and turned back into
        // integers by getRawMessages.
        ContentValues cv = new ContentValues();
        cv.put("id", messageNumber);
        cv.put("message", ServerMessage.toBytes(message));

        db.insert("RawMessages", null, cv);
    }

    /**
     * A positive number deletes only the message with that id. Zero or a negative number deletes
     * every raw message.
     */
    public void deleteRawMessages(int lastMessage){
        SQLiteDatabase db = getWritableDatabase();

        if (lastMessage > 0) {
            db.delete("RawMessages", "id LIKE ?", new String[]{String.valueOf(lastMessage)});
        }else{
            db.delete("RawMessages", null, null);
        }

    }

    /**
     * Returns an empty list when nothing matches or when the query or column lookup fails, so
     * callers cannot tell the two apart.
     */
    public List<List<Integer>> getRawMessages(int messageNumber) {
        final List<List<Integer>> rawMessages = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            String allColumns[] = {"message"};
            Cursor cursor = db.query("RawMessages",
                    allColumns,
                    "id = ?",
                    new String[]{messageNumber + ""},
                    null,
                    null,
                    null  );

            try {

                while (cursor.moveToNext()) {
                    // getColumnIndexOrThrow raises IllegalArgumentException if the column is
                    // missing. This is caught below, and the cursor is still closed.
                    byte[] blob = cursor.getBlob(cursor.getColumnIndexOrThrow("message"));
                    List<Integer> integers = ServerMessage.toIntegers(blob);
                    rawMessages.add(integers);
                }
            }catch (IllegalArgumentException e){
                MyLog.w(TAG, "getRawMessages(" + messageNumber + ") cursor error", e);
            }finally {
                cursor.close();
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "getRawMessages(" + messageNumber + ") database error", e);
        }

        return rawMessages;
    }



    //
    //
    //            Account Info
    //
    //






    public void saveLogin(int userID, String authToken) throws SQLException {
        MyLog.v(TAG, "saveLogin(" + userID + ", " + (authToken != null ? "<token>" : "null") + ")");

        // This throws only when both the user id is 0 and the token is null. A zero id with a
        // token, or a token of null with a non-zero id, is still saved.
        if (userID == 0 && authToken == null){
            throw new NullPointerException("Can't saveLogin with null userID or authToken");
        }

        // Clearing first means at most one login row exists, and it also wipes every stored device
        // encryption key.
        clearLogin();

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("user_id", userID);
        cv.put("auth_token", authToken);

        if (db.insertWithOnConflict("AuthTokens", null, cv, SQLiteDatabase.CONFLICT_REPLACE) < 0){
            MyLog.w(TAG, "saveLogin failed, userID " + userID);
        }
    }


    /**
     * Besides deleting saved logins, this empties pendingIds and blanks the key of every device
     * row.
     */
    public void clearLogin() throws SQLException {
        MyLog.v(TAG, "clearLogin()");

        pendingIds.clear();

        SQLiteDatabase db = getWritableDatabase();
        db.delete("AuthTokens", null, null);

        // wipe the stored device encryption keys
        ContentValues cv = new ContentValues();
        // Keys are set to a zero-length blob rather than deleted, so getEncryptionKey then returns
        // an empty array instead of null for known devices.
        cv.put("encryption_key", new byte[0]);
        logValues(cv);
        db.update("DeviceInfo", cv, null, null);
        cv.clear();
    }

    /**
     * Only the first row with a non-null token is read. Returns null when none is saved or on a
     * database or column error.
     */
    public AuthToken getAuthToken() {
        AuthToken authToken = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String[] allColumns = {"user_id", "auth_token"};
            Cursor cursor = db.query("AuthTokens",
                    allColumns,
                    "auth_token IS NOT NULL",
                    null,
                    null,
                    null,
                    null    );

            try {
                if (cursor.moveToNext()){
                    authToken = new AuthToken();
                    authToken.index = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
                    authToken.label = cursor.getString(cursor.getColumnIndexOrThrow("auth_token"));
                } else {
                    MyLog.d(TAG, "getAuthToken: None saved.");
                }

            }catch (IllegalArgumentException e){
                MyLog.w(TAG, "getAuthToken cursor error", e);
            } finally{
                cursor.close();
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "getAuthToken database error", e);
        }

        return authToken;
    }

    /**
     * Returns null when the serial has no row or the query fails. It returns an empty array after
     * clearLogin.
     */
    public byte[] getEncryptionKey(int obdSerial) {
        byte[] encryptionKey = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String[] allColumns = {
                    "encryption_key",
            };
            Cursor cursor = db.query("DeviceInfo",
                    allColumns,
                    "obd_serial = ?",
                    new String[]{obdSerial+""},
                    null,
                    null,
                    null    );

            try {

                if (cursor.moveToNext()) {
                    encryptionKey = cursor.getBlob(cursor.getColumnIndexOrThrow("encryption_key"));
                }


            } catch (IllegalArgumentException e) {
                MyLog.w(TAG, "getEncryptionKey(" + obdSerial + ") cursor error", e);
            }finally {
                cursor.close();
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "getEncryptionKey(" + obdSerial + ") database error", e);
        }

        return encryptionKey;
    }

    //
    //
    // Device Information
    //
    //
    //



    public void saveDevice(VoyoDevice device){
        // Device users are written before the device row, in their own transaction, so they can be
        // stored even if the DeviceInfo insert then fails. A null device writes nothing.
        try {
            SQLiteDatabase db = getWritableDatabase();

            if (device != null) {
                int obdSerial = device.getDeviceSerialNumber();

                saveDeviceUsers(device.getUserControls(), obdSerial);

                ContentValues cv = new ContentValues();
                cv.put("obd_serial",       obdSerial);
                cv.put("encryption_key",   device.getEncryptionKey());
                cv.put("name",             device.getName());
                cv.put("image_id",         device.getAvatarImageId());
                cv.put("registration_key", device.getDeviceRegistrationKey());
                cv.put("hardware_version", device.getDeviceHardware());
                cv.put("firmware_version", device.getDeviceFirmware());
                cv.put("last_user_id",     device.getLastUserId());
                // Boxed as Long so ContentValues stores it as an integer column value.
                cv.put("last_trip_id",     Long.valueOf(device.getLastTripId()));
                logValues(cv);


                MyLog.v(TAG, "Received Device Info: " + cv.toString());

                // CONFLICT_REPLACE overwrites an existing row for the same key instead of failing.
                // A negative return means the insert did not happen.
                if (db.insertWithOnConflict("DeviceInfo", null, cv, SQLiteDatabase.CONFLICT_REPLACE) < 0){
                    MyLog.w(TAG, "Storing " + device + " failed");
                }



            }

        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Voyo Device!", e);
        }
    }

    public DeviceUserControls getDeviceUsers(int obdSerial){

        DeviceUserControls doh = new DeviceUserControls();
        try {
            SQLiteDatabase db = getReadableDatabase();
            String allColumns[] = {
                    "user_id",
                    "permission",
            };
            Cursor cursor = db.query("DeviceUsers",
                    allColumns,
                    "obd_serial = ?",
                    new String[]{String.valueOf(obdSerial)},
                    null,
                    null,
                    null    );

            try {

                // Each row grants one permission to one user. The user object comes from
                // getOrCreateUser, so a row for an unknown id creates that user.
                while (cursor.moveToNext()) {

                    int userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
                    Permission permission = Permission.fromInt(cursor.getInt(cursor.getColumnIndexOrThrow("permission")));

                    VoyoUser user = VoyoUser.getOrCreateUser(userId);
                    doh.grantPermission(user, permission);
                }
            }catch (IllegalArgumentException e){
                MyLog.w(TAG, "getDeviceUsers() cursor error", e);
            }finally {
                cursor.close();
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "getDeviceUsers() database error", e);
        }

        // An empty DeviceUserControls is returned when the device has no users or the read fails.
        return doh;

    }

    /**
     * Replaces all user rows for one device. The delete and the inserts run in one transaction, so
     * a failure part way rolls back to the previous set and readers never see a half-written list.
     */
    public void saveDeviceUsers(DeviceUserControls controlPanel, int obdSerial){
        try {

            SQLiteStatement stCP;
            SQLiteStatement stUser;
            SQLiteDatabase db;
            // The two statements are compiled together under the lock, so checking only
            // controlPanelStatement is enough. Later calls reuse them, which is why bindings are
            // cleared after each execute.
            synchronized (this) {

                db = getWritableDatabase();

                // compile the insert and delete statements once
                if (controlPanelStatement == null) {
                    stCP = db.compileStatement(insertSql("DeviceUsers", true, new String[]{"obd_serial", "user_id", "permission"}));
                    controlPanelStatement = stCP;
                    stUser = db.compileStatement(deleteSql("DeviceUsers", new String[]{"obd_serial"}));
                    controllerStatement = stUser;
                }
                stCP = controlPanelStatement;
                stUser = controllerStatement;
            }

            // A null control panel returns only after the statements are ready, and it leaves the
            // existing rows untouched.
            if (controlPanel == null) return;

            db.beginTransaction();

            try {

                // The delete must run before the inserts. Otherwise users who lost access would
                // keep their old rows.
                stUser.bindLong(1, obdSerial);
                stUser.execute();
                stUser.clearBindings();

                for (VoyoUser user : controlPanel.getConnectedUsers()) {
                    int userId = user.getId();

                    stCP.bindLong(1, obdSerial);
                    stCP.bindLong(2, userId);
                    // Parameter order follows the column list in the compiled insert: obd_serial,
                    // user_id, permission.
                    stCP.bindLong(3, controlPanel.getPermission(userId).getInt());
                    stCP.execute();
                    stCP.clearBindings();
                }
                db.setTransactionSuccessful();
            }finally {
                db.endTransaction();
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Device Users!", e);
        }
    }


}
