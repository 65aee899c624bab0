package galsavan.voyolibrary;

import app.database.DeviceDatabase;
import app.database.Visitable;

import java.util.ArrayList;
import java.util.Date;

import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ParseHelper;

/**
 * Represents a single gps location point.
 */
public class LocationCoordinate {
    public static final String LOG_TAG = "LocationCoordinate";

    public long tripID;
    public int index;
    public int heading;
    public double longitude, latitude;
    // time the GPS coordinate was aquired
    public long gpsTime;
    // date the location coordinate was captured
    public Date locationDate;

    /**
     * Lets a DeviceDatabase store this point through the visitor's accept call.
     */
    public Visitable storeListener = new Visitable(){
        @Override
        public void accept(DeviceDatabase db) {
            boolean worked = db.storePoint(LocationCoordinate.this);
            MyLog.v(LocationCoordinate.getTag(), "db store trip point returns " + worked);
        }

        @Override
        public String toString() {
            return LocationCoordinate.this.toString();
        }
    };

    public LocationCoordinate() {
    }

    public LocationCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static String getTag() {
        return LOG_TAG;
    }

    /**
     *  Extract GPS coordinate information from byte package.
     */
    public void parse(ArrayList<Integer> btBuffer) {
        this.tripID = ParseHelper.multInt(0, 4, btBuffer);
        // gpsTime is in seconds, so it is multiplied by 1000 to get the milliseconds that Date
        // expects.
        this.gpsTime = ParseHelper.multLong(4, 8, btBuffer);
        this.locationDate = new Date(gpsTime * 1000);
        // Scaled by 10^7 like the intersection coordinates, so 374221234 becomes about 37.42
        // degrees. The division is done in float, so precision is lost before the value is widened
        // to double.
        this.latitude = ParseHelper.multFloat(12, 4, btBuffer)
                        / 1E07F;
        this.longitude = ParseHelper.multFloat(16, 4, btBuffer)
                         / 1E07F;
        this.index = ParseHelper.multInt(20, 4, btBuffer);
        // The heading byte is stored in units of 3 degrees, so 60 becomes 180 degrees.
        this.heading = btBuffer.get(24) * 3;
    }

    /**
     *  Latitude of the coordinate.
     */
    public double getLatitude() {
        return this.latitude;
    }

    /**
     *  Longitude of the coordinate.
     */
    public double getLongitude() {
        return this.longitude;
    }

    /**
     *  Absolute time when location coordinate was created.
     */
    public Date getLocationDate() {
        return locationDate;
    }

    /**
     *  Absolute time when location coordinate was created (in seconds).
     */
    public long getGPSTime() {
        return gpsTime;
    }

    /**
     *  Get heading information from GPS coordinate.
     */
    public int getHeading() {
        return this.heading;
    }

    /**
     *  Get trip id associated with GPS coordinate.
     */
    public long getTripID() {
        return tripID;
    }

    /**
     * Also updates locationDate so both fields stay in step.
     */
    public void setGpsTime(long inTime) {
        this.gpsTime = inTime;
        this.locationDate = new Date(this.gpsTime * 1000);
    }

    /**
     *  Get index of this object in the downloaded trip list.
     */
    public int getIndex() {
        return index;
    }

    /**
     *  Check if longitude and latitude is 0.
     */
    public boolean isZero() {
        // Treats the exact point 0/0 as "no fix".
        return latitude == 0 && longitude == 0;
    }

    /**
     *  Set index.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     *  Set trip id.
     */
    public void setTripID(long tripID) {
        this.tripID = tripID;
    }

    /**
     *  Set heading.
     */
    public void setHeading(int heading) {
        this.heading = heading;
    }

    /**
     *  Set latitude.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     *  Set longitude.
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "LocationCoordinate {trip=" + tripID
                + ", index=" + index
                + ", lat/long="	+ latitude + "/" + longitude
                + "}";
    }
}
