package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import galsavan.voyolibrary.AlertInfo;
import galsavan.voyolibrary.DeviceUserControls;
import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.TripInformation;
import galsavan.voyolibrary.VoyoDevice;
import galsavan.voyolibrary.VoyoScanPro;
import galsavan.voyolibrary.VoyoUser;

// Device, user, trip, alert and scan reads, and the insert statements they use.
public class DeviceDatabase extends SQLiteOpenHelper {
    public static final String TAG = DeviceDatabase.class.getSimpleName();
    public final File databaseFile;
    public HashSet<Long> pendingIds = new HashSet();
    public final DatabaseWorker callbacks;

    public final byte[] encryptionKey;
    public final byte[] keyBytes;

    public SQLiteStatement controlPanelStatement;
    public SQLiteStatement insertDeviceInfo;
    public SQLiteStatement deleteDeviceInfo;
    public SQLiteStatement accountStatement;
    public SQLiteStatement tripPointsStatement;

    public SQLiteStatement aggregateStatement;
    public SQLiteStatement tripAggregateStatement;
    public SQLiteStatement aggregateLinkStatement;
    public SQLiteStatement alertStatement;
    public SQLiteStatement makesStatement;
    public SQLiteStatement modelsStatement;
    public SQLiteStatement deleteStatement;

    public final void logValues(ContentValues vals) {
        MyLog.v(TAG, vals.toString());
    }

    public final void loadDevices(int currentUser) {
        Cursor devices;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String where_arg = join(pendingIds);
            MyLog.v(TAG, "Tavio going to query for devices from list " + where_arg);
            // Matches only the serials collected into pendingIds, which getUserDevices fills, so
            // call that first or nothing loads. The IN list is built by string joining rather than
            // bound arguments; if pendingIds is empty the clause becomes "IN ()".
            devices = db.query("DeviceInfo", new String[]{"obd_serial", "encryption_key", "name", "image_id", "registration_key", "hardware_version", "firmware_version", "last_user_id", "last_trip_id"}, "obd_serial IN (" + where_arg + ")", null, null, null, null);
            // Cleared right after the query is built, even when the row loop later throws, so each
            // batch of serials is loaded at most once per getUserDevices call.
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
                    // Controls and scans are read through separate queries for every device row,
                    // so one load costs two extra queries per device.
                    DeviceUserControls newLinks = getDeviceUserControls(serial);
                    VoyoDevice device = VoyoDevice.getOrCreateDevice(serial);
                    device.updateDeviceDetails(encryptionKey, name, imageID, regKey, hardwareVersion, firmwareVersion, lastUserID, lastTripID);
                    device.setUserControls(newLinks);
                    // Only scans created by currentUser are attached, so the same device can show
                    // different scan lists to different users.
                    ArrayList<VoyoScanPro> proScans = getScanProScans(serial, currentUser);
                    device.getDiagnosticControls().setScanProScans(proScans);
                }
            } catch (IllegalArgumentException e2) {
                MyLog.w(TAG, "getVoyoDevices() cursor error", e2);
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "getVoyoDevices() database error", e);
            // Returning here skips the close below, because the cursor was never assigned when the
            // query itself failed.
            return;
        }
        try {
            devices.close();
        } catch (SQLException e22) {
            MyLog.w(TAG, "getVoyoDevices() database error", e22);
        }
    }

    public final void loadLinkedUsers(int currentUser) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Selects every user who shares at least one device with currentUser, currentUser
            // included, because the self-join on obd_serial also matches the user's own rows.
            // DISTINCT keeps a user who shares several devices to one row.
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
            // An exception from the loop skips this close; only SQLException is caught, so a
            // missing column propagates to the caller.
            cursor.close();
        } catch (SQLException e) {
            MyLog.w(TAG, "getLinkedUsers database error", e);
        }
    }

    public final List<UserDevicePermission> getUserDevices(int currentUser) {
        ArrayList<UserDevicePermission> links = new ArrayList();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("DeviceUsers", new String[]{"obd_serial", "permission", "raw_data_only"}, "user_id = ?", new String[]{String.valueOf(currentUser)}, null, null, null);
            while (cursor.moveToNext()) {
                int deviceSerial = cursor.getInt(cursor.getColumnIndexOrThrow("obd_serial"));
                // Side effect that loadDevices depends on: every serial linked to the user is
                // queued for the next device load.
                this.pendingIds.add((long) deviceSerial);
                int permission = cursor.getInt(cursor.getColumnIndexOrThrow("permission"));
                int raw = cursor.getInt(cursor.getColumnIndexOrThrow("raw_data_only"));
                // Any positive raw_data_only value counts as true, not only 1.
                UserDevicePermission device = new UserDevicePermission(currentUser, deviceSerial, permission, raw > 0);
                // The label says "serial" but prints device.user.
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
     * The null check and the compile happen under the object lock, so concurrent callers compile
     * each statement at most once. The statement stays tied to the db it was first compiled
     * against.
     */
    public final synchronized void compileTripPointsStatement(SQLiteDatabase db) {
        if (this.tripPointsStatement == null) {
            this.tripPointsStatement = db.compileStatement(insertSql("TripPoints", false, new String[]{"trip_id", "gps_time", "latitude", "longitude", "point_index", "heading"}));
        }
    }

    public final synchronized void compileAggregatesStatement(SQLiteDatabase db) {
        if (this.aggregateStatement == null) {
            // The boolean argument to insertSql is true for the aggregate and lookup tables and
            // false for TripPoints. The column order here fixes the bind indexes 1 to 16 for
            // anyone filling this statement.
            this.aggregateStatement = db.compileStatement(insertSql("Aggregates", true, new String[]{"id", "user_id", "creator", "duration", "distance_driven", "fuel_used", "fuel_economy", "stop_time", "idle_time", "fuel_saved", "co2_saved", "start_time", "end_time", "alert_count", "trip_count", "agg_type"}));
        }
    }

    public final synchronized SQLiteStatement getTripToAggregateStatement(SQLiteDatabase db) {
        if (this.tripAggregateStatement == null) {
            // Column order gives the bind indexes used by bindAndInsert: 1 aggregate_id, 2
            // trip_id, 3 point_index.
            this.tripAggregateStatement = db.compileStatement(insertSql("TripToAggregate", true, new String[]{"aggregate_id", "trip_id", "point_index"}));
        }
        return this.tripAggregateStatement;
    }

    public final synchronized SQLiteStatement getAlertToAggregateStatement(SQLiteDatabase db) {
        if (this.aggregateLinkStatement == null) {
            // Shares its layout with the trip link statement, so bindAndInsert serves both;
            // alert_id sits in slot 2.
            this.aggregateLinkStatement = db.compileStatement(insertSql("AlertToAggregate", true, new String[]{"aggregate_id", "alert_id", "point_index"}));
        }
        return this.aggregateLinkStatement;
    }

    /**
     * Reads from whatever row the cursor is on; the query must supply every named column,
     * including point_total, valid_gps and start_stop, or getColumnIndexOrThrow throws
     * IllegalArgumentException.
     */
    public final void readTripInformation(Cursor cursor, TripInformation trip) {
        long tripID = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        int duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
        double distance = cursor.getDouble(cursor.getColumnIndexOrThrow("distance_driven"));
        double gallons = cursor.getDouble(cursor.getColumnIndexOrThrow("fuel_used"));
        // Economy is derived, not read, and left at 0 when no fuel is recorded, which avoids
        // dividing by zero. Example: 120.0 distance over 4.0 gallons gives 30.0.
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
        // gpsValid is true when the stored valid_gps is 0, the reverse of how the other flags are
        // read.
        boolean gpsValid = cursor.getInt(cursor.getColumnIndexOrThrow("valid_gps")) == 0;
        // Only an exact 1 sets startStop; any other value, including 2, reads as false.
        if (cursor.getInt(cursor.getColumnIndexOrThrow("start_stop")) != 1) {
            startStop = false;
        }
        trip.updateAll(tripID, duration, distance, gallons, fuelEconomy, stopTime, idleTime, fuelSaved, co2Saved, startEpoch, endEpoch, numAlerts, obdSerial, numPoints, gpsValid, startStop, cursor.getInt(cursor.getColumnIndexOrThrow("user_id")));
    }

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
                // When several rows have present set to 1, the last one read becomes the present
                // user.
                if (cursor.getInt(cursor.getColumnIndexOrThrow("present")) == 1) {
                    trip.setPresentUser(actualUser);
                }
                // The SparseArray is keyed by user id, so a duplicate user row overwrites the
                // earlier permission while users still gets a second entry.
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

    public final AlertInfo readAlertInfo(Cursor cursor) {
        AlertInfo alert = new AlertInfo();
        alert.setAlertId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        alert.setObdSerial(cursor.getInt(cursor.getColumnIndexOrThrow("obd_serial")));
        // The sequence number comes from the vehicle_id column.
        alert.setSequenceNumber(cursor.getInt(cursor.getColumnIndexOrThrow("vehicle_id")));
        alert.setTypeCode(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        alert.setSeverityCode(cursor.getInt(cursor.getColumnIndexOrThrow("severity")));
        alert.setIconCode(cursor.getInt(cursor.getColumnIndexOrThrow("icon")));
        alert.setStartEpoch(cursor.getLong(cursor.getColumnIndexOrThrow("start_time")));
        alert.setEndEpoch(cursor.getLong(cursor.getColumnIndexOrThrow("end_time")));
        alert.setCoordinates(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")), cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
        // The driving-record flag is true only when active is exactly 1.
        alert.setDrivingRecord(cursor.getInt(cursor.getColumnIndexOrThrow("active")) == 1);
        alert.setTripId(cursor.getLong(cursor.getColumnIndexOrThrow("trip_id")));
        alert.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        alert.setMessage(cursor.getString(cursor.getColumnIndexOrThrow("message")));
        alert.setDetail(cursor.getString(cursor.getColumnIndexOrThrow("detail")));
        return alert;
    }

    /**
     * An empty array gives "". Elements are not quoted or escaped, and a null element is appended
     * as "null".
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

    public final synchronized SQLiteStatement getMakesStatement(SQLiteDatabase db) {
        if (this.makesStatement == null) {
            this.makesStatement = db.compileStatement(insertSql("Makes", true, new String[]{"id", "make"}));
        }
        return this.makesStatement;
    }

    public final synchronized SQLiteStatement getModelsStatement(SQLiteDatabase db) {
        if (this.modelsStatement == null) {
            this.modelsStatement = db.compileStatement(insertSql("Models", true, new String[]{"id", "make_id", "model"}));
        }
        return this.modelsStatement;
    }

    /**
     * The caller owns the statement. Bindings are cleared after each execute so values do not
     * carry into the next row, but an exception from execute leaves them in place.
     */
    public final void bindAndInsert(SQLiteStatement st, AggregateLink pair) {
        st.bindLong(1, pair.getAggregateId());
        st.bindLong(2, pair.getLinkedId());
        st.bindLong(3, pair.getPointIndex());
        st.execute();
        st.clearBindings();
    }

    public final ArrayList<VoyoScanPro> getScanProScans(int serial, int currentUser) {
        ArrayList<VoyoScanPro> proScans = new ArrayList();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Newest scans come first because of the DESC order on time. A scan whose vehicle_id
            // has no ScanProVehicle row is dropped by the inner join.
            Cursor cursor = db.query("ScanProScan INNER JOIN ScanProVehicle ON ScanProScan.vehicle_id=ScanProVehicle.id", new String[]{"ScanProScan.time", "ScanProScan.total_codes", "ScanProVehicle.make", "ScanProVehicle.model", "ScanProVehicle.year", "ScanProVehicle.vin"}, "ScanProVehicle.obd_serial = ? AND ScanProScan.creator = ?", new String[]{String.valueOf(serial), String.valueOf(currentUser)}, null, null, "ScanProScan.time DESC");
            while (cursor.moveToNext()) {
                // Columns are looked up by bare name; the prefixed projection still yields plain
                // names such as "time" here.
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
            // On error the caller gets the scans read so far, possibly an empty list, never null.
            return proScans;
        }
    }

    public class AuthToken {
        public int index;
        public String label;

        public AuthToken() {
        }
    }
}
