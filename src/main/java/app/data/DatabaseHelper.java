package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Enumerations.PrivacySetting;
import galsavan.voyolibrary.Enumerations.RequestStatus;
import galsavan.voyolibrary.Enumerations.RequestType;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.TripInformation;
import galsavan.voyolibrary.UserRequest;
import galsavan.voyolibrary.VoyoUser;

public class DatabaseHelper extends SQLiteOpenHelper
{
    public static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final String TRIPS = "Trips";
    private static final String ID = "id";
    private static final String DEVICE_ID = "obd_serial";
    private static final String START_TIME = "start_time";
    private static final String START_POINT = "start_stop";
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
    private static final String START_USER = "user_id";
    private static final String VALID_GPS = "valid_gps";
    private static final String USER_ID = "user_id";
    private static final String ALERTS = "Aggregates";
    private static final String ALERT_ID = "aggregate_id";
    private static final String ALERT_USER_ID = "user_id";
    private static final String TRIP_AGGREGATES = "AlertToAggregate";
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
    public final byte[] encryptionKey;
    public final byte[] keyBytes;
    public final File databaseFile;
    public final DatabaseWorker callbacks;

    public HashSet<Long> pendingIds = new HashSet<>();

    public SQLiteStatement accountStatement;
    public SQLiteStatement userAlertStatement;
    public SQLiteStatement alertStatement2;
    public SQLiteStatement alertAggregateStatement2;
    public SQLiteStatement deleteStatement;
    public SQLiteStatement userStatement2;
    public SQLiteStatement insertTripStatement;
    public SQLiteStatement insertUserTripStatement;
    public SQLiteStatement deviceUserStatement;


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

            boolean voyoNS = false;

            boolean alert = false;

            boolean traffic = false;

            boolean awards = false;

            boolean myawards = false;

            boolean communityawards = false;

            boolean notifications = false;

            boolean others = false;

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

            // Only the first matching row is read. When no row exists, currentSettings is left
            // unchanged and the local defaults, including overspeed 100, are never applied.
            if( cursor.moveToNext() )
            {
                // Each flag is true for any stored value above 0. Zero, negative values and NULL,
                // which getInt reads as 0, all give false.
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_AUTOKEY)) > 0)
                {
                    voyoNS = true;
                }

                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_THRESHOLD_NOTIFICATIONS)) > 0) alert = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_TRAFFIC_ALERTS)) > 0) traffic = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_AWARDS)) > 0) awards = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_MY_AWARDS)) > 0) myawards = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_COMMUNITY_AWARDS)) > 0) communityawards = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_NOTIFICATIONS)) > 0) notifications = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_NOTIFY_EMAIL)) > 0) others = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_NOTIFY_TEXT)) > 0) text = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_NOTIFY_PHONE)) > 0) phone = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_NOTIFY_ACCIDENT)) > 0) accident = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_NOTIFY_SECURITY)) > 0) security = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_NOTIFY_DIAGNOSTIC)) > 0) diagnostic = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_NOTIFY_BEHAVIOR)) > 0) behavior = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_EMERGENCY_CONTACT)) > 0) emergencyC = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_VEHICLE_SAFETY)) > 0) vehicleS = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_UNITS)) > 0) metricSys = true;
                if(cursor.getInt(cursor.getColumnIndexOrThrow(USER_ROADSIDE)) > 0) roadside = true;
                overspeed = cursor.getInt(cursor.getColumnIndexOrThrow(OVERSPEED));
                currentSettings.setAll(voyoNS,alert,traffic,awards,myawards,communityawards,notifications,others,text,phone,accident,security,diagnostic,behavior,emergencyC,vehicleS,metricSys,roadside,overspeed);
                // The privacy value is applied after setAll, separately from the other settings.
                privacySetting = PrivacySetting.fromID(cursor.getInt(cursor.getColumnIndexOrThrow(USER_SETTINGS_PRIVACY)));
                currentSettings.setPrivacy(privacySetting);
            }
            else
            {
                MyLog.d(TAG, "getUserSettings: No settings for " + userId);
            }
            // The cursor is closed only on the normal path. If getColumnIndexOrThrow throws, the
            // cursor stays open.
            cursor.close();

        }
        catch(SQLException e)
        {
            MyLog.w(TAG, "getUserSettings database error", e);

        }
    }

    public void storeUserSettings(UserSettings settings)
    {
        //Open connection to read and write
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            // A null settings object still opens the writable database but writes nothing.
            if(settings != null)
            {
                int userId = settings.getUserId();

                ContentValues values = new ContentValues();

                values.put(USER_SETTINGS_ID,userId);
                values.put(USER_SETTINGS_AUTOKEY,settings.getAutoKey());
                values.put(USER_SETTINGS_TRAFFIC_ALERTS,settings.getTraffic());
                // THRESHOLD_NOTIFICATIONS is written from getTraffic(), so it always matches
                // TRAFFIC_ALERTS on storage. loadUserSettings reads the two columns as separate
                // flags.
                values.put(USER_SETTINGS_THRESHOLD_NOTIFICATIONS, settings.getTraffic());
                values.put(USER_SETTINGS_AWARDS,settings.getAwards());
                values.put(USER_SETTINGS_MY_AWARDS,settings.getMyAwards());
                values.put(USER_SETTINGS_COMMUNITY_AWARDS,settings.getCommunityAwards());
                values.put(USER_SETTINGS_NOTIFICATIONS,settings.getNotifications());
                values.put(USER_SETTINGS_NOTIFY_EMAIL,settings.getNotifyEmail());
                values.put(USER_SETTINGS_NOTIFY_TEXT,settings.getNotifyText());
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
                // LIKE with a numeric string and no wildcards compares the whole value, so it
                // works as equality here. A '%' or '_' in the argument would change the match.
                String whereStatement = USER_SETTINGS_ID + " LIKE ?";
                String[] whereArgs = {String.valueOf(userId)};

                // Update first and insert only when no row matched, so a user keeps a single
                // settings row. A failing insert throws SQLException, which is caught and logged.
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

            // Any SQLException aborts the scan, and the requests collected up to that point are
            // still returned.
            while(cursor.moveToNext())
            {
                requestStatus = RequestStatus.fromInt( cursor.getInt(cursor.getColumnIndexOrThrow(REQUEST_STATUS)) );
                // Accepted and rejected requests are skipped, so the returned list holds only
                // requests in any other status.
                if (requestStatus == RequestStatus.ACCEPTED || requestStatus == RequestStatus.REJECTED)
                {
                    continue;
                }

                int requestId = cursor.getInt(cursor.getColumnIndexOrThrow(ID));
                int requestingUserId = cursor.getInt(cursor.getColumnIndexOrThrow(REQUESTING_USER));
                int deviceId = cursor.getInt(cursor.getColumnIndexOrThrow(DEVICE_ID));
                // Every device id of a request that is neither accepted nor rejected is added to
                // pendingIds. The set is never cleared here, so ids build up across calls.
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

    public int getAdminTripCount(int userId)
    {
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            // Only UserTrips rows whose permission equals Permission.ADMIN's integer value are
            // counted for this user.
            String[] selectionArgs = {String.valueOf(userId), String.valueOf(Permission.ADMIN.getInt())};
            // COUNT(*) always produces exactly one row, so moveToFirst succeeds even when nothing
            // matches and the result is 0.
            String rawQuery = "SELECT " + joinWithCommas(new String[]{"COUNT(*)"}) + " FROM " + USER_TRIPS
                            + " WHERE " + USER_TRIP_MATCH_ID + " = ?" + " AND " + USER_TRIP_PERMISSION + " = ?";
            Cursor cursor = db.rawQuery(rawQuery, selectionArgs);

            if (cursor.moveToFirst())
            {
                // The method returns the first integer-typed column it finds. If that column is
                // never found or an exception occurs, it falls through and returns 0.
                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    String fieldName = cursor.getColumnName(i);
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER)
                    {
                        int count = cursor.getInt(cursor.getColumnIndexOrThrow(fieldName));
                        MyLog.v(TAG, "admin trip count is " + count + " for user " + userId);
                        // The cursor is closed only on this return path. If moveToFirst fails or
                        // no integer column is found, the cursor is left open.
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

    public int getAdminAlertCount(int userId)
    {
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] selectionArgs = { String.valueOf(userId)};
            // Alerts are counted through the join, so each AlertToAggregate row whose aggregate
            // belongs to the user adds one row to the count.
            String rawQuery = "SELECT " + joinWithCommas(new String[]{"COUNT(*)"}) + " FROM " + TRIP_AGGREGATES
                    + " INNER JOIN " + ALERTS + " ON " + TRIP_AGGREGATES + "." + ALERT_ID + "=" + ALERTS + "." + ID
                    + " WHERE " + ALERTS + "." + ALERT_USER_ID + " = ?";
            Cursor cursor = db.rawQuery(rawQuery, selectionArgs);

            if (cursor.moveToFirst())
            {
                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    String fieldName = cursor.getColumnName(i);
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER)
                    {
                        // The joined row count is divided by 5 with integer division, so a join
                        // yielding 12 rows reports 2 and fewer than 5 rows report 0.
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
            int requestId = userRequest.getRequestId();

            ContentValues values = new ContentValues();
            values.put(REQUEST_ID, requestId);
            // The USER_ID column is filled from getDeviceId(), not from a user id. getUserRequests
            // filters on USER_ID, so a stored request is only found under that value.
            values.put(USER_ID, userRequest.getDeviceId());
            values.put(REQUESTING_USER, userRequest.getRequestingUserId());
            int obd_serial = userRequest.getObd_serial();
            // DEVICE_ID and REQUEST_PERMISSION are only put when positive. On update the old
            // column value is kept, and on insert the column takes its table default.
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

    public void storeTripInfoStart(TripInformation startInfo)
    {
        try
        {
            SQLiteDatabase db;

            // The shared statements are compiled lazily under the object lock so two threads
            // cannot both compile one. Binding and executing happen outside the lock, so
            // concurrent callers can still interleave on the same statement.
            synchronized(this)
            {
                db = this.getWritableDatabase();

                if(insertTripStatement == null)
                {
                    String insertSql = insertSql(TRIPS, true, new String[]{ID, DEVICE_ID, START_TIME, START_POINT, START_USER, VALID_GPS});
                    insertTripStatement = db.compileStatement(insertSql);
                }
            }

            long tripId = startInfo.getId();


            // The trip row, its user rows and its device row are written in one transaction. If
            // any insert throws, endTransaction rolls all of them back, because
            // setTransactionSuccessful is then never reached.
            db.beginTransaction();
            try
            {
                insertTripStatement.bindLong(1,tripId);
                insertTripStatement.bindLong(2,startInfo.getObd_serial());
                insertTripStatement.bindLong(3,startInfo.getStartTime());
                insertTripStatement.bindLong(4,startInfo.getStartStopPresent()? 1:0);
                insertTripStatement.bindLong(5,startInfo.getPresentUserId());
                // Stores 0 when getValid_gps() is true and 1 when it is false, so the VALID_GPS
                // column holds the inverse of the flag. storeTripUpdate and storeTripCompleted
                // write it the same way; any reader must invert it back.
                insertTripStatement.bindLong(6, startInfo.getValid_gps() ? 0:1);

                long tripInsertId = insertTripStatement.executeInsert();

                // An insert that returns an id below 1 is only logged, and the method goes on to
                // write the user and device rows for that trip id.
                if(tripInsertId < 1)
                {
                    MyLog.w(TAG, "storeTripInfoStart failed to insert " + startInfo);
                }

                // Bindings are cleared after each execute so that no value from one row is carried
                // into the next use of the cached statement.
                insertTripStatement.clearBindings();

                synchronized (this)
                {

                    if (insertUserTripStatement == null)
                    {
                        insertUserTripStatement = db.compileStatement(insertSql(USER_TRIPS, false, new String[]{USER_TRIP_MATCH_TRIP_ID, USER_TRIP_MATCH_ID, USER_TRIP_PRESENT, USER_TRIP_PERMISSION}));
                    }

                    if (alertAggregateStatement2 == null)
                    {

                        // Despite its name, this field caches the insert into the DeviceTrips
                        // table, pairing a trip id with an obd serial.
                        alertAggregateStatement2 = db.compileStatement(insertSql(TRIP_VOYOS, false, new String[]{TRIP_VOYO_TRIP_ID, TRIP_VOYO}));
                    }
                }

                // One UserTrips row is inserted per connected user, using that user's presence and
                // permission as recorded in the trip information.
                List<VoyoUser> connectedUsers = startInfo.getConnectedUsers();

                MyLog.v(TAG, "TripInformation " + tripId + ", numUsers: " + connectedUsers.size());

                for(VoyoUser user : connectedUsers)
                {
                    int userId = user.getId();

                    insertUserTripStatement.bindLong(1, tripId);
                    insertUserTripStatement.bindLong(2, userId);
                    insertUserTripStatement.bindLong(3, startInfo.userPresent(userId) ? 1 : 0);
                    insertUserTripStatement.bindLong(4, startInfo.userPermission(userId).getInt());

                    MyLog.v(TAG, "user: " + VoyoUser.getOrCreateUser(userId).toString() + " isPresent: " + startInfo.userPresent(userId) + ", hasPermission: " + startInfo.userPermission(userId).getInt());

                    MyLog.v(TAG, "Storing Trip: " + tripId + ", user: " + userId + ", present: " + startInfo.userPresent(userId));

                    long userTripId = insertUserTripStatement.executeInsert();

                    if (userTripId < 1)
                    {
                        MyLog.w(TAG, "storeTripInfoStart failed to insert User/Trip " + userId + "/" + tripId);
                    }

                    insertUserTripStatement.clearBindings();

                }


                int deviceId = startInfo.getObd_serial();
                // A device row is written only for a positive obd serial, so trips with serial 0
                // or below get no DeviceTrips entry.
                if (deviceId > 0)
                {
                    alertAggregateStatement2.bindLong(1, tripId);
                    alertAggregateStatement2.bindLong(2, deviceId);
                    alertAggregateStatement2.executeInsert();
                    alertAggregateStatement2.clearBindings();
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

    public void storeTripUpdate(TripInformation tripUpdate)
    {
        try
        {
            synchronized(this)
            {
                if(deviceUserStatement == null)
                {
                    SQLiteDatabase db = this.getWritableDatabase();

                    // Parameters 1 to 10 follow the column order in this array, and the trip id is
                    // bound last as parameter 11 for the WHERE clause. Reordering the array
                    // requires reordering the binds below.
                    String updateSql = updateSql(TRIPS, ID, new String[]{DURATION, DISTANCE, FUEL_USED, FUEL_ECONOMY, STOP_TIME, IDLE_TIME, FUEL_SAVED, CO2_SAVED, NUM_POINTS, VALID_GPS});

                    deviceUserStatement = db.compileStatement(updateSql);
                }
            }

            long tripId = tripUpdate.getId();

            deviceUserStatement.bindLong(1,tripUpdate.getTimeDriven());
            deviceUserStatement.bindDouble(2,tripUpdate.getDistanceDriven());
            deviceUserStatement.bindDouble(3,tripUpdate.getFuelUsed());
            deviceUserStatement.bindDouble(4,tripUpdate.getFuelEconomy());
            deviceUserStatement.bindLong(5,tripUpdate.getStoppedTime());
            deviceUserStatement.bindLong(6,tripUpdate.getIdleTimeSaved());
            deviceUserStatement.bindDouble(7,tripUpdate.getFuelSaved());
            deviceUserStatement.bindDouble(8,tripUpdate.getCo2Saved());
            deviceUserStatement.bindLong(9,tripUpdate.getNumPoints());
            deviceUserStatement.bindLong(10, tripUpdate.getValid_gps() ? 0:1);
            deviceUserStatement.bindLong(11, tripId);

            int numUpdated = deviceUserStatement.executeUpdateDelete();

            deviceUserStatement.clearBindings();

            // Zero updated rows means no trip row with this id exists yet. The update is logged
            // and dropped, not retried.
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

    public void storeTripCompleted(TripInformation endTrip)
    {

        try
        {
            synchronized(this)
            {
                if(accountStatement == null)
                {
                    SQLiteDatabase db = this.getWritableDatabase();

                    // Parameters 1 to 3 are END_TIME, VALID_GPS and NUM_ALERTS in this order, and
                    // parameter 4 is the trip id used in the WHERE clause.
                    String updateSql = updateSql(TRIPS, ID, new String[]{END_TIME, VALID_GPS, NUM_ALERTS});

                    accountStatement = db.compileStatement(updateSql);
                }
            }
            long tripId = endTrip.getId();

            accountStatement.bindLong(1,endTrip.getEndTime());
            accountStatement.bindLong(2,endTrip.getValid_gps() ? 0:1);
            accountStatement.bindLong(3,endTrip.getNumAlerts());
            accountStatement.bindLong(4,tripId);

            int numUpdated = accountStatement.executeUpdateDelete();

            accountStatement.clearBindings();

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

    /**
     * This inner class is non-static, so each instance holds a reference to its enclosing
     * DatabaseHelper.
     */
    public class AuthToken {

        public String label;
        public int index;

        public AuthToken() {}
    }
}
