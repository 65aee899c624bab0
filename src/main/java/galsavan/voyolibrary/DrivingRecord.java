/*
 * Base class for trips and aggregates. It holds the shared totals, a map of alerts keyed by alert
 * id, and two time stamps that limit how often alerts are looked up. Every change goes through
 * applyFlag, which passes one of the integer flag constants to notifyMeta of the VoyoNotifier
 * parent. queryAlerts hands a Visitable to the DeviceDatabase that fills the alert map from the
 * database, may ask the server for more through the DrivingRecordManager, and raises ALERT_ADDED
 * when the map grew. numAlerts is reset to the map's size whenever alerts are added or removed
 * locally.
 */
package galsavan.voyolibrary;

import app.database.Visitable;
import app.database.DeviceDatabase;

import android.os.SystemClock;

import java.util.Date;
import java.util.HashMap;

import galsavan.voyolibrary.Helpers.MyLog;

/*****************************
    A record of driving, such
    as a trip or an aggregate.
*****************************/
@SuppressWarnings( "WeakerAccess" )
public abstract class DrivingRecord<T extends DrivingRecord> extends VoyoNotifier<T, Integer>
{
    public static final String TAG = "DrivingRecord";
    /**
     * Keyed by AlertInfo id, so adding an alert whose id is already present replaces the old one
     * instead of adding a second.
     */
    public final HashMap<Integer, AlertInfo> alerts = new HashMap<>();
    public long recordId;
    public long startTime;
    public long endTime;
    public int timeDriven;
    public double distanceDriven;
    public double fuelUsed;
    public double fuelEconomy;
    public int stoppedTime;
    public int idleTimeSaved;
    public double fuelSaved;
    public double co2Saved;
    public int numAlerts;
    /**
     * Both stamps hold SystemClock.elapsedRealtime values in milliseconds. 0 means never, which
     * the allowed checks treat as no limit.
     */
    public long lastAlertRequest = 0;
    public long lastAlertQuery = 0;

    public DrivingRecord()
    {
        super();
        co2Saved = 0;
        fuelSaved = 0;
        fuelEconomy = 0;
        fuelUsed = 0;
        distanceDriven = 0;
        numAlerts = 0;
        idleTimeSaved = 0;
        stoppedTime = 0;
        timeDriven = 0;
        removeAlert(0);
    }
    public static String getTag()
    {
        return TAG;
    }

    public long getId()
    {
        return recordId;
    }

    public long getStartTime()
    {
        return startTime;
    }

    /**
     * startTime is in seconds; the factor 1000 gives Date its milliseconds.
     */
    public Date getBeginDate()
    {
        return new Date( startTime * 1000 );
    }

    public long getEndTime()
    {
        return endTime;
    }

    public Date getEndDate()
    {
        return new Date( endTime * 1000 );
    }

    public int getTimeDriven()
    {
        return timeDriven;
    }

    public double getDistanceDriven()
    {
        return distanceDriven;
    }

    public double getFuelUsed()
    {
        return fuelUsed;
    }

    public double getFuelEconomy()
    {
        return fuelEconomy;
    }

    public int getStoppedTime()
    {
        return stoppedTime;
    }

    public int getIdleTimeSaved()
    {
        return idleTimeSaved;
    }

    public double getFuelSaved()
    {
        return fuelSaved;
    }

    public double getCo2Saved()
    {
        return co2Saved;
    }

    public int getNumAlerts()
    {
        return numAlerts;
    }

    @Override
    public String toString()
    {
        // Subclasses are reached through the casts; any other subclass gets an empty string.
        if (this instanceof TripInformation) {
            return ((TripInformation)this).toString();
        } else if (this instanceof DrivingAggregate) {
            return ((DrivingAggregate) this).toString();
        } else {
            return "";
        }
    }

    /**
     * Returns the map without querying unless force is true, the map size differs from numAlerts,
     * and the 30-second query limit has passed. It returns the live map, not a copy, and the
     * database visitor fills that same map.
     */
    public HashMap<Integer, AlertInfo> queryAlerts( boolean force ){
        int origAlertSize = alerts.size();

        if ( (origAlertSize != getNumAlerts()) && force &&  this.isAlertQueryAllowed() )
        {
            // reset query timestamp (30 second timeout)
            lastAlertQuery = SystemClock.elapsedRealtime();

            MyLog.v( TAG, "querying alert query for " + toString() );
            // lastAlertQuery was set before this hand-off, so a second call within 30 seconds
            // skips the query.
            DeviceDatabase.getInstance().remove( new Visitable()
            {
                @Override
                public void accept( DeviceDatabase database )
                {
                    if ( DrivingRecord.this instanceof DrivingAggregate )
                    {
                        database.getAlertsByAggregate( getId(), alerts );
                    }
                    else if ( DrivingRecord.this instanceof TripInformation )
                    {
                        database.getAlertsByTrip( getId(), alerts );
                    }

                    long now = SystemClock.elapsedRealtime();

                    // Only aggregates ask the server. They do so only when the database pass still
                    // left the map size different from numAlerts and no request was made in the
                    // last 30 seconds. The request stamp is set before sending.
                    if ( DrivingRecord.this instanceof DrivingAggregate &&
                            ((DrivingAggregate) DrivingRecord.this).isAlertRequestAllowed() &&
                            (alerts.size() != getNumAlerts()) )
                    {
                        setLastAlertRequest( now );

                        Enum returnValue = VoyoAPI.getInstance()
                                                  .getDrivingRecordManager()
                                                  .sendAggregateRequest(42,
                                                          ((DrivingAggregate)
                                                                  DrivingRecord.this) );

                        MyLog.v( getTag(),
                                "requesting alert for " + DrivingRecord.this.toString() + " returns " + returnValue.toString() );
                    }

                    MyLog.v(getTag(), "origAlertSize is " + origAlertSize + " and currentAlertSize is " + alerts.size() + " for " + DrivingRecord.this.toString());

                    // origAlertSize was captured before the hand-off, so the flag is raised only
                    // when the database pass grew the map.
                    if ( origAlertSize < alerts.size() )
                    {
                        applyFlag(ALERT_ADDED);
                    }
                }
            } );
        }
        return this.alerts;
    }

    // adds a single alert to the collection
    public void addAlert( AlertInfo alert, int caller )
    {
        // numAlerts is then taken from the map size. A replaced id leaves the count unchanged, yet
        // ALERT_ADDED is still raised.
        alerts.put( alert.getId(), alert );
        MyLog.v( TAG, "Notify of new ALERT! oldCount: " + numAlerts + ", newCount: " + alerts.size() +
                " for " + toString() + " from caller " + caller);
        numAlerts = alerts.size();

        applyFlag(ALERT_ADDED);
    }

    public void applyFlag(int flag)
    {
        notifyMeta(flag);
    }

    public void removeAlert( Integer alertId )
    {
        // Only an id that is actually present changes numAlerts and raises ALERT_REMOVED.
        AlertInfo removed = alerts.remove(alertId);
        if ( removed != null )
        {
            MyLog.v( TAG, "Changing Total Number of Alerts from " + numAlerts + " to " + alerts.size() + "!" );
            numAlerts = alerts.size();
            applyFlag(ALERT_REMOVED);
        }
    }

    // Updates all of the variables within this record
    public void updateTotals( long id, int timeDriven, double distanceDriven, double fuelUsed, double fuelEconomy,
                       int stoppedTime, int idleTimeSaved, double fuelSaved, double co2Saved, long startTime,
                       long endTime, int numAlerts)
    {
        recordId = id;
        this.timeDriven = timeDriven;
        this.distanceDriven = distanceDriven;
        this.fuelUsed = fuelUsed;
        this.fuelEconomy = fuelEconomy;
        this.stoppedTime = stoppedTime;
        this.idleTimeSaved = idleTimeSaved;
        this.fuelSaved = fuelSaved;
        this.co2Saved = co2Saved;
        this.numAlerts = numAlerts;
        this.startTime = startTime;
        this.endTime = endTime;

        // Raised once, after every field is written, so listeners never see a half-updated record.
        applyFlag(TOTALS_UPDATED);
    }

    /**
     * Flags raised with applyFlag to this record's listeners.
     */
    public static int TRIP_POINTS_ADDED = 10;
    public static int TOTALS_UPDATED = 11;
    public static int ALERT_ADDED = 12;
    public static int TRIP_ADDED = 13;
    public static int TRIP_REMOVED = 14;
    public static int ALERT_REMOVED = 15;
    public static int DOES_NOT_EXIST = 16;
    public static int PRIVILEGE_LEVEL_LOW = 17;
    public static int PASSWORD_INVALID = 18;
    // keeps the time of the last alert request
    private long setLastAlertRequest(long now) { lastAlertRequest = now; return lastAlertRequest; }
    /**
     * Allowed when no request was ever made or more than 30000 ms have passed. With the last
     * request at 100000, a call at 130000 is refused and one at 130001 is allowed.
     */
    public final boolean isAlertRequestAllowed() {
        return (!(lastAlertRequest != 0 && (SystemClock.elapsedRealtime() - lastAlertRequest <= 30000)));
    }

    // checks the DrivingRecord to see if we're making too many database queries
    public final boolean isAlertQueryAllowed(){
        // The same 30-second rule as isAlertRequestAllowed, applied to lastAlertQuery.
        return !(lastAlertQuery != 0 && SystemClock.elapsedRealtime() - lastAlertQuery <= 30000);
    }
}
