/*
 * Decodes a server integer list into one trip's GPS coordinates, kept in this SparseArray keyed by
 * consecutive animation indexes. The header takes entries 0–18: trip id, heading, GPS time,
 * starting index and coordinate count. Each coordinate then takes 8 entries. When visited, the
 * bundle is passed whole to storePoints. buildIDMessage builds the request listing trip ids.
 */
package app.database;

import android.util.SparseArray;

import java.util.List;

import galsavan.voyolibrary.LocationCoordinate;
import galsavan.voyolibrary.Server.ParseHelper;
import galsavan.voyolibrary.Server.ServerMessage;

public class PointBundle extends SparseArray<LocationCoordinate> implements Visitable {

    public long tripID;

    public PointBundle(List<Integer> decoded) {
        super();
        int endAddress, incomingSubPackets;
        int baseAddress = 0;
        int animationIndex;
        // 19 = 4 + 1 + 8 + 4 + 2 header entries, so the first coordinate begins right after the
        // count.
        int animationAddress = 19;
        long gpsTime; int heading;

        tripID            = ParseHelper.multInt (0, 4, decoded);
        // The single raw entry is multiplied by 3 to produce the heading.
        heading           =  decoded.get(4).intValue() * 3;
        gpsTime           = ParseHelper.multLong(5, 8, decoded);

        animationIndex    = ParseHelper.multInt (13, 4, decoded);
        incomingSubPackets= ParseHelper.multInt (17, 2, decoded);
        for (int i = 0; i < incomingSubPackets; i++) {
            LocationCoordinate temp = new LocationCoordinate();
            temp.setIndex (animationIndex);
            temp.setTripID(tripID);

            // each coordinate takes 8 entries: latitude and longitude
            endAddress = baseAddress + 8;

            // Dividing by 10,000,000 turns 473977000 into 47.3977. For i = 1, baseAddress is 8, so
            // latitude comes from entries 27–30 and longitude from entries 31–34.
            temp.setLatitude (ParseHelper.multFloat(baseAddress+animationAddress, 4, decoded) / 10000000f);
            temp.setLongitude(ParseHelper.multFloat(baseAddress+animationAddress+4, 4, decoded) / 10000000f);

            // Only the final coordinate gets the bundle's heading and GPS time; earlier ones keep
            // LocationCoordinate's defaults.
            if (i+1 == incomingSubPackets) {
                temp.setHeading(heading);
                temp.setGpsTime(gpsTime);
            }

            // Keys rise by one each pass, which suits SparseArray.append, the fast path for keys
            // larger than any already present.
            this.append(temp.getIndex(), temp);

            baseAddress = endAddress;
            animationIndex++;
        }
    }

    @Override
    public void accept(DeviceDatabase database) {
        database.storePoints(this);
    }

    @Override
    public String toString() {
        return "PointBundle: tripID=" + tripID + ", points=" + this.size();
    }

    /**
     * Writes the list's size and then each non-null id as a four-part value, closed with the
     * escape pair (144, 41).
     */
    static public ServerMessage buildIDMessage(List<Long> tripIDs) {
        final ServerMessage message = new ServerMessage();

        message.appendMessageArray(tripIDs.size());
        for (Long tripID : tripIDs) {
            if (tripID != null) {
                message.appendFour(tripID);
            }
        }

        message.addEscapeValue(144, 41);

        return message;
    }

    public long getTripID() {
        return tripID;
    }
}
