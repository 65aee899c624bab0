/*
 * Tracks the latest GPS coordinate and the next intersection for one owner, and notifies
 * registered callbacks with SUCCESS whenever either changes. updateCoordinate keeps only newer
 * fixes unless forced, and updateIntersection parses a byte buffer into the shared
 * IntersectionInfo.
 */
package galsavan.voyolibrary;

import java.util.ArrayList;
import java.util.Date;

import galsavan.voyolibrary.Enumerations.VoyoError;

public class LocationMonitor extends VoyoNotifier<LocationMonitor, VoyoError> {
    public final BasicIdentifier owner;
    public LocationCoordinate coordinate;
    public boolean locationAvailable;
    public IntersectionInfo nextIntersection;

    public LocationMonitor(BasicIdentifier owner) {
        nextIntersection = new IntersectionInfo();
        this.locationAvailable = false;
        this.owner = owner;
        // Notifies once at construction, before any coordinate exists.
        notifyMeta(VoyoError.SUCCESS);
    }

    public BasicIdentifier getOwner() {
        return owner;
    }

    public LocationCoordinate getCoordinate() {
        return coordinate;
    }

    public double getOrientation() {
        if (coordinate == null) {
            return 0.0;
        } else {
            // Converts degrees to radians, e.g. a heading of 90 gives about 1.5708.
            return coordinate.getHeading() * Math.PI / 180.0;
        }
    }

    public Date getLastLocationUpdate() {
        if (coordinate == null) {
            return null;
        }
        return coordinate.getLocationDate();
    }

    public boolean getLocationAvailable() {
        return locationAvailable;
    }

    public IntersectionInfo getNextIntersection() {
        return nextIntersection;
    }

    public void updateCoordinate(LocationCoordinate nextCoordinate, boolean forceUpdate) {
        // A fix replaces the current one only if it is strictly later; an equal timestamp is
        // ignored unless forceUpdate is true.
        if (coordinate == null || coordinate.getLocationDate() == null ||
            nextCoordinate.getLocationDate().after(coordinate.getLocationDate()) || forceUpdate) {
            coordinate = nextCoordinate;
            locationAvailable = coordinate != null;
            notifyMeta(VoyoError.SUCCESS);
        }
    }

    public long getTripID() {
        if (coordinate != null) {
            return coordinate.getTripID();
        }
        return 0;
    }

    public void updateIntersection(ArrayList<Integer> btBuffer) {
        // parse returns false when the buffer carries no non-blank name; the previous intersection
        // then stays and no notification is sent.
        if (nextIntersection.parse(btBuffer)) {
            notifyMeta(VoyoError.SUCCESS);
        }
    }
}
