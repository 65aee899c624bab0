package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.SystemClock;
import android.util.SparseLongArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import galsavan.voyolibrary.AlertInfo;
import galsavan.voyolibrary.EmergencyContact;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.LocationCoordinate;
import galsavan.voyolibrary.VoyoDevice;
import galsavan.voyolibrary.VoyoUser;

public class DeviceDatabase extends SQLiteOpenHelper {

    // general constants
    public static final String TAG = DeviceDatabase.class.getSimpleName();

    // useful models/projections
    public static final String[] ALERT_COLUMNS = {"id", "obd_serial", "vehicle_id", "type",
            "severity", "icon", "start_time", "end_time", "latitude", "longitude",
            "active", "trip_id", "name", "message", "detail"};

    // local variables
    public HashSet<Long> pendingIds = new HashSet<>();

    // database variables
    public final File databaseFile;
    public final byte[] keyBytes;

    // precompiled statements
    public SQLiteStatement firstStatement;
    public SQLiteStatement secondStatement;
    public SQLiteStatement thirdStatement;
    public SQLiteStatement fourthStatement;
    public SQLiteStatement fifthStatement;
    public SQLiteStatement sixthStatement;
    public SQLiteStatement seventhStatement;

    // *********************************************************************************************
    // *********************************************************************************************
    // ***************************************  SUB-CLASSES  ***************************************
    // *********************************************************************************************
    // *********************************************************************************************
    public class AuthToken {
        public String label;
        public int index;

        public AuthToken() {}
    }

    // *********************************************************************************************
    // ********************************************  ALERTS  ***************************************
    // *********************************************************************************************

    public void getAlertsByAggregate2(long aggID, HashMap<Integer, AlertInfo> alerts) {
        MyLog.v(TAG, "getAlertsByAggregate(" + aggID + ")");
        long start = SystemClock.elapsedRealtime();

        try {
            SQLiteDatabase dbRead    = getReadableDatabase();

            Cursor c;
            // The query is built and issued while holding this object's monitor, so it is
            // serialized with any other code that synchronizes on this helper. The rows are read
            // after the lock is released.
            synchronized (this) {

                String selection = "id NOT IN (?) AND aggregate_id = ?";
                // The first argument is the map's key set rendered as one string, such as "[3, 7]"
                // for keys 3 and 7. It is bound as a single value to the placeholder.
                String[] args = {alerts.keySet().toString(), String.valueOf(aggID)};

                // The join supplies aggregate_id, so an alert is returned only when it is linked
                // to this aggregate in AlertToAggregate.
                c = dbRead.query("Alerts INNER JOIN AlertToAggregate ON Alerts.id=AlertToAggregate.alert_id",
                        ALERT_COLUMNS, selection, args, null, null, null);
            }

            // Add each alert to the map
            while (c.moveToNext()) {
                AlertInfo ui = readAlertInfo(c);
                // Rows are keyed by alert id, so a row whose id is already in the map replaces the
                // earlier entry.
                alerts.put(ui.getId(), ui);
            }
            c.close();
        } catch (SQLException e) {
            MyLog.v(TAG, "getAlertsByAggregate database error!", e);
        }
        // This is the elapsed time in milliseconds for the whole lookup, error path included,
        // measured on the monotonic clock.
        long end = SystemClock.elapsedRealtime() - start;
        MyLog.v(TAG, "getAlertsByAggregate(" + aggID + ") took " + end + " ms");
    }

    /**
     * This fills the caller's map in place with the alerts stored for one trip, keyed by alert id.
     * It is the same pattern as the aggregate lookup but without the join or the lock.
     */
    public void getAlertsByTrip(long tripID, HashMap<Integer, AlertInfo> alerts) {
        try {
            SQLiteDatabase dbRead    = getReadableDatabase();
            String selection = "id NOT IN (?) AND trip_id = ?";
            String[] args = {alerts.keySet().toString(), String.valueOf(tripID)};
            Cursor c = dbRead.query("Alerts", ALERT_COLUMNS, selection, args, null, null, null);

            // Add each alert to the map
            while (c.moveToNext()) {
                AlertInfo ui = readAlertInfo(c);
                alerts.put(ui.getId(), ui);
            }
            c.close();
        } catch (SQLException e) {
            MyLog.v(TAG, "getAlertsByTrip database error!", e);
        }
    }

    public void deleteAlert(int id) {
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

                // Sorting by trip id and then point index, both descending, with a limit of "1"
                // picks the highest-indexed point of the highest trip id. That is taken as the
                // newest trip.
                mTripPointsCursor = mDatabase.query(joinquery, mQuery.split(", "), joinselection, args, null, null, "TripPoints.trip_id DESC,TripPoints.point_index DESC", "1");


            } else {
                // include user in arg and join
                String[] args = {String.valueOf(currID), "1"};
                MyLog.v(TAG, "querying findLastValidTripWithPoints for user");

                // This is the same newest-point pick as the vehicle branch, restricted to trips
                // where the user is marked present.
                mTripPointsCursor = mDatabase.query(joinquery2, mQuery.split(", "), userselection, args, null, null, "TripPoints.trip_id DESC,TripPoints.point_index DESC", "1");
            }

            // An empty result leaves the method returning null.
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
            e.printStackTrace();
        }

        return mLastLocationCoordinate;
    }

    /**
     * This removes every row tied to the trip from five tables, one after another and without a
     * transaction. It then points the affected device and user back at their newest remaining
     * trip.
     */
    public void deleteTrip(long tripID) {

        // given a trip id, we will be deleting entries corresponding to said trip id in the
        // following tables:
        // -Trips
        // -UserTrips
        // -DeviceTrips
        // -TripPoints
        // -TripToAggregate

        MyLog.v("deleteTrip", "Entering deletetrip with tripid "+tripID);
        // The device and user are looked up before any rows are deleted, while the trip is still
        // on record.
        VoyoDevice deviceOnDelTrip = VoyoDevice.getDeviceOnTrip(tripID);
        VoyoUser userOnDelTrip = VoyoUser.getUserOnTrip(tripID);
        MyLog.v("deleteTrip", "deviceonDelTrip is "+ ((deviceOnDelTrip != null) ? deviceOnDelTrip.toString() : "null"));
        MyLog.v("deleteTrip", "userondeltrip is "+ ((userOnDelTrip != null) ? userOnDelTrip.toString() : "null"));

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
                String[] joinargs = {String.valueOf(deviceOnDelTrip.getId()), "1"};
                Cursor dCursor = dbRead.query(joinquery, mQuery.split(", "), joinselection, joinargs, null,
                        null, "DeviceTrips.trip_id DESC");
                if (dCursor.moveToFirst()) {
                    int lastTripID = dCursor.getInt(dCursor.getColumnIndexOrThrow("trip_id"));
                    int lastUserID = dCursor.getInt(dCursor.getColumnIndexOrThrow("user_id"));
                    MyLog.v("deleteTrip", "going to update device with lastuserid " + lastUserID + " and lasttripid " + lastTripID + " in deleteTrip");
                    deviceOnDelTrip.updateTrip(lastUserID, lastTripID);
                    // The in-memory device is updated first, and then its new last user is written
                    // back.
                    updateLastUser(deviceOnDelTrip);
                } else
                    MyLog.v("deleteTrip", "can't update device since there's no cursor entry");
            }

            if(userOnDelTrip != null) {
                String[] joinargs2 = {String.valueOf(userOnDelTrip.getId()), "1"};
                Cursor uCursor = dbRead.query(joinquery2, mQuery2.split(", "), joinselection2, joinargs2, null, null,
                        "UserTrips.trip_id DESC");
                if (uCursor.moveToFirst()) {
                    int lastTripID = uCursor.getInt(uCursor.getColumnIndexOrThrow("trip_id"));
                    // The obd_serial column is read as an int and passed on as the last device id.
                    int lastDevID = uCursor.getInt(uCursor.getColumnIndexOrThrow("obd_serial"));
                    MyLog.v("deleteTrip", "going to update user with lastdevid " + lastDevID + " and lasttripid " + lastTripID + " in deleteTrip");
                    userOnDelTrip.updateDeviceAndTrip(lastDevID, lastTripID);
                    // If the user has no remaining present trip, neither the object nor the stored
                    // last device changes.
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
     * This replaces the whole ContactLinks table with links from the payload's groupId to each
     * entry. The table is cleared first, so links for every other user are dropped as well.
     */
    public void storeContactLinks(PayloadReader payload) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            db.beginTransaction();
            // The clear runs inside the transaction, so a failure while inserting rolls it back
            // together with the new rows.
            db.delete("ContactLinks", null, null);           //delete all records
            try {
                ContentValues values = new ContentValues();
                // The same ContentValues is reused for every row. Only contact_id changes on each
                // pass, and user_id stays fixed.
                values.put("user_id", payload.groupId);
                for (Integer i : payload.entries) {
                    values.put("contact_id", i);
                    logValues(values);
                    // replaceOrThrow makes duplicate entries in the payload collapse instead of
                    // failing the batch.
                    db.replaceOrThrow("ContactLinks", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                // Without setTransactionSuccessful having run, ending the transaction rolls back
                // every change made inside it.
                db.endTransaction();
            }
        } catch (SQLException e) {
            MyLog.w(TAG, "Error Storing Emergency Contact Links!", e);
        }
    }

    /**
     * This returns the contacts linked to the given user through ContactLinks. On a database error
     * it returns an empty or partial list and never null.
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

                // The constructor takes the phone number before the email, which is not the order
                // of the columns in the query.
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

    /**
     * This maps each item id above 0 to its stored time for one user, ordered by id. It returns
     * null on a database error, unlike the single lookup, which returns 0.
     */
    public SparseLongArray getUpdateTimes(int userID) {
        SparseLongArray updateTimes;
        try {
            SQLiteDatabase dbRead    = getReadableDatabase();
            String[] columns = {"id", "time"};
            String selection = "id > ? AND user_id LIKE ?";
            String[] args = {String.valueOf(0), String.valueOf(userID)};
            String sortOrder = "id ASC";

            Cursor cursor = dbRead.query("UpdateTimes", columns, selection, args, null, null, sortOrder, null);
            // The array is sized to the row count, and append is used because the ids arrive in
            // ascending order.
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
        String[] makes;
        try {
            SQLiteDatabase dbRead    = getReadableDatabase();
            String[] columns = {"make"};

            Cursor cursor = dbRead.query("Makes", columns, null, null, null, null, null);
            // The array length equals the row count, so each row fills one slot.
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

    /**
     * This returns an empty string when the id is not found or the query fails.
     */
    public String getMakeById(int id) {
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
        String[] models;
        try {
            SQLiteDatabase dbRead    = getReadableDatabase();
            String[] columns = {"model"};
            String joinquery = "Models INNER JOIN Makes ON Models.make_id=Makes.id";
            String selection = "make LIKE ?";
            // The make is bound as a LIKE pattern, so any % or _ inside it acts as a wildcard.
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

    /**
     * This returns an empty string when the id is not found or the query fails.
     */
    public String getModelById(int id) {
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
}
