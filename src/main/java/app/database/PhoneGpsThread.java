package app.database;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Calendar;
import java.util.TimeZone;

import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ServerConnect;
import galsavan.voyolibrary.Server.ServerMessage;
import galsavan.voyolibrary.VoyoAPI;
import galsavan.voyolibrary.VoyoDevice;

/**
 * Requests location updates from the phone and hands them to the server connection as GPS messages.
 */
public class PhoneGpsThread extends Thread {
    /**
     * Requests location updates on its own Looper thread and forwards each fix to serverConnect as
     * a GPS message.
     */
    public final String TAG = PhoneGpsThread.class.getSimpleName();

    public final ServerConnect serverConnect;
    public final VoyoDevice device;
    public Looper looper;
    public final LocationManager locationManager;

    /**
     * @param serverConnect is used as a callback after receiving location data. After all, that's
     *             the whole point of the process. To give them to the serverconnect instance.
     */
    public PhoneGpsThread(final ServerConnect serverConnect, final LocationManager locationManager,
                          final VoyoDevice device) {
        MyLog.v(TAG, "Starting Phone GPS process!");
        this.serverConnect = serverConnect;
        this.locationManager = locationManager;
        this.device = device;
    }

    @Override
    public void run() {
        // The looper must exist before startLocationUpdates, which refuses to run without it and
        // delivers callbacks on it.
        Looper.prepare(); // initialize the looper
        this.looper = Looper.myLooper(); // and store it so we can stop loop again later.
        if (startLocationUpdates()) { // request location updates
            Looper.loop(); // and start running the loop. only if that succeeds.
        } else {
            // When the updates can't be started, this lets the device drop this thread instead of
            // leaving it idle.
            if (device != null) {
                device.stopPhoneGps(this);
            }
        }
    }

    /**
     * Safe to call before run: both null checks cover fields that aren't set yet. quitSafely lets
     * queued location callbacks finish.
     */
    public void stopLocationUpdates() {
        MyLog.v(TAG, "Remove Location Listener and quit looper!");
        MyLog.s(TAG, "Remove Location Listener and quit looper!");
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (looper != null) {
            looper.quitSafely();
        }
    }

    public final boolean startLocationUpdates() {
        if (locationManager == null || looper == null) {
            return false;
        }
        try {
            Criteria c = new Criteria();
            c.setHorizontalAccuracy(VoyoAPI.getLocationAccuracy());
            c.setVerticalAccuracy(VoyoAPI.getLocationAccuracy());
            c.setSpeedAccuracy(VoyoAPI.getLocationAccuracy());
            c.setBearingAccuracy(VoyoAPI.getLocationAccuracy());
            c.setPowerRequirement(VoyoAPI.getLocationPower());

            // A minimum distance of 0 means updates are limited only by the minimum time.
            locationManager.requestLocationUpdates(
                    VoyoAPI.getLocationMinTime(),
                    0, c, locationListener, looper);
            MyLog.v(TAG, "LocationManager is requesting location updates!");
            MyLog.s(TAG, "LocationManager is requesting location updates!");
        } catch (SecurityException se) {
            MyLog.v(TAG, "requestLocationUpdates threw SecurityException. Must not " +
                    "have GPS permission yet.");
            return false;
        } catch (Exception e) {
            MyLog.v(TAG, "other exception in phone gps process: " + e.toString());
            return false;
        }

        return true;
    }

    @SuppressWarnings("MissingPermission")
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            MyLog.v(TAG, "Location changed!");
            ServerMessage gpsMessage;
            if ( (gpsMessage=createGpsMessage(location)) != null) {
                if (serverConnect != null) {
                    MyLog.v(TAG, "Kiran sending phone gps to writer eventually");
                    serverConnect.giveToWriterEventually(gpsMessage);
                }
            }
        }

        @Override
        public void onProviderDisabled(String s){}
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle){}
        @Override
        public void onProviderEnabled(String s){}
    };

    /**
     * packages the data in the Location object into the ServerMessage format. This ServerMessage
     * is then written to the server for tracking the user location.
     * @param location the location fix reported by the phone
     * @return a complete GPS message, or null if there is no location or building it failed
     */
    public final ServerMessage createGpsMessage(Location location) {

        if (location == null) { return null; }

        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(location.getTime());

            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR) - 2000;
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            ServerMessage message = new ServerMessage();

            // Packs the date and time into 4 bytes: day 5 bits, month 4 bits, year since 2000 6
            // bits, hour 5 bits, minute 6 bits, second 6 bits. The masks 14 and 1 split the month
            // across two bytes, so the month's bit 3 is dropped (December, 12, is sent as 4).
            message.appendOne(((day & 31) << 3) | ((month & 14) >> 1));
            message.appendOne(((month & 1) << 7) | (year & 63) << 1 | (hour & 16) >> 4);
            message.appendOne((hour & 15) << 4 | (minute & 60) >> 2);
            message.appendOne((minute & 3) << 6 | (second & 63));

            // Accuracy in tenths of a metre, capped at 254. For example, 3.2 m becomes 32.
            message.appendOne(Math.min((int) (location.getAccuracy() * 10), 254)); //accuracy

            // Degrees times 1e6, truncated. For example, 37.4219999 becomes 37421999.
            message.appendFour((long) (location.getLatitude() * 1000000)); //lat
            message.appendFour((long) (location.getLongitude() * 1000000)); //long

            message.appendOne((int) (location.getSpeed() * 3.6)); // speed to km/h
            message.appendOne((int) (location.getBearing()/2)); //heading to deg/2

            message.appendTwo((int) location.getAltitude()); //altimeter

            // Fixed trailing byte after the altitude.
            message.appendOne(192);

            message.addEscapeValue(128, 1);

            return message;

        } catch (Exception ex) {
            MyLog.e(TAG, "WTF!!! createGPSMessage failed:", ex);
        }

        return null;
    }
}
