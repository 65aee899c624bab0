/*
 * Keeps the app's local SQLite store: devices and the users linked to them, the saved login and
 * account profile, trips with their points and aggregates, alerts, emergency contacts, vehicle
 * catalog data, diagnostic scans and raw protocol messages, plus JPEG images kept as files.
 * initialize builds one shared helper and getInstance returns it; SQLiteOpenHelper runs onCreate,
 * onUpgrade or onDowngrade on the first database open, and each of these builds tables through
 * createTable. Many writes use compiled statements that are built lazily under the instance lock,
 * cached in public fields and reused, with clearBindings after each execute. Restoring a login
 * walks the tables in order: the saved token, the account row, settings, linked users, device
 * links and open requests (both of which queue serials in pendingIds), then loadDevices, which
 * reads and clears pendingIds. Most methods catch SQLException, log it and return an empty,
 * default, zero or null result instead of throwing.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.SparseArray;
import android.util.SparseLongArray;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import galsavan.voyolibrary.AlertInfo;
import galsavan.voyolibrary.DeviceUserControls;
import galsavan.voyolibrary.DiagnosticController;
import galsavan.voyolibrary.DiagnosticInfo;
import galsavan.voyolibrary.DrivingAggregate;
import galsavan.voyolibrary.EmergencyContact;
import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Enumerations.PrivacySetting;
import galsavan.voyolibrary.Enumerations.RequestStatus;
import galsavan.voyolibrary.Enumerations.RequestType;
import galsavan.voyolibrary.Helpers.AESHelper;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.LocationCoordinate;
import galsavan.voyolibrary.Server.ServerMessage;
import galsavan.voyolibrary.TripInformation;
import galsavan.voyolibrary.UserRequest;
import galsavan.voyolibrary.VoyoDevice;
import galsavan.voyolibrary.VoyoScanPro;
import galsavan.voyolibrary.VoyoTerms;
import galsavan.voyolibrary.VoyoUser;
import galsavan.voyolibrary.VoyoUserAccount;

// SQLite helper that stores the app's devices, device users, login tokens and raw messages.
public class DeviceDatabase extends SQLiteOpenHelper {

    // Saved login: user id and auth token.
    public class AuthToken {
        /**
         * Id of the account the token belongs to; loadUserAccount uses it as the AccountInfo row
         * key, and restoreSession receives it when that row is missing.
         */
        public int userId;
        /**
         * Token text from the auth_token column; getAuthToken only returns rows where this column
         * is not null, so a returned AuthToken never carries a null token from storage.
         */
        public String token;

        /**
         * Leaves userId at 0 and token at null; getAuthToken fills both fields from the first
         * matching row right after creating the object.
         */
        public AuthToken() {}
    }

    public static final String TAG = DeviceDatabase.class.getSimpleName();

    /**
     * Set by the first initialize call and returned by every later initialize and getInstance
     * call; getInstance throws while it is still null.
     */
    public static DeviceDatabase instance = null;

    /**
     * Columns read by getTripsByIds and getTripInformation. readTripInformation looks each one up
     * by name with getColumnIndexOrThrow, so a column it reads must stay in this array or the read
     * throws IllegalArgumentException. fuel_economy is selected but not read back;
     * readTripInformation recomputes it.
     */
    public static final String[] TRIP_COLUMNS = {"id", "obd_serial", "start_time", "end_time", "duration", "distance_driven",
            "fuel_used", "fuel_economy", "stop_time", "idle_time", "fuel_saved", "co2_saved", "point_total",
            "valid_gps", "start_stop", "alert_count", "user_id"};
    /**
     * Column list shared by getAlert, getAlertsByAggregate and getAlertsByTrip; readAlertInfo
     * reads every one of these names, and storeAlert and storeAlertBundle write the same columns
     * in the same order.
     */
    public static final String[] ALERT_COLUMNS = {"id", "obd_serial", "vehicle_id", "type", "severity", "icon", "start_time",
            "end_time", "latitude", "longitude", "active", "trip_id", "name", "message", "detail"};

    /**
     * App-private files directory taken from the context at construction; getImageFile builds
     * every image path inside it.
     */
    public final File filesDir;
    /**
     * Device serials waiting to be loaded. getUserDevices and getUserRequests add to it,
     * loadDevices turns it into an IN list and then clears it, and clearLogin empties it. Being a
     * set, a serial found both as a link and in a request is loaded once.
     */
    public HashSet<Long> pendingIds = new HashSet<>();
    /**
     * Task queue built in the constructor around this helper; store appends to it and remove puts
     * a task at its front.
     */
    public final DatabaseWorker worker;

    // Android ID and client ID as bytes
    public final byte[] encryptionKey;
    public final byte[] keyBytes;

    /**
     * Compiled on the first saveDeviceUsers call together with the delete statement below, inside
     * one locked block, and reused for every later call.
     */
    public SQLiteStatement insertDeviceUserStatement;
    /**
     * DELETE FROM DeviceUsers WHERE obd_serial = ?; bound with the device serial as its only
     * argument before each rewrite of that device's user list.
     */
    public SQLiteStatement deleteDeviceUsersStatement;

    /**
     * Synchronized so two threads calling it at once cannot both see null and build two helpers.
     * After the first call the context and clientKey arguments are ignored and the existing helper
     * comes back unchanged.
     */
    public static synchronized DeviceDatabase initialize(Context context, String clientKey){
        if (instance == null)
            instance =  new DeviceDatabase(context, clientKey);
        return instance;
    }

    public DeviceDatabase(Context context, String clientId){
        // File voyo.db, default cursor factory, schema version 57. No database is opened here:
        // SQLiteOpenHelper opens it, and runs onCreate, onUpgrade or onDowngrade, on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, "voyo.db", null, 57);

        // Both key arrays are final, so the constructor either assigns both or throws. An
        // IndexOutOfBoundsException from AESHelper.toByte on either input is turned into
        // IllegalArgumentException, and no instance is returned.
        try {
            encryptionKey = AESHelper.toByte(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            keyBytes = AESHelper.toByte(clientId);
        }catch (java.lang.IndexOutOfBoundsException ioob){
            throw new IllegalArgumentException("Invalid hex character in either clientID or androidID");
        }
        MyLog.v(TAG, "Got Android ID");

        // Read once here; later image reads and writes use this stored directory rather than
        // asking a context again.
        filesDir = context.getFilesDir();

        // The worker gets the helper itself; it is built last, after every final field above has
        // its value.
        worker = new DatabaseWorker(this);
    }

    /**
     * Returns the shared helper. Throws IllegalStateException until initialize has run once, so
     * code that has no context relies on initialize having been called earlier.
     */
    public static synchronized DeviceDatabase getInstance(){
        if (instance == null)
            throw new IllegalStateException("Attempting to call VoyoDatabase.getInstance() before it has been initialized");
        return instance;
    }

    // Joins the items' string forms with commas.
    public static <T> String join(Iterable<T> items) {
        // Each item's toString is appended as is, with no quoting. For [4, 9, 12] the result is
        // 4,9,12; an empty iterable gives an empty string and a null item throws
        // NullPointerException. Callers splice the result into IN (...) clauses of numeric ids.
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            // The comma goes in front of every item except the first, so the result never starts
            // or ends with a comma.
            if (!first) {
                builder.append(",");
            }
            first = false;
            builder.append(item.toString());
        }
        return builder.toString();
    }

    /**
     * Tasks are queued at the back and handled by the DatabaseWorker.
     */
    public void store(Visitable task){
        // Appended at the back, so this task runs after every task already queued.
        worker.enqueue(task);
    }
    /**
     * Queued at the front through enqueueFirst, so a removal is handled before stores that are
     * still waiting.
     */
    public void remove(Visitable task) {
        worker.enqueueFirst(task);
    }




    //
    //
    //            Set up the database!
    //
    //






    @Override
    public void onCreate(SQLiteDatabase database) {
        // Builds all 31 tables, one createTable call per name. The foreign keys in later tables
        // name earlier ones, but SQLite does not check that a referenced table exists when a table
        // is created, so the order here is not what makes creation succeed.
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

    /**
     * Called by SQLiteOpenHelper when the stored version differs from 57 upward, and by
     * onDowngrade for the other direction. A full rebuild runs only for stored versions below 49
     * or above the new one; UserAlerts is rebuilt for every version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        MyLog.v(TAG, "onUpgrade: " + oldVersion + " => " + newVersion);
        // Example: 48 to 57 takes this branch and 50 to 57 skips it. The branch drops and
        // recreates 23 tables empty. AuthTokens and the six ScanPro tables are not dropped or
        // created in this method at all.
        if (oldVersion < 49 || oldVersion > newVersion){

            // Each table is dropped before it is recreated, so every local row in it is lost on
            // this path.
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
            // Dropping a table also drops its indexes. That matters for the tables with unique
            // indexes, because createTable builds those with plain CREATE UNIQUE INDEX, which
            // throws if an index of the same name still exists.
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
        // Outside the branch, so UserAlerts is emptied on every upgrade and downgrade, including
        // from 49 to 56; dropping it first also removes user_alerts_index before createTable
        // builds it again.
        database.execSQL("DROP TABLE IF EXISTS UserAlerts");
        createTable(database, "UserAlerts");
        MyLog.v(TAG, "finished onUpgrade");
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        MyLog.v(TAG, "***** onDowngrade *****");
        // Passing the versions on unchanged makes oldVersion greater than newVersion inside
        // onUpgrade, so a downgrade always takes the full rebuild branch.
        onUpgrade(database, oldVersion, newVersion);
    }






    //
    //
    //            Protocol Off-Board Storage
    //
    //






    public void saveRawMessage(int messageNumber, List<Integer> message){
        SQLiteDatabase db = getWritableDatabase();


        ContentValues cv = new ContentValues();
        // messageNumber becomes the id key that getRawMessages and deleteRawMessages look up.
        // RawMessages has no unique constraint on id, so saving the same number twice keeps both
        // rows and getRawMessages then returns both.
        cv.put("id", messageNumber);
        // Stored as a BLOB made by ServerMessage.toBytes; getRawMessages decodes it with
        // ServerMessage.toIntegers.
        cv.put("message", ServerMessage.toBytes(message));

        // insert reports a failed row by returning -1 instead of throwing.
        db.insert("RawMessages", null, cv);
    }

    /**
     * A positive lastMessage deletes only rows saved under that number; 0 or a negative value
     * clears the whole table.
     */
    public void deleteRawMessages(int lastMessage){
        SQLiteDatabase db = getWritableDatabase();

        if (lastMessage > 0) {
            // LIKE with no wildcard compares text forms, so for plain integers it acts as
            // equality: 12 matches id 12 but not 112.
            db.delete("RawMessages", "id LIKE ?", new String[]{String.valueOf(lastMessage)});
        }else{
            db.delete("RawMessages", null, null);
        }

    }

    /**
     * Returns every message stored under messageNumber, decoded back to integer lists in cursor
     * order. The list is empty when nothing matches, and stays partial or empty on a column or
     * database error, which is only logged.
     */
    public List<List<Integer>> getRawMessages(int messageNumber) {
        final List<List<Integer>> rawMessages = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            String allColumns[] = {"message"};
            // The number is bound as text; the id column has INTEGER affinity, so SQLite converts
            // the text before comparing and "7" matches the stored 7.
            Cursor cursor = db.query("RawMessages",
                    allColumns,
                    "id = ?",
                    new String[]{messageNumber + ""},
                    null,
                    null,
                    null  );

            try {

                while (cursor.moveToNext()) {
                    byte[] blob = cursor.getBlob(cursor.getColumnIndexOrThrow("message"));
                    List<Integer> integers = ServerMessage.toIntegers(blob);
                    rawMessages.add(integers);
                }
            }catch (IllegalArgumentException e){
                // Reached when getColumnIndexOrThrow cannot find the message column; messages
                // decoded before the error stay in the result.
                MyLog.w(TAG, "getRawMessages(" + messageNumber + ") cursor error", e);
            }finally {
                // Closed in finally so the cursor is released whether or not a column error
                // occurred.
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
        // The token itself is never written to the log, only whether one was given.
        MyLog.v(TAG, "saveLogin(" + userID + ", " + (authToken != null ? "<token>" : "null") + ")");

        // Throws only when the id is 0 and the token is null together; a zero id with a token, or
        // an id without a token, goes on to be saved.
        if (userID == 0 && authToken == null){
            throw new NullPointerException("Can't saveLogin with null userID or authToken");
        }

        // Clearing first deletes every earlier token, blanks every stored device key and empties
        // pendingIds, so the new login starts with no device keys and no queued serials.
        clearLogin();

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("user_id", userID);
        cv.put("auth_token", authToken);

        // CONFLICT_REPLACE on the user_id primary key; since the table was just emptied, this
        // leaves exactly one row when the insert succeeds. A result below 0 means no row was
        // written and is only logged.
        if (db.insertWithOnConflict("AuthTokens", null, cv, SQLiteDatabase.CONFLICT_REPLACE) < 0){
            MyLog.w(TAG, "saveLogin failed, userID " + userID);
        }
    }


    public void clearLogin() throws SQLException {
        // Removes every saved token, empties pendingIds and blanks the key of every stored device.
        // The DeviceInfo rows themselves are kept, so names and versions survive a logout.
        MyLog.v(TAG, "clearLogin()");

        // Drops serials queued for an earlier account so the next loadDevices cannot load them for
        // a new one.
        pendingIds.clear();

        SQLiteDatabase db = getWritableDatabase();
        db.delete("AuthTokens", null, null);

        // wipe the stored device encryption keys
        ContentValues cv = new ContentValues();
        // An empty blob, not NULL, is written into every device row.
        cv.put("encryption_key", new byte[0]);
        logValues(cv);
        // No where clause, so every DeviceInfo row is updated.
        db.update("DeviceInfo", cv, null, null);
        cv.clear();
    }

    /**
     * Returns the first saved login with a non-null token, or null when none is saved or the read
     * fails. saveLogin leaves at most one row, so the first row is the only one.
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
                // On a new cursor moveToNext goes to the first row; with no rows it returns false
                // and the null result is kept.
                if (cursor.moveToNext()){
                    authToken = new AuthToken();
                    authToken.userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
                    authToken.token = cursor.getString(cursor.getColumnIndexOrThrow("auth_token"));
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
     * Returns the stored key blob for one device, or null when the device has no row or the read
     * fails; after clearLogin the stored value is the empty blob written there.
     */
    public byte[] getEncryptionKey(int obdSerial) {
        byte[] encryptionKey = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String[] allColumns = {
                    "encryption_key",
            };
            // obd_serial is the DeviceInfo primary key, so at most one row matches.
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
        // Writes the device's user links first and then its DeviceInfo row. A null device writes
        // nothing, though the database is still opened.
        try {
            SQLiteDatabase db = getWritableDatabase();

            if (device != null) {
                int obdSerial = device.getDeviceSerialNumber();

                // saveDeviceUsers runs its own transaction and catches its own SQL errors, so a
                // failure there does not stop the DeviceInfo write below.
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
                // Long.valueOf picks the put(String, Long) overload, so the id is stored as a
                // 64-bit integer.
                cv.put("last_trip_id",     Long.valueOf(device.getLastTripId()));
                logValues(cv);


                MyLog.v(TAG, "Received Device Info: " + cv.toString());

                // CONFLICT_REPLACE on the obd_serial primary key deletes any existing row for the
                // device and inserts this one. Every DeviceInfo column is set above, so the new
                // row carries a value for each of them.
                if (db.insertWithOnConflict("DeviceInfo", null, cv, SQLiteDatabase.CONFLICT_REPLACE) < 0){
                    MyLog.w(TAG, "Storing " + device + " failed");
                }



            }

        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Voyo Device!", e);
        }
    }

    /**
     * Builds a permission set for one device from its DeviceUsers rows, creating or reusing the
     * shared VoyoUser for each user id. An unknown device gives an empty controls object, never
     * null.
     */
    public DeviceUserControls getDeviceUsers(int obdSerial){

        DeviceUserControls userControls = new DeviceUserControls();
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

                while (cursor.moveToNext()) {

                    int userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
                    // Stored as the int from Permission.getInt; fromInt maps it back to the enum.
                    Permission permission = Permission.fromInt(cursor.getInt(cursor.getColumnIndexOrThrow("permission")));

                    VoyoUser user = VoyoUser.getOrCreateUser(userId);
                    userControls.grantPermission(user, permission);
                }
            }catch (IllegalArgumentException e){
                MyLog.w(TAG, "getDeviceUsers() cursor error", e);
            }finally {
                cursor.close();
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "getDeviceUsers() database error", e);
        }

        return userControls;

    }

    /**
     * Replaces all user rows of one device: deletes them and inserts one row per connected user,
     * inside one transaction. A null userControls compiles the statements and returns without
     * changing any row.
     */
    public void saveDeviceUsers(DeviceUserControls userControls, int obdSerial){
        try {

            SQLiteStatement insertUser;
            SQLiteStatement deleteUsers;
            SQLiteDatabase db;
            // The two statements are compiled together under the lock, so checking only
            // insertDeviceUserStatement is enough. Later calls reuse them, which is why bindings are
            // cleared after each execute.
            synchronized (this) {

                db = getWritableDatabase();

                // compile the insert and delete statements once
                if (insertDeviceUserStatement == null) {
                    // INSERT OR REPLACE against the UNIQUE (obd_serial, user_id) constraint, so a
                    // user listed twice for a device keeps only the permission bound last.
                    insertUser = db.compileStatement(insertSql("DeviceUsers", true, new String[]{"obd_serial", "user_id", "permission"}));
                    insertDeviceUserStatement = insertUser;
                    // deleteSql gives DELETE FROM DeviceUsers WHERE obd_serial = ?, removing every
                    // link of the device before the new list is written.
                    deleteUsers = db.compileStatement(deleteSql("DeviceUsers", new String[]{"obd_serial"}));
                    deleteDeviceUsersStatement = deleteUsers;
                }
                insertUser = insertDeviceUserStatement;
                deleteUsers = deleteDeviceUsersStatement;
            }

            // A null userControls returns only after the statements are ready, and it leaves the
            // existing rows untouched.
            if (userControls == null) return;

            db.beginTransaction();

            try {

                // Bind positions start at 1, so the serial fills the single placeholder.
                deleteUsers.bindLong(1, obdSerial);
                deleteUsers.execute();
                deleteUsers.clearBindings();

                for (VoyoUser user : userControls.getConnectedUsers()) {
                    int userId = user.getId();

                    insertUser.bindLong(1, obdSerial);
                    insertUser.bindLong(2, userId);
                    insertUser.bindLong(3, userControls.getPermission(userId).getInt());
                    insertUser.execute();
                    insertUser.clearBindings();
                }
                db.setTransactionSuccessful();
            }finally {
                // endTransaction commits only when setTransactionSuccessful has run. An exception
                // in the loop rolls back the delete as well, so the device keeps its earlier user
                // rows.
                db.endTransaction();
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Device Users!", e);
        }
    }





    //Statements for common commands
    public SQLiteStatement completeTripStatement;
    /**
     * userAlertStatement is shared by storeAlert and storeAlertBundle; alertStatement2 is the
     * Alerts insert compiled and used only by storeAlert.
     */
    public SQLiteStatement userAlertStatement, alertStatement2;
    /**
     * Compiled the first time updateLastDevice or updateLastUser runs, under the instance lock.
     */
    public SQLiteStatement updateLastDeviceStatement, updateLastUserStatement;
    /**
     * Compiled in storeTripBundle together with the Trips REPLACE and used there for both the
     * aggregate links and the point records of a bundle.
     */
    public SQLiteStatement replaceTripAggregateStatement;

    /**
     * Writes the user's last device and last trip into their AccountInfo row. A null user is
     * ignored; when no account row has the user's id nothing is written and only a warning is
     * logged, since an UPDATE never inserts.
     */
    public void updateLastDevice(VoyoUser user) {
        if(user == null) return;
        try {
            long userId = user.getId();
            long lastDeviceId = user.getLastDeviceId();
            long lastTripId = user.getLastTripId();
            SQLiteDatabase database;
            // The lazy compile runs under the instance lock so that two threads cannot both see
            // null and compile the shared statement twice. The binding and execution below hold
            // the statement's own lock, so two calls cannot mix their values.
            synchronized (DeviceDatabase.this) {
                database = this.getWritableDatabase();
                if (updateLastDeviceStatement == null) {
                    // updateSql gives UPDATE AccountInfo SET last_device = ?, last_trip_id = ?
                    // WHERE id = ?, so positions 1 and 2 take the values and 3 takes the user id.
                    String sql = updateSql("AccountInfo", "id", new String[]{"last_device", "last_trip_id"});
                    updateLastDeviceStatement = database.compileStatement(sql);
                }
            }

            final int count;
            synchronized (updateLastDeviceStatement) {
                updateLastDeviceStatement.bindLong(1, lastDeviceId);
                updateLastDeviceStatement.bindLong(2, lastTripId);
                updateLastDeviceStatement.bindLong(3, userId);
                // executeUpdateDelete returns the number of changed rows; 0 means no AccountInfo
                // row has this id.
                count = updateLastDeviceStatement.executeUpdateDelete();
                updateLastDeviceStatement.clearBindings();
            }
            if (count == 0) {
                MyLog.w(TAG, "Failed update last device! UserID=" + userId);
            }
        } catch (SQLException ex) {
            MyLog.w(TAG, "Error Storing User Last Device!", ex);
        }
    }

    /**
     * Writes the device's last user and last trip into its DeviceInfo row, keyed by the device
     * serial. deleteTrip calls it after changing the device object, so the values read here are
     * the updated ones.
     */
    public void updateLastUser(VoyoDevice device) {
        try {
            long deviceId = device.getDeviceSerialNumber();
            long lastUserId = device.getLastUserId();
            long lastTripId = device.getLastTripId();
            SQLiteDatabase database;
            synchronized (this) {
                database = this.getWritableDatabase();
                if (updateLastUserStatement == null) {
                    String sql = updateSql("DeviceInfo", "obd_serial",
                            new String[]{"last_user_id", "last_trip_id"});
                    updateLastUserStatement = database.compileStatement(sql);
                }
            }

            // The order is the two new values first, then obd_serial as the key, matching the
            // column array given to updateSql above. The statement's own lock keeps two calls
            // from mixing their values.
            final int count;
            synchronized (updateLastUserStatement) {
                updateLastUserStatement.bindLong(1, lastUserId);
                updateLastUserStatement.bindLong(2, lastTripId);
                updateLastUserStatement.bindLong(3, deviceId);
                count = updateLastUserStatement.executeUpdateDelete();
                updateLastUserStatement.clearBindings();
            }
            // 0 means the device has no DeviceInfo row; the update does not create one.
            if (count == 0)
                MyLog.w(TAG, "Failed update last user! " + device + " user " + lastUserId);
        } catch (SQLException ex) {
            MyLog.w(TAG, "Error Storing Last User!", ex);
        }
    }

    public DeviceSettings getDeviceSettings(int deviceId) {
        // A settings object for the id is always returned. When no row exists or the read fails it
        // keeps whatever values the DeviceSettings constructor gave it.
        final DeviceSettings settings = new DeviceSettings(deviceId);
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            // Names must match createTable case 2, including the schedueled spelling;
            // getColumnIndexOrThrow throws IllegalArgumentException for an unknown name, and this
            // method only catches SQLException.
            String[] columns = {
                    "auto_key_allowed", "key_driver_door",
                    "lock_unlock", "immobilizer",
                    "schedueled_immobilizer", "stop_park",
                    "start_stop", "proximity_mobilize",
                    "privacy_setting", "auto_stop_time"
            };
            String selection = "obd_serial = ?";
            String[] selectionArgs = {String.valueOf(deviceId)};
            Cursor cursor = database.query("DeviceSettings", columns, selection, selectionArgs,
                    null, null, null);
            if (cursor.moveToNext()) {
                // Flags are stored as integers; any value above 0 reads as true, and NULL reads as
                // 0, so false.
                settings.setAutoKeyAllowed(cursor.getInt(cursor.getColumnIndexOrThrow("auto_key_allowed")) > 0);
                settings.setKeyDriverDoor(cursor.getInt(cursor.getColumnIndexOrThrow("key_driver_door")) > 0);
                settings.setLockUnlockEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("lock_unlock")) > 0);
                settings.setImmobilizerEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("immobilizer")) > 0);
                settings.setScheduledImmobilizerEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("schedueled_immobilizer")) > 0);
                settings.setStopAtPark(cursor.getInt(cursor.getColumnIndexOrThrow("stop_park")) > 0);
                settings.setStartStop(cursor.getInt(cursor.getColumnIndexOrThrow("start_stop")) > 0);
                settings.setProximityMobilize(cursor.getInt(cursor.getColumnIndexOrThrow("proximity_mobilize")) > 0);
                // Holds the id that storeDeviceSettings wrote through getPrivacy().getID();
                // PrivacySetting.fromID maps it back.
                settings.setPrivacy(PrivacySetting.fromID(cursor.getInt(cursor.getColumnIndexOrThrow("privacy_setting"))));
                settings.setAutoStopTime(cursor.getInt(cursor.getColumnIndexOrThrow("auto_stop_time")));
            } else {
                MyLog.d(TAG, "getDeviceSettings: No settings found for OBD " + deviceId);
            }
            cursor.close();
        } catch (SQLException ex) {
            MyLog.w(TAG, "getDeviceSettings: database error", ex);
        }
        return settings;
    }

    public void storeDeviceSettings(DeviceSettings settings) {
        // Writes one DeviceSettings row per obd serial, replacing any earlier row for that serial.
        // A null settings object writes nothing.
        final String function = "storeDeviceSettings";
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            if (settings != null) {
                int obdSerial = settings.getObdSerial();
                ContentValues values = new ContentValues();
                values.put("obd_serial", obdSerial);
                // ContentValues binds a Boolean as 1 or 0, which the greater-than-0 test in
                // getDeviceSettings reads back as true or false.
                values.put("auto_key_allowed", settings.getAutoKeyAllowed());
                values.put("key_driver_door", settings.getKeyDriverDoor());
                values.put("lock_unlock", settings.getLockUnlockEnabled());
                values.put("immobilizer", settings.getImmobilizerEnabled());
                values.put("schedueled_immobilizer", settings.getScheduledImmobilizerEnabled());
                values.put("stop_park", settings.getStopAtPark());
                values.put("start_stop", settings.getStartStop());
                values.put("proximity_mobilize", settings.getProximityMobilize());
                values.put("privacy_setting", settings.getPrivacy().getID());
                values.put("auto_stop_time", settings.getAutoStopTime());
                MyLog.v(TAG, function + "  : autoKeyAllowed is " + settings.getAutoKeyAllowed());
                MyLog.v(TAG, function + "  : lockUnlock is " + settings.getLockUnlockEnabled());

                // CONFLICT_REPLACE on the obd_serial primary key deletes the old row first; the
                // auto_stop column is not in the values, so the new row holds NULL there.
                long id = database.insertWithOnConflict("DeviceSettings", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if (id < 0) MyLog.w(TAG, "Storing obd " + settings.getObdSerial() + " settings failed");
            }
        } catch (SQLException ex) {
            MyLog.w(TAG, "Error Storing Device Settings!", ex);
        }
    }


    /**
     * Returns four flags in a fixed order: auto key, auto trunk, keyless entry available, keyless
     * trunk available. When the device has no row, the defaults are also inserted as its row, so
     * later single-flag updates find one.
     */
    public boolean[] getControlPanelSettings(int obdSerial) {
        MyLog.v(TAG, "GET CONTROL PANEL SETTINGS CALLED!");
        // Defaults true, true, false, false; index i here is the same flag as panelOption i in
        // storeControlPanelSetting.
        boolean[] settings = {true, true, false, false};
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] columns = {
                    "cp_auto_key", "cp_auto_trunk",
                    "keyless_entry_available", "keyless_trunk_available"
            };
            String selection = "obd_serial = ?";
            String[] selectionArgs = {String.valueOf(obdSerial)};
            Cursor query = db.query("ControlPanelSettings", columns, selection, selectionArgs, null, null, null);
            if (query.moveToNext()) {
                settings[0] = query.getInt(query.getColumnIndexOrThrow("cp_auto_key")) > 0;
                settings[1] = query.getInt(query.getColumnIndexOrThrow("cp_auto_trunk")) > 0;
                settings[2] = query.getInt(query.getColumnIndexOrThrow("keyless_entry_available")) > 0;
                settings[3] = query.getInt(query.getColumnIndexOrThrow("keyless_trunk_available")) > 0;
                MyLog.v(TAG, "Got Control Panel options: " + settings[0] + " and " + settings[1]);
            } else {
                MyLog.d(TAG, "getControlPanelSettings: No settings found for OBD " + obdSerial);
                ContentValues values = new ContentValues();
                values.put("obd_serial", obdSerial);
                values.put("cp_auto_key", 1);
                values.put("cp_auto_trunk", 1);
                values.put("keyless_entry_available", 0);
                values.put("keyless_trunk_available", 0);
                // insertOrThrow raises SQLException if the insert fails; the catch below logs it
                // and the default array is still returned.
                db.insertOrThrow("ControlPanelSettings", null, values);
            }

            query.close();
        } catch (SQLException ex) {
            MyLog.w(TAG, "getControlPanelSettings: database error", ex);
        }

        return settings;
    }

    /**
     * Sets one flag chosen by panelOption 0 to 3; any other value is logged and ignored. Updates
     * the device row when present, otherwise inserts a row with only this flag, leaving the other
     * three NULL, which getControlPanelSettings reads as false.
     */
    public void storeControlPanelSetting(int obdSerial, int panelOption, boolean enabled) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            String column;
            switch (panelOption) {
                case 0:
                    column = "cp_auto_key";
                    break;
                case 1:
                    column = "cp_auto_trunk";
                    break;
                case 2:
                    column = "keyless_entry_available";
                    break;
                case 3:
                    column = "keyless_trunk_available";
                    break;
                default:
                    MyLog.v(TAG, "wtf attempting to store invalid control panel setting " + panelOption);
                    return;
            }
            values.put(column, enabled);
            String[] selectionArgs = {String.valueOf(obdSerial)};

            // LIKE with the serial text and no wildcards matches on the text form, so 123 matches
            // only 123.
            int updated = database.update("ControlPanelSettings", values, "obd_serial LIKE ?", selectionArgs);
            if (updated == 0) {
                MyLog.w(TAG, "Updating obd " + obdSerial + " control panel settings failed");
                values.put("obd_serial", obdSerial);
                // Picks the same column as the first switch for each option; the only change is
                // that the Boolean put earlier is overwritten with 1 or 0.
                switch (panelOption) {
                    case 0:
                        column = "cp_auto_key";
                        values.put(column, (enabled ? 1 : 0));
                        break;
                    case 1:
                        column = "cp_auto_trunk";
                        values.put(column, (enabled ? 1 : 0));
                        break;
                    case 2:
                        column = "keyless_entry_available";
                        values.put(column, (enabled ? 1 : 0));
                        break;
                    case 3:
                        column = "keyless_trunk_available";
                        values.put(column, (enabled ? 1 : 0));
                        break;
                    default:
                        MyLog.v(TAG, "wtf attempting to store invalid control panel setting " + panelOption);
                        return;
                }
                database.insertOrThrow("ControlPanelSettings", null, values);
            }

        } catch (SQLException ex) {
            MyLog.w(TAG, "Error Updating Device Control Panel Settings!", ex);
        }
    }

    //Voyo Terms
    public void loadTerms(VoyoTerms terms) {
        // Reads the first stored terms row and passes its id and text to terms.update. A null or
        // empty text, or no row at all, leaves terms unchanged; storeTerms keeps at most one row.
        try {
            int id;
            String termsText;
            SQLiteDatabase database = getReadableDatabase();
            String[] columns = {"id", "terms"};
            Cursor query = database.query("VoyoTermsOld", columns, null, null, null, null, null);
            if (query.moveToNext()) {
                id = query.getInt(query.getColumnIndexOrThrow("id"));
                termsText = query.getString(query.getColumnIndexOrThrow("terms"));
                MyLog.d(TAG, "Found terms ID " + id + " with terms " + (termsText != null ? termsText : "(null)") + " in database");
                if (termsText != null && !termsText.isEmpty())
                    terms.update(id, termsText, true);
            } else {
                MyLog.d(TAG, "No VoyoTerms stored in database");
            }
            query.close();
        } catch (SQLException ex) {
            MyLog.w(TAG, "Error Retrieving VoyoTerms!", ex);
        }

    }

    /**
     * Keeps a single terms row: a null terms or an id of 0 or below is logged and skipped;
     * otherwise the table is cleared and the new row inserted.
     */
    public void storeTerms(VoyoTerms terms) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            if (terms == null || terms.getID() <= 0) {
                MyLog.w(TAG, "Can't storeTerms with VoyoTerms class");
                return;
            }
            // Clearing the whole table first is what keeps it to one row; loadTerms reads only the
            // first row it finds.
            database.delete("VoyoTermsOld", null, null);

            ContentValues values = new ContentValues();
            values.put("id", terms.getID());
            values.put("terms", terms.getTerms());
            database.insertOrThrow("VoyoTermsOld", null, values);

        } catch (SQLException ex) {
            MyLog.w(TAG, "Error Saving VoyoTerms!", ex);
        }
    }


    public boolean loadUserAccount(VoyoUserAccount account) {
        // Restores the signed-in account from local storage. Returns false when no token is saved
        // or on a database error, and true otherwise, including when the token exists but its
        // account row does not.
        try {
            // The token gives the account id and auth token. The AccountInfo row is then looked up
            // by that id.
            AuthToken token = getAuthToken();
            if(token == null) return false;
            SQLiteDatabase database = this.getReadableDatabase();
            String[] columns = {
                    "username", "image_id", "terms_id", "first_name",
                    "last_name", "email", "phone_number"
            };
            String selection = "id = ?";
            String[] selectionArgs = {String.valueOf(token.userId)};
            Cursor query = database.query("AccountInfo", columns, selection, selectionArgs,
                    null, null, null);
            // Only this path loads related data; the other path hands the token on and reads
            // nothing else.
            if (query.moveToNext()) {
                int id = token.userId;
                int imageId = query.getInt(query.getColumnIndexOrThrow("image_id"));
                int termsAccepted = query.getInt(query.getColumnIndexOrThrow("terms_id"));
                String username = query.getString(query.getColumnIndexOrThrow("username"));
                String authToken = token.token;
                String firstName = query.getString(query.getColumnIndexOrThrow("first_name"));
                String lastName = query.getString(query.getColumnIndexOrThrow("last_name"));
                String email = query.getString(query.getColumnIndexOrThrow("email"));
                String phone = query.getString(query.getColumnIndexOrThrow("phone_number"));

                account.login(username, firstName, lastName, email, phone, authToken, id, imageId, termsAccepted);
                // Fills account.settings in place, looking the row up by the user id that object
                // carries.
                loadUserSettings(account.settings);
                // Refreshes every user sharing a device with this account, so the VoyoUser objects
                // exist before device links refer to them.
                loadLinkedUsers(id);
                // getUserDevices queues each linked serial in pendingIds as a side effect, besides
                // returning the links.
                account.receivedLinkedDevices(getUserDevices(id));
                // getUserRequests adds the serial of each open request to pendingIds.
                account.addRequests(getUserRequests(id));
                // Must run after the two calls above: it builds its IN list from pendingIds and
                // then clears the set.
                loadDevices(id);
                account.setEmergencyContacts(getEmergencyContacts(id));

            } else {
                MyLog.i(TAG, "No user account info with ID " + token.userId + ". Will attempt login with auth token.");
                // Without a local account row, only the token and user id are handed on, so
                // the session can be restored remotely.
                account.restoreSession(token.token, token.userId);
            }

            // id is the AccountInfo primary key, so no second row can match; this loop only logs
            // if one ever appears.
            while (query.moveToNext()) {
                String username = query.getString(query.getColumnIndexOrThrow("username"));
                MyLog.w(TAG, "More users logged in! Next one is " + username);
            }
            query.close();
            return true;
        } catch (SQLException ex) {
            MyLog.w(TAG, "getUserAccount database error", ex);
        }
        return false;
    }

    //Convenience
    public String getUsername(int userId) {
        // Returns null when no account row has this id or the read fails.
        String name = null;
        try {
            SQLiteDatabase database = this.getReadableDatabase();

            String[] cols = {"username"};
            String selection = "id = ?";
            String[] args = {String.valueOf(userId)};
            Cursor cursor = database.query("AccountInfo", cols, selection, args, null, null, null);
            if (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndexOrThrow("username"));
            }
            cursor.close();
        } catch (SQLException ex) {
            MyLog.w(TAG, "Error retrieving username for ID!", ex);
        }
        return name;
    }

    //Account
    public void storeUserAccount(VoyoUserAccount account) {
        // Writes the account's profile row: updates any row that matches by id or by username and
        // inserts only when neither matches. A null account is ignored.
        if(account == null) return;
        MyLog.v(TAG, "storeUserAccount: " + account);
        try {
            SQLiteDatabase database = getWritableDatabase();
            String name = account.getName();
            ContentValues values = new ContentValues();

            final int id = account.getId();
            values.put("id", id);
            values.put("username", name);
            // The image_id column is filled from getIconId. loadUserAccount reads it back as
            // imageId.
            values.put("image_id", account.getIconId());
            values.put("terms_id", account.getTermsAccepted());
            values.put("first_name", account.getFirstName());
            values.put("last_name", account.getLastName());
            values.put("email", account.getEmail());
            values.put("phone_number", account.getPhoneNumber());

            logValues(values);

            // Matching by username too lets a row stored under another id be updated, its id then
            // set to this account's id, instead of an insert failing on the UNIQUE username
            // column. LIKE makes the name match case-insensitive for ASCII letters.
            String selection = "id = ? OR username LIKE ?";
            String[] selectionArgs = {
                    String.valueOf(id),
                    name
            };
            int updated = database.update("AccountInfo", values, selection, selectionArgs);
            // insertOrThrow raises SQLException if the insert fails, which the catch below logs.
            if (updated == 0) database.insertOrThrow("AccountInfo", null, values);
        } catch (SQLException ex) {
            MyLog.w(TAG, "Error Storing User Account Info!", ex);
        }
    }

    /**
     * DeviceTrips insert compiled in storeTripInfoStart, pairing a trip id with an obd serial.
     */
    public SQLiteStatement insertDeviceTripStatement;
    /**
     * TripPoints INSERT OR IGNORE compiled by compileTripPointsStatement and shared by storePoint
     * and storePoints.
     */
    public SQLiteStatement tripPointStatement;
    /**
     * Aggregates INSERT OR REPLACE compiled by compileAggregatesStatement and used by
     * storeAggregate.
     */
    public SQLiteStatement aggregateStatement;
    /**
     * AlertToAggregate INSERT OR REPLACE returned by getAlertToAggregateStatement for
     * storeAlertToAggregate.
     */
    public SQLiteStatement aggregateLinkStatement;

    public boolean storePoint(LocationCoordinate coordinate) {
        // Inserts one trip point with INSERT OR IGNORE. A point with a trip id and point index
        // already stored is skipped by the unique index and the method still returns true; false
        // only follows an SQLException.
        try {
            compileTripPointsStatement(getWritableDatabase());
            // Bind order follows the column list in compileTripPointsStatement: trip_id, gps_time,
            // latitude, longitude, point_index, heading.
            this.tripPointStatement.bindLong(1, coordinate.getTripID());
            this.tripPointStatement.bindLong(2, coordinate.getGPSTime());
            this.tripPointStatement.bindDouble(3, coordinate.getLatitude());
            this.tripPointStatement.bindDouble(4, coordinate.getLongitude());
            this.tripPointStatement.bindLong(5, coordinate.getIndex());
            this.tripPointStatement.bindLong(6, coordinate.getHeading());
            this.tripPointStatement.execute();
            this.tripPointStatement.clearBindings();
            return true;
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Trip Point!", e);
            return false;
        }
    }

    public void storePoints(SparseArray<LocationCoordinate> points) {
        // Callers pass at least one point: this log line reads the entry at position 0 before the
        // try block.
        MyLog.v("tripIds", "Beginning Point Bundle write of " + points.size() + " points for trip " + points.valueAt(0).getTripID());
        // Writes the whole batch in one transaction, so either every point is stored or, after an
        // exception, none of them are.
        try {
            SQLiteDatabase database = getWritableDatabase();
            compileTripPointsStatement(database);
            database.beginTransaction();
            try {
                int length = points.size();
                for (int i = 0; i < length; i++) {
                    LocationCoordinate point = points.valueAt(i);
                    this.tripPointStatement.bindLong(1, point.getTripID());
                    this.tripPointStatement.bindLong(2, point.getGPSTime());
                    this.tripPointStatement.bindDouble(3, point.getLatitude());
                    this.tripPointStatement.bindDouble(4, point.getLongitude());
                    this.tripPointStatement.bindLong(5, point.getIndex());
                    this.tripPointStatement.bindLong(6, point.getHeading());
                    this.tripPointStatement.execute();
                    this.tripPointStatement.clearBindings();
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                MyLog.v(TAG, "End of Point Bundle write!");
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Point Bundle!", e);
        }
    }

    public void storeAggregate(DrivingAggregate aggregate) {
        // Inserts one aggregate row, or replaces a row with the same id or with the same agg_type,
        // user_id, creator, start_time and end_time, which the unique index covers. Bind positions
        // 1 to 16 follow the column array in compileAggregatesStatement.
        try {
            compileAggregatesStatement(getWritableDatabase());
            this.aggregateStatement.bindLong(1, aggregate.getId());
            this.aggregateStatement.bindLong(2, aggregate.getUser_id());
            this.aggregateStatement.bindLong(3, aggregate.getCreatorID());
            this.aggregateStatement.bindLong(4, aggregate.getTimeDriven());
            this.aggregateStatement.bindDouble(5, aggregate.getDistanceDriven());
            this.aggregateStatement.bindDouble(6, aggregate.getFuelUsed());
            this.aggregateStatement.bindDouble(7, aggregate.getFuelEconomy());
            this.aggregateStatement.bindLong(8, aggregate.getStoppedTime());
            this.aggregateStatement.bindLong(9, aggregate.getIdleTimeSaved());
            this.aggregateStatement.bindDouble(10, aggregate.getFuelSaved());
            this.aggregateStatement.bindDouble(11, aggregate.getCo2Saved());
            this.aggregateStatement.bindLong(12, aggregate.getStartTime());
            this.aggregateStatement.bindLong(13, aggregate.getEndTime());
            this.aggregateStatement.bindLong(14, aggregate.getNumAlerts());
            this.aggregateStatement.bindLong(15, aggregate.getNumTrips());
            this.aggregateStatement.bindLong(16, aggregate.getTypeId());
            this.aggregateStatement.execute();
            this.aggregateStatement.clearBindings();
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Aggregate!", e);
        }
    }

    public void storeTripToAggregate(TripToAggregate tripToAggregate) {
        // Stores one link with the shared TripToAggregate statement; bindAndInsert binds
        // aggregate, trip and value in that order, then executes.
        try {
            bindAndInsert(getTripToAggregateStatement(getWritableDatabase()), tripToAggregate);
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Trip-To-Aggregate!", e);
        }
    }

    public void storeAlertToAggregate(AlertToAggregate alertToAggregate) {
        // Same as storeTripToAggregate for alerts: the value from the link's getTripID fills the
        // alert_id column of this statement.
        try {
            bindAndInsert(getAlertToAggregateStatement(getWritableDatabase()), alertToAggregate);
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Alert-To-Aggregate!", e);
        }
    }

    public boolean getAggregate(DrivingAggregate aggregate) {
        // Looks up a stored aggregate by the key carried in the aggregate object: type, user,
        // creator and start time. On a hit the stored totals and row id are copied into the object
        // and true is returned; a user id of 0 or below skips the lookup and returns false.
        boolean success = false;
        AggregateKey aggregateRecord = aggregate.getRawAggregate();
        if (aggregateRecord.userId > 0) {
            try {
                // user_id and creator are matched with LIKE on their text forms, which for plain
                // integers works as equality; agg_type and start_time use =.
                Cursor cursor = getReadableDatabase().query("Aggregates", new String[]{"id", "duration", "distance_driven", "fuel_used", "fuel_economy", "stop_time", "idle_time", "fuel_saved", "co2_saved", "start_time", "end_time", "alert_count", "trip_count"}, "agg_type = ? AND user_id LIKE ? AND creator LIKE ? AND start_time = ?", new String[]{String.valueOf(aggregateRecord.type), String.valueOf(aggregateRecord.userId), String.valueOf(aggregateRecord.creatorId), String.valueOf(aggregateRecord.bottomTime)}, null, null, null);
                if (cursor.moveToNext()) {
                    aggregate.updateAggregateTotals(cursor.getLong(cursor.getColumnIndexOrThrow("id")), cursor.getInt(cursor.getColumnIndexOrThrow("duration")), cursor.getDouble(cursor.getColumnIndexOrThrow("distance_driven")), cursor.getDouble(cursor.getColumnIndexOrThrow("fuel_used")), cursor.getDouble(cursor.getColumnIndexOrThrow("fuel_economy")), cursor.getInt(cursor.getColumnIndexOrThrow("stop_time")), cursor.getInt(cursor.getColumnIndexOrThrow("idle_time")), cursor.getDouble(cursor.getColumnIndexOrThrow("fuel_saved")), cursor.getDouble(cursor.getColumnIndexOrThrow("co2_saved")), cursor.getLong(cursor.getColumnIndexOrThrow("start_time")), cursor.getLong(cursor.getColumnIndexOrThrow("end_time")), cursor.getInt(cursor.getColumnIndexOrThrow("alert_count")), cursor.getInt(cursor.getColumnIndexOrThrow("trip_count")));
                    success = true;
                    MyLog.v(TAG, "getAggregate: Found " + aggregate + "\n" + "From " + aggregateRecord);
                } else {
                    MyLog.d(TAG, "getAggregate: None found, leaving empty. " + aggregateRecord);
                }
                cursor.close();
            } catch (SQLException e) {
                MyLog.w(TAG, "getAggregate database error", e);
            }
        }
        return success;
    }

    public Iterable<Long> getTripIdsForAggregate(final long id) {
        // Returns the ids of trips linked to the aggregate that still have a Trips row, since the
        // inner join leaves out links to deleted trips. Returns null, not an empty list, when the
        // query fails.
        Iterable<Long> tripIds = null;
        try {
            SQLiteDatabase database = getReadableDatabase();
            Cursor cursor;
            synchronized (this) {
                cursor = database.query("TripToAggregate INNER JOIN Trips ON TripToAggregate.trip_id=Trips.id", new String[]{"TripToAggregate.trip_id"}, "TripToAggregate.aggregate_id = ?", new String[]{String.valueOf(id)}, null, null, null);
            }
            ArrayList<Long> idTripIds = new ArrayList<>(cursor.getCount());
            tripIds = idTripIds;
            while (cursor.moveToNext()) {
                idTripIds.add(cursor.getLong(cursor.getColumnIndexOrThrow("trip_id")));
            }
            cursor.close();
        } catch (SQLException e) {
            MyLog.w(TAG, "getTripIDsForAggregate database error!", e);
        }
        return tripIds;
    }

    public List<TripInformation> getTripsByIds(List<Long> tripIds) {
        // Loads full trips, with their users, for a list of ids. An empty list returns an empty
        // result without opening the database; ids with no Trips row are left out and the
        // shortfall is logged.
        ArrayList<TripInformation> trips = new ArrayList<>(0);
        if (tripIds.size() < 1) {
            return trips;
        }
        try {
            TripInformation tripInfo;
            SQLiteDatabase database = getReadableDatabase();
            String tripValues = join(tripIds);
            // join turns [5, 8] into 5,8, giving the clause id IN (5,8).
            Cursor cursor = database.query("Trips", TRIP_COLUMNS, "id IN (" + tripValues + ")", null, null, null, null);
            trips = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                tripInfo = new TripInformation();
                readTripInformation(cursor, tripInfo);
                MyLog.v(TAG, "setting tripusers for trip " + tripInfo.getId() + " in getTripsByID");
                setTripUsers(tripInfo);
                trips.add(tripInfo);
            }
            cursor.close();
            // The count check only logs; the result follows cursor order, not the order of
            // tripIds.
            if (trips.size() != tripIds.size()) {
                MyLog.w(TAG, "getTripsByID: only found " + trips.size() + " trips of " + tripIds.size() + ": " + tripValues);
            }
            return trips;
        } catch (SQLException e) {
            MyLog.w(TAG, "getTripInformation database error!", e);
            return trips;
        }
    }

    public LocationCoordinate getPointForTrip(long tripId, int index) {
        // Returns the point at one index of a trip, or null when there is none or the read fails.
        // The unique index on (trip_id, point_index) means at most one row matches.
        LocationCoordinate point = null;
        try {
            Cursor cursor = getReadableDatabase().query("TripPoints", new String[]{"gps_time", "latitude", "longitude", "point_index", "heading"}, "trip_id LIKE ? AND point_index LIKE ?", new String[]{String.valueOf(tripId), String.valueOf(index)}, null, null, null);
            if (cursor.moveToNext()) {
                point = new LocationCoordinate();
                point.setTripID(tripId);
                point.setGpsTime(cursor.getLong(cursor.getColumnIndexOrThrow("gps_time")));
                point.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
                point.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
                point.setIndex(cursor.getInt(cursor.getColumnIndexOrThrow("point_index")));
                point.setHeading(cursor.getInt(cursor.getColumnIndexOrThrow("heading")));
            } else {
                MyLog.v(TAG, "didn't find a point for trip " + tripId + " at index " + index);
            }
            cursor.close();
        } catch (SQLException e) {
            MyLog.v(TAG, "getLastPointForTrip database error!", e);
        }
        return point;
    }

    public SparseArray<LocationCoordinate> getPointsByTrip(long tripId) {
        // Returns every point of a trip keyed by its point_index. Unlike getPointForTrip, the trip
        // id is not set on these points.
        SparseArray<LocationCoordinate> points = new SparseArray<>();
        try {
            Cursor cursor = getReadableDatabase().query("TripPoints", new String[]{"gps_time", "latitude", "longitude", "point_index", "heading"}, "trip_id = ?", new String[]{String.valueOf(tripId)}, null, null, null);
            while (cursor.moveToNext()) {
                LocationCoordinate point = new LocationCoordinate();
                point.setGpsTime(cursor.getLong(cursor.getColumnIndexOrThrow("gps_time")));
                point.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
                point.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
                point.setIndex(cursor.getInt(cursor.getColumnIndexOrThrow("point_index")));
                point.setHeading(cursor.getInt(cursor.getColumnIndexOrThrow("heading")));
                // append is fast when each key is larger than all earlier ones and falls back to a
                // sorted insert otherwise; the query has no ORDER BY, so either path can run.
                points.append(point.getIndex(), point);
            }
            MyLog.v(TAG, "retrieved " + points.size() + " points from database");
            cursor.close();
        } catch (SQLException e) {
            MyLog.v(TAG, "getPointsByTrip database error!", e);
        }
        return points;
    }

    public AggregateKey getAggregateKey(long aggregateId) {
        // Rebuilds the lookup key of a stored aggregate from its row, or returns null. The fourth
        // argument is the upper 32 bits of the aggregate id: for id 0x0000000300000010 it is 3.
        AggregateKey aggregate = null;
        try {
            Cursor cursor = getReadableDatabase().query("Aggregates", new String[]{"user_id", "creator", "start_time"}, "id LIKE ?", new String[]{String.valueOf(aggregateId)}, null, null, null);
            if (cursor.moveToNext()) {
                aggregate = new AggregateKey(cursor.getInt(cursor.getColumnIndexOrThrow("user_id")), cursor.getInt(cursor.getColumnIndexOrThrow("creator")), cursor.getLong(cursor.getColumnIndexOrThrow("start_time")), (int) (aggregateId >> 32));
            }
            cursor.close();
        } catch (SQLException e) {
            MyLog.v(TAG, "getAggregatesByTrip database error!", e);
        }
        return aggregate;
    }

    public void getTripInformation(TripInformation tripInformation) {
        // Fills the given trip from its Trips row and then from its UserTrips rows; if no row has
        // its id the object is left as it was and a warning is logged.
        try {
            Cursor cursor = getReadableDatabase().query("Trips", TRIP_COLUMNS, "id = ?", new String[]{String.valueOf(tripInformation.getId())}, null, null, null);
            if (cursor.moveToNext()) {
                readTripInformation(cursor, tripInformation);
                setTripUsers(tripInformation);
                MyLog.v(TAG, "3rd setting tripusers for trip " + tripInformation.getId() + " in getTripInformation");
            } else {
                MyLog.w(TAG, "No trip found for id " + tripInformation.getId());
            }
            cursor.close();
        } catch (SQLException e) {
            MyLog.w(TAG, "getTripInformation database error!", e);
        }
    }

    public AlertInfo getAlert(long alertId) {
        // Returns the alert with this id built from the Alerts columns only, or null when absent
        // or on error; no per-user data is loaded.
        AlertInfo info = null;
        try {
            Cursor cursor = getReadableDatabase().query("Alerts", ALERT_COLUMNS, "id LIKE ?", new String[]{String.valueOf(alertId)}, null, null, null);
            if (cursor.moveToNext()) {
                info = readAlertInfo(cursor);
            }
            cursor.close();
        } catch (SQLException e) {
            MyLog.v(TAG, "getTripInformation database error!", e);
        }
        return info;
    }

    public void storeAlert(AlertInfo alertInfo) {
        // Writes one alert and its per-user rows in one transaction. Both inserts are OR REPLACE:
        // the Alerts row on its id, and each UserAlerts row on the unique (alert_id, user_id)
        // index.
        try {
            SQLiteDatabase database = getWritableDatabase();
            synchronized (this) {
                if (this.alertStatement2 == null) {
                    this.alertStatement2 = database.compileStatement(insertSql("Alerts", true, new String[]{"id", "obd_serial", "vehicle_id", "type", "severity", "icon", "start_time", "end_time", "latitude", "longitude", "active", "trip_id", "name", "message", "detail"}));
                }
                if (this.userAlertStatement == null) {
                    this.userAlertStatement = database.compileStatement(insertSql("UserAlerts", true, new String[]{"alert_id", "user_id", "present", "permission", "display", "can_view"}));
                }
            }
            database.beginTransaction();
            try {
                long alertId = alertInfo.getId();
                this.alertStatement2.bindLong(1, alertId);
                this.alertStatement2.bindLong(2, alertInfo.getObd_serial());
                // The vehicle_id column is filled from getSequenceNumber; readAlertInfo maps it
                // back through setSequenceNumber.
                this.alertStatement2.bindLong(3, alertInfo.getSequenceNumber());
                this.alertStatement2.bindLong(4, alertInfo.getType().getInt());
                this.alertStatement2.bindLong(5, alertInfo.getSeverity().getInt());
                this.alertStatement2.bindLong(6, alertInfo.getIcon().getInt());
                this.alertStatement2.bindLong(7, alertInfo.getStartEpoch());
                this.alertStatement2.bindLong(8, alertInfo.getEndEpoch());
                this.alertStatement2.bindDouble(9, alertInfo.getLatitude());
                this.alertStatement2.bindDouble(10, alertInfo.getLongitude());
                // The active column holds isDrivingRecord as 1 or 0, read back by
                // setDrivingRecord.
                this.alertStatement2.bindLong(11, alertInfo.isDrivingRecord() ? 1 : 0);
                this.alertStatement2.bindLong(12, alertInfo.getTripId());
                // bindString throws IllegalArgumentException on a null value, which is not caught
                // here, so name, message and detail must be non-null.
                this.alertStatement2.bindString(13, alertInfo.getName());
                this.alertStatement2.bindString(14, alertInfo.getMessage());
                this.alertStatement2.bindString(15, alertInfo.getDetail());
                this.alertStatement2.execute();
                this.alertStatement2.clearBindings();
                for (VoyoUser user : alertInfo.getConnectedUsers()) {
                    int userId = user.getId();
                    this.userAlertStatement.bindLong(1, alertId);
                    this.userAlertStatement.bindLong(2, userId);
                    this.userAlertStatement.bindLong(3, alertInfo.userPresent(userId) ? 1 : 0);
                    this.userAlertStatement.bindLong(4, alertInfo.userPermission(userId).getInt());
                    // display comes from userDisplayed for each user here, whereas
                    // storeAlertBundle writes the alert-wide getDisplayed for every user.
                    this.userAlertStatement.bindLong(5, alertInfo.userDisplayed(userId) ? 1 : 0);
                    this.userAlertStatement.bindLong(6, alertInfo.userCanView(userId) ? 1 : 0);
                    this.userAlertStatement.execute();
                    this.userAlertStatement.clearBindings();
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Alert Info!", e);
        }
    }



    // *********************************************************************************************
    // *********************************************************************************************
    // ***************************************  SUB-CLASSES  ***************************************
    // *********************************************************************************************
    // *********************************************************************************************

    // *********************************************************************************************
    // ********************************************  ALERTS  ***************************************
    // *********************************************************************************************

    public void getAlertsByAggregate(long aggID, HashMap<Integer, AlertInfo> alerts) {
        // Adds to the map each alert linked to aggID that it does not hold yet; entries already in
        // the map are kept as they are. The time taken is measured with elapsedRealtime, which
        // wall-clock changes do not affect.
        MyLog.v(TAG, "getAlertsByAggregate(" + aggID + ")");
        long start = SystemClock.elapsedRealtime();

        try {
            SQLiteDatabase dbRead    = getReadableDatabase();

            Cursor c;
            synchronized (this) {

                String selection = "id NOT IN (?) AND aggregate_id = ?";
                // The first argument is the map's key set rendered as one string, such as "[3, 7]"
                // for keys 3 and 7. Bound as one text value it excludes no id, so the rows of
                // alerts already held are skipped below.
                String[] args = {alerts.keySet().toString(), String.valueOf(aggID)};

                // The inner join keeps only alerts that have an AlertToAggregate row for this
                // aggregate; only the query call runs under the instance lock.
                c = dbRead.query("Alerts INNER JOIN AlertToAggregate ON Alerts.id=AlertToAggregate.alert_id",
                        ALERT_COLUMNS, selection, args, null, null, null);
            }

            // Add each alert to the map
            while (c.moveToNext()) {
                AlertInfo ui = readAlertInfo(c);
                // An alert already held keeps its entry, with the user bits a stored row lacks.
                if (!alerts.containsKey(ui.getId())) alerts.put(ui.getId(), ui);
            }
            c.close();
        } catch (SQLException e) {
            MyLog.v(TAG, "getAlertsByAggregate database error!", e);
        }
        long end = SystemClock.elapsedRealtime() - start;
        MyLog.v(TAG, "getAlertsByAggregate(" + aggID + ") took " + end + " ms");
    }

    public void getAlertsByTrip(long tripID, HashMap<Integer, AlertInfo> alerts) {
        // Same merge as getAlertsByAggregate, but it matches Alerts.trip_id directly, with no join
        // and no lock around the query.
        try {
            SQLiteDatabase dbRead    = getReadableDatabase();
            String selection = "id NOT IN (?) AND trip_id = ?";
            String[] args = {alerts.keySet().toString(), String.valueOf(tripID)};
            Cursor c = dbRead.query("Alerts", ALERT_COLUMNS, selection, args, null, null, null);

            // Add each alert not yet held to the map
            while (c.moveToNext()) {
                AlertInfo ui = readAlertInfo(c);
                if (!alerts.containsKey(ui.getId())) alerts.put(ui.getId(), ui);
            }
            c.close();
        } catch (SQLException e) {
            MyLog.v(TAG, "getAlertsByTrip database error!", e);
        }
    }

    public void deleteAlert(int id) {
        // Deletes only the Alerts row with this id; its UserAlerts and AlertToAggregate rows are
        // separate statements not issued here.
        try {
            SQLiteDatabase dbWrite   = getWritableDatabase();
            String selection    = "id LIKE ?";
            String[] args       = {String.valueOf(id)};
            dbWrite.delete("Alerts", selection, args);
        } catch (SQLException e) {
            MyLog.v(TAG, "Failed to remove alert from database!", e);
        }
    }

    // *********************************************************************************************
    // *****************************************  TRIP POINTS **************************************
    // *********************************************************************************************

    // Returns the most recent trip point stored for the given vehicle (when currentVehicle is true)
    // or for the given user, or null when there is none.
    public LocationCoordinate findLastValidTripWithPoints(boolean currentVehicle, long currID, int numSearches)
    {
        // Only one row is read: both queries sort by trip id and then point index, both
        // descending, with a limit of 1, so the highest point index of the highest trip id is
        // returned.
        LocationCoordinate mLastLocationCoordinate = null;
        Cursor mTripPointsCursor = null;
        try {
            SQLiteDatabase mDatabase = getReadableDatabase();

            //Query
            String mQuery = "TripPoints.trip_id, TripPoints.gps_time, TripPoints.latitude, TripPoints.longitude, TripPoints.point_index, TripPoints.heading";
            String joinquery = "TripPoints INNER JOIN DeviceTrips ON TripPoints.trip_id=DeviceTrips.trip_id";
            String joinselection = "DeviceTrips.obd_serial LIKE ?";


            String joinquery2 = "TripPoints INNER JOIN UserTrips ON TripPoints.trip_id=UserTrips.trip_id";
            String userselection = "UserTrips.user_id LIKE ? AND UserTrips.present LIKE ?";

            if(currentVehicle) {
                // no user and no numsearches arguments
                String[] args = {String.valueOf(currID)};
                MyLog.v(TAG, "querying findLastValidTripWithPoints for vehicle");

                // For a vehicle, points are reached through DeviceTrips by obd_serial.
                mTripPointsCursor = mDatabase.query(joinquery, mQuery.split(", "), joinselection, args, null, null, "TripPoints.trip_id DESC,TripPoints.point_index DESC", "1");


            } else {
                // include user in arg and join
                String[] args = {String.valueOf(currID), "1"};
                // For a user, only UserTrips rows stored with present = 1 count, so trips where
                // the user was linked but not present are passed over.
                MyLog.v(TAG, "querying findLastValidTripWithPoints for user");

                mTripPointsCursor = mDatabase.query(joinquery2, mQuery.split(", "), userselection, args, null, null, "TripPoints.trip_id DESC,TripPoints.point_index DESC", "1");
            }

            if (mTripPointsCursor.moveToFirst()) {
                MyLog.v(TAG, "cursor moved to first entry");
                mLastLocationCoordinate = new LocationCoordinate();
                mLastLocationCoordinate.setTripID(mTripPointsCursor.getLong(mTripPointsCursor.getColumnIndexOrThrow("trip_id")));
                mLastLocationCoordinate.setGpsTime(mTripPointsCursor.getLong(mTripPointsCursor.getColumnIndexOrThrow("gps_time")));
                mLastLocationCoordinate.setLatitude(mTripPointsCursor.getDouble(mTripPointsCursor.getColumnIndexOrThrow("latitude")));
                mLastLocationCoordinate.setLongitude(mTripPointsCursor.getDouble(mTripPointsCursor.getColumnIndexOrThrow("longitude")));
                mLastLocationCoordinate.setIndex(mTripPointsCursor.getInt(mTripPointsCursor.getColumnIndexOrThrow("point_index")));
                mLastLocationCoordinate.setHeading(mTripPointsCursor.getInt(mTripPointsCursor.getColumnIndexOrThrow("heading")));
            } else {
                MyLog.v(TAG, "cursor unable to move to first entry");
            }
            mTripPointsCursor.close();
        } catch(Exception e) {
            // Every exception type is caught here, not only SQLException, and the method then
            // returns null.
            e.printStackTrace();
        }

        return mLastLocationCoordinate;
    }

    public void deleteTrip(long tripID) {

        // given a trip id, we will be deleting entries corresponding to said trip id in the
        // following tables:
        // -Trips
        // -UserTrips
        // -DeviceTrips
        // -TripPoints
        // -TripToAggregate

        MyLog.v("deleteTrip", "Entering deletetrip with tripid "+tripID);
        VoyoDevice deviceOnDelTrip = VoyoDevice.getDeviceOnTrip(tripID);
        VoyoUser userOnDelTrip = VoyoUser.getUserOnTrip(tripID);
        MyLog.v("deleteTrip", "deviceonDelTrip is "+ ((deviceOnDelTrip != null) ? deviceOnDelTrip.toString() : "null"));
        MyLog.v("deleteTrip", "userondeltrip is "+ ((userOnDelTrip != null) ? userOnDelTrip.toString() : "null"));

        // Each delete commits on its own, with no surrounding transaction; an exception part-way
        // leaves the earlier deletes in place and is only logged. Alerts and AlertToAggregate rows
        // for the trip are not deleted here.
        try {
            SQLiteDatabase dbWrite      = getWritableDatabase();
            SQLiteDatabase dbRead       = dbWrite;
            String tableselection   = "id LIKE ?";
            String userselection    = "trip_id LIKE ?";
            String deviceselection  = "trip_id LIKE ?";
            String aggselection     = "trip_id LIKE ?";
            String pointsselection  = "trip_id LIKE ?";
            String[] args           = {String.valueOf(tripID)};
            int tripsOrigNumRows;
            int userTripsOrigNumRows;
            int deviceTripsOrigNumRows;
            int tripAggOrigNumRows;
            int pointsOrigNumRows;
            int tripsRowsDeleted;
            int userTripsRowsDeleted;
            int deviceTripsRowsDeleted;
            int tripAggRowsDeleted;
            int pointsRowsDeleted;

            // delete trip entry/entries
            tripsOrigNumRows = dbWrite.query("Trips",null,null,null,null,null,null).getCount();
            // The row count taken just before is only logged; it does not affect the delete.
            tripsRowsDeleted = dbWrite.delete("Trips", tableselection, args);
            MyLog.v("deleteTrip", "successfully deleted trip "+tripID);
            MyLog.v("deleteTrip", "TripsOrigNumRows is "+tripsOrigNumRows+" and TripsRowsDeleted is "+tripsRowsDeleted);

            // delete user trip entry/entries
            userTripsOrigNumRows = dbWrite.query("UserTrips",null,null,null,null,null,null).getCount();
            userTripsRowsDeleted = dbWrite.delete("UserTrips", userselection, args);
            MyLog.v("deleteTrip", "UserTripsOrigNumRows is "+userTripsOrigNumRows+" and UserTripsRowsDeleted is "+userTripsRowsDeleted);

            // delete device trip entry/entries
            deviceTripsOrigNumRows = dbWrite.query("DeviceTrips",null,null,null,null,null,null).getCount();
            deviceTripsRowsDeleted = dbWrite.delete("DeviceTrips", deviceselection, args);
            MyLog.v("deleteTrip", "DeviceTripsOrigNumRows is "+deviceTripsOrigNumRows+" and DeviceTripsRowsDeleted is "+deviceTripsRowsDeleted);

            // delete agg entry/entries
            tripAggOrigNumRows = dbWrite.query("TripToAggregate",null,null,null,null,null,null).getCount();
            tripAggRowsDeleted = dbWrite.delete("TripToAggregate", aggselection, args);
            MyLog.v("deleteTrip", "TripAggOrigNumRows is "+tripAggOrigNumRows+" and TripAggRowsDeleted is "+tripAggRowsDeleted);

            // delete trip points entries
            pointsOrigNumRows = dbRead.query("TripPoints",null,null,null,null,null,null).getCount();
            pointsRowsDeleted = dbRead.delete("TripPoints", pointsselection, args);
            MyLog.v("deleteTrip", "TripPointsNumRows is "+pointsOrigNumRows+" and TripPointsRowsDeleted is "+pointsRowsDeleted);

            // now deal with updating lastuser and lasttrip for user and device objs
            // this query will fetch the most recent row with device id = currid
            dbRead = getReadableDatabase();

            //Query
            String joinquery = "DeviceTrips INNER JOIN UserTrips ON DeviceTrips.trip_id=UserTrips.trip_id";
            String mQuery = "DeviceTrips.trip_id, UserTrips.user_id";
            String joinselection = "DeviceTrips.obd_serial LIKE ? AND UserTrips.present LIKE ?";
            String joinquery2 = "UserTrips INNER JOIN DeviceTrips ON UserTrips.trip_id=DeviceTrips.trip_id";
            String mQuery2 = "UserTrips.trip_id, DeviceTrips.obd_serial";
            String joinselection2 = "UserTrips.user_id LIKE ? AND UserTrips.present LIKE ?";

            // device or user may be null
            if(deviceOnDelTrip != null) {
                // dbRead was reset to getReadableDatabase, which returns the already open writable
                // connection, so these queries see the deletes above. Only rows with present = 1
                // count, and descending trip id makes the first row the newest remaining trip of
                // the device.
                String[] joinargs = {String.valueOf(deviceOnDelTrip.getId()), "1"};
                Cursor dCursor = dbRead.query(joinquery, mQuery.split(", "), joinselection, joinargs, null,
                        null, "DeviceTrips.trip_id DESC");
                // With no remaining trip the device keeps the last-user and last-trip values it
                // had before.
                if (dCursor.moveToFirst()) {
                    int lastTripID = dCursor.getInt(dCursor.getColumnIndexOrThrow("trip_id"));
                    int lastUserID = dCursor.getInt(dCursor.getColumnIndexOrThrow("user_id"));
                    MyLog.v("deleteTrip", "going to update device with lastuserid " + lastUserID + " and lasttripid " + lastTripID + " in deleteTrip");
                    // The device object is changed first; updateLastUser then stores the values it
                    // reads back from that object.
                    deviceOnDelTrip.updateTrip(lastUserID, lastTripID);
                    updateLastUser(deviceOnDelTrip);
                } else
                    MyLog.v("deleteTrip", "can't update device since there's no cursor entry");
            }

            if(userOnDelTrip != null) {
                String[] joinargs2 = {String.valueOf(userOnDelTrip.getId()), "1"};
                // Mirror query for the user: their newest remaining trip with present = 1,
                // together with that trip's device serial.
                Cursor uCursor = dbRead.query(joinquery2, mQuery2.split(", "), joinselection2, joinargs2, null, null,
                        "UserTrips.trip_id DESC");
                if (uCursor.moveToFirst()) {
                    int lastTripID = uCursor.getInt(uCursor.getColumnIndexOrThrow("trip_id"));
                    int lastDevID = uCursor.getInt(uCursor.getColumnIndexOrThrow("obd_serial"));
                    MyLog.v("deleteTrip", "going to update user with lastdevid " + lastDevID + " and lasttripid " + lastTripID + " in deleteTrip");
                    userOnDelTrip.updateDeviceAndTrip(lastDevID, lastTripID);
                    // updateLastDevice stores the device and trip values just set on the user
                    // object.
                    updateLastDevice(userOnDelTrip);
                } else {
                    MyLog.v("deleteTrip", "can't update user since there's no cursor entry");
                }
            }

        } catch(Exception e) {
            MyLog.v("deleteTrip", "Failed to remove trip from database!", e);
        }
    }

    // *********************************************************************************************
    // ***************************************  EMERGENCY CONTACTS *********************************
    // *********************************************************************************************

    public void storeEmergencyContact(EmergencyContact contact) {
        // Updates the contact row with the same id or inserts one. EmergencyContacts has no key,
        // so trying the update first is what keeps a single row per id.
        try {
            SQLiteDatabase dbRead    = getWritableDatabase();
            SQLiteDatabase dbWrite   = dbRead;
            int id = contact.getId();

            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("first_name", contact.getFirstName());
            values.put("last_name", contact.getLastName());
            values.put("phone_number", contact.getPhoneNumber());
            values.put("email", contact.getEmail());
            logValues(values);

            String selection = "id LIKE ?";
            String[] args = {String.valueOf(id)};
            long ret = dbRead.update("EmergencyContacts", values, selection, args);
            if (ret == 0)
                dbWrite.insertOrThrow("EmergencyContacts", null, values);

        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Emergency Contact!", e);
        }
    }

    /**
     * This replaces the whole ContactLinks table with links from the payload's userId to each
     * entry. The table is cleared first, so links for every other user are dropped as well.
     */
    public void storeContactLinks(PayloadReader payload) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            db.beginTransaction();
            // The delete runs after beginTransaction, so it is rolled back together with the
            // inserts when a later insert fails.
            db.delete("ContactLinks", null, null);           //delete all records
            try {
                // One ContentValues is reused: user_id stays set while contact_id is overwritten
                // on each pass.
                ContentValues values = new ContentValues();
                values.put("user_id", payload.userId);
                for (Integer i : payload.entries) {
                    values.put("contact_id", i);
                    logValues(values);
                    // replaceOrThrow throws SQLException on failure, ending the loop before
                    // setTransactionSuccessful so everything rolls back. ContactLinks has no
                    // unique key, so the replace acts as a plain insert and a repeated contact id
                    // gives a repeated row.
                    db.replaceOrThrow("ContactLinks", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Emergency Contact Links!", e);
        }
    }

    /**
     * Returns the contacts linked to a user through ContactLinks, empty on error. The bare id
     * column is not ambiguous because only EmergencyContacts has one.
     */
    public List<EmergencyContact> getEmergencyContacts(int id) {
        ArrayList<EmergencyContact> contacts = new ArrayList<>();

        try {
            SQLiteDatabase dbRead   = getReadableDatabase();
            String query            = "id, first_name, last_name, email, phone_number";
            String selection = "user_id = ?";
            String[] args = {String.valueOf(id)};
            String joinquery = "EmergencyContacts INNER JOIN ContactLinks ON EmergencyContacts.id=ContactLinks.contact_id";
            Cursor cursor = dbRead.query(joinquery, query.split(", "), selection, args, null, null, null);

            while (cursor.moveToNext()) {
                int contactID = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                String firstname = cursor.getString(cursor.getColumnIndexOrThrow("first_name"));
                String lastname = cursor.getString(cursor.getColumnIndexOrThrow("last_name"));
                String email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
                String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));

                EmergencyContact contact = new EmergencyContact(contactID, firstname, lastname, phoneNumber, email);
                contacts.add(contact);
            }
            cursor.close();
        } catch (SQLException e) {
            MyLog.v(TAG, "getEmergencyContacts database error!", e);
        }
        return contacts;
    }

    // *********************************************************************************************
    // *****************************************  TIMESTAMPS  **************************************
    // *********************************************************************************************


    public long getLastUpdatedTime(int itemId, int userID) {
        // 0 is returned both when no time is stored for this item and user and when the read
        // fails.
        long timestamp = 0;
        try {
            SQLiteDatabase dbRead    = getReadableDatabase();
            String selection = "id LIKE ? AND user_id LIKE ?";
            String[] args = {String.valueOf(itemId), String.valueOf(userID)};
            String[] columns = {"time"};

            Cursor cursor = dbRead.query("UpdateTimes", columns, selection, args, null, null, null);

            if (cursor.moveToNext()) {
                timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
            }
            cursor.close();
        } catch (SQLException e) {
            MyLog.v(TAG, "getLastUpdatedTime database error!", e);
        }
        return timestamp;
    }

    public SparseLongArray getUpdateTimes(int userID) {
        // Returns item id to stored time for one user, for ids above 0 only; returns null, not an
        // empty array, when the query fails.
        SparseLongArray updateTimes;
        try {
            SQLiteDatabase dbRead    = getReadableDatabase();
            String[] columns = {"id", "time"};
            String selection = "id > ? AND user_id LIKE ?";
            String[] args = {String.valueOf(0), String.valueOf(userID)};
            // Sorting by id ascending means each append adds a key larger than all earlier ones.
            String sortOrder = "id ASC";

            Cursor cursor = dbRead.query("UpdateTimes", columns, selection, args, null, null, sortOrder, null);
            updateTimes = new SparseLongArray(cursor.getCount());
            while (cursor.moveToNext()) {
                long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                updateTimes.append(id, time);
            }
            cursor.close();

        }  catch (SQLException e) {
            MyLog.v(TAG, "getUpdateTimes database error!", e);
            return null;
        }
        return updateTimes;
    }

    //store timestamp to the database
    public void storeUpdateTime(int id, int userID, long timestamp) {

        // Update-then-insert keyed on (id, user_id). UpdateTimes has no key, so trying the update
        // first is what keeps one row per pair.
        try {
            SQLiteDatabase dbRead    = getWritableDatabase();
            SQLiteDatabase dbWrite   = dbRead;

            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("user_id", userID);
            values.put("time", timestamp);
            logValues(values);

            String selection = "id LIKE ? AND user_id LIKE ?";
            String[] args = {String.valueOf(id), String.valueOf(userID)};
            long ret = dbRead.update("UpdateTimes", values, selection, args);
            if (ret == 0)
                dbWrite.insertOrThrow("UpdateTimes", null, values);

        } catch (SQLException e) {
            MyLog.w(TAG, "Error Updating Timestamp!", e);
        }
    }

    // *********************************************************************************************
    // ******************************************  MAKES  *****************************************
    // *********************************************************************************************

    public String[] getMakes() {
        // Returns every make name in cursor order, or null on error; the array is sized from
        // getCount before the rows are read.
        String[] makes;
        try {
            SQLiteDatabase dbRead    = getReadableDatabase();
            String[] columns = {"make"};

            Cursor cursor = dbRead.query("Makes", columns, null, null, null, null, null);
            makes = new String[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                makes[i] = cursor.getString(cursor.getColumnIndexOrThrow("make"));
                i++;
            }
            cursor.close();

        }  catch (SQLException e) {
            MyLog.v(TAG, "getMakes database error!", e);
            return null;
        }
        return makes;
    }

    public String getMakeById(int id) {
        // Starts as an empty string, which is returned when no row matches or the read fails.
        String make = "";
        try {
            SQLiteDatabase dbRead    = getReadableDatabase();
            String[] columns = {"make"};
            String selection = "id LIKE ?";
            String[] args = {String.valueOf(id)};

            Cursor cursor = dbRead.query("Makes", columns, selection, args, null, null, null);
            if (cursor.moveToNext()) {
                make = cursor.getString(cursor.getColumnIndexOrThrow("make"));
            }
            cursor.close();

        }  catch (SQLException e) {
            MyLog.v(TAG, "getMakeByID database error!", e);
        }
        return make;
    }


    // *********************************************************************************************
    // ******************************************  MODELS  *****************************************
    // *********************************************************************************************

    public String[] getModelsByMake(String make) {
        // Returns the names of models whose make matches. LIKE makes the match case-insensitive
        // for ASCII letters, and a % or _ in the argument works as a wildcard. Returns an empty
        // array on error.
        String[] models;
        try {
            SQLiteDatabase dbRead    = getReadableDatabase();
            String[] columns = {"model"};
            String joinquery = "Models INNER JOIN Makes ON Models.make_id=Makes.id";
            String selection = "make LIKE ?";
            String[] args = {make};

            Cursor cursor = dbRead.query(joinquery, columns, selection, args, null, null, null);
            models = new String[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                models[i] = cursor.getString(cursor.getColumnIndexOrThrow("model"));
                i++;
            }
            cursor.close();

        }  catch (SQLException e) {
            MyLog.v(TAG, "getModels database error!", e);
            return new String[] {};
        }
        return models;
    }

    public String getModelById(int id) {
        // Returns the model name for an id, or an empty string when no row matches or the read
        // fails.
        String model = "";
        try {
            SQLiteDatabase dbRead    = getReadableDatabase();
            String[] columns = {"model"};
            String selection = "id LIKE ?";
            String[] args = {String.valueOf(id)};

            Cursor cursor = dbRead.query("Models", columns, selection, args, null, null, null);
            if (cursor.moveToNext()) {
                model = cursor.getString(cursor.getColumnIndexOrThrow("model"));
            }
            cursor.close();

        }  catch (SQLException e) {
            MyLog.v(TAG, "getModelByID database error!", e);
        }
        return model;
    }
    /**
     * Statements for storeTripBundle, storeAlertBundle, storeVehicle and storeTripUpdate; each is
     * compiled the first time its method needs it, under the instance lock.
     */
    public SQLiteStatement replaceTripStatement, replaceUserTripStatement, alertStatement, alertAggregateStatement,
            deviceTripStatement,
            insertVehicleStatement = null, updateTripStatement;

    /**
     * Returns one [min_year, max_year] pair for each Vehicles row of the make and model, such as
     * {{2010, 2014}, {2015, 2019}} for two rows; an empty array on error. Both names are matched
     * with LIKE.
     */
    public int[][] getModelYears(String make, String model) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("Vehicles INNER JOIN Models ON Vehicles.model_id=Models.id " +
                            "INNER JOIN Makes ON Models.make_id=Makes.id",
                    new String[]{"min_year", "max_year"}, "make LIKE ? AND model LIKE ?",
                    new String[]{make, model}, null, null, null);
            int[][] result = new int[cursor.getCount()][2]; int i = 0;
            while (cursor.moveToNext()) {
                result[i][0] = cursor.getInt(cursor.getColumnIndexOrThrow("min_year"));
                result[i][1] = cursor.getInt(cursor.getColumnIndexOrThrow("max_year"));
                i++;
            }
            cursor.close();
            return result;
        } catch (SQLException e) {
            MyLog.v(TAG, "getModels database error!", e);
            return new int[0][0];
        }
    }

    /**
     * Returns the eight image ids of the first vehicle row whose year range holds the year, in the
     * order read below: year 2012 matches a row with 2010 to 2014. All zeros when nothing matches;
     * an empty array on error.
     */
    public int[] getImageIds(String make, String model, int year) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("Vehicles INNER JOIN Models ON Vehicles.model_id=Models.id " +
                            "INNER JOIN Makes ON Models.make_id=Makes.id",
                    new String[]{"obd_image_id", "fuse_image_id", "pre_immobilizer_image_id",
                            "post_immobilizer_image_id", "pre_sap_image_id", "post_sap_image_id",
                            "pre_ss_image_id", "post_ss_image_id"},
                    "make LIKE ? AND model LIKE ? AND min_year <= ? AND max_year >= ?",
                    new String[]{make, model, String.valueOf(year), String.valueOf(year)},
                    null, null, null);
            int[] result = new int[8];
            if (cursor.moveToNext()) {
                result[0] = cursor.getInt(cursor.getColumnIndexOrThrow("obd_image_id"));
                result[1] = cursor.getInt(cursor.getColumnIndexOrThrow("fuse_image_id"));
                result[2] = cursor.getInt(cursor.getColumnIndexOrThrow("pre_immobilizer_image_id"));
                result[3] = cursor.getInt(cursor.getColumnIndexOrThrow("post_immobilizer_image_id"));
                result[4] = cursor.getInt(cursor.getColumnIndexOrThrow("pre_sap_image_id"));
                result[5] = cursor.getInt(cursor.getColumnIndexOrThrow("post_sap_image_id"));
                result[6] = cursor.getInt(cursor.getColumnIndexOrThrow("pre_ss_image_id"));
                result[7] = cursor.getInt(cursor.getColumnIndexOrThrow("post_ss_image_id"));
            }
            cursor.close();
            return result;
        } catch (SQLException e) {
            MyLog.v(TAG, "getImageIDs database error!", e);
            return new int[0];
        }
    }

    /**
     * Inserts or replaces the make by its id, using the cached statement from getMakesStatement.
     */
    public void storeMake(int make_id, String make) {
        try {
            SQLiteStatement makesStatement = getMakesStatement(this.getWritableDatabase());
            makesStatement.bindLong(1,make_id);
            makesStatement.bindString(2, make);
            makesStatement.execute();
            makesStatement.clearBindings();
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Make!", e);
        }
    }

    /**
     * Bind order is id, make_id, model, matching the column list in getModelsStatement.
     */
    public void storeModel(int make_id, int model_id, String model) {
        try {
            SQLiteStatement modelsStatement = getModelsStatement(this.getWritableDatabase());
            modelsStatement.bindLong(1,model_id);
            modelsStatement.bindLong(2, make_id);
            modelsStatement.bindString(3, model);
            modelsStatement.execute();
            modelsStatement.clearBindings();
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Model!", e);
        }
    }

    /**
     * Inserts one vehicle row, or replaces a row with the same model and min_year, which the
     * UNIQUE (model_id, min_year) constraint covers.
     */
    public void storeVehicle(int modelId, int minYear, int maxYear, int v_id,
                             int obdImageID, int fuseImageID, int pre_immoImageID, int post_immoImageID,
                             int pre_safImageID, int post_safImageID, int pre_ssImageID, int post_ssImageID) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Compiled once and cached in the insertVehicleStatement field, which holds the
            // Vehicles insert. The lock covers only compilation, not the bind and execute
            // steps that follow.
            synchronized (this) {
                if (insertVehicleStatement == null) {
                    insertVehicleStatement = db.compileStatement(insertSql("Vehicles", true,
                            new String[]{"id", "model_id", "min_year", "max_year",
                                    "obd_image_id", "fuse_image_id", "pre_immobilizer_image_id",
                                    "post_immobilizer_image_id", "pre_sap_image_id", "post_sap_image_id",
                                    "pre_ss_image_id", "post_ss_image_id"}));
                }
            }
            // Positions follow the column array above: v_id fills the id column and the eight
            // image ids fill positions 5 to 12 in order.
            insertVehicleStatement.bindLong(1, v_id);
            insertVehicleStatement.bindLong(2, modelId);
            insertVehicleStatement.bindLong(3, minYear);
            insertVehicleStatement.bindLong(4, maxYear);
            insertVehicleStatement.bindLong(5, obdImageID);
            insertVehicleStatement.bindLong(6, fuseImageID);
            insertVehicleStatement.bindLong(7, pre_immoImageID);
            insertVehicleStatement.bindLong(8, post_immoImageID);
            insertVehicleStatement.bindLong(9, pre_safImageID);
            insertVehicleStatement.bindLong(10, post_safImageID);
            insertVehicleStatement.bindLong(11, pre_ssImageID);
            insertVehicleStatement.bindLong(12, post_ssImageID);
            insertVehicleStatement.executeInsert();
            insertVehicleStatement.clearBindings();
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Years!", e);
        }
    }

    /**
     * Returns the first ID bytes of encryptionKey; Arrays.copyOf pads with zeros when ID is
     * longer, so a 4-byte key copied with 6 gives the 4 bytes then 2 zeros. A negative ID throws
     * NegativeArraySizeException.
     */
    public byte[] copyEncryptionKey(int ID) {
        return Arrays.copyOf(encryptionKey, ID);
    }

    /**
     * Returns the array built from clientId itself, not a copy, so a caller writing into it
     * changes it here as well.
     */
    public byte[] getSecretKey() {
        return keyBytes;
    }

    public File getImageFile(int id) {
        // Images are stored as files named image_<id>.jpg inside the filesDir directory, for
        // example image_42.jpg for id 42.
        return new File(this.filesDir, "image_" + id + ".jpg");
    }

    /**
     * Returns null when the file is missing, when BitmapFactory cannot decode it, or on any
     * exception, which is logged.
     */
    public Bitmap getImage(int id) {
        Bitmap bitmap = null;
        try {
            File imageFile = getImageFile(id);
            if (!imageFile.exists()) {
                MyLog.v(TAG, "Don't have image file for ID " + id);
                return null;
            }
            // decodeFile returns null rather than throwing when the data cannot be decoded.
            bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            if (bitmap == null) {
                MyLog.w(TAG, "Image " + id + " could not be decoded!");
            }
        } catch (Exception e) {
            MyLog.w(TAG, "getImageByID error!", e);
        }
        return bitmap;
    }

    /**
     * Synchronized so two writes cannot interleave in one file. Saved as JPEG at quality 100;
     * opening the FileOutputStream truncates any older file for the same id.
     */
    public synchronized void storeImage(int id, Bitmap image) {
        File imageFile = getImageFile(id);
        try {
            FileOutputStream out = new FileOutputStream(imageFile);
            out.flush();
            if (!image.compress(Bitmap.CompressFormat.JPEG, 100, out))
                MyLog.w(TAG, "Failed to compress image " + id);
            out.close();
        } catch (Exception e) {
            MyLog.v(TAG, "Failed to store image " + id);
        }
    }

    /**
     * Reads raw_data_only from the first DeviceUsers row found for the device, whichever user that
     * row belongs to; true only when it holds 1.
     */
    public boolean getRawDataOnly(int OBDserial) {
        boolean rdo = false;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("DeviceUsers", new String[]{"raw_data_only"},
                    "obd_serial LIKE ?", new String[]{String.valueOf(OBDserial)}, null, null, null);
            if (cursor.moveToNext())
                rdo = cursor.getInt(cursor.getColumnIndexOrThrow("raw_data_only")) == 1;
            cursor.close();
        } catch (SQLException e) {
            MyLog.v(TAG, "getRawDataOnly database error!", e);
        }
        return rdo;
    }

    /**
     * Makes the user's DeviceUsers rows match allowedDevices: links to devices outside the list
     * are deleted, and each allowed device is written with its permission and flag. With
     * removeKeys, every device outside the list also gets its stored key blanked.
     */
    public void updateLinkedDevices(int userId, List<UserDevicePermission> allowedDevices, boolean removeKeys) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("encryption_key", new byte[0]);
            // The empty blob blanks the stored key for devices that are no longer allowed, rather
            // than deleting their DeviceInfo rows; only the signed-in user's own list does this.
            logValues(values); boolean first = true; String serialString = "obd_serial NOT IN (";
            // Builds obd_serial NOT IN (3, 7) from the list. With an empty list it becomes NOT IN
            // (), which SQLite accepts and which holds for every row.
            for (UserDevicePermission d : allowedDevices) {
                serialString += (first ? "" : ", ") + String.valueOf(d.device.getId()); first = false;
            }
            // keyRemove counts changed DeviceInfo rows and is 0 when removeKeys is false.
            serialString += ")"; int keyRemove = removeKeys ? db.update("DeviceInfo", values, serialString, null) : 0;
            values.clear();
            // The same NOT IN list, limited to this user's rows, so other users' links to those
            // devices stay.
            String condition = serialString + " AND user_id LIKE ?";
            int userRemove = db.delete("DeviceUsers", condition, new String[]{String.valueOf(userId)});
            values.put("user_id", userId); for (UserDevicePermission d : allowedDevices) {
                values.put("obd_serial", d.device.getId());
                values.put("permission", d.permission.getInt());
                // raw_data_only is filled from the active flag: 1 when true, 0 when false.
                values.put("raw_data_only", d.active ? 1 : 0);
                // CONFLICT_REPLACE on the UNIQUE (obd_serial, user_id) constraint overwrites an
                // existing link with the new permission and flag.
                db.insertWithOnConflict("DeviceUsers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            MyLog.v(TAG, "updateLinkedDevices: Removed " + keyRemove + " keys and " + userRemove + "deviceUser Permissions");
        } catch (SQLException e) {
            MyLog.v(TAG, "updateLinkedDevices database error!", e);
        }
    }

    /**
     * Writes a batch of trips with their user and device links, then the aggregate and point link
     * records, all in one transaction, so an exception rolls back the whole bundle.
     */
    public void storeTripBundle(TripBundle tBundle) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Statements are compiled lazily under the lock so two threads cannot both compile
            // them. Only replaceTripStatement is checked, so the other three are assumed to be set in
            // the same block.
            synchronized (this) {
                if (replaceTripStatement == null) {
                    // Sixteen columns, sixteen placeholders. fuel_economy is not among them, so a
                    // replaced row holds NULL there; readTripInformation recomputes economy from
                    // distance and fuel anyway.
                    replaceTripStatement = db.compileStatement("REPLACE INTO Trips (id, obd_serial, start_time, end_time, duration, " +
                            "distance_driven, fuel_used, stop_time, idle_time, fuel_saved, co2_saved, point_total, valid_gps, " +
                            "start_stop, alert_count, user_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    // REPLACE against the unique (aggregate_id, trip_id) index, so a later record
                    // for the same pair overwrites the earlier point_index.
                    replaceTripAggregateStatement = db.compileStatement("REPLACE INTO TripToAggregate (aggregate_id, trip_id, " +
                            "point_index) VALUES (?,?,?)");
                    replaceUserTripStatement = db.compileStatement("REPLACE INTO UserTrips (trip_id, user_id, present, permission)" +
                            " VALUES (?,?,?,?)");
                    // INSERT OR IGNORE, so a trip already paired with the device keeps its
                    // existing row.
                    deviceTripStatement = db.compileStatement(insertSql("DeviceTrips", false, new String[]{"trip_id", "obd_serial"}));
                }
            }
            db.beginTransaction();
            try {
                for (TripInformation t : tBundle.getTrips()) {
                    // The bind index i counts up from 1 and ends at 16 on the last bind, matching
                    // the placeholder count.
                    int i = 1; long t_id = t.getId();
                    replaceTripStatement.bindLong(i++, t_id);
                    replaceTripStatement.bindLong(i++, t.getObd_serial());
                    replaceTripStatement.bindLong(i++, t.getStartTime());
                    replaceTripStatement.bindLong(i++, t.getEndTime());
                    replaceTripStatement.bindLong(i++, t.getTimeDriven());
                    replaceTripStatement.bindDouble(i++, t.getDistanceDriven());
                    replaceTripStatement.bindDouble(i++, t.getFuelUsed());
                    replaceTripStatement.bindLong(i++, t.getStoppedTime());
                    replaceTripStatement.bindLong(i++, t.getIdleTimeSaved());
                    replaceTripStatement.bindDouble(i++, t.getFuelSaved());
                    replaceTripStatement.bindDouble(i++, t.getCo2Saved());
                    replaceTripStatement.bindLong(i++, t.getNumPoints());
                    // valid_gps is stored inverted: 0 when getValid_gps is true, 1 when false.
                    // readTripInformation reads 0 back as valid, and the other trip writes use the
                    // same inversion.
                    replaceTripStatement.bindLong(i++, t.getValid_gps() ? 0 : 1);
                    replaceTripStatement.bindLong(i++, t.getStartStopPresent() ? 1 : 0);
                    replaceTripStatement.bindLong(i++, t.getNumAlerts());
                    replaceTripStatement.bindLong(i, t.getPresentUserId());
                    replaceTripStatement.execute();
                    replaceTripStatement.clearBindings();
                    MyLog.v(TAG, "TripInformation " + t_id + ", numUsers: " + t.getConnectedUsers().size());
                    for (VoyoUser u : t.getConnectedUsers()) {
                        replaceUserTripStatement.bindLong(1, t_id);
                        replaceUserTripStatement.bindLong(2, u.getId());
                        MyLog.v(TAG, "user: " + VoyoUser.getOrCreateUser(u.getId()).toString() +
                                " isPresent: " + t.userPresent(u.getId()) +
                                ", hasPermission: " + t.userPermission(u.getId()).getInt());
                        // present is set from whether this is the trip's present user id;
                        // userPresent appears only in the log line above.
                        if (u.getId() == t.getPresentUserId()) {
                            replaceUserTripStatement.bindLong(3, 1);
                        } else {
                            replaceUserTripStatement.bindLong(3, 0);
                        }
                        replaceUserTripStatement.bindLong(4, t.userPermission(u.getId()).getInt());
                        replaceUserTripStatement.execute();
                        replaceUserTripStatement.clearBindings();
                    }

                    // A serial of 0 or below gets no DeviceTrips row.
                    if (t.getObd_serial() > 0) {
                        deviceTripStatement.bindLong(1, t_id);
                        deviceTripStatement.bindLong(2, t.getObd_serial());
                        deviceTripStatement.executeInsert();
                        deviceTripStatement.clearBindings();
                    }
                }
                // Aggregate links and point records go through the same TripToAggregate statement,
                // each bound as aggregate, trip and point_index.
                for (TripToAggregate a : tBundle.getAggregates())
                    bindAndInsert(replaceTripAggregateStatement, a);
                for (TripToAggregate p : tBundle.getPoints())
                    bindAndInsert(replaceTripAggregateStatement, p);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                MyLog.v(TAG, "End of Trip Bundle write!");
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Trip Bundle!", e);
        }
    }

    /**
     * Writes a batch of alerts, their per-user rows and their aggregate link records in one
     * transaction; every insert replaces a row that has the same key.
     */
    public void storeAlertBundle(AlertCollection aBundle) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            synchronized (this) {
                if (alertStatement == null) {
                    // Same columns in the same order as ALERT_COLUMNS, so readAlertInfo reads back
                    // exactly the fields written here.
                    alertStatement = db.compileStatement("REPLACE INTO Alerts (id, obd_serial, vehicle_id, type, severity, " +
                            "icon, start_time, end_time, latitude, longitude, active, trip_id, name, message, detail) " +
                            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                }
                if (alertAggregateStatement == null)
                    alertAggregateStatement = db.compileStatement("REPLACE INTO AlertToAggregate (aggregate_id, " +
                            "alert_id, point_index) VALUES (?,?,?)");
                if (userAlertStatement == null) {
                    userAlertStatement = db.compileStatement(insertSql("UserAlerts", true,
                            new String[]{"alert_id", "user_id", "present", "permission",
                                    "display", "can_view"}));
                }
            }
            db.beginTransaction();
            try {
                for (AlertInfo a : aBundle.getAlerts()) {
                    int i = 1; int id = a.getId(); long aId = id;
                    alertStatement.bindLong(i++, aId);
                    alertStatement.bindLong(i++, a.getObd_serial());
                    alertStatement.bindLong(i++, a.getSequenceNumber());
                    alertStatement.bindLong(i++, a.getType().getInt());
                    alertStatement.bindLong(i++, a.getSeverity().getInt());
                    alertStatement.bindLong(i++, a.getIcon().getInt());
                    alertStatement.bindLong(i++, a.getStartEpoch());
                    alertStatement.bindLong(i++, a.getEndEpoch());
                    alertStatement.bindDouble(i++, a.getLatitude());
                    alertStatement.bindDouble(i++, a.getLongitude());
                    alertStatement.bindLong(i++, a.isDrivingRecord() ? 1 : 0);
                    alertStatement.bindLong(i++, a.getTripId());
                    alertStatement.bindString(i++, a.getName());
                    alertStatement.bindString(i++, a.getMessage());
                    alertStatement.bindString(i, a.getDetail());
                    alertStatement.execute(); alertStatement.clearBindings();
                    MyLog.v(TAG, "Execute/Clear Bindings for alert " + id);
                    for (VoyoUser u : a.getConnectedUsers()) {
                        int a_i = 1; userAlertStatement.bindLong(a_i++, aId);
                        int u_id = u.getId(); userAlertStatement.bindLong(a_i++, u_id);
                        userAlertStatement.bindLong(a_i++, a.userPresent(u_id) ? 1 : 0);
                        userAlertStatement.bindLong(a_i++, a.userPermission(u_id).getInt());
                        userAlertStatement.bindLong(a_i++, a.getDisplayed() ? 1 : 0);
                        userAlertStatement.bindLong(a_i++, a.userCanView(u_id) ? 1 : 0);
                        userAlertStatement.execute();
                        userAlertStatement.clearBindings();
                        MyLog.v(TAG, "Execute/Clear Bindings for user " + u_id);
                    }
                }
                // Aux and track records share the one AlertToAggregate statement; REPLACE on
                // (aggregate_id, alert_id) means a later record for the same pair overwrites an
                // earlier one.
                for (AlertToAggregate a : aBundle.getAuxRecords())
                    bindAndInsert(alertAggregateStatement, a);
                for (AlertToAggregate t : aBundle.getTrackRecords())
                    bindAndInsert(alertAggregateStatement, t);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                MyLog.v(TAG, "End of Alert Bundle write!");
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Alert Bundle!", e);
        }
    }

    /**
     * Returns the ScanProVehicle id matching VIN, odometer and device, or 0 when none or on error.
     * The odometer is bound as its Double text, such as 12345.0, which SQLite converts to a number
     * before comparing with the REAL column.
     */
    public long getVehicleId(String vin, Double odometer, int obdSerial) {
        long vehicleId = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("ScanProVehicle", new String[]{"id"}, "vin LIKE ? AND odometer = ? AND obd_serial = ?",
                    new String[]{vin, String.valueOf(odometer), String.valueOf(obdSerial)}, null, null, null);
            if (cursor.moveToFirst()) vehicleId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            cursor.close();
        } catch (SQLException e) {
            MyLog.w(TAG, "getVehicleID() database error", e);
        }
        return vehicleId;
    }

    /**
     * Returns the id of a controller row with the same address, bus, request id and response, or
     * 0; storeScan uses it to reuse controller rows across scans.
     */
    public long getControllerId(int address, String bus, int request_id, String response) {
        long id = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("ScanProController", new String[]{"id"},
                    "address = ? AND bus LIKE ? AND request_id = ? AND response LIKE ?",
                    new String[]{String.valueOf(address), bus, String.valueOf(request_id), response},
                    null, null, null);
            if (cursor.moveToFirst()) id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            cursor.close();
        } catch (SQLException e) {
            MyLog.w(TAG, "getControllerID() database error", e);
        }
        return id;
    }

	// Database table identifiers
	private static final String SCAN_PRO_CONTROLLER = "ScanProController";
	private static final String CONTROLLER_TO_DTC = "ControllerToDTC";
	private static final String SCAN_PRO_DTC = "ScanProDTC";
	private static final String SCAN_TO_CONTROLLER = "ScanToController";
	private static final String SCAN_PRO_SCAN = "ScanProScan";
	private static final String SCAN_PRO_VEHICLE = "ScanProVehicle";


	// Database requests column identifiers
	private final static String CONTROLLER_BUS = "bus";
	private final static String CONTROLLER_NAME = "name";
	private final static String CONTROLLER_REQUEST_ID = "request_id";
	private final static String CONTROLLER_RESPONSE = "response";
	private final static String CONTROLLER_SHOW = "show";
	private final static String CONTROLLER_ADDRESS = "address";
	private final static String DTC_HISTORY = "history";
	private final static String DTC_NUMBER  = "number";
	private final static String DTC_SYMPON  = "symptom";
	private final static String DTC_ACTIVE  = "active";
	private final static String DTC_PENDING = "pending";
	private final static String DTC_RESPONSE = "response";
	private final static String DTC_START = "start_time";
	private final static String DTC_END = "end_time";
	private final static String DTC_NAME = "name";
	/**
	 * TABLE_ID names the id column of each ScanPro table.
	 */
	private final static String TABLE_ID = "id";
	private final static String SCAN_TIME = "time";
	private final static String TOTAL_CODES = "total_codes";
	private final static String TOTAL_CONTROLLERS = "total_controllers";
	private final static String VIN = "vin";
	private final static String MAKE = "make";
	private final static String YEAR = "year";
	private final static String MODEL = "model";
	private final static String ODO = "odometer";
	private final static String OBD_SERIAL = "obd_serial";
	private final static String DTC_ID = "dtc_id";
	private final static String CREATOR = "creator";
	private final static String LIGHT = "light";
	private final static String LONG_DESC = "long_description";
	private final static String SCAN_ID = "scan_id";
	private final static String CONTROLLER_ID = "controller_id";
	private final static String VEHICLE_ID = "vehicle_id";
	private final static String DTC_SEVERITY   = "severity";
	private final static String DTC_SHORT  = "short_description";


	// Compiled statements, created lazily and reused
	public SQLiteStatement insertScanProScan;
	/**
	 * These statements are compiled together in storeScan's locked block the first time that
	 * method runs, even when its scan is null.
	 */
	public SQLiteStatement insertScanProVehicle;
	public SQLiteStatement controllerInsertStatement;
	public SQLiteStatement dtcInsertStatement;
	public SQLiteStatement insertScanToController;
	public SQLiteStatement controllerDtcInsertStatement;



    /**
     * Returns the id of a stored DTC row with the same number, start time, symptom and active,
     * pending and history flags, or 0; storeScan uses it to reuse an identical code row.
     */
    public long findDtcId(int dtc, long start_time, int symptom, int active, int pending, int history) {
        long dtc_id = 0L;

        try {
            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = db.query(SCAN_PRO_DTC, new String[] {TABLE_ID}, DTC_NUMBER + " = ? AND " + DTC_START + " = ? AND " + DTC_SYMPON + " = ? AND " + DTC_ACTIVE + " = ? AND " + DTC_PENDING + " = ? AND " + DTC_HISTORY + " = ?",
                    new String[] {String.valueOf(dtc), String.valueOf(start_time), String.valueOf(symptom), String.valueOf(active), String.valueOf(pending), String.valueOf(history)}, null, null, null);

            if (cursor.moveToFirst()) {
                dtc_id = cursor.getInt(cursor.getColumnIndexOrThrow(TABLE_ID));
            }
            cursor.close();
        } catch (SQLException sqle) {
            MyLog.w(TAG, "getDTCID() database error", sqle);
        }

        return dtc_id;
    }

	/**
	 * Stores one diagnostic scan. The vehicle row is reused or inserted, a new scan row is
	 * inserted, and each controller and DTC is reused when an identical row exists, with link rows
	 * written for every one. All of it runs in one transaction.
	 */
	public void storeScan(VoyoScanPro scan, int creator) {
    	try {
			SQLiteDatabase db;
			synchronized (this) {
				db = getWritableDatabase();
				// Compiling all six statements under the instance lock keeps two threads from
				// building the same statement twice.
				if (controllerDtcInsertStatement == null)
					controllerDtcInsertStatement = db.compileStatement(insertSql(CONTROLLER_TO_DTC, false, SCAN_ID, CONTROLLER_ID, DTC_ID));
				if (insertScanToController == null)
                    insertScanToController = db.compileStatement(insertSql(SCAN_TO_CONTROLLER, false, SCAN_ID, CONTROLLER_ID));
				if (dtcInsertStatement == null)
                    dtcInsertStatement = db.compileStatement(insertSql(SCAN_PRO_DTC, true,
                    		DTC_ACTIVE, DTC_END, DTC_HISTORY, DTC_ID, LIGHT, LONG_DESC, DTC_NAME, DTC_NUMBER, DTC_PENDING, DTC_RESPONSE, DTC_SEVERITY, DTC_SHORT, DTC_START, DTC_SYMPON));
				if (controllerInsertStatement == null)
                    controllerInsertStatement = db.compileStatement(insertSql(SCAN_PRO_CONTROLLER, true, CONTROLLER_ADDRESS, CONTROLLER_BUS, CONTROLLER_NAME, CONTROLLER_REQUEST_ID, CONTROLLER_RESPONSE, CONTROLLER_SHOW));
				if (insertScanProVehicle == null)
                    insertScanProVehicle = db.compileStatement(insertSql(SCAN_PRO_VEHICLE, false, MAKE, MODEL, ODO, OBD_SERIAL, VIN, YEAR));
				if (insertScanProScan == null)
                    insertScanProScan = db.compileStatement(insertSql(SCAN_PRO_SCAN, false, SCAN_TIME, TOTAL_CODES, TOTAL_CONTROLLERS, CREATOR, VEHICLE_ID));
			}

			// Returning after the compile block leaves the statements ready for later calls even
			// when nothing is stored now.
			if (scan == null) { return; }

			// Batch disk writes into a single transaction
			db.beginTransaction();
			try {

				List<DiagnosticController> controllerList = scan.getControllerList();

				long insertedVehId, insertedScanId, insertedControllerId, insertedDtcId;
				String vin;
				double odo;
				int status;

				// QUERY database to see if we can find this vehicle using VIN, ODO and device, returns ID
				vin = scan.getVin();
				odo = scan.getOdometer();

				// The vehicle is reused only when the VIN, the odometer and the device match, so the
				// same VIN with a new odometer reading produces a new vehicle row.
				insertedVehId = getVehicleId(vin, odo, scan.getObd_serial());
				// getVehicleId returns 0 when nothing matches, so 0 or below means the vehicle is
				// inserted here.
				if ( insertedVehId<=0 ) {
					// EXECSQL and store vehicle data to ScanProVehicle, returns vehicle ID
					insertScanProVehicle.bindString(1, scan.getMake());
					insertScanProVehicle.bindString(2, scan.getModel());
					insertScanProVehicle.bindDouble(3, odo);
					insertScanProVehicle.bindLong(4, scan.getObd_serial());
					insertScanProVehicle.bindString(5, vin);
					// year is bound as text into an INTEGER column; SQLite's type affinity stores
					// text that looks like an integer as a number, so "2015" is kept as 2015.
					insertScanProVehicle.bindString(6, scan.getYear());
					// executeInsert returns the new row's id, which is then linked from the scan
					// row.
					insertedVehId =insertScanProVehicle.executeInsert();
					insertScanProVehicle.clearBindings();
				}

				// EXECSQL and store VoyoScanPro data to ScanProScan
				insertScanProScan.bindLong(1, scan.getScanTime());
				insertScanProScan.bindLong(2, scan.getTotal_codes());
				insertScanProScan.bindLong(3, scan.getTotal_controllers());
				insertScanProScan.bindLong(4, creator);
				// Links the scan to the vehicle id found or just inserted.
				insertScanProScan.bindLong(5, insertedVehId);
				insertedScanId = insertScanProScan.executeInsert();
				insertScanProScan.clearBindings();

				// Loop through the controller list
				for (DiagnosticController controller : controllerList) {
					// getControllerId queries through getReadableDatabase, which returns this same
					// open connection, so a controller inserted earlier in this transaction is
					// found and reused.
					insertedControllerId = getControllerId(controller.getAddress(), controller.getBus(), controller.getRequest_id(), controller.getResponse());
					if ( insertedControllerId <= 0 ) {
						// EXECSQL and store controller data to ScanProController
						controllerInsertStatement.bindLong(1, controller.getAddress());
						controllerInsertStatement.bindString(2, controller.getBus());
						controllerInsertStatement.bindString(3, controller.getName());
						controllerInsertStatement.bindLong(4, controller.getRequest_id());
						controllerInsertStatement.bindString(5, controller.getResponse());
						controllerInsertStatement.bindLong(6, controller.isShow() ? 1 : 0);
						insertedControllerId = controllerInsertStatement.executeInsert();
						controllerInsertStatement.clearBindings();
					}

					// Loop through the DTC list
					for (DiagnosticInfo dtc : controller.getDtcList()) {
						// QUERY ScanProDTC for duplicate DTC's, return ID
						status = dtc.isActive()?1:0;
						// Each flag becomes 1 or 0 in the same way for the lookup and for the
						// insert, so a stored row matches the next scan of the same code.
						int pending = dtc.isPending()?1:0;
						int history = dtc.isHistory()?1:0;
						// The match leaves out name, descriptions, response, severity and light,
						// so a code with the same number, start, symptom and flags reuses the
						// first stored row even when those fields differ.
						insertedDtcId = findDtcId(dtc.getDtc_number(), dtc.getStartTimeAsLong(), dtc.getSymptom(), status, pending, history);

						if ( insertedDtcId <= 0 ) {
							// EXECSQL and store DTC data to ScanProDTC
							dtcInsertStatement.bindLong(1, status);
							// The end_time column is filled from getLastReported.
							dtcInsertStatement.bindLong(2, dtc.getLastReported());
							dtcInsertStatement.bindLong(3, history);
							// The dtc_id column holds the DTC's own getId value, separate from the
							// row's AUTOINCREMENT id that links point to.
							dtcInsertStatement.bindLong(4, dtc.getId());
							dtcInsertStatement.bindLong(5, dtc.isLight() ? 1 : 0);
							dtcInsertStatement.bindString(6, dtc.getLong_description());
							dtcInsertStatement.bindString(7, dtc.getDtc_name());
							dtcInsertStatement.bindLong(8, dtc.getDtc_number());
							dtcInsertStatement.bindLong(9, pending);
							dtcInsertStatement.bindString(10, dtc.getResponse());
							dtcInsertStatement.bindLong(11, dtc.getSeverity().getInt());
							dtcInsertStatement.bindString(12, dtc.getShort_description());
							dtcInsertStatement.bindLong(13, dtc.getStartTimeAsLong());
							dtcInsertStatement.bindLong(14, dtc.getSymptom());
							insertedDtcId = dtcInsertStatement.executeInsert();
							dtcInsertStatement.clearBindings();
						}

                        // EXECSQL and store dtcID and ctrlrID to ControllerToDTC
                        controllerDtcInsertStatement.bindLong(1, insertedScanId);
                        controllerDtcInsertStatement.bindLong(2, insertedControllerId);
                        controllerDtcInsertStatement.bindLong(3, insertedDtcId);
                        // ControllerToDTC has no unique key, so every execute adds a row; each
                        // scan gets its own links to shared controller and DTC rows, including
                        // reused ones.
                        controllerDtcInsertStatement.execute();
                        controllerDtcInsertStatement.clearBindings();
                    }

                    MyLog.v(TAG, "storing scanInsertID " + insertedScanId + " and controllerInsertID " + insertedControllerId);
                    // Store the relationship between scan and controller to ScanToController
                    insertScanToController.bindLong(1, insertedScanId);
                    insertScanToController.bindLong(2, insertedControllerId);
                    // Written once per controller, after that controller's DTC links; the
                    // controller id comes from the lookup or the insert above.
                    insertScanToController.execute();
                    insertScanToController.clearBindings();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
		} catch (SQLException sqle) {
			MyLog.w(TAG, "Error Storing Voyo Scan Pro!", sqle);
		}
	}

	/**
	 * Deletes the scan taken at scan_time, its controller and DTC link rows, and its vehicle row
	 * when no other scan refers to it. Controller and DTC rows stay, because storeScan lets
	 * several scans share them. Returns true when any row was deleted.
	 */
	public boolean deleteScan(long scan_time) {
		try {
			SQLiteDatabase db = getWritableDatabase();

			long scan_id = -1;
			int vehicle_id = -1;

			// Find the vehicle and scan id's
			Cursor cur = db.query(SCAN_PRO_SCAN, new String[]{TABLE_ID, VEHICLE_ID}, SCAN_TIME + " = ?", new String[]{String.valueOf(scan_time)}, null, null, null);
			// With no scan at this time, scan_id and vehicle_id stay -1, every delete below
			// matches nothing, and false is returned.
			if (cur.moveToFirst()){
				scan_id = cur.getLong(cur.getColumnIndexOrThrow(TABLE_ID));
				vehicle_id = cur.getInt(cur.getColumnIndexOrThrow(VEHICLE_ID));
			}
			cur.close();

			// Delete the vehicle data, unless another scan of the same vehicle still uses the row
			int vehEntriesDel = db.delete(SCAN_PRO_VEHICLE, TABLE_ID + " = ? AND " + TABLE_ID + " NOT IN (SELECT " + VEHICLE_ID + " FROM " + SCAN_PRO_SCAN + " WHERE " + TABLE_ID + " != ?)",
					new String[] {String.valueOf(vehicle_id), String.valueOf(scan_id)});

			// Delete the Controller to DTC stuff
			int cntrlDtcEntriesDel = db.delete(CONTROLLER_TO_DTC, SCAN_ID + " = ?", new String[] {String.valueOf(scan_id)});

			// Delete the Scan to Controller stuff
			int scanCntrlEntriesDel = db.delete(SCAN_TO_CONTROLLER, SCAN_ID + " = ?", new String[] {String.valueOf(scan_id)});

			// Delete the scan data
			int scanEntriesDel = db.delete(SCAN_PRO_SCAN, SCAN_TIME + " = ?", new String[] {String.valueOf(scan_time)});

			// Any table with a deleted row counts as success, so a scan whose vehicle is shared
			// and which has no controllers still returns true through its scan row.
			boolean success = vehEntriesDel > 0 || cntrlDtcEntriesDel > 0 || scanCntrlEntriesDel > 0 || scanEntriesDel > 0;
			MyLog.v(TAG, "vehEntriesDel is " + vehEntriesDel +", cntrlDtcEntriesDel is " + cntrlDtcEntriesDel + ", scanCntrlEntriesDel is " + scanCntrlEntriesDel + ", scanEntriesDel is " + scanEntriesDel + ", and success is " + success);
			return success;

		} catch (Exception e){
			// Every exception type ends here and is reported as false.
			MyLog.v(TAG, "Exception thrown when trying to delete scan: " + e.toString());
			return false;
		}
	}

	/**
	 * Rebuilds a full scan: one join for the scan and its vehicle, one query for its controllers,
	 * then one query per controller for its DTCs. Returns null when no scan has this time or that
	 * first read fails; a later failure returns the scan with the controllers read so far.
	 */
	public VoyoScanPro getVoyoScanPro(long scan_time) {
		VoyoScanPro voyoScanPro = null;
		Cursor cursor = null;

		try {
			SQLiteDatabase db = getReadableDatabase();

			String MAKE2 = "ScanProVehicle.make";
			String YEAR2 = "ScanProVehicle.year";
			String MODEL2 = "ScanProVehicle.model";
			String ODO2 = "ScanProVehicle.odometer";
			String OBD_SERIAL2 = "ScanProVehicle.obd_serial";
			String VIN2 = "ScanProVehicle.vin";
			String TABLE_ID2 = "ScanProScan.id";
			String SCAN_TOTAL_CODES = "ScanProScan.total_codes";
			String SCAN_TOTAL_CONTROLLERS = "ScanProScan.total_controllers";

			String[] scanProColumns = {TABLE_ID2, SCAN_TOTAL_CODES, SCAN_TOTAL_CONTROLLERS, MAKE2, MODEL2, ODO2, OBD_SERIAL2, VIN2, YEAR2};
			String scanProSelection = SCAN_PRO_SCAN + "." + SCAN_TIME + " = ?";
			String[] scanProSelArgs = {String.valueOf(scan_time)};

			long scan_id = -1;

			// Columns are named with their table in the query but looked up by bare name below, so
			// ScanProVehicle.vin is read as vin.
			cursor = db.query(SCAN_PRO_SCAN + " INNER JOIN " + SCAN_PRO_VEHICLE + " ON " + SCAN_PRO_SCAN + "." + VEHICLE_ID + "=" + SCAN_PRO_VEHICLE + "." + TABLE_ID,
					scanProColumns, scanProSelection, scanProSelArgs, null, null, null);
			MyLog.v(TAG, "queried for voyoscanpro with scan_time " + scan_time);

			if (cursor.moveToFirst()) {
				voyoScanPro  = new VoyoScanPro(
						scan_time,
						cursor.getInt(cursor.getColumnIndexOrThrow(OBD_SERIAL)),
						cursor.getString(cursor.getColumnIndexOrThrow(VIN)),
						cursor.getString(cursor.getColumnIndexOrThrow(MAKE)),
						cursor.getString(cursor.getColumnIndexOrThrow(MODEL)),
						cursor.getString(cursor.getColumnIndexOrThrow(YEAR)),
						cursor.getDouble(cursor.getColumnIndexOrThrow(ODO)),
						cursor.getInt(cursor.getColumnIndexOrThrow(TOTAL_CODES)),
						cursor.getInt(cursor.getColumnIndexOrThrow(TOTAL_CONTROLLERS))
				);
				// The only id column selected is ScanProScan.id, so TABLE_ID here gives the scan's
				// id.
				scan_id = cursor.getLong(cursor.getColumnIndexOrThrow(TABLE_ID));
				MyLog.v(TAG, "created voyoScanPro with scanId " + scan_id);
			} else {
				// No scan stored for this time
				return null;
			}

            // CLose the previous scan cursor
            cursor.close();

			String SCAN_PRO_CONTROLLER_ID = SCAN_PRO_CONTROLLER + "."+ TABLE_ID;
			String SCAN_PRO_CONTROLLER_ADDRESS = SCAN_PRO_CONTROLLER + "." + CONTROLLER_ADDRESS;
			String SCAN_PRO_CONTROLLER_BUS = SCAN_PRO_CONTROLLER + "." + CONTROLLER_BUS;
			String SCAN_PRO_CONTROLLER_NAME = SCAN_PRO_CONTROLLER + "." + CONTROLLER_NAME;
			String SCAN_PRO_CONTROLLER_REQUEST_ID = SCAN_PRO_CONTROLLER + "." + CONTROLLER_REQUEST_ID;
			String SCAN_PRO_CONTROLLER_RESPONSE = SCAN_PRO_CONTROLLER + "." + CONTROLLER_RESPONSE;
			String SCAN_PRO_CONTROLLER_SHOW = SCAN_PRO_CONTROLLER + "." + CONTROLLER_SHOW;

			String[] controllerColumns = {SCAN_PRO_CONTROLLER_ID, SCAN_PRO_CONTROLLER_ADDRESS, SCAN_PRO_CONTROLLER_BUS, SCAN_PRO_CONTROLLER_NAME, SCAN_PRO_CONTROLLER_REQUEST_ID, SCAN_PRO_CONTROLLER_RESPONSE, SCAN_PRO_CONTROLLER_SHOW};
			String controllerSelection = SCAN_TO_CONTROLLER + "." + SCAN_ID + " = ?";
			String[] controllerSelArgs = {String.valueOf(scan_id)};

			MyLog.v(TAG, "going to log table for voyoscanpro info");

			// Controllers are reached through ScanToController rows for this scan id; with no
			// ORDER BY their order is whatever the database returns.
			cursor = db.query(SCAN_TO_CONTROLLER + " INNER JOIN " + SCAN_PRO_CONTROLLER + " ON " + SCAN_TO_CONTROLLER + "." + CONTROLLER_ID + "=" +SCAN_PRO_CONTROLLER+ "." + TABLE_ID,
					controllerColumns, controllerSelection, controllerSelArgs,null, null, null);
			while (cursor.moveToNext()) {

				int c_address = cursor.getInt(cursor.getColumnIndexOrThrow(CONTROLLER_ADDRESS));
				int c_request_id = cursor.getInt(cursor.getColumnIndexOrThrow(CONTROLLER_REQUEST_ID));
				String c_name = cursor.getString(cursor.getColumnIndexOrThrow(CONTROLLER_NAME));
				String c_response = cursor.getString(cursor.getColumnIndexOrThrow(CONTROLLER_RESPONSE));
                String c_bus = cursor.getString(cursor.getColumnIndexOrThrow(CONTROLLER_BUS));
                boolean c_show = cursor.getInt(cursor.getColumnIndexOrThrow(CONTROLLER_SHOW))==1;
				DiagnosticController controller = new DiagnosticController(c_address, c_request_id, c_name, c_response, c_bus, c_show);

				long ctrler_id = cursor.getLong(cursor.getColumnIndexOrThrow(TABLE_ID));

				String SCAN_PRO_DTC_NUMBER = SCAN_PRO_DTC + "." + DTC_NUMBER;
				String SCAN_PRO_DTC_SYMPTOM = SCAN_PRO_DTC + "." + DTC_SYMPON;
				String SCAN_PRO_DTC_RESPONSE = SCAN_PRO_DTC + "." + DTC_RESPONSE;
				String SCAN_PRO_DTC_START = SCAN_PRO_DTC + "." + DTC_START;
				String SCAN_PRO_DTC_END = SCAN_PRO_DTC + "." + DTC_END;
				String SCAN_PRO_DTC_ACTIVE = SCAN_PRO_DTC + "." + DTC_ACTIVE;
				String SCAN_PRO_DTC_PENDING = SCAN_PRO_DTC + "." + DTC_PENDING;
				String SCAN_PRO_DTC_HISTORY = SCAN_PRO_DTC + "." + DTC_HISTORY;
				String SCAN_PRO_DTC_ID = SCAN_PRO_DTC + "." + DTC_ID;
				String SCAN_PRO_DTC_LIGHT = SCAN_PRO_DTC + "." + LIGHT;
				String SCAN_PRO_DTC_NAME= SCAN_PRO_DTC + "." + DTC_NAME;
				String SCAN_PRO_DTC_SHORT = SCAN_PRO_DTC + "." + DTC_SHORT;
				String SCAN_PRO_DTC_LONG = SCAN_PRO_DTC + "." + LONG_DESC;
				String SCAN_PRO_DTC_SEVERITY = SCAN_PRO_DTC + "." + DTC_SEVERITY;

				String[] dtcColumns = {SCAN_PRO_DTC_ACTIVE, SCAN_PRO_DTC_END, SCAN_PRO_DTC_HISTORY, SCAN_PRO_DTC_ID, SCAN_PRO_DTC_LIGHT, SCAN_PRO_DTC_LONG, SCAN_PRO_DTC_NAME, SCAN_PRO_DTC_NUMBER, SCAN_PRO_DTC_PENDING, SCAN_PRO_DTC_RESPONSE, SCAN_PRO_DTC_SEVERITY, SCAN_PRO_DTC_SHORT, SCAN_PRO_DTC_START, SCAN_PRO_DTC_SYMPTOM};
				// Both ids are matched because a controller row can be shared by several scans
				// while ControllerToDTC links belong to one scan.
				String dtcSelection = CONTROLLER_TO_DTC + "." + CONTROLLER_ID +" = ? AND " + CONTROLLER_TO_DTC + "."+ SCAN_ID+ " = ?";
				String[] dtcSelArgs = {String.valueOf(ctrler_id), String.valueOf(scan_id)};
				Cursor codeCursor =  db.query(CONTROLLER_TO_DTC + " INNER JOIN " + SCAN_PRO_DTC + " ON " + CONTROLLER_TO_DTC + "." + DTC_ID + "=" +SCAN_PRO_DTC+ "." + TABLE_ID,
						dtcColumns, dtcSelection, dtcSelArgs,null, null, null);
				while ( codeCursor.moveToNext() ) {
					// Reads the dtc_id column, which storeScan filled from the DTC's getId.
					int dtcId = codeCursor.getInt(codeCursor.getColumnIndexOrThrow(DTC_ID));
					long start_time = codeCursor.getLong(codeCursor.getColumnIndexOrThrow(DTC_START));
					long end_time = codeCursor.getLong(codeCursor.getColumnIndexOrThrow(DTC_END));
					int dtc_number = codeCursor.getInt(codeCursor.getColumnIndexOrThrow(DTC_NUMBER));
					int symptom = codeCursor.getInt(codeCursor.getColumnIndexOrThrow(DTC_SYMPON));
					String response = codeCursor.getString(codeCursor.getColumnIndexOrThrow(DTC_RESPONSE));
					boolean active = codeCursor.getInt(codeCursor.getColumnIndexOrThrow(DTC_ACTIVE))==1;
					boolean pending = codeCursor.getInt(codeCursor.getColumnIndexOrThrow(DTC_PENDING))==1;
					boolean history = codeCursor.getInt(codeCursor.getColumnIndexOrThrow(DTC_HISTORY))==1;
					boolean light = codeCursor.getInt(codeCursor.getColumnIndexOrThrow(LIGHT))==1;
					String dtcName = codeCursor.getString(codeCursor.getColumnIndexOrThrow(DTC_NAME));
					String short_description = codeCursor.getString(codeCursor.getColumnIndexOrThrow(DTC_SHORT));
					String long_description = codeCursor.getString(codeCursor.getColumnIndexOrThrow(LONG_DESC));
					int severity = codeCursor.getInt(codeCursor.getColumnIndexOrThrow(DTC_SEVERITY));
					DiagnosticInfo dtc = new DiagnosticInfo(dtcId, start_time, end_time, dtc_number, symptom, response, active, pending, history, light, dtcName, short_description, long_description, severity);
					// The constructor leaves the code number and symptom at zero, so they are set here.
					dtc.dtcNumber = dtc_number; dtc.symptom = symptom;

					controller.addDtc(dtc);
				}
				// Each code cursor is closed inside the loop; the controller cursor is closed by
				// the finally block.
				codeCursor.close();
				voyoScanPro.addController(controller);
			}

		} catch (IllegalArgumentException iae) {
			MyLog.w(TAG, "getVoyoScanPro() cursor error", iae);
		} catch (SQLException sqle) {
			MyLog.w(TAG, "getVoyoScanPro() database error", sqle);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return voyoScanPro;
	}

	// Helper methods for generating various SQLite statement strings for use by our database methods

	public final String createTableSql(String tableName, String ... columns) {
		// Joins columns and constraints with commas: ("T", "a INTEGER", "b TEXT") gives CREATE
		// TABLE IF NOT EXISTS T (a INTEGER, b TEXT). At least one column is needed, since
		// columns[0] is read unconditionally.
		String sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + columns[0];
		for (int i = 1; i < columns.length; ++i) {
			sql += ", " + columns[i];
		}
		sql += ")";
		return sql;
	}

	public final String createUniqueIndexSql(String tableName, String indexName, String ... columns) {
		// Plain CREATE UNIQUE INDEX, which throws if the index name exists; createTable runs it
		// right after creating its table, and onUpgrade drops the table, and with it the index,
		// first.
		String sql = "CREATE UNIQUE INDEX " + indexName + " ON " + tableName + " (" + columns[0];
		for (int i = 1; i < columns.length; ++i) {
			sql += ", " + columns[i];
		}
		sql += ")";
		return sql;
	}

	public final String foreignKeySql(String foreignColumn, String foreignTable, String foreignTableIDColumn) {
		// Gives FOREIGN KEY (col) REFERENCES table (idcol) ON DELETE CASCADE; SQLite applies the
		// cascade only on connections where foreign key enforcement is turned on.
		return "FOREIGN KEY (" + foreignColumn + ") REFERENCES " + foreignTable + " (" + foreignTableIDColumn + ") ON DELETE CASCADE";
	}

	public final String uniqueConstraintSql(String ... columns) {
		// Returns text such as UNIQUE (obd_serial, user_id) with a leading space; createTable
		// passes it as one more entry in a createTableSql column list.
		String sql = " UNIQUE (" + columns[0];
		for (int i = 1; i < columns.length; ++i) {
			sql += ", " + columns[i];
		}
		sql += ")";
		return sql;
	}

	public final String insertSql(String tableName, boolean replace, String ... columns) {
		// Builds INSERT OR REPLACE or INSERT OR IGNORE with one placeholder per column: ("Makes",
		// true, "id", "make") gives INSERT OR REPLACE INTO Makes (id, make) VALUES (?,?). Bind
		// positions follow the column order given.
		String sql = "INSERT OR " + (replace ? "REPLACE" : "IGNORE") + " INTO " + tableName + " (" + columns[0];
		for (int i = 1; i < columns.length; ++i) {
			sql += ", " + columns[i];
		}
		sql += ") VALUES (?";
		for (int i = 1; i < columns.length; ++i) {
			sql += ",?";
		}
		sql += ")";
		return sql;
	}

	public final String updateSql(String tableName, String primaryKeyColumn, String ... columns) {
		// Value placeholders come first in column order and the key placeholder last: three
		// columns give SET a = ?, b = ?, c = ? WHERE key = ?, so the key binds at position 4.
		String sql = "UPDATE " + tableName + " SET " + columns[0] + " = ?";
		for (int i = 1; i < columns.length; ++i) {
			sql += ", " + columns[i] + " = ?";
		}
		sql += " WHERE " + primaryKeyColumn + " = ?";
		return sql;
	}

	public final String deleteSql(String tableName, String ... columns) {
		// Conditions are ANDed equality tests: ("DeviceUsers", "obd_serial") gives DELETE FROM
		// DeviceUsers WHERE obd_serial = ?.
		String sql = "DELETE FROM " + tableName + " WHERE " + columns[0] + " = ?";
		for (int i = 1; i < columns.length; ++i) {
			sql += " AND " + columns[i] + " = ?";
		}
		return sql;
	}

    /**
     * Maps a table name to its schema in two steps, name to index and index to SQL. An unknown
     * name leaves the index at -1, which matches no case, so nothing is created and no error is
     * raised.
     */
    public final void createTable(SQLiteDatabase db, String table)
    {
        int tableIndex = -1;

        switch (table)
        {
            case "DeviceInfo":
                tableIndex = 0;
                break;
            case "DeviceUsers":
                tableIndex = 1;
                break;
            case "DeviceSettings":
                tableIndex = 2;
                break;
            case "ControlPanelSettings":
                tableIndex = 3;
                break;
            case "AccountInfo":
                tableIndex = 4;
                break;
            case "UserSettings":
                tableIndex = 5;
                break;
            case "VoyoTermsOld":
                tableIndex = 6;
                break;
            case "UserRequests":
                tableIndex = 7;
                break;
            case "Trips":
                tableIndex = 8;
                break;
            case "UserTrips":
                tableIndex = 9;
                break;
            case "DeviceTrips":
                tableIndex = 10;
                break;
            case "TripPoints":
                tableIndex = 11;
                break;
            case "Aggregates":
                tableIndex = 12;
                break;
            case "TripToAggregate":
                tableIndex = 13;
                break;
            case "Alerts":
                tableIndex = 14;
                break;
            case "UserAlerts":
                tableIndex = 15;
                break;
            case "AlertToAggregate":
                tableIndex = 16;
                break;
            case "EmergencyContacts":
                tableIndex = 17;
                break;
            case "ContactLinks":
                tableIndex = 18;
                break;
            case "Makes":
                tableIndex = 19;
                break;
            case "Models":
                tableIndex = 20;
                break;
            case "Vehicles":
                tableIndex = 21;
                break;
            case "UpdateTimes":
                tableIndex = 22;
                break;
            case "RawMessages":
                tableIndex = 23;
                break;
            case "AuthTokens":
                tableIndex = 24;
                break;
            case "ScanProVehicle":
                tableIndex = 25;
                break;
            case "ScanProScan":
                tableIndex = 26;
                break;
            case "ScanProDTC":
                tableIndex = 27;
                break;
            case "ScanProController":
                tableIndex = 28;
                break;
            case "ScanToController":
                tableIndex = 29;
                break;
            case "ControllerToDTC":
                tableIndex = 30;
                break;
        }

        switch (tableIndex) {
            case 0:
                // obd_serial is the primary key that the CONFLICT_REPLACE writes in saveDevice
                // resolve against.
                db.execSQL(createTableSql("DeviceInfo",
                        "obd_serial INTEGER PRIMARY KEY",
                        "encryption_key BLOB",
                        "name TEXT",
                        "image_id INTEGER",
                        "registration_key TEXT",
                        "hardware_version TEXT",
                        "firmware_version TEXT",
                        "last_user_id INTEGER",
                        "last_trip_id INTEGER"));
                break;
            case 1:
                // UNIQUE (obd_serial, user_id) is the conflict target for the OR REPLACE writes in
                // saveDeviceUsers and updateLinkedDevices.
                db.execSQL(createTableSql("DeviceUsers",
                        "obd_serial INTEGER NOT NULL",
                        "user_id INTEGER NOT NULL",
                        "permission INTEGER",
                        "raw_data_only INTEGER",
                        uniqueConstraintSql("obd_serial", "user_id")));
                break;
            case 2:
                // auto_stop is created here but not read or written by getDeviceSettings or
                // storeDeviceSettings, which use auto_stop_time.
                db.execSQL(createTableSql("DeviceSettings",
                        "obd_serial INTEGER PRIMARY KEY",
                        "auto_key_allowed INTEGER",
                        "key_driver_door INTEGER",
                        "lock_unlock INTEGER",
                        "immobilizer INTEGER",
                        "schedueled_immobilizer INTEGER",
                        "stop_park INTEGER",
                        "start_stop INTEGER",
                        "auto_stop INTEGER",
                        "proximity_mobilize INTEGER",
                        "privacy_setting INTEGER",
                        "auto_stop_time INTEGER",
                        foreignKeySql("obd_serial", "DeviceInfo", "obd_serial")));
                break;
            case 3:
                db.execSQL(createTableSql("ControlPanelSettings",
                        "obd_serial INTEGER PRIMARY KEY",
                        "cp_auto_key INTEGER",
                        "cp_auto_trunk INTEGER",
                        "keyless_entry_available INTEGER",
                        "keyless_trunk_available INTEGER",
                        foreignKeySql("obd_serial", "DeviceInfo", "obd_serial")));
                break;
            case 4:
                // username is UNIQUE; storeUserAccount matches rows by username as well as by id
                // before inserting.
                db.execSQL(createTableSql("AccountInfo",
                        "id INTEGER PRIMARY KEY",
                        "username TEXT UNIQUE",
                        "first_name TEXT",
                        "last_name TEXT",
                        "email TEXT",
                        "phone_number TEXT",
                        "image_id INTEGER",
                        "terms_id INTEGER",
                        "last_device INTEGER",
                        "last_trip_id INTEGER"));
                break;
            case 5:
                db.execSQL(createTableSql("UserSettings",
                        "id INTEGER PRIMARY KEY",
                        "auto_key INTEGER",
                        "threshold_notifications INTEGER",
                        "traffic_alerts INTEGER",
                        "awards INTEGER",
                        "my_awards INTEGER",
                        "community_awards INTEGER",
                        "notifications INTEGER",
                        "email_notifications INTEGER",
                        "text_notifications INTEGER",
                        "phone_notifications INTEGER",
                        "accident INTEGER",
                        "vehicle_security INTEGER",
                        "vehicle_diagnostics INTEGER",
                        "driver_behavior INTEGER",
                        "emergency_contact INTEGER",
                        "vehicle_safety INTEGER",
                        "privacy_setting INTEGER",
                        "units INTEGER",
                        "overspeed INTEGER",
                        "roadside INTEGER",
                        foreignKeySql("id", "AccountInfo", "id")));
                break;
            case 6:
                db.execSQL(createTableSql("VoyoTermsOld",
                        "id INTEGER PRIMARY KEY",
                        "terms TEXT"));
                break;
            case 7:
                // id is the primary key that storeUserRequest updates by before inserting.
                db.execSQL(createTableSql("UserRequests",
                        "id INTEGER PRIMARY KEY",
                        "user_id INTEGER NOT NULL",
                        "requesting_user INTEGER",
                        "obd_serial INTEGER",
                        "permission INTEGER",
                        "type INTEGER",
                        "status INTEGER"));
                break;
            case 8:
                // fuel_economy is written by storeTripUpdate but left out of storeTripBundle's
                // REPLACE.
                db.execSQL(createTableSql("Trips",
                        "id INTEGER PRIMARY KEY",
                        "obd_serial INTEGER",

                        "start_time INTEGER",
                        "end_time INTEGER",

                        "duration INTEGER",
                        "distance_driven REAL",
                        "fuel_used REAL",
                        "fuel_economy REAL",
                        "stop_time INTEGER",
                        "idle_time INTEGER",
                        "fuel_saved REAL",
                        "co2_saved REAL",
                        "point_total INTEGER",
                        "valid_gps INTEGER",
                        "start_stop INTEGER",
                        "alert_count INTEGER",
                        "user_id INTEGER"));
                break;
            case 9:
                db.execSQL(createTableSql("UserTrips",
                        "trip_id INTEGER NOT NULL",
                        "user_id INTEGER NOT NULL",
                        "present INTEGER",
                        "permission INTEGER",
                        foreignKeySql("trip_id", "Trips", "id")));
                // UserTrips pairs are unique; storeTripBundle's REPLACE overwrites a pair while
                // storeTripInfoStart's IGNORE keeps the stored one.
                db.execSQL(createUniqueIndexSql("UserTrips", "user_trips_index", "trip_id", "user_id"));
                break;
            case 10:
                db.execSQL(createTableSql("DeviceTrips",
                        "trip_id INTEGER NOT NULL",
                        "obd_serial INTEGER NOT NULL",
                        foreignKeySql("trip_id", "Trips", "id")));
                // Lets the INSERT OR IGNORE writes into DeviceTrips skip a pair already stored.
                db.execSQL(createUniqueIndexSql("DeviceTrips", "device_trips_index", "trip_id", "obd_serial"));
                break;
            case 11:
                db.execSQL(createTableSql("TripPoints",
                        "trip_id INTEGER NOT NULL",

                        "gps_time INTEGER",
                        "latitude REAL",
                        "longitude REAL",

                        "point_index INTEGER",
                        "heading INTEGER",

                        foreignKeySql("trip_id", "Trips", "id")));
                // One point per index per trip; the INSERT OR IGNORE in compileTripPointsStatement
                // skips repeats.
                db.execSQL(createUniqueIndexSql("TripPoints", "point_trip_id", "trip_id", "point_index"));
                break;
            case 12:
                db.execSQL(createTableSql("Aggregates",
                        "id INTEGER PRIMARY KEY",
                        "user_id INTEGER NOT NULL",
                        "creator INTEGER NOT NULL",
                        "duration INTEGER",
                        "distance_driven REAL",
                        "fuel_used REAL",
                        "fuel_economy REAL",
                        "stop_time INTEGER",
                        "idle_time INTEGER",
                        "fuel_saved REAL",
                        "co2_saved REAL",
                        "start_time INTEGER",
                        "end_time INTEGER",
                        "alert_count INTEGER",
                        "trip_count INTEGER",
                        "agg_type INTEGER NOT NULL",
                        foreignKeySql("user_id", "AccountInfo", "id")));
                // Unique over type, user, creator and both times; an INSERT OR REPLACE in
                // storeAggregate that collides here deletes the older row.
                db.execSQL(createUniqueIndexSql("Aggregates", "aggregate_search_index",
                        "agg_type",
                        "user_id",
                        "creator",
                        "start_time",
                        "end_time"));
                break;
            case 13:
                db.execSQL(createTableSql("TripToAggregate",
                        "aggregate_id INTEGER NOT NULL",
                        "trip_id INTEGER NOT NULL",

                        "point_index INTEGER",

                        foreignKeySql("trip_id", "Trips", "id"),
                        foreignKeySql("aggregate_id", "Aggregates", "id")));
                // One link per aggregate and trip; both TripToAggregate statements replace on this
                // pair.
                db.execSQL(createUniqueIndexSql("TripToAggregate", "aggregate_id_index", "aggregate_id", "trip_id"));
                break;
            case 14:
                db.execSQL(createTableSql("Alerts",
                        "id INTEGER PRIMARY KEY",
                        "obd_serial INTEGER",
                        "vehicle_id INTEGER",
                        "type INTEGER",
                        "severity INTEGER",
                        "icon INTEGER",

                        "start_time INTEGER",
                        "end_time INTEGER",
                        "latitude REAL",
                        "longitude REAL",
                        "active INTEGER",
                        "trip_id INTEGER",
                        "name TEXT",
                        "message TEXT",
                        "detail TEXT"
                ));
                break;
            case 15:
                db.execSQL(createTableSql("UserAlerts",
                        "alert_id INTEGER NOT NULL",
                        "user_id INTEGER NOT NULL",
                        "present INTEGER",
                        "permission INTEGER",
                        "display INTEGER",
                        "can_view INTEGER",
                        foreignKeySql("alert_id", "Alerts", "id")));
                // One row per alert and user; the UserAlerts OR REPLACE inserts resolve against
                // this index.
                db.execSQL(createUniqueIndexSql("UserAlerts", "user_alerts_index", "alert_id", "user_id"));
                break;
            case 16:
                db.execSQL(createTableSql("AlertToAggregate",
                        "aggregate_id INTEGER NOT NULL",
                        "alert_id INTEGER NOT NULL",

                        "point_index INTEGER",

                        foreignKeySql("alert_id", "Alerts", "id"),
                        foreignKeySql("aggregate_id", "Aggregates", "id")));
                // Index names share one namespace across the database, so this one needs a name
                // distinct from the TripToAggregate index.
                db.execSQL(createUniqueIndexSql("AlertToAggregate", "aggregate_id_index2", "aggregate_id", "alert_id"));
                break;
            case 17:
                db.execSQL(createTableSql("EmergencyContacts",
                        "id INTEGER NOT NULL",
                        "first_name TEXT",
                        "last_name TEXT",
                        "phone_number TEXT",
                        "email TEXT"));
                break;
            case 18:
                // No unique key, so storeContactLinks clears the table before writing a user's
                // links.
                db.execSQL(createTableSql("ContactLinks",
                        "user_id INTEGER NOT NULL",
                        "contact_id INTEGER NOT NULL",
                        foreignKeySql("user_id", "AccountInfo", "id"),
                        foreignKeySql("contact_id", "EmergencyContacts", "id")));
                break;
            case 19:
                db.execSQL(createTableSql("Makes",
                        "id INTEGER PRIMARY KEY",
                        "make TEXT"));
                break;
            case 20:
                db.execSQL(createTableSql("Models",
                        "id INTEGER PRIMARY KEY",
                        "model TEXT",
                        "make_id INTEGER NOT NULL"));
                break;
            case 21:
                // id is not unique here; the UNIQUE (model_id, min_year) pair is what
                // storeVehicle's INSERT OR REPLACE resolves against.
                db.execSQL(createTableSql("Vehicles",
                        "id INTEGER NOT NULL",
                        "model_id INTEGER NOT NULL",
                        "min_year INTEGER",
                        "max_year INTEGER",
                        "obd_image_id INTEGER",
                        "fuse_image_id INTEGER",
                        "pre_immobilizer_image_id INTEGER",
                        "post_immobilizer_image_id INTEGER",
                        "pre_sap_image_id INTEGER",
                        "post_sap_image_id INTEGER",
                        "pre_ss_image_id INTEGER",
                        "post_ss_image_id INTEGER",
                        uniqueConstraintSql("model_id", "min_year")));
                break;
            case 22:
                // No key at all; storeUpdateTime's update-then-insert keeps one row per id and
                // user.
                db.execSQL(createTableSql("UpdateTimes",
                        "id INTEGER",
                        "user_id INTEGER",
                        "time INTEGER"));
                break;
            case 23:
                // id is not unique, so several messages can be stored under one number.
                db.execSQL(createTableSql("RawMessages",
                        "id INTEGER NOT NULL",
                        "message BLOB NOT NULL"));
                break;
            case 24:
                // user_id is the primary key that saveLogin's CONFLICT_REPLACE resolves against.
                db.execSQL(createTableSql("AuthTokens",
                        "user_id INTEGER PRIMARY KEY",
                        "auth_token TEXT",
                        foreignKeySql("user_id", "AccountInfo", "id")));
                break;
            case 25:
                // AUTOINCREMENT never reuses the id of a deleted row, so ids handed out by
                // executeInsert stay distinct after deleteScan.
                db.execSQL(createTableSql("ScanProVehicle",
                        "id INTEGER PRIMARY KEY AUTOINCREMENT",
                        "make TEXT",
                        "model TEXT",
                        "odometer REAL",
                        "obd_serial INTEGER",
                        "vin TEXT",
                        "year INTEGER"));
                break;
            case 26:
                db.execSQL(createTableSql("ScanProScan",
                        "id INTEGER PRIMARY KEY AUTOINCREMENT",
                        "time INTEGER",
                        "total_codes INTEGER",
                        "total_controllers INTEGER",
                        "creator INTEGER",
                        "vehicle_id INTEGER",
                        foreignKeySql("vehicle_id", "ScanProVehicle", "id")));
                break;
            case 27:
                // dtc_id is a plain column holding the DTC's own id; ControllerToDTC.dtc_id refers
                // to this table's id column instead.
                db.execSQL(createTableSql("ScanProDTC",
                        "id INTEGER PRIMARY KEY AUTOINCREMENT",
                        "active INTEGER",
                        "end_time INTEGER",
                        "history INTEGER",
                        "light INTEGER",
                        "long_description TEXT",
                        "name TEXT",
                        "number INTEGER",
                        "pending INTEGER",
                        "response TEXT",
                        "severity INTEGER",
                        "short_description TEXT",
                        "start_time INTEGER",
                        "symptom INTEGER",
                        "dtc_id INTEGER"));
                break;
            case 28:
                db.execSQL(createTableSql("ScanProController",
                        "id INTEGER PRIMARY KEY AUTOINCREMENT",
                        "address INTEGER",
                        "bus TEXT",
                        "name TEXT",
                        "request_id INTEGER",
                        "response TEXT",
                        "show INTEGER"));
                break;
            case 29:
                db.execSQL(createTableSql("ScanToController",
                        "scan_id INTEGER",
                        "controller_id INTEGER",
                        foreignKeySql("scan_id", "ScanProScan", "id"),
                        foreignKeySql("controller_id", "ScanProController", "id")));
                break;
            case 30:
                // scan_id ties each controller and DTC pair to one scan; only controller_id and
                // dtc_id carry foreign keys.
                db.execSQL(createTableSql("ControllerToDTC",
                        "scan_id INTEGER",
                        "controller_id INTEGER",
                        "dtc_id INTEGER",
                        foreignKeySql("controller_id", "ScanProController", "id"),
                        foreignKeySql("dtc_id", "ScanProDTC", "id")));
                break;
        }
    }

// Device, user, trip, alert and scan reads, and the insert statements they use.
    public SQLiteStatement tripAggregateStatement;
    /**
     * Cached by getMakesStatement.
     */
    public SQLiteStatement makesStatement;
    /**
     * Cached by getModelsStatement.
     */
    public SQLiteStatement modelsStatement;

    /**
     * Writes the whole ContentValues, every key and value, to the verbose log.
     */
    public final void logValues(ContentValues vals) {
        MyLog.v(TAG, vals.toString());
    }

    /**
     * Loads each device whose serial is in pendingIds: its DeviceInfo row, its user links and the
     * current user's saved scans, then updates the shared VoyoDevice for that serial. Serials with
     * no DeviceInfo row are dropped without a load.
     */
    public final void loadDevices(int currentUser) {
        Cursor devices;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // join turns the set into text such as 12,57. With an empty set the clause is
            // obd_serial IN (), which SQLite accepts and which matches no row.
            String where_arg = join(pendingIds);
            MyLog.v(TAG, "Tavio going to query for devices from list " + where_arg);
            devices = db.query("DeviceInfo", new String[]{"obd_serial", "encryption_key", "name", "image_id", "registration_key", "hardware_version", "firmware_version", "last_user_id", "last_trip_id"}, "obd_serial IN (" + where_arg + ")", null, null, null, null);
            // Cleared once the query is issued, so the next load starts from an empty set whatever
            // happens while reading.
            pendingIds.clear();
            try {
                while (devices.moveToNext()) {
                    int serial = devices.getInt(devices.getColumnIndexOrThrow("obd_serial"));
                    byte[] encryptionKey = devices.getBlob(devices.getColumnIndexOrThrow("encryption_key"));
                    String name = devices.getString(devices.getColumnIndexOrThrow("name"));
                    int imageID = devices.getInt(devices.getColumnIndexOrThrow("image_id"));
                    String regKey = devices.getString(devices.getColumnIndexOrThrow("registration_key"));
                    String hardwareVersion = devices.getString(devices.getColumnIndexOrThrow("hardware_version"));
                    String firmwareVersion = devices.getString(devices.getColumnIndexOrThrow("firmware_version"));
                    int lastUserID = devices.getInt(devices.getColumnIndexOrThrow("last_user_id"));
                    int lastTripID = devices.getInt(devices.getColumnIndexOrThrow("last_trip_id"));
                    // getDeviceUsers opens its own cursor on the same connection while this one is
                    // still open.
                    DeviceUserControls newLinks = getDeviceUsers(serial);
                    VoyoDevice device = VoyoDevice.getOrCreateDevice(serial);
                    device.updateDeviceDetails(encryptionKey, name, imageID, regKey, hardwareVersion, firmwareVersion, lastUserID, lastTripID);
                    device.setUserControls(newLinks);
                    // Only scans created by currentUser are attached, newest first.
                    ArrayList<VoyoScanPro> proScans = getScanProScans(serial, currentUser);
                    device.getDiagnosticControls().storeScanPros(proScans);
                }
            } catch (IllegalArgumentException e2) {
                // A column error stops the loop; devices updated before it keep their new data.
                MyLog.w(TAG, "getVoyoDevices() cursor error", e2);
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "getVoyoDevices() database error", e);
            return;
        }
        try {
            devices.close();
        } catch (SQLException e22) {
            MyLog.w(TAG, "getVoyoDevices() database error", e22);
        }
    }

    /**
     * Refreshes from AccountInfo every user who shares a device with currentUser, currentUser
     * included. The self-join pairs each of currentUser's DeviceUsers rows with every row for the
     * same device: if users 1 and 2 both link device 9, user 2 is loaded. Users without an
     * AccountInfo row are skipped.
     */
    public final void loadLinkedUsers(int currentUser) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT id,username,image_id,email,phone_number,last_device,last_trip_id FROM AccountInfo WHERE id IN (SELECT DISTINCT u2.user_id FROM DeviceUsers AS u1 JOIN DeviceUsers AS u2 ON u1.obd_serial = u2.obd_serial WHERE u1.user_id = ?)", new String[]{String.valueOf(currentUser)});
            while (cursor.moveToNext()) {
                int userID = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                int imageID = cursor.getInt(cursor.getColumnIndexOrThrow("image_id"));
                String username = cursor.getString(cursor.getColumnIndexOrThrow("username"));
                String email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
                String phone = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
                int lastDevice = cursor.getInt(cursor.getColumnIndexOrThrow("last_device"));
                int lastTrip = cursor.getInt(cursor.getColumnIndexOrThrow("last_trip_id"));
                VoyoUser.getOrCreateUser(userID).updateFromServer(imageID, username, phone, email, lastDevice, lastTrip);
            }
            cursor.close();
        } catch (SQLException e) {
            MyLog.w(TAG, "getLinkedUsers database error", e);
        }
    }

    /**
     * Returns every device link of a user and queues each serial in pendingIds for loadDevices. A
     * raw_data_only value above 0 is passed as true in the last constructor argument.
     */
    public final List<UserDevicePermission> getUserDevices(int currentUser) {
        ArrayList<UserDevicePermission> links = new ArrayList();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("DeviceUsers", new String[]{"obd_serial", "permission", "raw_data_only"}, "user_id = ?", new String[]{String.valueOf(currentUser)}, null, null, null);
            while (cursor.moveToNext()) {
                int deviceSerial = cursor.getInt(cursor.getColumnIndexOrThrow("obd_serial"));
                this.pendingIds.add((long) deviceSerial);
                int permission = cursor.getInt(cursor.getColumnIndexOrThrow("permission"));
                int raw = cursor.getInt(cursor.getColumnIndexOrThrow("raw_data_only"));
                UserDevicePermission device = new UserDevicePermission(currentUser, deviceSerial, permission, raw > 0);
                MyLog.v("LINK", "getUserDevices serial: " + device.user + ", perm: " + device.permission);
                links.add(device);
            }
            cursor.close();
        } catch (SQLException e) {
            MyLog.w(TAG, "getUserDevices database error", e);
        }
        return links;
    }

    /**
     * Synchronized so two threads cannot both compile it; storePoint and storePoints call it
     * before each use and it is compiled only once.
     */
    public final synchronized void compileTripPointsStatement(SQLiteDatabase db) {
        if (this.tripPointStatement == null) {
            this.tripPointStatement = db.compileStatement(insertSql("TripPoints", false, new String[]{"trip_id", "gps_time", "latitude", "longitude", "point_index", "heading"}));
        }
    }

    /**
     * INSERT OR REPLACE over sixteen columns in the bind order storeAggregate uses.
     */
    public final synchronized void compileAggregatesStatement(SQLiteDatabase db) {
        if (this.aggregateStatement == null) {
            this.aggregateStatement = db.compileStatement(insertSql("Aggregates", true, new String[]{"id", "user_id", "creator", "duration", "distance_driven", "fuel_used", "fuel_economy", "stop_time", "idle_time", "fuel_saved", "co2_saved", "start_time", "end_time", "alert_count", "trip_count", "agg_type"}));
        }
    }

    /**
     * Used by storeTripToAggregate; storeTripBundle writes the same table through its own
     * replaceTripAggregateStatement.
     */
    public final synchronized SQLiteStatement getTripToAggregateStatement(SQLiteDatabase db) {
        if (this.tripAggregateStatement == null) {
            this.tripAggregateStatement = db.compileStatement(insertSql("TripToAggregate", true, new String[]{"aggregate_id", "trip_id", "point_index"}));
        }
        return this.tripAggregateStatement;
    }

    /**
     * Kept in aggregateLinkStatement for storeAlertToAggregate; storeAlertBundle uses
     * alertAggregateStatement for the same table.
     */
    public final synchronized SQLiteStatement getAlertToAggregateStatement(SQLiteDatabase db) {
        if (this.aggregateLinkStatement == null) {
            this.aggregateLinkStatement = db.compileStatement(insertSql("AlertToAggregate", true, new String[]{"aggregate_id", "alert_id", "point_index"}));
        }
        return this.aggregateLinkStatement;
    }

    /**
     * Reads the cursor's current row into the trip; the cursor must carry every column named here,
     * as a query with TRIP_COLUMNS does.
     */
    public final void readTripInformation(Cursor cursor, TripInformation trip) {
        long tripID = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        int duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
        double distance = cursor.getDouble(cursor.getColumnIndexOrThrow("distance_driven"));
        double gallons = cursor.getDouble(cursor.getColumnIndexOrThrow("fuel_used"));
        // Economy is recomputed as distance over fuel rather than read, and stays 0 when no fuel
        // was used: 30.0 over 1.5 gives 20.0.
        double fuelEconomy = 0.0d;
        if (gallons != 0.0d) {
            fuelEconomy = distance / gallons;
        }
        int stopTime = cursor.getInt(cursor.getColumnIndexOrThrow("stop_time"));
        int idleTime = cursor.getInt(cursor.getColumnIndexOrThrow("idle_time"));
        double fuelSaved = cursor.getDouble(cursor.getColumnIndexOrThrow("fuel_saved"));
        double co2Saved = cursor.getDouble(cursor.getColumnIndexOrThrow("co2_saved"));
        long startEpoch = cursor.getLong(cursor.getColumnIndexOrThrow("start_time"));
        long endEpoch = cursor.getLong(cursor.getColumnIndexOrThrow("end_time"));
        int numAlerts = cursor.getInt(cursor.getColumnIndexOrThrow("alert_count"));
        int obdSerial = cursor.getInt(cursor.getColumnIndexOrThrow("obd_serial"));
        int numPoints = cursor.getInt(cursor.getColumnIndexOrThrow("point_total"));
        boolean startStop = true;
        // valid_gps holds 0 for valid, matching the inverted writes in the trip store methods.
        boolean gpsValid = cursor.getInt(cursor.getColumnIndexOrThrow("valid_gps")) == 0;
        // Any start_stop value other than 1, including NULL read as 0, gives false.
        if (cursor.getInt(cursor.getColumnIndexOrThrow("start_stop")) != 1) {
            startStop = false;
        }
        trip.updateAll(tripID, duration, distance, gallons, fuelEconomy, stopTime, idleTime, fuelSaved, co2Saved, startEpoch, endEpoch, numAlerts, obdSerial, numPoints, gpsValid, startStop, cursor.getInt(cursor.getColumnIndexOrThrow("user_id")));
    }

    /**
     * Loads a trip's user links from UserTrips: each linked user, their permission, and the
     * present user. When several rows have present = 1, the last one read is the one kept.
     */
    public final void setTripUsers(TripInformation trip) {
        MyLog.s(TAG, "entering setTripUsers for trip " + trip.getId());
        long tripID = trip.getId();
        try {
            Cursor cursor = getReadableDatabase().query("UserTrips", new String[]{"user_id", "present", "permission"}, "trip_id = ?", new String[]{String.valueOf(tripID)}, null, null, null);
            ArrayList<VoyoUser> users = new ArrayList();
            SparseArray<Permission> permissions = new SparseArray();
            while (cursor.moveToNext()) {
                int userID = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
                VoyoUser actualUser = VoyoUser.getOrCreateUser(userID);
                users.add(actualUser);
                if (cursor.getInt(cursor.getColumnIndexOrThrow("present")) == 1) {
                    trip.setPresentUser(actualUser);
                }
                permissions.put(userID, Permission.fromInt(cursor.getInt(cursor.getColumnIndexOrThrow("permission"))));
            }
            MyLog.v(TAG, "getTripUsers(" + tripID + ") numUsers: " + users.size());
            trip.setConnectedUsers(users);
            trip.setPermissions(permissions);
            cursor.close();
        } catch (SQLException e) {
            MyLog.w(TAG, "setTripUsers database error!", e);
        }
    }

    /**
     * Builds an alert from the cursor's current row, which must carry ALERT_COLUMNS; no per-user
     * data is read. vehicle_id feeds setSequenceNumber and active feeds setDrivingRecord,
     * mirroring the alert writes.
     */
    public final AlertInfo readAlertInfo(Cursor cursor) {
        AlertInfo alert = new AlertInfo();
        alert.setAlertId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        alert.setObdSerial(cursor.getInt(cursor.getColumnIndexOrThrow("obd_serial")));
        alert.setSequenceNumber(cursor.getInt(cursor.getColumnIndexOrThrow("vehicle_id")));
        alert.setTypeCode(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        alert.setSeverityCode(cursor.getInt(cursor.getColumnIndexOrThrow("severity")));
        alert.setIconCode(cursor.getInt(cursor.getColumnIndexOrThrow("icon")));
        alert.setStartEpoch(cursor.getLong(cursor.getColumnIndexOrThrow("start_time")));
        alert.setEndEpoch(cursor.getLong(cursor.getColumnIndexOrThrow("end_time")));
        alert.setCoordinates(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")), cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
        alert.setDrivingRecord(cursor.getInt(cursor.getColumnIndexOrThrow("active")) == 1);
        alert.setTripId(cursor.getLong(cursor.getColumnIndexOrThrow("trip_id")));
        alert.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        alert.setMessage(cursor.getString(cursor.getColumnIndexOrThrow("message")));
        alert.setDetail(cursor.getString(cursor.getColumnIndexOrThrow("detail")));
        return alert;
    }

    /**
     * Joins with commas and no spaces: {"a", "b"} gives a,b. The admin count queries pass the
     * single item COUNT(*), which comes back unchanged.
     */
    public final String joinWithCommas(String[] args) {
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (String arg : args) {
            if (!isFirst) {
                builder.append(",");
            }
            builder.append(arg);
            isFirst = false;
        }
        return builder.toString();
    }

    /**
     * Compiled once under the instance lock; later calls return the same statement whatever db is
     * passed.
     */
    public final synchronized SQLiteStatement getMakesStatement(SQLiteDatabase db) {
        if (this.makesStatement == null) {
            this.makesStatement = db.compileStatement(insertSql("Makes", true, new String[]{"id", "make"}));
        }
        return this.makesStatement;
    }

    /**
     * Same lazy pattern as getMakesStatement, with columns id, make_id, model.
     */
    public final synchronized SQLiteStatement getModelsStatement(SQLiteDatabase db) {
        if (this.modelsStatement == null) {
            this.modelsStatement = db.compileStatement(insertSql("Models", true, new String[]{"id", "make_id", "model"}));
        }
        return this.modelsStatement;
    }

    /**
     * Binds a link as aggregate id, linked trip or alert id, and value, then executes. Every
     * caller's statement has aggregate_id, the linked id and point_index as its three columns, in
     * that order.
     */
    public final void bindAndInsert(SQLiteStatement st, TripAggregateLink pair) {
        st.bindLong(1, pair.getAggregate());
        st.bindLong(2, pair.getTripID());
        st.bindLong(3, pair.getValue());
        st.execute();
        // Cleared after each execute so the next link starts with no values left from this one.
        st.clearBindings();
    }

    /**
     * Lists one device's scans made by one user, newest first, built with only the summary fields
     * read here; getVoyoScanPro loads a full scan by its time. Returns what was read so far on
     * error.
     */
    public final ArrayList<VoyoScanPro> getScanProScans(int serial, int currentUser) {
        ArrayList<VoyoScanPro> proScans = new ArrayList();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("ScanProScan INNER JOIN ScanProVehicle ON ScanProScan.vehicle_id=ScanProVehicle.id", new String[]{"ScanProScan.time", "ScanProScan.total_codes", "ScanProVehicle.make", "ScanProVehicle.model", "ScanProVehicle.year", "ScanProVehicle.vin"}, "ScanProVehicle.obd_serial = ? AND ScanProScan.creator = ?", new String[]{String.valueOf(serial), String.valueOf(currentUser)}, null, null, "ScanProScan.time DESC");
            while (cursor.moveToNext()) {
                long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
                int totalCodes = cursor.getInt(cursor.getColumnIndexOrThrow("total_codes"));
                String year = cursor.getString(cursor.getColumnIndexOrThrow("year"));
                String make = cursor.getString(cursor.getColumnIndexOrThrow("make"));
                String model = cursor.getString(cursor.getColumnIndexOrThrow("model"));
                String vin = cursor.getString(cursor.getColumnIndexOrThrow("vin"));
                proScans.add(new VoyoScanPro(time, totalCodes, year, make, model, vin, true));
            }
            cursor.close();
            return proScans;
        } catch (SQLException e) {
            MyLog.w(TAG, "getAllScans() database error", e);
            return proScans;
        }
    }

    private static final String TRIPS = "Trips";
    private static final String ID = "id";
    private static final String DEVICE_ID = "obd_serial";
    private static final String START_TIME = "start_time";
    private static final String START_STOP = "start_stop";
    private static final String END_TIME = "end_time";
    private static final String DURATION = "duration";
    private static final String STOP_TIME = "stop_time";
    private static final String IDLE_TIME = "idle_time";
    private static final String FUEL_USED = "fuel_used";
    private static final String DISTANCE = "distance_driven";
    private static final String FUEL_ECONOMY = "fuel_economy";
    private static final String FUEL_SAVED = "fuel_saved";
    private static final String CO2_SAVED = "co2_saved";
    private static final String NUM_POINTS = "point_total";
    private static final String NUM_ALERTS = "alert_count";
    /**
     * START_USER and USER_ID both name user_id; the first is used for the Trips row, the second
     * for UserTrips and UserRequests.
     */
    private static final String START_USER = "user_id";
    private static final String VALID_GPS = "valid_gps";
    private static final String USER_ID = "user_id";
    private static final String AGGREGATES = "Aggregates";
    private static final String AGGREGATE_ID = "aggregate_id";
    private static final String AGGREGATE_USER_ID = "user_id";
    private static final String ALERT_TO_AGGREGATE = "AlertToAggregate";
    private static final String USER_SETTINGS = "UserSettings";
    private static final String USER_SETTINGS_ID = "id";
    private static final String USER_SETTINGS_TRAFFIC_ALERTS = "traffic_alerts";
    private static final String USER_SETTINGS_AWARDS = "awards";
    private static final String USER_SETTINGS_MY_AWARDS = "my_awards";
    private static final String USER_SETTINGS_COMMUNITY_AWARDS = "community_awards";
    private static final String USER_SETTINGS_NOTIFICATIONS = "notifications";
    private static final String USER_SETTINGS_NOTIFY_EMAIL = "email_notifications";
    private static final String USER_SETTINGS_NOTIFY_TEXT = "text_notifications";
    private static final String USER_SETTINGS_NOTIFY_PHONE = "phone_notifications";
    private static final String USER_SETTINGS_PRIVACY = "privacy_setting";
    private static final String USER_SETTINGS_AUTOKEY = "auto_key";
    private static final String USER_SETTINGS_UNITS = "units";
    private static final String USER_SETTINGS_NOTIFY_ACCIDENT = "accident";
    private static final String USER_SETTINGS_NOTIFY_SECURITY = "vehicle_security";
    private static final String USER_SETTINGS_NOTIFY_DIAGNOSTIC = "vehicle_diagnostics";
    private static final String USER_SETTINGS_NOTIFY_BEHAVIOR = "driver_behavior";
    private static final String USER_SETTINGS_EMERGENCY_CONTACT = "emergency_contact";
    private static final String USER_SETTINGS_VEHICLE_SAFETY = "vehicle_safety";
    private static final String USER_SETTINGS_THRESHOLD_NOTIFICATIONS = "threshold_notifications";
    private static final String OVERSPEED = "overspeed";
    private static final String USER_ROADSIDE = "roadside";
    private static final String USER_REQUESTS = "UserRequests";
    private static final String REQUESTING_USER = "requesting_user";
    private static final String REQUEST_PERMISSION = "permission";
    private static final String REQUEST_TYPE = "type";
    private static final String REQUEST_STATUS = "status";
    private static final String REQUEST_ID = "id";
    private static final String USER_TRIPS = "UserTrips";
    private static final String USER_TRIP_MATCH_ID = USER_ID;
    private static final String USER_TRIP_MATCH_TRIP_ID = "trip_id";
    private static final String USER_TRIP_PRESENT = "present";
    private static final String USER_TRIP_PERMISSION = REQUEST_PERMISSION;
    private static final String TRIP_VOYOS = "DeviceTrips";
    private static final String TRIP_VOYO = "obd_serial";
    private static final String TRIP_VOYO_TRIP_ID = "trip_id";
    /**
     * Trips insert compiled in storeTripInfoStart.
     */
    public SQLiteStatement insertTripStatement;
    /**
     * UserTrips insert compiled in storeTripInfoStart, inside its transaction, the first time a
     * trip starts.
     */
    public SQLiteStatement insertUserTripStatement;
    /**
     * Loads the settings row for the object's user id into it. Without a row the object is left
     * untouched, since setAll and setPrivacy are only called when a row exists.
     */
    public void loadUserSettings(UserSettings currentSettings)
    {

        int userId = currentSettings.getUserId();
        //Open connection to read only
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] columns = {
                    USER_SETTINGS_AUTOKEY,
                    USER_SETTINGS_THRESHOLD_NOTIFICATIONS,
                    USER_SETTINGS_TRAFFIC_ALERTS,
                    USER_SETTINGS_AWARDS,
                    USER_SETTINGS_MY_AWARDS,
                    USER_SETTINGS_COMMUNITY_AWARDS,
                    USER_SETTINGS_NOTIFICATIONS,
                    USER_SETTINGS_NOTIFY_EMAIL,
                    USER_SETTINGS_NOTIFY_TEXT,
                    USER_SETTINGS_NOTIFY_PHONE,
                    USER_SETTINGS_NOTIFY_ACCIDENT,
                    USER_SETTINGS_NOTIFY_SECURITY,
                    USER_SETTINGS_NOTIFY_DIAGNOSTIC,
                    USER_SETTINGS_NOTIFY_BEHAVIOR,
                    USER_SETTINGS_EMERGENCY_CONTACT,
                    USER_SETTINGS_VEHICLE_SAFETY,
                    USER_SETTINGS_PRIVACY,
                    USER_SETTINGS_UNITS,
                    OVERSPEED,
                    USER_ROADSIDE};

            String whereStatement = USER_SETTINGS_ID + " = ?";

            String[] whereArgs = {String.valueOf(userId)};

            Cursor cursor = db.query(USER_SETTINGS, columns, whereStatement, whereArgs, null, null, null);

            boolean autoKey = false;

            boolean threshold = false;

            boolean traffic = false;

            boolean awards = false;

            boolean myawards = false;

            boolean communityawards = false;

            boolean notifications = false;

            boolean email = false;

            boolean text = false;

            boolean phone = false;

            boolean accident = false;

            boolean security = false;

            boolean diagnostic = false;

            boolean behavior = false;

            boolean emergencyC = false;

            boolean vehicleS = false;

            boolean metricSys = false;
            boolean roadside = false;

            int overspeed = 100;


            PrivacySetting privacySetting;

            if( cursor.moveToNext() )
            {
                // Each flag is true only for a stored value above 0; a NULL column reads as 0.
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_AUTOKEY)) > 0)
                {
                    autoKey = true;
                }

                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_THRESHOLD_NOTIFICATIONS)) > 0) threshold = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_TRAFFIC_ALERTS)) > 0) traffic = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_AWARDS)) > 0) awards = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_MY_AWARDS)) > 0) myawards = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_COMMUNITY_AWARDS)) > 0) communityawards = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_NOTIFICATIONS)) > 0) notifications = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_NOTIFY_EMAIL)) > 0) email = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_NOTIFY_TEXT)) > 0) text = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_NOTIFY_PHONE)) > 0) phone = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_NOTIFY_ACCIDENT)) > 0) accident = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_NOTIFY_SECURITY)) > 0) security = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_NOTIFY_DIAGNOSTIC)) > 0) diagnostic = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_NOTIFY_BEHAVIOR)) > 0) behavior = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_EMERGENCY_CONTACT)) > 0) emergencyC = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_VEHICLE_SAFETY)) > 0) vehicleS = true;
                // units above 0 is passed to setAll as the metric flag.
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_UNITS)) > 0) metricSys = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_ROADSIDE)) > 0) roadside = true;
                overspeed = cursor.getInt(cursor.getColumnIndexOrThrow(OVERSPEED));
                currentSettings.setAll(autoKey,threshold,traffic,awards,myawards,communityawards,notifications,email,text,phone,accident,security,diagnostic,behavior,emergencyC,vehicleS,metricSys,roadside,overspeed);
                privacySetting = PrivacySetting.fromID(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_PRIVACY)));
                currentSettings.setPrivacy(privacySetting);
            }
            else
            {
                MyLog.d(TAG, "getUserSettings: No settings for " + userId);
            }
            cursor.close();

        }
        catch(SQLException e)
        {
            MyLog.w(TAG, "getUserSettings database error", e);

        }
    }

    /**
     * Update-then-insert keyed on the settings id; a null settings object writes nothing.
     */
    public void storeUserSettings(UserSettings settings)
    {
        //Open connection to read and write
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            if(settings != null)
            {
                int userId = settings.getUserId();

                ContentValues values = new ContentValues();

                values.put(USER_SETTINGS_ID,userId);
                values.put(USER_SETTINGS_AUTOKEY,settings.getAutoKey());
                values.put(USER_SETTINGS_TRAFFIC_ALERTS,settings.getTraffic());
                values.put(USER_SETTINGS_THRESHOLD_NOTIFICATIONS, settings.threshold);
                values.put(USER_SETTINGS_AWARDS,settings.getAwards());
                values.put(USER_SETTINGS_MY_AWARDS,settings.getMyAwards());
                values.put(USER_SETTINGS_COMMUNITY_AWARDS,settings.getCommunityAwards());
                values.put(USER_SETTINGS_NOTIFICATIONS,settings.getNotifications());
                values.put(USER_SETTINGS_NOTIFY_EMAIL,settings.getNotifyEmail());
                values.put(USER_SETTINGS_NOTIFY_TEXT,settings.getNotifyText());
                // The phone_notifications column is filled from getNotifyApp.
                values.put(USER_SETTINGS_NOTIFY_PHONE,settings.getNotifyApp());
                values.put(USER_SETTINGS_NOTIFY_ACCIDENT,settings.getAccident());
                values.put(USER_SETTINGS_NOTIFY_SECURITY,settings.getSecurity());
                values.put(USER_SETTINGS_NOTIFY_DIAGNOSTIC,settings.getDiagnostic());
                values.put(USER_SETTINGS_NOTIFY_BEHAVIOR,settings.getBehavior());
                values.put(USER_SETTINGS_EMERGENCY_CONTACT,settings.getEmergencyContacts());
                values.put(USER_SETTINGS_VEHICLE_SAFETY,settings.getVehicleSafety());
                values.put(USER_SETTINGS_PRIVACY,settings.getPrivacySetting().getID());
                values.put(USER_SETTINGS_UNITS,settings.getUnitSystem());
                values.put(USER_ROADSIDE,settings.getRoadsideEnabled());
                values.put(OVERSPEED,settings.getOverspeed());
                logValues(values);
                String whereStatement = USER_SETTINGS_ID + " LIKE ?";
                String[] whereArgs = {String.valueOf(userId)};

                int num = db.update(USER_SETTINGS, values, whereStatement, whereArgs);

                if (num == 0)
                {
                    db.insertOrThrow(USER_SETTINGS, null, values);
                }
            }
        }
        catch(SQLException e)
        {
            MyLog.w(TAG, "Error Storing User Settings!", e);
        }

    }

    /**
     * Return a list of requests for the current user
     *
     * @param userId user who's requests we want
     * @return List of requests for that user
     */

    public List<UserRequest> getUserRequests(int userId)
    {

        // Skips accepted and rejected requests, so only the others are returned, and queues each
        // returned request's device serial in pendingIds for loadDevices.
        ArrayList<UserRequest> requests = new ArrayList<>();

        try
        {

            //Open connection to read only
            SQLiteDatabase db = this.getReadableDatabase();

            String[] columns = { ID, REQUESTING_USER, DEVICE_ID, REQUEST_PERMISSION, REQUEST_TYPE, REQUEST_STATUS };

            String whereStatement = USER_ID + " LIKE ?";

            String[] whereArgs = { String.valueOf(userId) };

            Cursor cursor = db.query(USER_REQUESTS, columns, whereStatement, whereArgs, null, null, null);

            RequestStatus requestStatus;

            while(cursor.moveToNext())
            {
                requestStatus = RequestStatus.fromInt( cursor.getInt(cursor.getColumnIndexOrThrow(REQUEST_STATUS)) );
                if (requestStatus == RequestStatus.ACCEPTED || requestStatus == RequestStatus.REJECTED)
                {
                    continue;
                }

                int requestId = cursor.getInt(cursor.getColumnIndexOrThrow(ID));
                int requestingUserId = cursor.getInt(cursor.getColumnIndexOrThrow(REQUESTING_USER));
                int deviceId = cursor.getInt(cursor.getColumnIndexOrThrow(DEVICE_ID));
                // A NULL obd_serial reads as 0 here and is queued like any other serial.
                pendingIds.add((long)deviceId);
                Permission permission = Permission.fromInt( cursor.getInt(cursor.getColumnIndexOrThrow(REQUEST_PERMISSION)) );
                RequestType requestType = RequestType.fromInt(cursor.getInt(cursor.getColumnIndexOrThrow(REQUEST_TYPE)));
                UserRequest request = new UserRequest(userId, requestId, requestType, requestingUserId, deviceId, permission);
                request.setRequestStatus(requestStatus);
                requests.add(request);
            }

            cursor.close();

        }
        catch(SQLException e)
        {
            MyLog.w(TAG, "getUserRequests database error", e);
        }

        return requests;


    }

    /**
     * Counts the user's UserTrips rows stored with admin permission. Returns 0 when the query
     * fails or yields no integer column.
     */
    public int getAdminTripCount(int userId)
    {
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] selectionArgs = {String.valueOf(userId), String.valueOf(Permission.ADMIN.getInt())};
            String rawQuery = "SELECT " + joinWithCommas(new String[]{"COUNT(*)"}) + " FROM " + USER_TRIPS
                            + " WHERE " + USER_TRIP_MATCH_ID + " = ?" + " AND " + USER_TRIP_PERMISSION + " = ?";
            Cursor cursor = db.rawQuery(rawQuery, selectionArgs);

            if (cursor.moveToFirst())
            {
                // COUNT(*) gives one integer column, so the loop returns at the first column.
                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    String fieldName = cursor.getColumnName(i);
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER)
                    {
                        int count = cursor.getInt(cursor.getColumnIndexOrThrow(fieldName));
                        MyLog.v(TAG, "admin trip count is " + count + " for user " + userId);
                        cursor.close();
                        return count;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        MyLog.v(TAG, "default admin trip count is 0 for user " + userId);
        return 0;
    }

    /**
     * Counts AlertToAggregate links on aggregates whose user_id is this user, then divides by 5
     * with integer division: 12 links give 2, 4 give 0. Returns 0 on failure.
     */
    public int getAdminAlertCount(int userId)
    {
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] selectionArgs = { String.valueOf(userId)};
            String rawQuery = "SELECT " + joinWithCommas(new String[]{"COUNT(*)"}) + " FROM " + ALERT_TO_AGGREGATE
                    + " INNER JOIN " + AGGREGATES + " ON " + ALERT_TO_AGGREGATE + "." + AGGREGATE_ID + "=" + AGGREGATES + "." + ID
                    + " WHERE " + AGGREGATES + "." + AGGREGATE_USER_ID + " = ?";
            Cursor cursor = db.rawQuery(rawQuery, selectionArgs);

            if (cursor.moveToFirst())
            {
                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    String fieldName = cursor.getColumnName(i);
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER)
                    {
                        int count = cursor.getInt(cursor.getColumnIndexOrThrow(fieldName)) / 5;
                        cursor.close();
                        MyLog.v(TAG, "admin alert count is " + count + " for user " + userId);
                        return count;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        int defaultCount = 0;
        MyLog.v(TAG, "default admin alert count is " + defaultCount + " for user " + userId);
        return defaultCount;
    }


    /**
     * Takes a user request object and stores it in the database
     *
     * @param userRequest request to store
     */
    public void storeUserRequest(UserRequest userRequest) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Updates the row with this request id or inserts a new one.
            int requestId = userRequest.getRequestId();

            ContentValues values = new ContentValues();
            values.put(REQUEST_ID, requestId);
            // getDeviceId() holds the id of the user the request is for (the first field of the
            // requests message; getUserRequests builds its requests with the user id there too).
            values.put(USER_ID, userRequest.getDeviceId());
            values.put(REQUESTING_USER, userRequest.getRequestingUserId());
            int obd_serial = userRequest.getObd_serial();
            // obd_serial and permission are written only when above 0; otherwise an update keeps
            // the old column value and an insert leaves it NULL.
            if (obd_serial > 0) values.put(DEVICE_ID, obd_serial);
            int permission = userRequest.getPermission().getInt();
            if (permission > 0) values.put(REQUEST_PERMISSION, permission);
            values.put(REQUEST_TYPE, userRequest.getRequestType().getInt());
            values.put(REQUEST_STATUS, userRequest.getRequestStatus().getInt());
            logValues(values);

            String whereStatement = REQUEST_ID + " LIKE ?";
            String[] whereArgs = {String.valueOf(requestId)};

            int num = db.update(USER_REQUESTS, values, whereStatement, whereArgs);

            if (num == 0) {
                db.insertOrThrow(USER_REQUESTS, null, values);
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing User Requests!", e);
        }
    }

    /**
     * Writes the start of a trip: its Trips row, one UserTrips row per connected user, and a
     * DeviceTrips row when it has a device, all in one transaction. Later storeTripUpdate and
     * storeTripCompleted calls update the Trips row by id.
     */
    public void storeTripInfoStart(TripInformation startInfo)
    {
        try
        {
            SQLiteDatabase db;

            synchronized(this)
            {
                db = this.getWritableDatabase();

                if(insertTripStatement == null)
                {
                    // INSERT OR REPLACE with only the start columns, so replacing an existing trip
                    // row leaves every other column NULL.
                    String insertSql = insertSql(TRIPS, true, new String[]{ID, DEVICE_ID, START_TIME, START_STOP, START_USER, VALID_GPS});
                    insertTripStatement = db.compileStatement(insertSql);
                }
            }

            long tripId = startInfo.getId();


            db.beginTransaction();
            try
            {
                insertTripStatement.bindLong(1,tripId);
                insertTripStatement.bindLong(2,startInfo.getObd_serial());
                insertTripStatement.bindLong(3,startInfo.getStartTime());
                insertTripStatement.bindLong(4,startInfo.getStartStopPresent()? 1:0);
                insertTripStatement.bindLong(5,startInfo.getPresentUserId());
                // valid_gps is bound inverted, 0 for valid, as in the other trip writes.
                insertTripStatement.bindLong(6, startInfo.getValid_gps() ? 0:1);

                long tripInsertId = insertTripStatement.executeInsert();

                // executeInsert returns the new rowid, which for an INTEGER PRIMARY KEY is the
                // trip id itself; a value below 1 is only logged.
                if(tripInsertId < 1)
                {
                    MyLog.w(TAG, "storeTripInfoStart failed to insert " + startInfo);
                }

                insertTripStatement.clearBindings();

                // Compiles the link statements on first use under the instance lock, inside the
                // transaction already begun.
                synchronized (this)
                {

                    if (insertUserTripStatement == null)
                    {
                        // INSERT OR IGNORE, so a trip and user pair already stored keeps its
                        // earlier present and permission values.
                        insertUserTripStatement = db.compileStatement(insertSql(USER_TRIPS, false, new String[]{USER_TRIP_MATCH_TRIP_ID, USER_TRIP_MATCH_ID, USER_TRIP_PRESENT, USER_TRIP_PERMISSION}));
                    }

                    if (insertDeviceTripStatement == null)
                    {

                        // This field caches the insert into the DeviceTrips
                        // table, pairing a trip id with an obd serial.
                        insertDeviceTripStatement = db.compileStatement(insertSql(TRIP_VOYOS, false, new String[]{TRIP_VOYO_TRIP_ID, TRIP_VOYO}));
                    }
                }

                List<VoyoUser> connectedUsers = startInfo.getConnectedUsers();

                MyLog.v(TAG, "TripInformation " + tripId + ", numUsers: " + connectedUsers.size());

                for(VoyoUser user : connectedUsers)
                {
                    int userId = user.getId();

                    insertUserTripStatement.bindLong(1, tripId);
                    insertUserTripStatement.bindLong(2, userId);
                    // present comes from userPresent here, while storeTripBundle derives it from
                    // the present user id.
                    insertUserTripStatement.bindLong(3, startInfo.userPresent(userId) ? 1 : 0);
                    insertUserTripStatement.bindLong(4, startInfo.userPermission(userId).getInt());

                    MyLog.v(TAG, "user: " + VoyoUser.getOrCreateUser(userId).toString() + " isPresent: " + startInfo.userPresent(userId) + ", hasPermission: " + startInfo.userPermission(userId).getInt());

                    MyLog.v(TAG, "Storing Trip: " + tripId + ", user: " + userId + ", present: " + startInfo.userPresent(userId));

                    // With OR IGNORE, an existing pair makes executeInsert return -1, which is
                    // logged as a failed insert.
                    long userTripId = insertUserTripStatement.executeInsert();

                    if (userTripId < 1)
                    {
                        MyLog.w(TAG, "storeTripInfoStart failed to insert User/Trip " + userId + "/" + tripId);
                    }

                    insertUserTripStatement.clearBindings();

                }


                int deviceId = startInfo.getObd_serial();
                // A trip with a serial of 0 or below gets no DeviceTrips row.
                if (deviceId > 0)
                {
                    insertDeviceTripStatement.bindLong(1, tripId);
                    insertDeviceTripStatement.bindLong(2, deviceId);
                    insertDeviceTripStatement.executeInsert();
                    insertDeviceTripStatement.clearBindings();
                }

                db.setTransactionSuccessful();


            }finally
            {
                db.endTransaction();
            }
        }
        catch(SQLException e)
        {
            MyLog.w(TAG, "Error Storing Trip Info!", e);
        }
    }

    /**
     * Updates the running totals of an existing trip row. It never creates one; when no row has
     * the id, the update changes nothing and a warning is logged.
     */
    public void storeTripUpdate(TripInformation tripUpdate)
    {
        try
        {
            synchronized(this)
            {
                if(updateTripStatement == null)
                {
                    SQLiteDatabase db = this.getWritableDatabase();

                    // Ten SET columns and then the id, so the trip id binds at position 11.
                    String updateSql = updateSql(TRIPS, ID, new String[]{DURATION, DISTANCE, FUEL_USED, FUEL_ECONOMY, STOP_TIME, IDLE_TIME, FUEL_SAVED, CO2_SAVED, NUM_POINTS, VALID_GPS});

                    updateTripStatement = db.compileStatement(updateSql);
                }
            }

            long tripId = tripUpdate.getId();

            // The statement's own lock keeps two trips' updates from mixing their values.
            int numUpdated;
            synchronized (updateTripStatement)
            {
                updateTripStatement.bindLong(1,tripUpdate.getTimeDriven());
                updateTripStatement.bindDouble(2,tripUpdate.getDistanceDriven());
                updateTripStatement.bindDouble(3,tripUpdate.getFuelUsed());
                // fuel_economy is written from the object here, though readTripInformation
                // recomputes it from distance and fuel when reading.
                updateTripStatement.bindDouble(4,tripUpdate.getFuelEconomy());
                updateTripStatement.bindLong(5,tripUpdate.getStoppedTime());
                updateTripStatement.bindLong(6,tripUpdate.getIdleTimeSaved());
                updateTripStatement.bindDouble(7,tripUpdate.getFuelSaved());
                updateTripStatement.bindDouble(8,tripUpdate.getCo2Saved());
                updateTripStatement.bindLong(9,tripUpdate.getNumPoints());
                updateTripStatement.bindLong(10, tripUpdate.getValid_gps() ? 0:1);
                updateTripStatement.bindLong(11, tripId);

                numUpdated = updateTripStatement.executeUpdateDelete();

                updateTripStatement.clearBindings();
            }

            if(numUpdated == 0)
            {
                MyLog.w(TAG, "Trip Update before Trip Info! ID=" + tripId);
            }
        }
        catch(SQLException e)
        {
            MyLog.w(TAG, "Error Storing Trip Update!", e);
        }
    }

    /**
     * Sets the end time, GPS flag and alert count on an existing trip row. As with
     * storeTripUpdate, a missing row is logged and not created.
     */
    public void storeTripCompleted(TripInformation endTrip)
    {

        try
        {
            synchronized(this)
            {
                if(completeTripStatement == null)
                {
                    SQLiteDatabase db = this.getWritableDatabase();

                    // Three SET columns and then the id, so the trip id binds at position 4.
                    String updateSql = updateSql(TRIPS, ID, new String[]{END_TIME, VALID_GPS, NUM_ALERTS});

                    completeTripStatement = db.compileStatement(updateSql);
                }
            }
            long tripId = endTrip.getId();

            int numUpdated;
            // Locked on the statement so two trips completing at once cannot mix their bindings.
            synchronized (completeTripStatement)
            {
                completeTripStatement.bindLong(1,endTrip.getEndTime());
                completeTripStatement.bindLong(2,endTrip.getValid_gps() ? 0:1);
                completeTripStatement.bindLong(3,endTrip.getNumAlerts());
                completeTripStatement.bindLong(4,tripId);

                numUpdated = completeTripStatement.executeUpdateDelete();

                completeTripStatement.clearBindings();
            }

            if(numUpdated == 0)
            {
                MyLog.w(TAG, "Trip Completed before Trip Info! ID=" + tripId);
            }

        }
        catch(SQLException e)
        {
            MyLog.w(TAG, "Error Storing Trip Completed!", e);
        }
    }

}
