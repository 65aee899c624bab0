/*
 * Keeps one shared VoyoUser per numeric user id in a static registry and holds each user's contact
 * details, avatar, last device and last trip. Trip updates from elsewhere pass through
 * updateTripInformation, which decides whether the user is DRIVING or PARKED and pushes that
 * change through two notifiers. Changes to details or the avatar notify listeners through
 * notifyMeta. Database work is handed to DeviceDatabase.store as Visitable objects whose accept
 * method does the persisting or querying. setAccountsManager must be called before any user is
 * constructed, because each new instance reads the static manager while its fields are set up.
 */
package galsavan.voyolibrary;

import app.database.DeviceDatabase;
import app.database.ImageClient;
import app.database.Visitable;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.TimeZone;

import galsavan.voyolibrary.Enumerations.AggregateType;
import galsavan.voyolibrary.Enumerations.ConnectionState;
import galsavan.voyolibrary.Enumerations.DrivingState;
import galsavan.voyolibrary.Enumerations.IdentifierType;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;

/**
 * This class stores user information. A custom user name may be optionally associated with this user.
 *
 */

public class VoyoUser extends BasicIdentifier implements ImageServiceCallback, Comparable<VoyoUser>
{

    public static final String TAG = VoyoUser.class.getSimpleName();
//<editor-fold desc="Variables">
    public static UserAccountsManager accountsManager;

    /**
     * Registry of users keyed by id; every static method that reads or changes it is synchronized
     * on the class.
     */
    public static final SparseArray<VoyoUser> usersById = new SparseArray<>();

    public final int userId;
    public volatile String email;
    public volatile String phoneNumber;

    public final LocationMonitor locationMonitor = new LocationMonitor(this);
    /**
     * Elapsed-realtime stamp of the last queued last-point query; 0 means none yet, so the point
     * counts as stale.
     */
    public long lastPointTime = 0;

    public volatile String name;
    public int imageId;
    public long lastTripId;
    /**
     * Starts true so that a new user with no trip information works out as PARKED in
     * refreshDrivingState.
     */
    public boolean lastTripComplete = true;
    public VoyoDevice lastDevice;

    /**
     * Reads the static accountsManager while the instance is built, so constructing a user before
     * setAccountsManager throws a NullPointerException here.
     */
    public VoyoNotifier<DrivingState, BasicIdentifier> userDrivingState = new VoyoNotifier<>(DrivingState.PARKED, this, accountsManager.allUsersDrivingState);
    public VoyoNotifier<ConnectionState, BasicIdentifier> bluetoothConnectionState = new VoyoNotifier<>(ConnectionState.DISCONNECTED, this);

    public Bitmap avatar;

    /**
     * Handed to DeviceDatabase.store so the database can persist this user's last device; its
     * toString is what the database side can log.
     */
    public Visitable userUpdateListener = new Visitable() {
        @Override
        public void accept(DeviceDatabase db) {
            db.updateLastDevice(VoyoUser.this);
        }

        @Override
        public String toString() {
            return VoyoUser.this + " lastDevice: " + getLastDeviceOf(VoyoUser.this);
        }
    };

    public static void setAccountsManager(UserAccountsManager m)
    {
        accountsManager = m;
    }

    /**
     * Walks the registry in key order and schedules a parked transition for each user still marked
     * DRIVING whose Bluetooth state is anything other than CONNECTED. For example, a DRIVING user
     * in the DISCONNECTED state is scheduled, while a PARKED user is only logged.
     */
    public static synchronized void notifyDrivingUsersDisconnected(final ServiceControls controls) {
        for(int i = 0; i < usersById.size(); i++) {
            VoyoUser u = usersById.get(usersById.keyAt(i), null);
            if (null == u)
                continue;

            if (u.getDrivingState() == DrivingState.DRIVING && u.getConnectionState() != ConnectionState.CONNECTED)
                controls.scheduleParked(u);
            else
                MyLog.v(TAG, "Jabodi skipping user "+ u.toString());
        }
    }

    public static synchronized void clearUsers() {
        usersById.clear();
        MyLog.v(TAG, "Jabodi cleared user data");
    }

    /**
     * Check-then-put under the class lock, so two callers asking for the same id get the same
     * instance.
     */
    public static synchronized VoyoUser getOrCreateUser(int id)
    {
        VoyoUser user = usersById.get(id);
        if (null == user) {
            user = new VoyoUser(id);
            usersById.put(id, user);
        }
        return user;
    }

    public static synchronized VoyoUser getUserById(int id)
    {
        return usersById.get(id);
    }

    /**
     * Scans values in ascending key order and returns the first user whose last trip id matches,
     * or null when none match.
     */
    public static synchronized VoyoUser getUserOnTrip(long tripId)
    {
        if (usersById == null) return null;

        MyLog.v(TAG, "getUserOnTrip list size: " + usersById.size());

        for (int i = 0; i < usersById.size(); i++) {
            VoyoUser user = usersById.valueAt(i);

            MyLog.v(TAG, "getuserontrip user " + i + ": " + user.toString());

            if (user.getLastTripId() == tripId) {
                MyLog.v(TAG, "found user!");
                return user;
            }
            MyLog.v(TAG, "user's last trip id: " + user.getLastTripId());
        }
        return null;
    }

    public VoyoUser(int userId)
    {
        this.userId = userId;
    }

    /**
     * Users made this way all get id 0 and are not put in the registry, so equals treats any two
     * of them as the same user.
     */
    public VoyoUser(String name, String phoneNumber, String email) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.email = email;

        this.userId = 0;
    }

    public static VoyoUser createUser(String name, String phoneNumber, String email) {
        return new VoyoUser(name, phoneNumber, email);
    }

    public static String getLogTag() { return TAG; }

    public static LocationMonitor getLocationMonitorOf(VoyoUser u) { return u.locationMonitor; }

    public static VoyoDevice getLastDeviceOf(VoyoUser u) { return u.lastDevice; }

    @NonNull
    @Override
    public String toString()
    {
        return "User "+userId+"("+name+")";
    }

    //</editor-fold>

    //<editor-fold desc="Accessors">
    @Override
    public DrivingAggregate getDailyAggregate()
    {
        // Shifts the current instant into local wall-clock time and passes it as seconds, so the
        // daily aggregate is looked up for the local day rather than the UTC day.
        TimeZone tz = TimeZone.getDefault();
        long now = new Date().getTime();
        // The zone's offset at this instant, DST included only while it is in effect. The shifted
        // milliseconds are divided by 1000 to give seconds.
        long offsetNow = now + tz.getOffset(now);
        return VoyoAPI.getInstance().getDrivingRecordManager().getAggregateForDateRange(this, offsetNow / 1000, AggregateType.DAILY);
    }

    @Override
    public ConnectionState getConnectionState()
    {
        return bluetoothConnectionState.get();
    }
    @Override
    public VoyoNotifier<ConnectionState, BasicIdentifier> getConnectionStateNotifier()
    {
        return bluetoothConnectionState;
    }
    @Override
    public VoyoNotifier<DrivingState, BasicIdentifier> getDrivingStateNotifier()
    {
        return userDrivingState;
    }

    //</editor-fold>

    //<editor-fold desc="Mutators">
    public boolean setEmail(String email)
    {
        // Counts as changed whenever the stored value is null, even if the new value is also null,
        // so a null-to-null call still notifies listeners.
        boolean changed = (this.email == null || !this.email.equals(email));
        if(changed)
        {
            this.email = email;
            notifyMeta(VoyoError.SUCCESS);
        }
        return changed;
    }

    public boolean setPhoneNumber(String phoneNumber)
    {
        boolean changed = (this.phoneNumber == null || !this.phoneNumber.equals(phoneNumber));
        if(changed)
        {
            this.phoneNumber = phoneNumber;
            notifyMeta(VoyoError.SUCCESS);
        }
        return changed;
    }

    public void updateDetails(int imageId, String name, String phoneNumber, String email) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.email = email;

        // A download starts only when the image id actually changes, and only for real users with
        // a positive id.
        if(this.imageId != imageId)
        {
            this.imageId = imageId;

            if(userId > 0)
            {
                // Whatever startDownload returns is held at once; a later imageReceived with the
                // same id replaces it.
                avatar = ImageClient.startDownload(imageId, this);
            }
        }

        notifyMeta(VoyoError.SUCCESS);
    }

    public void updateDeviceAndTrip(int deviceId, int tripId)
    {
        MyLog.v(TAG, "SPECIALUPDATE currdevid: " + (null != lastDevice ? lastDevice.getId() : "null"));
        MyLog.v(TAG, "SPECIALUPDATE newdevid: " + deviceId);

        // Keeps the existing device object when the id is unchanged, so there is no registry
        // lookup for the same device.
        if ((null == lastDevice || lastDevice.getId() != deviceId)) {
            lastDevice = VoyoDevice.getOrCreateDevice(deviceId);

            MyLog.v(TAG, "SPECIALUPDATE updated voyouser's lsatdevice");
        }

        MyLog.v(TAG, "SPECIALUPDATE oldtripid is " + lastTripId);
        lastTripId = tripId;
        MyLog.v(TAG, "SPECIALUPDATE newtripid is " + lastTripId);
        // Passing true skips the 30-second throttle, so the last point is queried again for the
        // new trip.
        updateLastPoint(true);

        notifyMeta(VoyoError.SUCCESS);
    }

    public void updateFromServer(int imageId, String name, String phoneNumber, String email, int deviceId, int tripId) {
        MyLog.v(TAG, "updating voyouser with imageid " + imageId + ", username " + name +
                ", phonenumber " + phoneNumber + ", email " + email + ", lastdevid " + deviceId + ", lasttripid " + tripId);

        this.name = name;
        this.phoneNumber = phoneNumber;
        this.email = email;

        // A non-positive device id leaves the current device as it is, but the trip id is always
        // overwritten.
        if (deviceId > 0) {
            lastDevice = VoyoDevice.getOrCreateDevice(deviceId);
        }
        this.lastTripId = tripId;
        if(this.imageId != imageId)
        {
            this.imageId = imageId;
            // Unlike updateDetails, this does not check for a positive user id before starting the
            // download.
            avatar = ImageClient.startDownload(imageId, this);
        }

        notifyMeta(VoyoError.SUCCESS);
    }

    @Override
    public void callbackAdded(VoyoCallback<BasicIdentifier, VoyoError> callback)
    {
        super.callbackAdded(callback);

        // A new subscriber triggers a last-point query, but at most once every 30 seconds.
        updateLastPoint(false);
    }

    @Override
    public void imageReceived(int imageID, Bitmap image) {
        MyLog.d(TAG, getName()+": imageReceived");
        // Drops a bitmap whose id no longer matches the current imageId, so a slow download for an
        // old image cannot overwrite the newer avatar.
        if(imageID != imageId)
        {
            MyLog.d(TAG, "Incorrect imageID: "+imageID +" != "+ imageId);
            return;
        }

        setAvatar(image);
    }

    public void setAvatar(Bitmap bmp) {
        MyLog.d(TAG, this+": setAvatar: " + bmp);
        avatar = bmp;
        notifyMeta(VoyoError.SUCCESS);
    }

    //</editor-fold>

    //<editor-fold desc="Interface">
    //region Getters
    @Override
    public IdentifierType getType()
    {
        return IdentifierType.USER;
    }
    @Override
    public int getId()
    {
        return userId;
    }
    @Override
    public String getName()
    {
        // Loads the name lazily from the database on first use and caches it in the field.
        if((name == null) && (userId > 0))
        {
            name = DeviceDatabase.getInstance().getUsername(userId);
        }
        return name;
    }
    @Override
    public Bitmap getAvatar() {
        MyLog.w(TAG, this+": getAvatar: " + avatar);
        return avatar;
    }
    public int getImageId() {
        return imageId;
    }

    @Override
    public DrivingState getDrivingState() {
        return userDrivingState.get();
    }

    public long getLastTripId() {
        return lastTripId;
    }
    public boolean isLastTripComplete() {
        return lastTripComplete;
    }
    public VoyoDevice getLastDevice()
    {
        return lastDevice;
    }
    public int getLastDeviceId() {
        return (lastDevice == null ? 0 : lastDevice.getId());
    }
    @Override
    public BasicIdentifier getLastPairing() {
        return lastDevice;
    }
    //endregion

    //region Mutators

    /**
     * Update information for the last recorded DrivingTrip for this user.
     *
     * @param lastTripId id of the latest known trip
     * @param isComplete Whether the trip is already complete
     * @param lastDevice device that recorded the trip
     */
    public void updateTripInformation(long lastTripId, boolean isComplete, VoyoDevice lastDevice)
    {
        MyLog.v(TAG, this+" update last TripInformation: "+ lastTripId+", lastTripId: "+this.lastTripId+", complete: "+isComplete+", dev: "+lastDevice);
        // A newer trip id always wins: its completion flag and device are taken over, persisted,
        // and refreshDrivingState(true) notifies listeners even if the state stays the same.
        if( lastTripId > this.lastTripId )
        {
            this.lastTripId = lastTripId;
            this.lastTripComplete = isComplete;
            this.lastDevice = lastDevice;
            MyLog.v(TAG, "updating to newer trip "+lastTripId);

            DeviceDatabase.getInstance().store(userUpdateListener);

            refreshDrivingState(true);

        }
        else if( lastTripId == this.lastTripId && isComplete ) {
            this.lastTripComplete = true;
            MyLog.v(TAG, "finishing latest trip "+lastTripId);

            refreshDrivingState(false);
        }
        else if( lastTripId == this.lastTripId )
        {
            MyLog.v(TAG, "updating latest trip "+lastTripId);
            this.lastTripComplete = false;

            refreshDrivingState(false);
        }
        else if( !isComplete && lastTripComplete ) {
            MyLog.v(TAG, "getting active trip update for older trip " + lastTripId + " with dev " + (null != lastDevice ? lastDevice.toString() : "null"));
            this.lastTripComplete = false;
            this.lastDevice = lastDevice;
            this.lastTripId = lastTripId;

            DeviceDatabase.getInstance().store(userUpdateListener);

            refreshDrivingState(true);
        }
        else if (!isComplete)
        {
            MyLog.v(TAG, "prevent pinging user " + toString() + " with trip updates for trip " + lastTripId + " from dev " + (null != lastDevice ? lastDevice.toString() : "null"));
            if (lastDevice != null) {
                lastDevice.setPingUser(false);
            }
        }
    }

    //endregion

    public String getEmail()
    {
        return email;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    @Override
    public LocationMonitor getLocationMonitor() { return locationMonitor; }

    //endregion

    //<editor-fold desc="Object Overrides">
    @Override
    public boolean equals(Object other)
    {
        // Identity is only the user id, and hashCode matches it, so users behave consistently as
        // keys in hash collections.
        return other instanceof VoyoUser && ((VoyoUser)other).userId == userId;
    }
    @Override
    public int hashCode()
    {
        return userId;
    }
    @Override
    public int compareTo(@NonNull VoyoUser another) {
        // Sort order: the logged-in user first, then DRIVING users before non-driving users.
        // Driving users are ordered by ascending last trip id, and the rest by descending last
        // trip id.
        if (getId() == VoyoAPI.getInstance().getLoggedInUserId()) {
            return -1;
        }

        if (another.getId() == VoyoAPI.getInstance().getLoggedInUserId()) {
            return 1;
        }

        DrivingState mine = getDrivingState();
        DrivingState theirs = another.getDrivingState();

        if (mine != theirs) {
            return mine == DrivingState.DRIVING ? -1 : 1;
        }

        if (mine == DrivingState.DRIVING) {
            // The long difference is cast to int to give the sign. For example, trip ids 12 and 15
            // give -3, so trip 12 sorts first among driving users.
            return (int) (getLastTripId() - another.getLastTripId());
        } else {
            return (int) (another.getLastTripId() - getLastTripId());
        }
    }
    //</editor-fold>

    //<editor-fold desc="Private helper methods">

    public final boolean isLastPointStale() {
        // Queue a new query once every 30 seconds at the most
        return lastPointTime == 0 || SystemClock.elapsedRealtime() - lastPointTime > 30 * 1000;
    }

    public final void updateLastPoint(boolean ignoreDate)
    {
        if (ignoreDate || isLastPointStale())
        {
            // The stamp is set when the query is queued, not when it finishes, so repeated calls
            // within 30 seconds do not queue duplicates.
            lastPointTime = SystemClock.elapsedRealtime();
            MyLog.v(getLogTag(), "storing lastPoint query for "+toString());
            DeviceDatabase.getInstance().store(new Visitable()
            {
                @Override
                public void accept(DeviceDatabase db)
                {
                    // Looks up the last valid trip point for this user as seen by the logged-in
                    // user, and passes ignoreDate on to the location monitor.
                    LocationCoordinate lastPoint = db.findLastValidTripWithPoints(false, VoyoUser.this.getId(), VoyoAPI.getInstance().getLoggedInUserId());

                    if (lastPoint != null) {
                        MyLog.v(getLogTag(), VoyoUser.this.toString()+" lastPoint is " + lastPoint.toString() + ", ignoreDate is " + ignoreDate);

                        VoyoUser.getLocationMonitorOf(VoyoUser.this).updateCoordinate(lastPoint, ignoreDate);
                    }
                }
            });
        }
    }

    public final void refreshDrivingState(boolean isLastTrip)
    {
        // DRIVING only when a real trip id is known and that trip is not complete; every other
        // combination gives PARKED.
        DrivingState newState = (lastTripId > 0 && !lastTripComplete ? DrivingState.DRIVING : DrivingState.PARKED);

        DrivingState oldState = getDrivingState();

        MyLog.v(TAG, "old user drivingState: " + oldState);
        MyLog.v(TAG, "new user drivingState: " + newState);

        if(newState != oldState)
        {
            // The driving-state notifier fires only on an actual change.
            userDrivingState.notifyResult(newState);
        }
        // The metadata notification fires on a change, or when the caller forces it for a newly
        // adopted trip.
        if(newState != oldState || isLastTrip)
        {
            notifyMeta(VoyoError.SUCCESS);
        }
    }
    //</editor-fold>

}
