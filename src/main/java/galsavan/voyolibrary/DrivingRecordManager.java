package galsavan.voyolibrary;

import app.database.AggregateKey;
import app.database.AlertCollection;
import app.database.AlertToAggregate;
import app.database.DeviceDatabase;
import app.database.PointBundle;
import app.database.TripBundle;
import app.database.TripDetail;
import app.database.TripRecord;
import app.database.TripToAggregate;
import app.database.Visitable;

import android.os.SystemClock;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import galsavan.voyolibrary.Enumerations.AggregateType;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ServerMessage;

/**
 * Caches aggregates and trips behind soft references, so entries may vanish under memory pressure;
 * every lookup must treat a cleared reference the same as a missing entry.
 */
public class DrivingRecordManager {
    public static final String TAG = "DrivingRecordManager";

    public final DeviceDatabase dataStore;
    public final VoyoAPI voyoApi;
    public int userId = 0;
    /**
     * Guarded by its own monitor. Entries whose referent was collected stay in the map until
     * overwritten by getAggregateForSearch.
     */
    public final HashMap<AggregateKey, SoftReference<DrivingAggregate>> aggregateCache;
    /**
     * Read and written under the aggregateCache lock.
     */
    public final LongSparseArray<AggregateKey> aggregateIdIndex; // Aggregate ID to cache key
    /**
     * Guarded by synchronizing on tripCache itself, which is separate from the aggregateCache lock
     * and the instance lock.
     */
    public final LongSparseArray<SoftReference<TripInformation>> tripCache = new LongSparseArray<>();

    /**
     * Zero means no request is throttling; otherwise holds SystemClock.elapsedRealtime() of the
     * last successful trip request.
     */
    public long lastTripRequestTime = 0;
    public long lastAggregateRequestTime;
    public long lastAlertRequestTime;

    public DrivingRecordManager(VoyoAPI voyoApi, DeviceDatabase database) {
        aggregateCache = new HashMap<>();
        aggregateIdIndex = new LongSparseArray<>();
        this.voyoApi = voyoApi;
        dataStore = database;
    }

    /***********************
     * Data access methods *
     ***********************/
    public TripInformation getTripByID(long id) {
        return findTrip(id, true);
    }

    /**
     * Get a driving aggregate for a time period [secondsFromEpoch, secondsFromEpoch + aggregateType]
     * @param deviceOrUser  The trip device or user
     * @param secondsFromEpoch  Beginning timestamp for which an aggregate is desired
     * @param interval          Type of time interval
     * @return  DrivingAggregate for the period, created and cached if not already present
     */
    public DrivingAggregate getAggregateForDateRange(BasicIdentifier deviceOrUser, long secondsFromEpoch, AggregateType interval) {
        // The key includes the current userId, so the same device and period under a different
        // user yields a separate cache entry.
        final AggregateKey key = new AggregateKey(userId, deviceOrUser, secondsFromEpoch, interval);
        MyLog.v(TAG, "Search: " + key);
        // Passing true means a miss creates and caches an empty aggregate, so this never returns
        // null for a non-null key.
        DrivingAggregate drivingAggregate = getAggregateForSearch(key, true);
        MyLog.v(TAG, "Return: " + drivingAggregate);
        return drivingAggregate;
    }


    /* Send a request to the server for aggregate data.
     * count = number of aggregates
     * for each:
     *      one int = aggregate type ID
     *      four int = aggregate ID
     * escape code = 0x90, followed by the given request code
     */
    public VoyoError sendAggregateRequest(int escapeCode, DrivingAggregate... aggregates) {
        ServerMessage message = new ServerMessage();
        message.appendMessageArray(aggregates.length);
        for (DrivingAggregate record : aggregates) {
            message.appendMessageArray(record.getTypeId());
            message.appendFour(record.getId());
        }
        message.addEscapeValue(0x90, escapeCode);
        MyLog.d("REQUEST!", "Sending request to server!");
        return voyoApi.sendMessage(message);
    }

    /**
     * Fetch trip ids for an aggregate
     *
     * @param aggregate Current aggregate
     * @return trip ids for the aggregate, if found
     */
    public ArrayList<Long> getTripIDsForAggregate(DrivingAggregate aggregate) {
        Set<Long> tripIDs = aggregate.getTripIds();
        // Uses only the count of known IDs; requestTrips asks the server when the aggregate
        // expects more trips than this.
        requestTrips(tripIDs.size(), aggregate);
        return new ArrayList<>(tripIDs);
    }

    /**
     * Fetch trips data for an aggregate from the cache or the database
     *
     * @param aggregate Current aggregate
     * @return trip data for the aggregate, if found
     */
    public ArrayList<TripInformation> getTripsForAggregate(final DrivingAggregate aggregate) {
        Set<Long> tripIds = aggregate.getTripIds();
        final ArrayList<TripInformation> trips = new ArrayList<>(tripIds.size());
        final ArrayList<Long> missing = new ArrayList<>(tripIds.size());
        MyLog.v(TAG, "agg " + aggregate.toString() + " has " + tripIds.size() + " trip ids");
        for (Long tripID : tripIds) {
            // Passing false avoids creating empty placeholder trips for IDs that still need a
            // database lookup.
            TripInformation trip = findTrip(tripID, false);
            if (trip != null) {
                trips.add(trip);
                MyLog.v(TAG, "adding trip " + trip.toString() + " to agg " + aggregate.toString());
            } else {
                missing.add(tripID);
                MyLog.v(TAG, "adding trip " + tripID + " to missing list");
            }
        }

        if (!missing.isEmpty()) {
            MyLog.v(TAG, "query " + missing.size() + " missing trips for agg " + aggregate.toString());
            dataStore.remove(new Visitable() {
                @Override
                public void accept(DeviceDatabase database) {
                    List<TripInformation> missingTrips = database.getTripsByIds(missing);
                    MyLog.v(TAG, "found " + missingTrips + " missing trips for agg " + aggregate.toString());
                    // Taking the size before the additions lets the flag below fire only when the
                    // database actually supplied trips.
                    final int currCount = trips.size();
                    synchronized (tripCache) {
                        for (TripInformation trip : missingTrips) {
                            tripCache.put(trip.getId(), new SoftReference<>(trip));
                            trips.add(trip);
                        }
                    }
                    if (currCount < trips.size()) {
                        aggregate.applyFlag(DrivingRecord.TRIP_ADDED);
                    }
                    // Counts cached plus loaded trips, so the server is asked only if the total
                    // still falls short of getNumTrips().
                    requestTrips(trips.size(), aggregate);
                }
            });
        }

        return trips;
    }

    public boolean requestPointBundles(ArrayList<Long> tripIds) {
        MyLog.v(TAG, "Requesting point bundles for " + tripIds.size() + " trips!");
        VoyoError error = voyoApi.sendMessage(PointBundle.buildIDMessage(tripIds));
        if (error == VoyoError.SUCCESS) {
            // recordSyncTime currently computes a time but stores nothing.
            recordSyncTime();
            return true;
        }
        return false;
    }

    /**
     * Fetch alerts for an aggregate from the cache or the database
     *
     * @param aggregate Current aggregate
     * @return alert data for the aggregate, if found
     */
    public ArrayList<AlertInfo> getAlertsForAggregate(DrivingAggregate aggregate) {
        // Returns a snapshot; later changes to the aggregate's alert map are not reflected.
        HashMap<Integer, AlertInfo> allAlerts = aggregate.queryAlerts(true);
        return new ArrayList<>(allAlerts.values());
    }

    /**
     * Fetch alerts for a trip from the cache or the database
     *
     * @param trip Current trip
     * @return alert data for the trip, if found
     */
    public ArrayList<AlertInfo> getAlertsForTrip(TripInformation trip) {
        HashMap<Integer, AlertInfo> allAlerts = trip.queryAlerts(true);
        return new ArrayList<>(allAlerts.values());
    }

    public synchronized void setUserId(int newId) {
        if (userId != newId)
            userId = newId;
    }

    /**
     * Get a copy of all cached aggregates
     *
     * @return List containing all cached aggregates
     */
    public synchronized Collection<DrivingAggregate> getAllAggregates() {
        // The nested lock is needed because getAggregateForSearch writes the map under its own lock.
        synchronized (aggregateCache) {
            List<DrivingAggregate> allAggs = new ArrayList<>(aggregateCache.size());
            for (SoftReference<DrivingAggregate> entry : aggregateCache.values()) {
                DrivingAggregate agg = entry.get();
                if (agg != null) {
                    allAggs.add(agg);
                }
            }

            return allAggs;
        }
    }

    /**
     * Get a copy of all cached trips
     *
     * @return List containing all cached trips
     */
    public synchronized Collection<TripInformation> getAllTrips() {
        // The nested lock is needed because other writers lock only tripCache, not the instance.
        synchronized (tripCache) {
            List<TripInformation> allTrips = new ArrayList<>(tripCache.size());
            for (int ii = 0; ii < tripCache.size(); ii++) {
                TripInformation trip = tripCache.valueAt(ii).get();
                if (trip != null) {
                    allTrips.add(trip);
                }
            }

            return allTrips;
        }
    }

    /******************
     * Data reception *
     ******************/
    public void applyAggregateUpdate(DrivingAggregate update) {
        AggregateKey key = update.getRawAggregate();
        // Updates apply only to an aggregate already cached under the same key; otherwise the
        // update is dropped.
        DrivingAggregate existingAggregate = getAggregateForSearch(key, false);
        if (existingAggregate != null) {
            MyLog.v(TAG, "Applying update to aggregate ID " + existingAggregate.getId() + " with ID " + update.getId());
            existingAggregate.updateFrom(update);
            synchronized (aggregateCache) {
                // Indexes under the update's ID, which lets a server-assigned ID find an aggregate
                // that was created locally.
                aggregateIdIndex.put(update.getId(), key);
            }
        }
    }

    public void cacheAggregate(DrivingAggregate record) {
        // IDs of zero or below are treated as unassigned and never indexed.
        if (record.getId() > 0) {
            final AggregateKey key = record.getRawAggregate();
            synchronized (aggregateCache) {
                aggregateIdIndex.put(record.getId(), key);
            }
        }
        // Records without an ID are not indexed
    }

    /**
     * Handles updates for a trip in progress.  Assumes that the trip is already cached.  Silently drops updates if the trip can't be found
     *
     * @param trip  Trip update object to apply
     */
    public void onTripUpdate(TripRecord trip) {
        TripInformation tripInfo = findTrip(trip.getId(), false);
        if (tripInfo != null) {
            tripInfo.updateTotals(trip);
        }
    }

    public void onTripComplete(TripDetail tripEnd) {
        MyLog.v(TAG, "tripcomplete has valid_gps " + tripEnd.getValid_gps() + " for trip " + tripEnd.getId());
        TripInformation trip = findTrip(tripEnd.getId(), false);
        if (trip != null) {
            trip.updateWithReplacementEnd(tripEnd);
        }
        else {
            MyLog.v(TAG, "could not call updateWithReplacementEnd to set valid_gps for trip " + tripEnd.getId() + " since it was not cached");
        }
    }

    /**
     * Add a GPS point to its cached trip, if the trip is cached.
     *
     * @param coordinate Point to add
     */
    public void onLocationUpdate(LocationCoordinate coordinate) {
        TripInformation trip = findTrip(coordinate.getTripID(), false);
        if (trip != null) {
            trip.addPoint(coordinate);
        }
    }

    public void onPointBundleReceived(PointBundle bundle) {
        TripInformation trip = findTrip(bundle.getTripID(), false);
        if (trip != null) {
            trip.setPath(bundle);
        }
    }

    public void onAggregateTripsReceived(TripBundle tripBundle) {
        ArrayList<TripToAggregate> toAgg = new ArrayList<>(tripBundle.getAggregates());
        toAgg.addAll(tripBundle.getPoints());
        // Aggregate links and point links are handled alike; links to uncached aggregates are
        // skipped.
        for (TripToAggregate raw : toAgg) {
            long aggregateId = raw.getAggregate();
            long tripID = raw.getTripID();
            DrivingAggregate aggregate = getAggregateById(aggregateId, false);
            if (aggregate != null) {
                MyLog.v(TAG, "Adding trip: " + tripID + " to aggregate: " + aggregateId);
                aggregate.addTrip(tripID);
            }
        }
    }

    public void onAlertsReceived(AlertCollection alertCollection) {
        ArrayList<AlertToAggregate> aux = new ArrayList<>(alertCollection.getAuxRecords());
        aux.addAll(alertCollection.getTrackRecords());

        for (AlertInfo alert : alertCollection.getAlerts()) {
            DrivingRecord agg;
            DrivingRecord trip = findTrip(alert.getTripId(), false);
            if (trip != null) {
                // The second argument to addAlert differs at each call site: 1 here, 2, 3 and 4
                // elsewhere.
                trip.addAlert(alert, 1);
            }

            for (AlertToAggregate alertToAgg : aux) {
                // Matches the link's trip ID field against the alert's own ID, not the alert's
                // trip ID.
                if (alertToAgg.getTripID() == alert.getId()) {
                    agg = getAggregateById(alertToAgg.getAggregate(), false);
                    if (agg != null)
                        agg.addAlert(alert, 2);
                }
            }

        }
    }

    public void onAggregateTripAdded(TripToAggregate tripLink) {
        DrivingAggregate aggregate = getAggregateById(tripLink.getAggregate(), false);
        if (aggregate == null) // Not cached
            return;

        aggregate.addTrip(tripLink.getTripID());
    }

    public void onAlertAggregateLinked(final AlertToAggregate link) {
        final DrivingAggregate aggregate = getAggregateById(link.getAggregate(), false);
        if (aggregate == null) {
            MyLog.v(TAG, "Aggregate came up empty!");
            return;
        }

        // The alert lookup runs as a database task, so the aggregate gains the alert
        // asynchronously after this returns.
        dataStore.store(new Visitable() {
            @Override
            public void accept(DeviceDatabase database) {
                // Passes the link's trip ID field as the alert ID.
                AlertInfo alert = database.getAlert(link.getTripID());
                if (alert != null)
                    aggregate.addAlert(alert, 3);
            }
        });
    }

    /**
     * Send a delete trip request to the server.
     *
     * @param trip Trip to delete
     * @param callback Method to receive the result (including success of the server request)
     */
    public void deleteTrip(final @NonNull TripInformation trip, final @NonNull VoyoErrorCallback callback) {
        voyoApi.sendRequest(trip.createRequestMessage(), callback, 5000);
    }

    /**
     * Send a request to the server to delete all trips on the server
     *
     * @param password user password required to delete all trips
     * @param callback callback to notify caller of deletion success/failure
     */
    public void deleteAllTrips(String password, final @NonNull VoyoErrorCallback callback){
        ServerMessage message = TripInformation.createStringMessage(password);

        // Bulk deletes get a 15000 ms timeout, three times the 5000 ms used for single deletes.
        voyoApi.sendRequest(message, callback, 15000);
    }

    /**
     * Delete an alert with a single request to the server
     * @param alert The alert to delete
     * @param callback The callback to be called upon success or failure
     */
    public void deleteAlert(final @NonNull AlertInfo alert, final @NonNull VoyoErrorCallback callback) {
        voyoApi.sendRequest(alert.buildIdMessage(), callback, 5000);
    }

    /**
     * Delete the alerts for the logged in user
     * @param pass User's password
     * @param callback Called upon request success or error
     */
    public void deleteAllAlerts(String pass, final @NonNull VoyoErrorCallback callback) {
        voyoApi.sendRequest(AlertInfo.encodeText(pass), callback, 15000);
    }

    /**
     * Remove a deleted trip ID from all cached aggregates and drop the trip from the trip cache,
     * marked deleted.
     *
     * @param tripID The trip ID to remove from all trip lists
     */
    public void applyTripIdToAggregates(long tripID) {
        for (DrivingAggregate agg : getAllAggregates()) {
            agg.removeTrip(tripID);
        }
        TripInformation trip = findTrip(tripID, false);
        synchronized (tripCache) {
            tripCache.remove(tripID);
        }
        if (trip != null) {
            trip.deleted = true;
        }
    }

    /**
     * Remove a deleted alert from all cached aggregates and trips.
     *
     * @param alertId ID of the deleted alert
     */
    public void applyFlagToAll(int alertId) {
        for (DrivingAggregate agg : getAllAggregates()) {
            agg.removeAlert(alertId);
        }
        for (TripInformation trip : getAllTrips()) {
            trip.removeAlert(alertId);
        }
    }

    public void onAlertReceived(AlertInfo alert) {
        long tripID = alert.getTripId();
        // Both 0 and -1 mean the alert has no trip.
        if (tripID == 0 || tripID == -1) {
            MyLog.v(TAG, "Alert " + alert.getId() + " has no trip ID to update");
        }
        else {
            DrivingRecord tripInfo = findTrip(tripID, false);
            if (tripInfo != null) {
                tripInfo.addAlert(alert, 4);
            }
        }
    }

    /*********************
     * Cache/DB querying *
     *********************/

    /**
     * Retrieve a DrivingAggregate from the aggregate cache. If none is cached and
     * creation is requested, a new one is built from the key and cached.
     *
     * @param key Cache key, may be null
     * @param create Whether to create and cache a new aggregate when none is cached
     * @return DrivingAggregate aggregate or null
     */
    public final DrivingAggregate getAggregateForSearch(AggregateKey key, boolean create) {
        if (key == null) {
            MyLog.v(TAG, "voko search is null");
            return null;
        }

        synchronized (aggregateCache) {
            DrivingAggregate agg;

            SoftReference<DrivingAggregate> cachedValue = aggregateCache.get(key); // Try to get cached value
            // A cleared soft reference counts as a miss, so the entry is replaced rather than
            // returned as null.
            if (cachedValue == null || (agg = cachedValue.get()) == null) {                // If it wasn't cached
                if (!create) // If we don't want to create one, return null
                    return null;

                agg = new DrivingAggregate(key);                        // Create a new DrivingAggregate from the key
                SoftReference<DrivingAggregate> newCacheItem = new SoftReference<>(agg); // Create a SoftReference<DrivingAggregate>
                aggregateCache.put(key, newCacheItem);                                 // Put it in the cache

                // Only aggregates with a positive ID go into the ID index, matching
                // cacheAggregate.
                if (agg.getId() > 0)
                    aggregateIdIndex.put(agg.getId(), key);
            }

            return agg;
        }
    }

    public final DrivingAggregate getAggregateById(long id, boolean pastDatabase) {
        AggregateKey key = findSearchForId(id, pastDatabase);
        return getAggregateForSearch(key, pastDatabase);
    }

    public final AggregateKey findSearchForId(long id, boolean pastDatabase) {
        AggregateKey key;
        synchronized (aggregateCache) {
            key = aggregateIdIndex.get(id);
        }
        MyLog.v(TAG, "Voko aggregateID is " + id + " and search is " + (key != null ? key.toString() : "(null)"));
        // The database fallback runs only when pastDatabase is true.
        if (key == null && pastDatabase) {
            key = dataStore.getAggregateKey(id);
            if (key != null) {
                synchronized (aggregateCache) {
                    aggregateIdIndex.put(id, key);
                }
            }
        }

        return key;
    }

    /**
     * Retrieve a trip from the cache.  If no trip is found, initialize a new one and place it
     * in the cache if the second parameter is true.
     */
    public final TripInformation findTrip(long tripId, boolean create) {
        TripInformation trip;
        SoftReference<TripInformation> tripRef;
        // The referent is read outside the lock; a SoftReference can be read safely from any
        // thread.
        synchronized (tripCache) {
            tripRef = tripCache.get(tripId);
        }
        
        trip = tripRef == null ? null : tripRef.get();

        if (trip != null) {
            return trip;
        }

        // Without create, a miss returns null. Two threads creating at once can both build a trip,
        // and the later put wins.
        if (create) {
            trip = new TripInformation(tripId);
            tripRef = new SoftReference<>(trip);
            synchronized (tripCache) {
                tripCache.put(tripId, tripRef);
            }
        }
        return trip;
    }

    public final void requestTrips(int actualTrips, DrivingAggregate agg) {
        if (canRequestTrips()) {
            int expectedTrips = agg.getNumTrips();
            MyLog.v(TAG,"actTrips is "+actualTrips+" and expTrips is "+expectedTrips+" for agg "+agg.toString());
            // Asks only when fewer trips are held than the aggregate reports, for example 3 held
            // of 5 expected.
            if (actualTrips < expectedTrips) {
                MyLog.v(TAG, String.format(Locale.US, "Requesting trips for agg %d. numTrips: %d, trips.size(): %d", agg.getId(), agg.getNumTrips(), actualTrips));
                // 50 becomes the escape code of the aggregate request.
                VoyoError error = sendAggregateRequest(50, agg);
                if (error == VoyoError.SUCCESS) {
                    markTripRequest();
                }
                else {
                    MyLog.v(TAG, "Actually didn't request trips");
                }
            }
        }
        else {
            MyLog.v(TAG, "trip request not allowed for agg "+agg.toString());
        }
    }

    public final boolean canRequestTrips() {
        // Throttles to one successful trip request per 30000 ms of elapsed realtime; a value of 0
        // means a request is allowed now.
        return lastTripRequestTime == 0 || SystemClock.elapsedRealtime() - lastTripRequestTime > 30000;
    }

    public final void markTripRequest() {
        lastTripRequestTime = SystemClock.elapsedRealtime();
    }

    public final void recordSyncTime() {
        long now = SystemClock.elapsedRealtime();
    }

    /**
     * These tasks clear the throttles, so the next check allows a request immediately.
     */
    public Visitable tripRequestResetTask = new Visitable() {
        @Override
        public void accept(DeviceDatabase database) {
            lastTripRequestTime = 0l;
        }
    };
    public Visitable aggregateRequestResetTask = new Visitable() {
        @Override
        public void accept(DeviceDatabase database) {
            lastAggregateRequestTime = 0l;
        }
    };
    public Visitable alertRequestResetTask = new Visitable() {
        @Override
        public void accept(DeviceDatabase database) {
            lastAlertRequestTime = 0l;
        }
    };
}
