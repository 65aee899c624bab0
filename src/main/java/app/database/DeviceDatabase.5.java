package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import galsavan.voyolibrary.AlertInfo;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.TripInformation;
import galsavan.voyolibrary.VoyoUser;

public class DeviceDatabase extends SQLiteOpenHelper {
    public final static String TAG = DeviceDatabase.class.getSimpleName();
    public final File databaseFile;

    public HashSet<Long> pendingIds = new HashSet<>();
    public final byte[] encryptionKey;
    public final byte[] keyBytes;

    public final DatabaseWorker callbacks;

    public SQLiteStatement insertTripPoint, deleteStatement, insertContact, alertStatement, alertAggregateStatement,
            userAlertStatement, alertStatement2, alertAggregateStatement2, controllerStatement, deviceTripStatement,
            selectAuthToken = null, deviceUserStatement, deleteDeviceInfo, insertTrip, controlPanelStatement,
            insertUpdateTime, aggregateLinkStatement, accountStatement;

    public class AuthToken {
        public int index;
        public String label;

        public AuthToken() {}
    }

    public int[][] getModelYears(String make, String model) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // LIKE without wildcards in the arguments matches make and model case-insensitively
            // for ASCII. A '%' or '_' in the input still acts as a wildcard.
            Cursor cursor = db.query("Vehicles INNER JOIN Models ON Vehicles.model_id=Models.id " +
                            "INNER JOIN Makes ON Models.make_id=Makes.id",
                    new String[]{"min_year", "max_year"}, "make LIKE ? AND model LIKE ?",
                    new String[]{make, model}, null, null, null);
            // The array is sized from the row count, so a query with no matches returns a
            // zero-length array, not null.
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
            // Slots follow the column order: 0 obd, 1 fuse, 2 and 3 pre and post immobilizer, 4
            // and 5 pre and post sap, 6 and 7 pre and post ss. If nothing matches, all eight stay
            // 0. Only the first matching row is read.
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
            // On a database error the result has length 0, unlike the length 8 returned when there
            // is no match, so callers must check the length.
            return new int[0];
        }
    }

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

    public void storeModel(int make_id, int model_id, String make) {
        try {
            SQLiteStatement modelsStatement = getModelsStatement(this.getWritableDatabase());
            modelsStatement.bindLong(1,model_id);
            modelsStatement.bindLong(2, make_id);
            modelsStatement.bindString(3, make);
            modelsStatement.execute();
            modelsStatement.clearBindings();
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Model!", e);
        }
    }

    public void storeVehicle(int modelId, int minYear, int maxYear, int v_id,
                             int obdImageID, int fuseImageID, int pre_immoImageID, int post_immoImageID,
                             int pre_safImageID, int post_safImageID, int pre_ssImageID, int post_ssImageID) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Compiled once and cached in the selectAuthToken field, which despite its name holds
            // the Vehicles insert. The lock covers only compilation, not the bind and execute
            // steps that follow.
            synchronized (this) {
                if (selectAuthToken == null) {
                    selectAuthToken = db.compileStatement(insertSql("Vehicles", true,
                            new String[]{"id", "model_id", "min_year", "max_year",
                                    "obd_image_id", "fuse_image_id", "pre_immobilizer_image_id",
                                    "post_immobilizer_image_id", "pre_sap_image_id", "post_sap_image_id",
                                    "pre_ss_image_id", "post_ss_image_id"}));
                }
            }
            selectAuthToken.bindLong(1, v_id);
            selectAuthToken.bindLong(2, modelId);
            selectAuthToken.bindLong(3, minYear);
            selectAuthToken.bindLong(4, maxYear);
            selectAuthToken.bindLong(5, obdImageID);
            selectAuthToken.bindLong(6, fuseImageID);
            selectAuthToken.bindLong(7, pre_immoImageID);
            selectAuthToken.bindLong(8, post_immoImageID);
            selectAuthToken.bindLong(9, pre_safImageID);
            selectAuthToken.bindLong(10, post_safImageID);
            selectAuthToken.bindLong(11, pre_ssImageID);
            selectAuthToken.bindLong(12, post_ssImageID);
            // Bindings are cleared after each insert so values from this vehicle cannot leak into
            // the next call.
            selectAuthToken.executeInsert();
            selectAuthToken.clearBindings();
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Years!", e);
        }
    }

    public byte[] copyEncryptionKey(int ID) {
        // ID is the length of the copy: values below the key length truncate it, values above pad
        // it with zero bytes, and a negative value throws.
        return Arrays.copyOf(encryptionKey, ID);
    }

    public byte[] getSecretKey() {
        // Returns the array itself, so changes the caller makes are seen by this object.
        return keyBytes;
    }

    public File getImageFile(int id) {
        // Images are stored as files named image_<id>.jpg inside the databaseFile directory, for
        // example image_42.jpg for id 42.
        return new File(this.databaseFile, "image_" + id + ".jpg");
    }

    /**
     * Returns null both when the file is missing and when it cannot be decoded.
     */
    public Bitmap getImage(int id) {
        Bitmap bitmap = null;
        try {
            File imageFile = getImageFile(id);
            if (!imageFile.exists()) {
                MyLog.v(TAG, "Don't have image file for ID " + id);
                return null;
            }
            bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            if (bitmap == null) {
                MyLog.w(TAG, "Image " + id + " could not be decoded!");
            }
        } catch (Exception e) {
            MyLog.w(TAG, "getImageByID error!", e);
        }
        return bitmap;
    }

    public synchronized void storeImage(int id, Bitmap image) {
        File imageFile = getImageFile(id);
        try {
            FileOutputStream out = new FileOutputStream(imageFile);
            // The stream is flushed while still empty, before any data is written. On an exception
            // the stream is not closed.
            out.flush();
            // Quality 100 is the highest JPEG quality setting.
            if (!image.compress(Bitmap.CompressFormat.JPEG, 100, out))
                MyLog.w(TAG, "Failed to compress image " + id);
            out.close();
        } catch (Exception e) {
            MyLog.v(TAG, "Failed to store image " + id);
        }
    }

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

    public void updateLinkedDevices(int userId, List<UserDevicePermission> allowedDevices) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("encryption_key", new byte[0]);
            // The empty blob blanks the stored key for devices that are no longer allowed, rather
            // than deleting their DeviceInfo rows.
            logValues(values); boolean first = true; String serialString = "obd_serial NOT IN (";
            for (UserDevicePermission d : allowedDevices) {
                serialString += (first ? "" : ", ") + String.valueOf(d.device.getId()); first = false;
            }
            // The NOT IN list is built from device ids as plain numbers. With an empty
            // allowedDevices it becomes "obd_serial NOT IN ()", so the outcome on an empty list
            // depends on how SQLite treats an empty list.
            serialString += ")"; int keyRemove = db.update("DeviceInfo", values, serialString, null);
            values.clear();
            // Reuses the same NOT IN clause, so only this user's permission rows for devices
            // missing from the new list are deleted; rows for other users stay.
            String condition = serialString + " AND user_id LIKE ?";
            int userRemove = db.delete("DeviceUsers", condition, new String[]{String.valueOf(userId)});
            // One ContentValues is reused across iterations: user_id is set once, and each put
            // overwrites the previous device's fields. CONFLICT_REPLACE lets an existing row for
            // the same key be overwritten rather than failing.
            values.put("user_id", userId); for (UserDevicePermission d : allowedDevices) {
                values.put("obd_serial", d.device.getId());
                values.put("permission", d.permission.getInt());
                values.put("raw_data_only", d.rawDataOnly ? 1 : 0);
                db.insertWithOnConflict("DeviceUsers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            MyLog.v(TAG, "updateLinkedDevices: Removed " + keyRemove + " keys and " + userRemove + "deviceUser Permissions");
        } catch (SQLException e) {
            MyLog.v(TAG, "updateLinkedDevices database error!", e);
        }
    }

    public void storeTripBundle(TripBundle tBundle) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Statements are compiled lazily under the lock so two threads cannot both compile
            // them. Only insertTripPoint is checked, so the other three are assumed to be set in
            // the same block.
            synchronized (this) {
                if (insertTripPoint == null) {
                    insertTripPoint = db.compileStatement("REPLACE INTO Trips (id, obd_serial, start_time, end_time, duration, " +
                            "distance_driven, fuel_used, stop_time, idle_time, fuel_saved, co2_saved, point_total, valid_gps, " +
                            "start_stop, alert_count, user_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    deleteStatement = db.compileStatement("REPLACE INTO TripToAggregate (aggregate_id, trip_id, " +
                            "point_index) VALUES (?,?,?)");
                    insertContact = db.compileStatement("REPLACE INTO UserTrips (trip_id, user_id, present, permission)" +
                            " VALUES (?,?,?,?)");
                    deviceTripStatement = db.compileStatement(insertSql("DeviceTrips", false, new String[]{"trip_id", "obd_serial"}));
                }
            }
            // All trips, user links, device links and aggregate rows go in one transaction. If any
            // statement throws, endTransaction runs without setSuccessful and the whole bundle is
            // rolled back.
            db.beginTransaction();
            try {
                for (TripInformation t : tBundle.getTrips()) {
                    int i = 1; long t_id = t.getId();
                    insertTripPoint.bindLong(i++, t_id);
                    insertTripPoint.bindLong(i++, t.getObd_serial());
                    insertTripPoint.bindLong(i++, t.getStartTime());
                    insertTripPoint.bindLong(i++, t.getEndTime());
                    insertTripPoint.bindLong(i++, t.getTimeDriven());
                    insertTripPoint.bindDouble(i++, t.getDistanceDriven());
                    insertTripPoint.bindDouble(i++, t.getFuelUsed());
                    insertTripPoint.bindLong(i++, t.getStoppedTime());
                    insertTripPoint.bindLong(i++, t.getIdleTimeSaved());
                    insertTripPoint.bindDouble(i++, t.getFuelSaved());
                    insertTripPoint.bindDouble(i++, t.getCo2Saved());
                    insertTripPoint.bindLong(i++, t.getNumPoints());
                    // This column is written inverted: a trip with valid GPS stores 0 and one
                    // without stores 1. Readers of valid_gps must use the same convention.
                    insertTripPoint.bindLong(i++, t.getValid_gps() ? 0 : 1);
                    insertTripPoint.bindLong(i++, t.getStartStopPresent() ? 1 : 0);
                    insertTripPoint.bindLong(i++, t.getNumAlerts());
                    insertTripPoint.bindLong(i, t.getPresentUserId());
                    insertTripPoint.execute();
                    insertTripPoint.clearBindings();
                    MyLog.v(TAG, "TripInformation " + t_id + ", numUsers: " + t.getConnectedUsers().size());
                    for (VoyoUser u : t.getConnectedUsers()) {
                        insertContact.bindLong(1, t_id);
                        insertContact.bindLong(2, u.getId());
                        MyLog.v(TAG, "user: " + VoyoUser.getOrCreateUser(u.getId()).toString() +
                                " isPresent: " + t.userPresent(u.getId()) +
                                ", hasPermission: " + t.userPermission(u.getId()).getInt());
                        if (u.getId() == t.getPresentUserId()) {
                            // Present is 1 only for the user matching the trip's present user id.
                            // t.userPresent is logged above but not used here.
                            insertContact.bindLong(3, 1);
                        } else {
                            insertContact.bindLong(3, 0);
                        }
                        insertContact.bindLong(4, t.userPermission(u.getId()).getInt());
                        insertContact.execute();
                        insertContact.clearBindings();
                    }

                    // A trip with no positive serial gets no DeviceTrips row, though it is still
                    // stored in Trips.
                    if (t.getObd_serial() > 0) {
                        deviceTripStatement.bindLong(1, t_id);
                        deviceTripStatement.bindLong(2, t.getObd_serial());
                        deviceTripStatement.executeInsert();
                        deviceTripStatement.clearBindings();
                    }
                }
                // Aggregate rows and point rows share one statement and one table, both keyed by
                // aggregate, trip and point index.
                for (TripToAggregate a : tBundle.getAggregates())
                    bindAndInsert(deleteStatement, a);
                for (TripToAggregate p : tBundle.getPoints())
                    bindAndInsert(deleteStatement, p);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                MyLog.v(TAG, "End of Trip Bundle write!");
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Trip Bundle!", e);
        }
    }

    public void storeAlertBundle(AlertCollection aBundle) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Each alert statement is checked and compiled on its own, so any that are missing get
            // built under the same lock.
            synchronized (this) {
                if (alertStatement == null) {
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
            // Alerts, user links and aggregate links commit together or are all rolled back.
            db.beginTransaction();
            try {
                for (AlertInfo a : aBundle.getAlerts()) {
                    int i = 1; int id = a.getId(); long aId = id;
                    alertStatement.bindLong(i++, aId);
                    alertStatement.bindLong(i++, a.getObd_serial());
                    // The vehicle_id column is filled from the alert's sequence number, and
                    // trip_id from getST_ID.
                    alertStatement.bindLong(i++, a.getSequenceNumber());
                    alertStatement.bindLong(i++, a.getType().getInt());
                    alertStatement.bindLong(i++, a.getSeverity().getInt());
                    alertStatement.bindLong(i++, a.getIcon().getInt());
                    alertStatement.bindLong(i++, a.getStart_epoch());
                    alertStatement.bindLong(i++, a.getEnd_epoch());
                    alertStatement.bindDouble(i++, a.getLatitude());
                    alertStatement.bindDouble(i++, a.getLongitude());
                    // The active column stores whether the alert is a driving record.
                    alertStatement.bindLong(i++, a.isDrivingRecord() ? 1 : 0);
                    alertStatement.bindLong(i++, a.getST_ID());
                    alertStatement.bindString(i++, a.getName());
                    alertStatement.bindString(i++, a.getMessage());
                    alertStatement.bindString(i, a.getDetail());
                    alertStatement.execute(); alertStatement.clearBindings();
                    MyLog.v(TAG, "Execute/Clear Bindings for alert " + id);
                    for (VoyoUser u : a.getConnectedUsers()) {
                        // One row per connected user; display comes from the alert itself, so
                        // every user row gets the same value while present, permission and
                        // can_view are per user.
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
     * Returns 0 when nothing matches or on error, so 0 cannot be a real id here.
     */
    public long getVehicleId(String vin, Double odometer) {
        long vehicleId = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("ScanProVehicle", new String[]{"id"}, "vin LIKE ? AND odometer = ?",
                    new String[]{vin, String.valueOf(odometer)}, null, null, null);
            if (cursor.moveToFirst()) vehicleId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            cursor.close();
        } catch (SQLException e) {
            MyLog.w(TAG, "getVehicleID() database error", e);
        }
        return vehicleId;
    }

    /**
     * Returns 0 when nothing matches or on error.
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
}
