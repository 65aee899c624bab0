// Stand-in for Google's maps SDK LatLng (not served on Maven Central): only what KotlinTripManager uses.
package com.google.android.gms.maps.model;

/**
 * This stub has no equals or hashCode, unlike the maps SDK, which compares coordinates.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        double wrapped = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        this.longitude = wrapped;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
