package app.database;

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
import galsavan.voyolibrary.DrivingAggregate;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.LocationCoordinate;
import galsavan.voyolibrary.TripInformation;
import galsavan.voyolibrary.VoyoUser;

public class DeviceDatabase extends SQLiteOpenHelper {
    public static final String TAG = DeviceDatabase.class.getSimpleName();
    public static final String[] TRIP_COLUMNS = new String[]{"id", "obd_serial", "start_time", "end_time", "duration", "distance_driven", "fuel_used", "fuel_economy", "stop_time", "idle_time", "fuel_saved", "co2_saved", "point_total", "valid_gps", "start_stop", "alert_count", "user_id"};
    public static final String[] ALERT_COLUMNS = new String[]{"id", "obd_serial", "vehicle_id", "type", "severity", "icon", "start_time", "end_time", "latitude", "longitude", "active", "trip_id", "name", "message", "detail"};
    public final byte[] keyBytes;
    public final DatabaseWorker callbacks;
    public final File databaseFile;
    public final byte[] encryptionKey;
    public HashSet<Long> pendingIds = new HashSet<>();
    public SQLiteStatement controlPanelStatement;
    public SQLiteStatement insertDeviceInfo;
    public SQLiteStatement alertAggregateStatement2;
    public SQLiteStatement tripPointStatement;
    public SQLiteStatement aggregateStatement;
    public SQLiteStatement aggregateLinkStatement;
    public SQLiteStatement alertStatement2;
    public SQLiteStatement userAlertStatement;
    public SQLiteStatement deleteStatement;

    public boolean storePoint(LocationCoordinate coordinate) {
        try {
            // The statement is compiled lazily and reused; bindings are cleared after each run so
            // the next caller starts clean.
            compileTripPointsStatement(getWritableDatabase());
            this.tripPointStatement.bindLong(1, coordinate.getTripID());
            this.tripPointStatement.bindLong(2, coordinate.getGPSTime());
            this.tripPointStatement.bindDouble(3, coordinate.getLatitude());
            this.tripPointStatement.bindDouble(4, coordinate.getLongitude());
            this.tripPointStatement.bindLong(5, coordinate.getIndex());
            this.tripPointStatement.bindLong(6, coordinate.getHeading());
            this.tripPointStatement.execute();
            this.tripPointStatement.clearBindings();
            // Returns false only on an SQL error, which is logged rather than thrown.
            return true;
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Trip Point!", e);
            return false;
        }
    }

    public void storePoints(SparseArray<LocationCoordinate> points) {
        // valueAt(0) throws on an empty array before any write, so callers must pass at least one
        // point.
        MyLog.v("tripIds", "Beginning Point Bundle write of " + points.size() + " points for trip " + points.valueAt(0).getTripID());
        try {
            SQLiteDatabase database = getWritableDatabase();
            compileTripPointsStatement(database);
            // All points go in one transaction, so a failure on any point rolls back the whole
            // bundle.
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
                    // Clearing bindings keeps a value from one point from leaking into the next
                    // execution of the shared statement.
                    this.tripPointStatement.clearBindings();
                }
                // Without this mark, endTransaction rolls the batch back instead of committing.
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
        try {
            bindAndInsert(getTripToAggregateStatement(getWritableDatabase()), tripToAggregate);
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Trip-To-Aggregate!", e);
        }
    }

    public void storeAlertToAggregate(AlertToAggregate alertToAggregate) {
        try {
            bindAndInsert(getAlertToAggregateStatement(getWritableDatabase()), alertToAggregate);
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Alert-To-Aggregate!", e);
        }
    }

    public boolean getAggregate(DrivingAggregate aggregate) {
        boolean success = false;
        TimedRecord aggregateRecord = aggregate.getRawAggregate();
        // A user id of zero or below never queries, and the method returns false with the
        // aggregate untouched.
        if (aggregateRecord.userId > 0) {
            try {
                // The aggregate is matched on type, user, creator and the record's bottom time, so
                // each of those four must be set before calling.
                Cursor cursor = getReadableDatabase().query("Aggregates", new String[]{"id", "duration", "distance_driven", "fuel_used", "fuel_economy", "stop_time", "idle_time", "fuel_saved", "co2_saved", "start_time", "end_time", "alert_count", "trip_count"}, "agg_type = ? AND user_id LIKE ? AND creator LIKE ? AND start_time = ?", new String[]{String.valueOf(aggregateRecord.type), String.valueOf(aggregateRecord.userId), String.valueOf(aggregateRecord.creatorId), String.valueOf(aggregateRecord.bottomTime)}, null, null, null);
                // Only the first matching row is used; duplicates for the same key are ignored.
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
        Iterable<Long> tripIds = null;
        try {
            SQLiteDatabase database = getReadableDatabase();
            Cursor cursor;
            // Only the query call is synchronized; reading the cursor happens outside the lock.
            synchronized (this) {
                cursor = database.query("TripToAggregate INNER JOIN Trips ON TripToAggregate.trip_id=Trips.id", new String[]{"TripToAggregate.trip_id"}, "TripToAggregate.aggregate_id = ?", new String[]{String.valueOf(id)}, null, null, null);
            }
            // The join with Trips drops link rows whose trip no longer exists in Trips.
            ArrayList<Long> idTripIds = new ArrayList<>(cursor.getCount());
            tripIds = idTripIds;
            while (cursor.moveToNext()) {
                idTripIds.add(cursor.getLong(cursor.getColumnIndexOrThrow("trip_id")));
            }
            cursor.close();
        } catch (SQLException e) {
            MyLog.w(TAG, "getTripIDsForAggregate database error!", e);
        }
        // Returns null, not an empty list, when the query throws, so callers must check for null.
        return tripIds;
    }

    public List<TripInformation> getTripsByIds(List<Long> tripIds) {
        ArrayList<TripInformation> trips = new ArrayList<>(0);
        // An empty list returns at once, because "id IN ()" is not valid SQL.
        if (tripIds.size() < 1) {
            return trips;
        }
        try {
            TripInformation tripInfo;
            SQLiteDatabase database = getReadableDatabase();
            String tripValues = join(tripIds);
            // The ids are joined straight into the IN clause rather than bound, so the list must
            // hold only numbers; a very long list can exceed SQLite's statement length limit.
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
            // Missing trips are only logged; callers get the shorter list and must not assume one
            // result per requested id.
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
        LocationCoordinate point = null;
        try {
            // Both filters use LIKE on numeric text, so they match only exact values; only the
            // first matching row is read.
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
            // Errors are logged at verbose level and the method returns null, the same result as
            // when no point exists.
            MyLog.v(TAG, "getLastPointForTrip database error!", e);
        }
        return point;
    }

    public SparseArray<LocationCoordinate> getPointsByTrip(long tripId) {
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
                // Points are keyed by their stored index, so two rows with the same index leave
                // only the later one; append assumes rising keys and falls back to a slower insert
                // otherwise.
                points.append(point.getIndex(), point);
            }
            MyLog.v(TAG, "retrieved " + points.size() + " points from database");
            cursor.close();
        } catch (SQLException e) {
            MyLog.v(TAG, "getPointsByTrip database error!", e);
        }
        return points;
    }

    public TimedRecord getAggregateByTrip(long tripId) {
        TimedRecord aggregate = null;
        try {
            // LIKE with a purely numeric pattern has no wildcards, so it behaves as an equality
            // match on the id's text form.
            Cursor cursor = getReadableDatabase().query("Aggregates", new String[]{"user_id", "creator", "start_time"}, "id LIKE ?", new String[]{String.valueOf(tripId)}, null, null, null);
            if (cursor.moveToNext()) {
                // The aggregate type is taken from the high 32 bits of the id; for example an id
                // of (3L << 32) | 17 yields type 3.
                aggregate = new TimedRecord(cursor.getInt(cursor.getColumnIndexOrThrow("user_id")), cursor.getInt(cursor.getColumnIndexOrThrow("creator")), cursor.getLong(cursor.getColumnIndexOrThrow("start_time")), (int) (tripId >> 32));
            }
            cursor.close();
        } catch (SQLException e) {
            MyLog.v(TAG, "getAggregatesByTrip database error!", e);
        }
        return aggregate;
    }

    /**
     * The passed object is filled in place; if no row matches it is left unchanged and only a
     * warning is logged.
     */
    public void getTripInformation(TripInformation tripInformation) {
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
        AlertInfo info = null;
        try {
            Cursor cursor = getReadableDatabase().query("Alerts", ALERT_COLUMNS, "id LIKE ?", new String[]{String.valueOf(alertId)}, null, null, null);
            if (cursor.moveToNext()) {
                // Only the first row is read; null is returned when none matches or the query
                // fails.
                info = readAlertInfo(cursor);
            }
            cursor.close();
        } catch (SQLException e) {
            MyLog.v(TAG, "getTripInformation database error!", e);
        }
        return info;
    }

    public void storeAlert(AlertInfo alertInfo) {
        // An SQL error here is logged and swallowed, so callers cannot tell whether the alert was
        // stored.
        try {
            SQLiteDatabase database = getWritableDatabase();
            // Statements are created once under the lock so two threads cannot both compile and
            // overwrite them; binding and executing afterwards runs outside the lock on the shared
            // statements.
            synchronized (this) {
                if (this.alertStatement2 == null) {
                    this.alertStatement2 = database.compileStatement(buildInsertSql("Alerts", true, new String[]{"id", "obd_serial", "vehicle_id", "type", "severity", "icon", "start_time", "end_time", "latitude", "longitude", "active", "trip_id", "name", "message", "detail"}));
                }
                if (this.userAlertStatement == null) {
                    this.userAlertStatement = database.compileStatement(buildInsertSql("UserAlerts", true, new String[]{"alert_id", "user_id", "present", "permission", "display", "can_view"}));
                }
            }
            // The alert row and its per-user rows commit together, so a failure leaves neither
            // written.
            database.beginTransaction();
            try {
                long alertId = (long) alertInfo.getId();
                int i = 1;
                this.alertStatement2.bindLong(1, alertId);
                this.alertStatement2.bindLong(2, alertInfo.getObd_serial());
                this.alertStatement2.bindLong(3, (long) alertInfo.getSequenceNumber());
                this.alertStatement2.bindLong(4, (long) alertInfo.getType().getInt());
                this.alertStatement2.bindLong(5, (long) alertInfo.getSeverity().getInt());
                this.alertStatement2.bindLong(6, (long) alertInfo.getIcon().getInt());
                this.alertStatement2.bindLong(7, alertInfo.getStartEpoch());
                this.alertStatement2.bindLong(8, alertInfo.getEndEpoch());
                this.alertStatement2.bindDouble(9, alertInfo.getLatitude());
                this.alertStatement2.bindDouble(10, alertInfo.getLongitude());
                SQLiteStatement sQLiteStatement = this.alertStatement2;
                int i2 = 11;
                // The active flag is stored as 1 or 0 in column 11.
                if (!alertInfo.isActive()) {
                    i = 0;
                }
                sQLiteStatement.bindLong(i2, (long) i);
                this.alertStatement2.bindLong(12, alertInfo.getTripId());
                // Name, message and detail are bound with bindString, which throws on null, so
                // these must be non-null.
                this.alertStatement2.bindString(13, alertInfo.getName());
                this.alertStatement2.bindString(14, alertInfo.getMessage());
                this.alertStatement2.bindString(15, alertInfo.getDetail());
                this.alertStatement2.execute();
                this.alertStatement2.clearBindings();
                // One UserAlerts row is written per connected user, with each boolean flag stored
                // as 1 or 0.
                for (VoyoUser user : alertInfo.getConnectedUsers()) {
                    int userId = user.getId();
                    this.userAlertStatement.bindLong(1, alertId);
                    this.userAlertStatement.bindLong(2, (long) userId);
                    sQLiteStatement = this.userAlertStatement;
                    long j = alertInfo.userPresent(userId) ? 1 : 0;
                    sQLiteStatement.bindLong(3, j);
                    this.userAlertStatement.bindLong(4, (long) alertInfo.userPermission(userId).getInt());
                    sQLiteStatement = this.userAlertStatement;
                    j = alertInfo.userDisplayed(userId) ? 1 : 0;
                    sQLiteStatement.bindLong(5, j);
                    sQLiteStatement = this.userAlertStatement;
                    j = alertInfo.userCanView(userId) ? 1 : 0;
                    sQLiteStatement.bindLong(6, j);
                    this.userAlertStatement.execute();
                    this.userAlertStatement.clearBindings();
                }
                database.setTransactionSuccessful();
            } finally {
                // Runs even on an exception, ending the transaction and rolling back unless it was
                // marked successful.
                database.endTransaction();
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Alert Info!", e);
        }
    }

    public class AuthToken {
        public String label;
        public int index;
    }
}
