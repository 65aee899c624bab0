package galsavan.voyolibrary;

import java.util.ArrayList;

import galsavan.voyolibrary.Server.ParseHelper;

/**
 * Holds info relating to the next intersection ahead.
 */
public class IntersectionInfo {

    // average time spent stopped at this intersection
    public int averageStopTime;
    // coordinate of intersection
    public LocationCoordinate location;
    // the name of the intersection
    public String name;

    public IntersectionInfo() {
        name = null;
        averageStopTime = 0;
        location = new LocationCoordinate();
    }

    /**
     *  Extract intersection information from byte package; returns true if it carried a name.
     */
    public boolean parse(ArrayList<Integer> btBuffer) {
        // Byte 0 holds the offset of the name and byte 15 its length, so the name can sit anywhere
        // in the buffer.
        int nameStart = btBuffer.get(0);
        int nameLength = btBuffer.get(15);

        int averageStopTime = ParseHelper.multInt(5, 2, btBuffer);
        // Coordinates arrive as integers scaled by 10^7, so 374221234 becomes 37.4221234 degrees.
        double latitude = (double) ParseHelper.multInt(7, 4, btBuffer) / 10000000;
        double longitude = (double) ParseHelper.multInt(11, 4, btBuffer) / 10000000;
        String nodeName = ParseHelper.multChar(nameStart, nameLength, btBuffer);
        if (nodeName != null) {
            nodeName = nodeName.trim();
        }
        // Fields are only updated when the name is non-empty after trimming; otherwise the earlier
        // intersection is kept.
        if (nodeName != null && nodeName.length() > 0) {
            this.averageStopTime = averageStopTime;
            this.location.setLatitude(latitude);
            this.location.setLongitude(longitude);
            this.name = nodeName;

            return true;
        }
        return false;
    }

    /**
     *  Get name of intersection.
     */
    public String getName() {
        return this.name;
    }

    /**
     *  Get average stop time.
     */
    public int getAverageStopTime() {
        return this.averageStopTime;
    }

    /**
     *  Get location coordinate.
     */
    public LocationCoordinate getLocation() {
        return this.location;
    }
}
