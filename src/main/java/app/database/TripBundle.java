/*
 * Parses a server list of trips into TripInformation objects and two TripToAggregate lists.
 * aggregates gets five per trip, with types 64–68. points gets up to five per connected user, with
 * types 0–4. One walker index moves through the entries in a fixed order, so every read depends on
 * all earlier widths. A trip takes 99 entries plus 45 per user. When visited, the bundle goes
 * whole to storeTripBundle.
 */
package app.database;

import android.util.SparseArray;

import java.util.ArrayList;

import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ParseHelper;
import galsavan.voyolibrary.TripInformation;
import galsavan.voyolibrary.VoyoUser;

public class TripBundle implements Visitable {

    public final String TAG = TripBundle.class.getSimpleName();

    /**
     * Becomes true only after every trip is parsed. An empty input returns before the lists are
     * created, leaving trips, aggregates and points null; an early size check leaves them partly
     * filled.
     */
    public boolean valid = false;
    public ArrayList<TripInformation> trips;
    public ArrayList<TripToAggregate> aggregates;
    public ArrayList<TripToAggregate> points;

    public TripBundle(ArrayList<Integer> decoded) {
        int incomingTrips;
        int walker = 0;
        long tripId;

        int duration  = 0;
        double fuelUsed   = 0;
        int obdSerial = 0;
        double distance  = 0;
        double co2Saved   = 0;
        double fuelSaved  = 0;
        double fuelEconomy = 0;
        int numAlerts = 0;
        int idleTime = 0;
        int stoppedTime = 0;
        int numPoints = 0;
        int validGps = 0;
        int userCount = 0;
        int startStop = 0;
        long startTime = 0;
        long endTime = 0;
        Permission permission;
        VoyoUser user;
        TripToAggregate tempPoint;
        TripInformation tripInformation;

        if (decoded.isEmpty()) { return; }

        incomingTrips= decoded.get(walker).intValue(); walker++;
        MyLog.v(TAG, "Creating TripBundle of " + incomingTrips + " trips");
        // The count is clamped to the list size so a large server value cannot force a huge
        // allocation. The loop still runs incomingTrips times unless a size check stops it.
        int tripCapacity    = Math.max(0, Math.min(incomingTrips, decoded.size()));
        trips               = new ArrayList<TripInformation>(tripCapacity);
        aggregates          = new ArrayList<TripToAggregate> (5*tripCapacity);
        points              = new ArrayList<TripToAggregate> (5*tripCapacity);

        int pointWalker = 0;
        for (int i = 0; i < incomingTrips; i++) {
            tripInformation = new TripInformation();
            // The fixed block is 4+8+4+4+4+4+4+4+4+4+2+8 = 54 entries, ending with endTime.
            tripId         = ParseHelper.multLong (walker, 4, decoded);   walker += 4;
            startTime      = ParseHelper.multLong (walker, 8, decoded);   walker += 8;
            obdSerial      = ParseHelper.multInt  (walker, 4, decoded);     walker += 4;
            duration       = ParseHelper.multInt  (walker, 4, decoded);     walker += 4;
            // Raw 12500 gives a distance of 12.5. With fuelUsed 0.5, fuelEconomy is 25.0.
            distance       = ParseHelper.multFloat(walker, 4, decoded) / 1000f; walker += 4;
            fuelUsed       = ParseHelper.multFloat(walker, 4, decoded) / 10000f;  walker += 4;
            // Distance divided by fuelUsed, with 0 used when the divisor is 0 to avoid dividing by
            // zero.
            fuelEconomy    = (fuelUsed == 0.0) ? 0.0 : distance / fuelUsed;
            stoppedTime    = ParseHelper.multInt  (walker, 4, decoded);    walker += 4;
            idleTime       = ParseHelper.multInt  (walker, 4, decoded);    walker += 4;
            fuelSaved      = ParseHelper.multFloat(walker, 4, decoded) / 10000f;  walker += 4;
            co2Saved       = ParseHelper.multFloat(walker, 4, decoded) / 10000f;  walker += 4;
            numPoints      = ParseHelper.multInt(walker, 2, decoded);      walker += 2;
            endTime        = ParseHelper.multLong(walker, 8, decoded);     walker += 8;

            // Size checks guard only single-entry reads. Returning here leaves valid false and
            // keeps trips already added.
            if (walker >= decoded.size()) return;
            // The flag is inverted: any value other than 1 means the GPS is valid.
            validGps = (decoded.get(walker).intValue() != 1) ? 1 : 0; walker++;
            numAlerts      = ParseHelper.multInt(walker, 2, decoded);       walker += 2;
            if (walker >= decoded.size()) return;
            startStop = (decoded.get(walker).intValue() == 1) ? 1 : 0; walker++;

            // Five pairs of 8 entries (40 in all), tagged with types 64 to 68.
            for (int j = 0; j < 5; j++) {
                aggregates.add(new TripToAggregate(tripId, 64 + j,
                        ParseHelper.multInt(walker, 4, decoded),
                        ParseHelper.multInt(walker+4, 4, decoded)));

                walker += 8;
            }

            if (walker >= decoded.size()) return;
            userCount = decoded.get(walker).intValue(); walker++;

            // Same clamp as tripCapacity: it sizes buffers only and does not limit the loop.
            int userCapacity = Math.max(0, Math.min(userCount, decoded.size()));
            points.ensureCapacity(5*userCapacity);

            // Permission related things
            int encodedPermission;
            int userID;
            int presentUserId = 0;
            ArrayList<VoyoUser> userList = new ArrayList<VoyoUser>(userCapacity);
            // Keyed by user id, so a repeated id replaces the earlier permission while userList
            // keeps both entries.
            SparseArray permissions = new SparseArray(userCapacity);
            for (int j = 0; j < userCount; j++) {
                userID = ParseHelper.multInt(walker, 4, decoded);
                walker += 4;
                user = VoyoUser.getOrCreateUser(userID);
                userList.add(user);

                if (walker >= decoded.size()) return;
                encodedPermission = decoded.get(walker).intValue();
                walker += 1;

                // The lower four bits give the permission. An upper-four-bit value of 1 marks the
                // present user: the last flagged user wins, and it stays 0 if none is flagged.
                permission = Permission.fromInt(ParseHelper.selectLastFourBits(encodedPermission));
                permissions.put(userID, permission);
                if (ParseHelper.selectFirstFourBits(encodedPermission) == 1) {
                    // remember the user flagged in the upper four bits
                    presentUserId = userID;
                }

                // Each user block is 4 id + 1 permission + 5×8 pair entries = 45 entries.
                pointWalker = 0;
                for (int k = 0; k < 5; k++) {
                    int aggregate = ParseHelper.multInt(walker+pointWalker, 4, decoded);
                    pointWalker += 4;
                    int value = ParseHelper.multInt(walker+pointWalker, 4, decoded);
                    pointWalker += 4;

                    // Pairs with a negative part are dropped, but pointWalker has already moved
                    // past them, so later offsets stay aligned.
                    if (aggregate >= 0 && value >= 0) {
                        tempPoint = new TripToAggregate(tripId, k, aggregate, value);
                        points.add(tempPoint);
                    }
                }

                walker += pointWalker;
            }

            // The 0/1 ints become booleans here; argument order must match updateAll's parameter
            // list.
            tripInformation.updateAll(tripId,
                    duration,
                    distance,
                    fuelUsed,
                    fuelEconomy,
                    stoppedTime,
                    idleTime,
                    fuelSaved,
                    co2Saved,
                    startTime,
                    endTime,
                    numAlerts,
                    obdSerial,
                    numPoints,
                    validGps==1,
                    startStop==1,
                    presentUserId);
            tripInformation.setConnectedUsers(userList);
            tripInformation.setPermissions(permissions);
            trips.add(tripInformation);
        }
        valid = true;
    }

    public ArrayList<TripInformation> getTrips() {
        return trips;
    }

    public ArrayList<TripToAggregate> getAggregates() {
        return aggregates;
    }

    public ArrayList<TripToAggregate> getPoints() {
        return points;
    }

    /**
     * Logs on every call.
     */
    public boolean isValid() {
        MyLog.v(TAG, "isValid returns " + valid);
        return valid;
    }

    @Override
    public void accept(DeviceDatabase database) {
        database.storeTripBundle(this);
    }
}
