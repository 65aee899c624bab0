/*
 * Holds the driving totals for one aggregate, keyed by user, creator, start time and a type id,
 * along with the set of trip ids that belong to it. It is built either by decoding a fixed-layout
 * integer list, which also rebuilds its AggregateKey, or from an AggregateKey alone. In the second
 * case it hands its loadListener to the DeviceDatabase, so the totals come from the database or
 * else from a server request. Changes arrive through updateFrom, updateAggregateTotals and the
 * trip methods, and each raises a DrivingRecord flag so listeners learn what changed.
 */
package galsavan.voyolibrary;

import app.database.AggregateKey;
import app.database.Visitable;
import app.database.DeviceDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import galsavan.voyolibrary.Enumerations.AggregateType;
import galsavan.voyolibrary.Enumerations.IdentifierType;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ParseHelper;

public class DrivingAggregate extends DrivingRecord<DrivingAggregate>
{
    public static final String TAG3 = "DrivingAggregate";
    /**
     * Because this is a set, a trip id added twice counts once. The trip methods use the boolean
     * results of add and remove to decide whether to raise a flag.
     */
    public final HashSet<Long> tripIds = new HashSet<>();
    public final AggregateKey rawAggregate;
    public AggregateType aggregateType;
    public int creatorId;
    public IdentifierType creatorType;
    public int userId;
    public int numTrips;
    // stays true until totals are parsed or updated
    public boolean blank = true;
    /**
     * Set by addTrips, even for an empty iterable. loadListener reads trip ids from the database
     * only while this is false.
     */
    public boolean tripsLoaded = false;

    public static String getLogTag()
    {
        return TAG3;
    }

    public static AggregateKey getRawAggregateOf( DrivingAggregate aggregate )
    {
        return aggregate.rawAggregate;
    }


    /**
     * Expects at least 65 elements: the type at 0, a 4-element id, two 8-element times, then
     * eleven 4-element fields ending with userId at 61-64.
     */
    public DrivingAggregate( List<Integer> list )
    {
        this.aggregateType = AggregateType.fromID( list.get( 0 ) );
        this.creatorType = IdentifierType.fromAggregateTypeID( list.get( 0 ) );

        int offset = 1;
        // recordId starts at 0, so += acts as assignment. The type sits in the upper 32 bits above
        // the 4-element id, so type 3 with id 7 gives 3 × 2^32 + 7 = 12884901895. The long cast
        // must come before the shift, because in Java an int shifted by 32 is unchanged.
        this.recordId += ((long) list.get( 0 ) << 32) + (ParseHelper.multInt( offset, 4, list ));
        offset += 4;

        this.startTime = ParseHelper.multLong( offset, 8, list );
        offset += 8;

        this.endTime = ParseHelper.multLong( offset, 8, list );
        offset += 8;

        this.creatorId = ParseHelper.multInt( offset, 4, list );
        offset += 4;

        this.timeDriven = ParseHelper.multInt( offset, 4, list );
        offset += 4;

        // Raw values are scaled: distance is divided by 1000, and fuel, fuel saved and CO2 by
        // 10000. A raw distance of 50000 becomes 50.0.
        this.distanceDriven = ParseHelper.multFloat( offset, 4, list ) / 1000.0f;
        offset += 4;

        this.fuelUsed = ParseHelper.multFloat( offset, 4, list ) / 10000.0f;
        offset += 4;

        this.stoppedTime = ParseHelper.multInt( offset, 4, list );
        offset += 4;

        this.idleTimeSaved = ParseHelper.multInt( offset, 4, list );
        offset += 4;

        this.fuelSaved = ParseHelper.multFloat( offset, 4, list ) / 10000.0f;
        offset += 4;

        this.co2Saved = ParseHelper.multFloat( offset, 4, list ) / 10000.0f;
        offset += 4;

        this.numTrips = ParseHelper.multInt( offset, 4, list );
        offset += 4;

        this.numAlerts = ParseHelper.multInt( offset, 4, list );
        offset += 4;

        this.userId = ParseHelper.multInt( offset, 4, list );
        offset += 4;

        // Zero fuel gives economy 0 rather than Infinity or NaN. A distance of 50.0 over fuel of
        // 2.5 gives 20.0.
        this.fuelEconomy = fuelUsed == 0 ? 0 : distanceDriven / fuelUsed;

        // The key record is rebuilt from the parsed fields, so this aggregate can be looked up the
        // same way as one built from an AggregateKey.
        this.rawAggregate = new AggregateKey( userId, creatorId, startTime, this.aggregateType.getID( creatorType ) );
        blank = false;
    }

    /**
     * Only the key fields are set here. The totals stay at DrivingRecord's zeros and blank stays
     * true until updateFrom or updateAggregateTotals fills them.
     */
    public DrivingAggregate( AggregateKey rawAggregate )
    {
        this.rawAggregate = rawAggregate;
        this.userId = rawAggregate.userId;
        this.creatorId = rawAggregate.creatorId;
        this.creatorType = IdentifierType.fromAggregateTypeID( rawAggregate.type );
        this.aggregateType = AggregateType.fromID( rawAggregate.type );
        this.startTime = rawAggregate.bottomTime;
        
        // Field initializers run before the constructor body, so loadListener already exists when
        // it is handed to the database; its accept method then fills in or requests this
        // aggregate.
        DeviceDatabase.getInstance().remove(loadListener);
    }

    @Override
    public String toString()
    {
        return "Aggregate {" + "id=" + recordId +
                ", user_id=" + userId + ", creator=" + creatorType + " " + creatorId + ", type=" + aggregateType +
                ", startTime=" + startTime + ", time=" + timeDriven + ", distance=" + distanceDriven +
                ", trips=" + numTrips + ", alerts=" + numAlerts + ", iHC=" + Integer.toHexString(System.identityHashCode(
                this )) + "}";
    }

    public boolean isTripsLoaded() {
        return tripsLoaded;
    }

    public AggregateKey getRawAggregate()
    {
        return rawAggregate;
    }

    /**
     * Copies every total plus the record id, type, creator id, user id and blank from agg.
     * rawAggregate, creatorType, tripIds and tripsLoaded keep this object's values. A single
     * TOTALS_UPDATED flag follows the copy.
     */
    public void updateFrom( DrivingAggregate agg )
    {
        MyLog.v( TAG3, "before update: " + toString() );
        this.aggregateType = agg.aggregateType;
        this.recordId = agg.recordId;
        this.startTime = agg.startTime;
        this.endTime = agg.endTime;
        this.creatorId = agg.creatorId;
        this.timeDriven = agg.timeDriven;
        this.distanceDriven = agg.distanceDriven;
        this.fuelUsed = agg.fuelUsed;
        this.stoppedTime = agg.stoppedTime;
        this.idleTimeSaved = agg.idleTimeSaved;
        this.fuelSaved = agg.fuelSaved;
        this.co2Saved = agg.co2Saved;
        this.numTrips = agg.numTrips;
        this.numAlerts = agg.numAlerts;
        this.userId = agg.userId;
        this.fuelEconomy = agg.fuelEconomy;
        this.blank = agg.blank;
        MyLog.v( TAG3, "after update: " + toString() );
        applyFlag(TOTALS_UPDATED);
    }

    public void updateAggregateTotals( long id, int timeDriven, double distanceDriven, double fuelUsed, double fuelEconomy, int stoppedTime,
                                int idleTimeSaved, double fuelSaved, double co2Saved, long startTime, long endTime,
                                int numAlerts, int numTrips )
    {
        // numTrips and blank are set before super.updateTotals raises TOTALS_UPDATED, so listeners
        // already see the new values.
        this.numTrips = numTrips;
        blank = false;
        super.updateTotals( id, timeDriven, distanceDriven, fuelUsed, fuelEconomy, stoppedTime, idleTimeSaved,
                                 fuelSaved, co2Saved, startTime, endTime, numAlerts );

    }

    public boolean isBlank()
    {
        return blank;
    }

    public AggregateType getAggregateType() {
        return aggregateType;
    }

    public void removeTrip( Long key )
    {
        // Acts only when the id was present. numTrips drops but never below 0, and TRIP_REMOVED is
        // raised even when numTrips was already 0.
        if ( tripIds.remove( key ) )
        {
            if (numTrips > 0) {
                numTrips--;
            }

            applyFlag(TRIP_REMOVED);
        }
    }

    public void addTrip( Long key )
    {
        // Only an id not already held raises TRIP_ADDED.
        if ( tripIds.add( key ) )
        {
            applyFlag(TRIP_ADDED);
        }
    }

    /**
     * Raises at most one TRIP_ADDED for the whole batch, and none when every id was already held;
     * tripsLoaded becomes true either way.
     */
    public void addTrips( Iterable<Long> trips )
    {
        tripsLoaded = true;
        boolean shouldUpdate = false;

        for (Long entry : trips)
        {
            if ( tripIds.add( entry ) )
            {
                shouldUpdate = true;
            }
        }

        if ( shouldUpdate )
        {
            applyFlag(TRIP_ADDED);
        }
    }

    public Set<Long> getTripIds()
    {
        // Returns a copy, so callers can't change the aggregate's own set.
        return new HashSet<>( this.tripIds );
    }

    public int getTypeId()
    {
        // The same combined type id that the list constructor passes to AggregateKey.
        return aggregateType.getID( creatorType );
    }

    public IdentifierType getCreatorType()
    {
        return creatorType;
    }

    public int getCreatorID()
    {
        return creatorId;
    }

    public int getUser_id() {
        return userId;
    }

    /**
     * When database.getAggregate reports no match, the key is sent to the server as a message.
     * Otherwise trip ids are loaded if not yet loaded, and the aggregate is cached in the
     * DrivingRecordManager. DrivingAggregate.this names the enclosing aggregate, since plain this
     * would be the anonymous Visitable.
     */
    public Visitable loadListener = new Visitable()
    {
        @Override
        public void accept( DeviceDatabase database )
        {
            boolean found = database.getAggregate( DrivingAggregate.this );
            if ( !found )
            {
                MyLog.v( getLogTag(), "Not found in database, querying server. " + getRawAggregateOf( DrivingAggregate.this ) );
                VoyoAPI.getInstance().sendMessage( getRawAggregateOf( DrivingAggregate.this ).toServerMessage() );
            }
            else
            {
                if (!DrivingAggregate.this.isTripsLoaded()) {
                    MyLog.v( getLogTag(), "Loading trip IDs for aggregate " + DrivingAggregate.this.getId() );
                    DrivingAggregate.this.addTrips( database.getTripIdsForAggregate( DrivingAggregate.this.getId() ) );
                }

                VoyoAPI.getInstance().getDrivingRecordManager().cacheAggregate( DrivingAggregate.this );
            }
        }
    };

    /**
     * Stores the aggregate in the database first, then reports it through VoyoAPI. Its toString
     * delegates to the aggregate so log output names it.
     */
    public Visitable saveListener = new Visitable()
    {
        @Override
        public void accept( DeviceDatabase database )
        {
            database.storeAggregate(DrivingAggregate.this);
            VoyoAPI.getInstance().recordDrivingAggregate(DrivingAggregate.this);
        }

        @Override
        public String toString()
        {
            return DrivingAggregate.this.toString();
        }
    };

    public int getNumTrips() {
        return numTrips;
    }

    public BasicIdentifier getCreator()
    {
        // A null creatorType makes the switch throw NullPointerException. Any type other than
        // DEVICE and USER logs a warning and returns null.
        switch ( creatorType )
        {
            case DEVICE:
                return VoyoDevice.getOrCreateDevice( creatorId );
            case USER:
                return VoyoUser.getOrCreateUser( creatorId );
            default:
                MyLog.w(TAG3, "WTF 325148765");
                return null;

        }
    }
}
