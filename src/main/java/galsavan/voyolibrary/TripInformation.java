/*
 * Holds one driving trip's metadata, connected users and GPS path, filled from server byte
 * messages (trip info, totals, completion), database records and single points. Path points live
 * in a SparseArray keyed by point index. setPath and addPoint merge into it, update pathSize and
 * pathDirty under the object's monitor, and notify listeners. Readers of the path call
 * requestPointsIfDue, which periodically hands tripUpdateListener to DeviceDatabase to reload
 * stored points and, for completed trips still short of numPoints, ask the driving record manager
 * for point bundles. addPoint watches for missing indices below each new point and schedules
 * PointRequestTask on a main-thread Handler. connectedUsers doubles as the lock for the user list,
 * permissions and present user.
 */
package galsavan.voyolibrary;

import app.database.DeviceDatabase;
import app.database.TripDetail;
import app.database.TripRecord;
import app.database.Visitable;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import galsavan.voyolibrary.Enumerations.IdentifierType;
import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ParseHelper;
import galsavan.voyolibrary.Server.ServerMessage;

/**
 * A trip represents a single segment of user driving.
 */
public class TripInformation extends DrivingRecord<TripInformation> implements Comparable<TripInformation> {
    public final static String TAG2 = TripInformation.class.getSimpleName();

    public int numPoints;                   // Number of GPS-tracked coordinates recorded
    /**
     * Starts true; parseTripCompletedMessage, updateWithReplacementEnd and updateAll overwrite it.
     */
    public boolean validGps = true;

    public int obdSerial;                   // Serial number of the device that recorded this trip

    /**
     * Final so it can serve as the lock for itself, permissions and presentUser; setters replace
     * its contents rather than the list.
     */
    public final ArrayList<VoyoUser> connectedUsers = new ArrayList<>();
    public VoyoUser presentUser = null;
    /**
     * Permission per user id; ids without an entry read as DENIED through userPermission.
     */
    public final SparseArray<Permission> permissions = new SparseArray<>();

    /**
     * Set from bit 0 of the flag byte in parseTripInfoMessage, or directly by updateAll.
     */
    public boolean startStopPresent;

    // True once the device has reported the end of the trip
    public boolean completed;


    /**
     * SystemClock.elapsedRealtime of the last database refresh, in milliseconds; 0 means
     * requestPointsIfDue has never run.
     */
    public long lastRefreshTime = 0;
    /**
     * Points keyed by their point index, so a repeated index overwrites instead of duplicating,
     * and iteration follows index order and skips gaps.
     */
    public final SparseArray<LocationCoordinate> pathPoints = new SparseArray<>();
    /**
     * Cached pathPoints.size(), written under this object's monitor; compared with numPoints to
     * decide whether points are missing.
     */
    public int pathSize = 0;
    public boolean cleared = false;
    public boolean deleted = false;
    /**
     * Set when pathSize changes or a callback is added; cleared by the callback forms of getPath
     * and getReducedPath.
     */
    public boolean pathDirty = true;

    /**
     * Visitor that merges the trip's stored points from the database into the path. If the path is
     * still short of numPoints and the trip is completed, it asks the driving record manager for
     * this trip's point bundles. Example: numPoints 120, 118 points after loading, completed true,
     * so a request goes out.
     */
    public Visitable tripUpdateListener = new Visitable() {
        @Override
        public void accept(DeviceDatabase database) {
            TripInformation.this.setPath(database.getPointsByTrip(TripInformation.this.recordId));

            if ((pathSize != TripInformation.this.getNumPoints()) && completed) {
                ArrayList<Long> trip_ids = new ArrayList<>();
                trip_ids.add(TripInformation.this.getId());
                VoyoAPI.getInstance().getDrivingRecordManager().requestPointBundles(trip_ids);
            }
        }
    };

    /**
     * Bound to the main looper, so PointRequestTask runs on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    // (-1) => no new point request currently issued
    // otherwise will be >= 0 and indicate smallest index of point in request
    public int requestIndex = -1;
    // Flag indicating whether need to request points at next possible opportunity
    public boolean pendingPointRequest = false;

    public TripInformation() {}

    /**
     * The id is stored first because the visitor passed to DeviceDatabase.remove reads it through
     * getTripInformation(this); the visitor then notifies TRIP_ADDED.
     */
    public TripInformation(long tripId) {
        this.recordId = tripId;
        DeviceDatabase.getInstance().remove(new Visitable() {
            @Override
            public void accept(DeviceDatabase database) {
                database.getTripInformation(TripInformation.this);
                TripInformation.this.notifyMeta(TRIP_ADDED);
            }
        });
    }

    // Number of points in a reduced path
    private static final int REDUCED_PATH_SIZE = 50;

    /**
     * Reads the trip id from the first four values of a payload, the same offset the totals and
     * completed parsers use.
     */
    public static long parseTripId(ArrayList<Integer> data) {
        return ParseHelper.multInt(0, 4, data);
    }

    /**
     * Writes the string's length followed by its characters, then the escape value pair; a null
     * message yields only the escape value.
     */
    public static ServerMessage createStringMessage(String message) {
        ServerMessage out = new ServerMessage();
        if(message != null) {
            out.appendMessageArray(message.length());
            out.appendMultiple(message);
        }
        out.addEscapeValue(144, 18);
        return out;
    }

    /**
     * Holds the trip weakly, so a run still queued on the handler finds null once the trip is
     * collected and does nothing. Each run checks whether an outstanding request set up by
     * addPoint was satisfied. If it was not, or none was outstanding, the run requests the trip's
     * point bundles again.
     */
    public static class PointRequestTask implements Runnable {
        final WeakReference<TripInformation> tripRef;
        /**
         * Start of the wait window; set at construction and after each request, but not after runs
         * that do nothing.
         */
        long timerSet = System.currentTimeMillis();

        PointRequestTask (TripInformation trip) {
            tripRef = new WeakReference<>(trip);
        }
        @Override
        public void run() {
            TripInformation ti = tripRef.get();
            if (ti == null) return;

            long curTime = System.currentTimeMillis();
            // Acts once 8 s have passed since timerSet, or when the path is within 3 points of
            // numPoints (numPoints 100, pathSize 97 qualifies). Otherwise nothing changes,
            // including timerSet.
            if (curTime - timerSet >= 8000 || ti.pathSize >= (ti.getNumPoints() - 3)) {
                ti.pendingPointRequest = false;
                int idx = ti.requestIndex;
                final int idxEnd = ti.getNumPoints();

                // If points were requested, compare what was requested
                // with what has been received
                if (ti.requestIndex > -1) {
                    MyLog.v(TAG2, "liveIdx " + idx + " requestIndex " + ti.requestIndex);
                    // Gap from numPoints to the array position saved in requestIndex. Example:
                    // numPoints 50 and requestIndex 40 give 10, so the index is reset and bundles
                    // are requested again. With requestIndex 48 the gap is 2 and the run stops.
                    if (idxEnd - idx > 3) {
                        MyLog.v(TAG2, "only got " + ti.pathSize + " dev size " + (idxEnd - idx));
                        ti.requestIndex = -1;
                    } else {
                        // Got everything necessary so clear request index
                        ti.requestIndex = -1;
                        return;
                    }
                }
                // Restarts the 8-second wait used by the check above.
                timerSet = System.currentTimeMillis();

                // With no outstanding request idx is -1, so this size is numPoints + 1; it is only
                // logged.
                int sizeOfFetch = idxEnd - idx;
                MyLog.v(TAG2, "Ginor requesting points from idx " + idx + " size " + sizeOfFetch);
                ArrayList<Long> tripIds = new ArrayList<>();
                tripIds.add(ti.getId());
                VoyoAPI.getInstance().getDrivingRecordManager().requestPointBundles(tripIds);
            }
        }
    }

    /**
     * getCreator(USER) may be null, which string concatenation prints as null.
     */
    public String toString() {
        return "TripInformation {ID=" + recordId + ", Completed=" + getCompleted() +
                ", ValidGPS=" + getValid_gps() + ", Creators=" +
                getCreator(IdentifierType.USER) + "/" + getCreator(IdentifierType.DEVICE) + "}";
    }

    @Override
    public boolean equals(Object incoming) {
        // Equality rests on recordId alone, matching compareTo.
        return (incoming instanceof TripInformation) && (((TripInformation) incoming).recordId == this.recordId);
    }

    @Override
    public int compareTo(@NonNull TripInformation o) {
        // Orders trips by ascending recordId.
        return Long.valueOf(this.recordId).compareTo(o.recordId);
    }

    public int getObd_serial() {
        return obdSerial;
    }

    public List<VoyoUser> getConnectedUsers() {
        // Returns a copy made under the lock, so callers can iterate while parseTripInfoMessage
        // rebuilds the list.
        synchronized (connectedUsers) {
            return new ArrayList<>(connectedUsers);
        }
    }

    // Returns true if and only if user_id is present
    public boolean userPresent(int user_id){
        synchronized (connectedUsers) {
            return (presentUser != null) && presentUser.getId() == user_id;
        }
    }

    // Returns the permission of user_id
    public Permission userPermission(int user_id){
        synchronized (connectedUsers) {
            return permissions.get(user_id, Permission.DENIED);
        }
    }

    /**
     * USER gives the present user, which may be null; an unhandled type logs a warning and returns
     * null.
     */
    public BasicIdentifier getCreator(IdentifierType type) {
        switch (type) {
            case DEVICE:
                return VoyoDevice.getOrCreateDevice(obdSerial);
            case USER:
                return getPresentUser();
            default:
                MyLog.w(TAG2, "WTF 693830");
                return null;
        }
    }

    public int getPresentUserId() {
        synchronized (connectedUsers) {
            // 0 stands for no present user.
            return null == presentUser ? 0 : presentUser.getId();
        }
    }

    public VoyoUser getPresentUser() {
        synchronized (connectedUsers) {
            return presentUser;
        }
    }

    public int getNumPoints() { return numPoints; }
    // Average speed in m/s and points recorded per second, read by KotlinTripManager
    public double getSpeed() { return timeDriven > 0 ? distanceDriven * 1000 / timeDriven : 0; }
    /**
     * Example: numPoints 300 over timeDriven 600 gives 0.5. Like getSpeed, a timeDriven of 0 or
     * less yields 0 instead of dividing.
     */
    public double getUpdateRate() { return timeDriven > 0 ? (double) numPoints / timeDriven : 0; }
    public boolean getValid_gps() { return validGps; }
    public boolean getStartStopPresent() { return startStopPresent; }

    /**
     * Takes end time, GPS validity and alert count from a database detail row, marks the trip
     * completed and notifies TOTALS_UPDATED; the driving totals are left alone.
     */
    public void updateWithReplacementEnd(TripDetail trip) {
        this.endTime = trip.getEndTime();
        this.validGps = trip.getValid_gps();
        MyLog.v(TAG2, "updateWithReplacementEnd sets valid_gps to " + validGps + " for trip " + recordId);
        this.numAlerts = trip.getNumAlerts();
        MyLog.v(TAG2, "updateWithReplacementEnd sets numAlerts to " + numAlerts + " for trip " + recordId);

        completed = true;
        notifyMeta(TOTALS_UPDATED);
    }

    /**
     * Copies eight totals plus numPoints from a database record; a changed numPoints shifts the
     * pathSize comparison used by requestPointsIfDue and tripUpdateListener.
     */
    public void updateTotals(TripRecord trip) {
        this.timeDriven = trip.getTimeDriven();
        this.distanceDriven = trip.getDistanceDriven();
        this.fuelUsed = trip.getFuelUsed();
        this.fuelEconomy = trip.getFuelEconomy();
        this.stoppedTime = trip.getStoppedTime();
        this.idleTimeSaved = trip.getIdleTimeSaved();
        this.fuelSaved = trip.getFuelSaved();
        this.co2Saved = trip.getCo2Saved();
        this.numPoints = trip.getNumPoints();

        // A totals update leaves the completed flag as it is.
        notifyMeta(TOTALS_UPDATED);
    }

    /**
     * Layout after the leading byte: trip id 4, start time 8, device serial 4, user count 1, flag
     * byte 1. Starting at data[0] come a 4-byte id per user, then one permission/presence byte per
     * user. Example: with 2 users and data[0] 20, the ids sit at 20 and 24 and their bytes at 28
     * and 29.
     */
    public void parseTripInfoMessage(List<Integer> data) {
        // The value at index 0 gives the index where the user ids begin
        int userIdx = data.get(0);
        int idx = 1;

        // Parse trip id, start time, and device serial at the beginning of the message
        recordId = ParseHelper.multInt(idx, 4, data);       idx += 4;
        startTime = ParseHelper.multLong(idx, 8, data);     idx += 8;

        obdSerial = ParseHelper.multInt(idx, 4, data);      idx += 4;

        int numUsers = data.get(idx);                       idx += 1;

        // Bit 0 marks start/stop presence and bit 1 completion; a flag byte of 2 gives completed
        // true and startStopPresent false.
        startStopPresent = (data.get(idx) & 1) == 1;
        completed        = (data.get(idx) & 2) == 2;

        MyLog.v(TAG2, "parseTripInfoMessage valid_gps is " + validGps + " for trip " + recordId);

        // Users and permissions are rebuilt together under the connectedUsers lock, so readers
        // that take it see both replaced at once.
        synchronized (connectedUsers) {
            connectedUsers.clear();
            permissions.clear();

            int permsIdx = userIdx + 4 * numUsers;
            MyLog.v(TAG2, "trip " + recordId + ", numUsers: " + numUsers + "dev: " + obdSerial);

            for (int i = 0; i < numUsers; ++i) {
                int user_id = ParseHelper.multInt(userIdx, 4, data);      userIdx += 4;
                int perm_and_presence = data.get(permsIdx);

                // Permission and presence come from the two halves of the same byte through
                // ParseHelper.
                int perm = ParseHelper.selectLastFourBits(perm_and_presence);
                int presence = ParseHelper.selectFirstFourBits(perm_and_presence);
                MyLog.v(TAG2, "trip: " + recordId + ", user: " + user_id + ", perm: " + perm + ", pres: " + presence);
                VoyoUser user = VoyoUser.getOrCreateUser(user_id);
                connectedUsers.add(user);
                permissions.put(user_id, Permission.fromInt(perm));
                // If several users carry presence 1, the last one parsed becomes presentUser.
                if (presence == 1) {
                    presentUser = user;
                }

                permsIdx++;
            }
        }

        notifyMeta(TOTALS_UPDATED);
    }

    // The format for the trip totals message is:
    // trip id (int, 4 bytes)
    // timeDriven (int, 4 bytes)
    // distanceDriven (float, 4 bytes)
    // fuelUsed (float, 4 bytes)
    // fuelEconomy (AUTO COMPUTED: distanceDriven/fuelUsed)
    // stoppedTime (int, 4 bytes)
    // idleTimeSaved (int, 4 bytes)
    // fuelSaved (float, 4 bytes)
    // co2Saved (float, 4 bytes)
    // numPoints (int, 2 bytes)
    public void parseTripTotalsMessage(ArrayList<Integer> data){
        // Reads 34 values: eight 4-byte fields, then a 2-byte point count at offset 32;
        // fuelEconomy takes no bytes.
        int idx = 0;

        this.recordId = ParseHelper.multInt(idx, 4, data);
        idx+=4;
        this.timeDriven = ParseHelper.multInt(idx, 4, data);
        idx+=4;
        // Distance is divided by 1000, and fuel, fuel saved and CO2 by 10000. Example: raw
        // distance 15000 and raw fuel 12000 give 15.0 and 1.2, so fuelEconomy is 12.5.
        this.distanceDriven = ParseHelper.multFloat(idx, 4, data)/1000;
        idx+=4;
        this.fuelUsed = ParseHelper.multFloat(idx, 4, data)/10000;
        // A fuelUsed of zero gives economy 0 rather than the infinity or NaN of a floating
        // division.
        this.fuelEconomy = (this.fuelUsed == 0)? 0.0: this.distanceDriven/this.fuelUsed;
        idx+=4;
        this.stoppedTime = ParseHelper.multInt(idx, 4, data);
        idx+=4;
        this.idleTimeSaved = ParseHelper.multInt(idx, 4, data);
        idx+=4;
        this.fuelSaved = ParseHelper.multFloat(idx, 4, data)/10000;
        idx+=4;
        this.co2Saved = ParseHelper.multFloat(idx, 4, data)/10000;
        idx+=4;
        // Unlike updateTotals, this parser sends no notification; neither does
        // parseTripCompletedMessage.
        this.numPoints = ParseHelper.multInt(idx, 2, data);
    }

    // This message indicates that the trip is complete. It carries the
    // end time, the GPS validity flag and the number of alerts, but not
    // the trip totals.
    public void parseTripCompletedMessage(ArrayList<Integer> data){
        int idx = 0;

        recordId = ParseHelper.multInt(idx, 4, data);
        idx+=4;
        endTime = ParseHelper.multLong(idx, 8, data);
        idx+=8;
        // Only a byte value of 1 marks the GPS data invalid; any other value leaves it valid.
        validGps = (data.get(idx++) != 1);

        MyLog.v(TAG2, "parseTripCompletedMessage sets valid_gps to " + validGps + " for trip " + recordId);

        // The alert count is 2 bytes at offset 13, after the 4-byte id, the 8-byte end time and
        // the 1-byte GPS flag.
        numAlerts = ParseHelper.multInt(idx, 2, data);
        MyLog.v(TAG2, "parseTripCompletedMessage sets numAlerts to " + numAlerts + " for trip " + recordId);

        completed = true;
    }

    /**
     * Encodes recordId through longToFourIntegers and closes with escape pair 144, 17, where
     * createStringMessage uses 144, 18.
     */
    public ServerMessage createRequestMessage() {
        ServerMessage out = new ServerMessage();
        out.appendMultiple(out.longToFourIntegers(recordId));
        out.addEscapeValue(144, 17);
        return out;
    }

    /**
     * Takes the trip's own monitor, the same one setPath and addPoint use when they change
     * pathSize and pathDirty.
     */
    @Override
    public void callbackAdded(VoyoCallback<TripInformation, Integer> callback) {
        synchronized (this) {
            // A new listener marks the path dirty.
            pathDirty = true;
        }
        super.callbackAdded(callback);
    }

    // Returns the ordered list of location coordinates associated with the trip
    @NonNull
    public List<LocationCoordinate> getPath(){
        // May hand tripUpdateListener to the database, so reading the path can start a refresh.
        requestPointsIfDue();

        synchronized (pathPoints) {
            // Copied under the pathPoints lock, so a concurrent addPoint or setPath cannot change
            // the array mid-iteration.
            List<LocationCoordinate> list = new ArrayList<>(pathPoints.size());
            for (int i = 0; i < pathPoints.size(); ++i) {
                list.add(pathPoints.valueAt(i));
            }
            return list;
        }
    }

    /**
     * Builds the full path's map and hands it to the callback; the work is local, so every call
     * builds one.
     * @param callback
     */
    public void getPath(VoyoCallback<KotlinTripManager, VoyoError> callback) {
        // Clears pathDirty under the monitor, then builds a KotlinTripManager with true where
        // getReducedPath passes false; the instance is not kept here.
        synchronized (this) {
            pathDirty = false;
            MyLog.v(TAG2, "get full path for trip " + toString());
            new KotlinTripManager(this, callback, true);
        }
    }

    // Returns a reduced list of at most REDUCED_PATH_SIZE coordinates
    // that follow the route of the full path
    @NonNull
    public List<LocationCoordinate> getReducedPath() {
        requestPointsIfDue();
        // Paths of 50 points or fewer are returned whole.
        if (pathPoints.size() <= REDUCED_PATH_SIZE) return getPath();

        ArrayList<LocationCoordinate> path = new ArrayList<>(REDUCED_PATH_SIZE);
        synchronized (pathPoints) {
            // Keeps the first and last points and samples 48 in between at evenly spaced array
            // positions. Example: 98 points give step 96/48 = 2.0. Then i = 1 picks position
            // (int)1.5 = 1, i = 48 picks (int)95.5 = 95, and the last point is position 97.
            float step = ((float) pathPoints.size() - 2) / (REDUCED_PATH_SIZE - 2);
            path.add(pathPoints.valueAt(0));
            for (int i = 1; i < (REDUCED_PATH_SIZE - 1); ++i) {
                int idx = (int) ((i - .5) * step + 0.5);
                path.add(pathPoints.valueAt(idx));
            }
            path.add(pathPoints.valueAt(pathPoints.size() - 1));
        }
        return path;
    }

    /**
     * Builds the reduced path's map and hands it to the callback, on every call.
     * @param callback
     */
    public void getReducedPath(VoyoCallback<KotlinTripManager, VoyoError> callback) {
        synchronized (this) {
            pathDirty = false;
            MyLog.v(TAG2, "get reduced path for trip " + toString());
            new KotlinTripManager(this, callback, false);
        }
    }

    // Returns the most current point added to this object
    public LocationCoordinate getLastPoint() {
        // Returns the point with the highest index key, which need not be the one added last. With
        // nothing in memory it asks the database for point numPoints - 1, or returns null when
        // numPoints is 0.
        synchronized (pathPoints) {
            if (pathPoints.size() < 1) {
                return numPoints > 0 ? DeviceDatabase.getInstance()
                                            .getPointForTrip(recordId, numPoints-1) : null;
            }

            return pathPoints.valueAt(pathPoints.size() - 1);
        }
    }

    public boolean getCompleted() {
        return completed;
    }

    public boolean getCleared() {
        return cleared;
    }

    public boolean getDeleted() {
        return deleted;
    }

    // Adds the points in newPoints to the path
    public void setPath(SparseArray<LocationCoordinate> newPoints) {
        int tempSize;

        synchronized (pathPoints) {
            // An entry with an existing key replaces the old point; points absent from newPoints
            // stay.
            for (int i = 0, sz = newPoints.size(); i < sz; ++i) {
                pathPoints.put(newPoints.keyAt(i), newPoints.valueAt(i));
            }

            tempSize = pathPoints.size();
        }

        // The two locks are taken one after the other, never nested. pathDirty is set only when
        // the count changes, so replacing existing points does not mark it.
        synchronized (this) {
            if (pathSize != tempSize) {
                pathSize = tempSize;
                pathDirty = true;
            }
        }

        MyLog.d(TAG2, "setPath for trip " + recordId + ", numPoints: " +
                getNumPoints() + ", pathSize: " + pathSize);
        // Listeners are notified even when nothing changed.
        notifyMeta(TRIP_POINTS_ADDED);
    }

    // Adds one point to the trip's path
    public void addPoint(LocationCoordinate newPoint) {
        int tempSize, liveIdx, arrIdx;

        synchronized (pathPoints) {
            // arrIdx is the point's position among the sorted keys; when keys are non-negative,
            // liveIdx minus arrIdx counts the missing lower indices.
            liveIdx = newPoint.getIndex();
            pathPoints.put(liveIdx, newPoint);
            tempSize = pathPoints.size();
            arrIdx = pathPoints.indexOfKey(liveIdx);
        }

        synchronized (this) {
            if (tempSize != pathSize) {
                pathSize = tempSize;
                pathDirty = true;
            }
        }

        // Check: Liveindex is a valid point and array index is a valid point
        MyLog.v(TAG2, "Ginor arrIdx is " + arrIdx);
        // A point at array position 0, or one with index 0, never starts a request.
        boolean otherPointExists = liveIdx > 0 && arrIdx > 0;
        // A pending request runs the task at once, replacing any delayed run; removeCallbacks
        // keeps at most one copy queued from these calls.
        if (pendingPointRequest) {
            pendingPointRequest = false;
            handler.removeCallbacks(pointRequestTask);
            handler.post(pointRequestTask);
        } else if (requestIndex < 0 && otherPointExists) {
            int arrToTripIdxDiff = Math.abs(liveIdx - arrIdx);
            // Example: liveIdx 20 at position 12 means 8 missing lower indices, at least 5, so
            // requestIndex becomes 12 and the task runs in 10 s. At position 17 the gap is 3 and
            // nothing is queued.
            boolean exceededThreshold = arrToTripIdxDiff >= 5;
            MyLog.v(TAG2, "Ginor otherPointExists is true, liveIdx is " +
                liveIdx + ", arrToTripIdxDiff is " + arrToTripIdxDiff + ", and exceededThreshold is "
                    + exceededThreshold);
            if (exceededThreshold) {
                requestIndex = arrIdx;
                handler.removeCallbacks(pointRequestTask);
                handler.postDelayed(pointRequestTask, 10 * 1000);
                MyLog.v(TAG2, "Ginor queued request point task");
            } else {
                MyLog.v(TAG2, "Ginor ignore since exceededThreshold is false");
            }
        } else {
            MyLog.v(TAG2, "Ginor ignore since otherPointExists is false");
        }

        notifyMeta(TRIP_POINTS_ADDED);
    }

    /**
     * Sets the fields the superclass updateTotals overload does not take, then passes the rest to
     * it; connectedUsers and permissions are untouched.
     */
    public void updateAll(long trip_id, int time_driven, double distance_driven, double fuel_used, double fuel_economy,
                          int stopped_time, int idle_time_saved, double fuel_saved, double co2_saved, long start_time, long end_time,
                          int num_alerts, int obdSerial, int numPoints, boolean validGps, boolean startStopPresent, int presentUserID)
    {
        this.obdSerial = obdSerial;
        this.numPoints = numPoints;
        this.validGps = validGps;

        MyLog.v(TAG2, "updateAll sets valid_gps to " + validGps + " for trip " + trip_id);

        this.startStopPresent = startStopPresent;

        synchronized (this.connectedUsers) {
            // Uses getUserById, not the getOrCreateUser that parseTripInfoMessage uses.
            presentUser = VoyoUser.getUserById(presentUserID);
        }

        // Completion is derived from the times: end 5000 after start 1000 gives true, and equal
        // times give false.
        completed = (end_time > start_time);

        super.updateTotals(trip_id, time_driven, distance_driven, fuel_used, fuel_economy, stopped_time,
                idle_time_saved, fuel_saved, co2_saved, start_time, end_time, num_alerts);
    }

    /**
     * The contents are replaced rather than the list, so the lock object stays the same.
     */
    public void setConnectedUsers(ArrayList<VoyoUser> users) {
        synchronized (connectedUsers) {
            connectedUsers.clear();
            connectedUsers.addAll(users);
        }
    }

    public void setPresentUser(VoyoUser presentUser) {
        this.presentUser = presentUser;
    }

    /**
     * Entries are copied, so later changes to perm do not reach this trip.
     */
    public void setPermissions(SparseArray<Permission> perm) {
        synchronized (connectedUsers) {
            permissions.clear();
            for (int i = 0, sz = perm.size(); i < sz; ++i) {
                permissions.put(perm.keyAt(i), perm.valueAt(i));
            }
        }
    }

    /**
     * One task instance per trip, so removeCallbacks in addPoint finds a copy queued earlier.
     */
    public Runnable pointRequestTask = new PointRequestTask(this);
    /**
     * The first call only records the time and hands tripUpdateListener to DeviceDatabase.remove.
     * Later calls hand it to store, but only while pathSize differs from numPoints and at least 30
     * s of elapsedRealtime have passed. Example: with a last refresh at 100000 ms, a call at
     * 125000 is skipped and one at 131000 fires.
     */
    public final void requestPointsIfDue() {
        long curRefreshTime = SystemClock.elapsedRealtime();

        if (lastRefreshTime == 0) {
            lastRefreshTime = curRefreshTime;
            DeviceDatabase.getInstance().remove(tripUpdateListener);
        } else if ((pathSize != getNumPoints()) && curRefreshTime - lastRefreshTime >= 30*1000) {
            lastRefreshTime = curRefreshTime;
            DeviceDatabase.getInstance().store(tripUpdateListener);
        }
    }
}
