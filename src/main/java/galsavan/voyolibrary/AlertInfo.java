/*
 * Holds one vehicle alert, filled either by parseMessage from a server byte list or through its
 * setters, and read through its getters. parseMessage decodes a fixed header, then texts found
 * through an offset byte, then five-byte entries for each user, and finally notifies listeners
 * with SUCCESS. Per-user flags live in four sparse maps keyed by user id, which the getters and
 * parseMessage access while holding the connectedUsers lock. Equality and hashing use only
 * alertId, while sorting uses the start time. encodeText and buildIdMessage build outgoing
 * messages that end in an escape value.
 */
package galsavan.voyolibrary;

import app.database.DeviceDatabase;
import app.database.Visitable;

import android.media.Image;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import galsavan.voyolibrary.Enumerations.AlertIcon;
import galsavan.voyolibrary.Enumerations.AlertSeverity;
import galsavan.voyolibrary.Enumerations.AlertType;
import galsavan.voyolibrary.Enumerations.LoadStatus;
import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Enumerations.UnitSystem;
import galsavan.voyolibrary.Enumerations.UnitType;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ParseHelper;
import galsavan.voyolibrary.Server.ServerMessage;

public class AlertInfo extends VoyoNotifier<AlertInfo, VoyoError> implements Comparable<AlertInfo> {

    @NonNull
    public static final String TAG = AlertInfo.class.getSimpleName();


    /**
     * Sole key for equals and hashCode; it stays 0 until it is set or parsed.
     */
    public int alertId = 0;
    public int obdSerial;
    public int sequenceNumber = 0;
    public AlertType type;
    public AlertSeverity severity;
    public AlertIcon icon;
    public String name;
    public String message;
    public String detail;
    public double value;
    public UnitType units;
    /**
     * Start and end times are in seconds, since getStartTime and getEndTime multiply them by 1000
     * to build Dates.
     */
    public long startEpoch;
    public long endEpoch;
    /**
     * May be null, in which case getLatitude and getLongitude report 0.0.
     */
    public LocationCoordinate location;
    public boolean shareable;
    public boolean showAsFullScreen;
    public Image fullScreenBacgroundImage;
    public Image fullScreenImage;
    public boolean showValueInFullScreen;
    public String fullScreenTopText;
    public String fullScreenBottomText;
    public String customDismissText;
    public String customShareText;
    public LoadStatus loadStatus;
    public boolean drivingRecord;
    public boolean cleared;
    public long tripId;

    /**
     * This list object is also the lock that the getters and parseMessage hold while they read or
     * rebuild the per-user maps below, so readers see the list and the maps change together.
     */
    @NonNull
    public final ArrayList<VoyoUser> connectedUsers = new ArrayList<>();
    public final SparseArray<Permission> userPermissions = new SparseArray<>();
    /**
     * Keyed by user id; SparseBooleanArray.get yields false for an id that was never stored.
     */
    public final SparseBooleanArray userDisplayed  = new SparseBooleanArray();
    public final SparseBooleanArray userPresent  = new SparseBooleanArray();
    public final SparseBooleanArray userCanView  = new SparseBooleanArray();

    /**
     * Visitor handed a DeviceDatabase: it stores this alert first and then passes it to the API's
     * onAlert, so the alert is already stored when onAlert runs.
     */
    public Visitable dataListener = new Visitable() {
        @Override
        public void accept(DeviceDatabase database) {
            database.storeAlert(AlertInfo.this);
            VoyoAPI.getInstance().onAlert(AlertInfo.this);
        }
        @Override
        public String toString() {
            return AlertInfo.this.toString();
        }
    };





    @SuppressWarnings("SpellCheckingInspection")
    public AlertInfo() {
        type  = AlertType.DTC;
        severity = AlertSeverity.Alert;
        icon = AlertIcon.Exclamation;
        name = "Alert Name";
        message = "Alert Message";
        detail = "Alert Detail";
        value = 0.0;
        units = UnitType.None;
        location = null;
        cleared = false;
        showValueInFullScreen = false;
        showAsFullScreen = false;
        shareable = false;
        fullScreenTopText = "Full Screen Top Text";
        fullScreenBottomText = "Full Screen Bottom Text";
        fullScreenBacgroundImage = null;
        fullScreenImage = null;
        customDismissText = "Dismiss Text";
        customShareText = "Share Text";
        loadStatus = LoadStatus.Completed;

    }

    /**
     * Reads a four-byte integer starting at index 0 of the list.
     */
    public static int parseHeaderInt (ArrayList<Integer> messageIn) {
        return ParseHelper.multInt(0, 4, messageIn);
    }

    /**
     * Writes the text length, then its characters, then the escape value 144, 20; for "abc" that
     * is 3, the three characters, then the escape, and for null only the escape is written.
     */
    public static ServerMessage encodeText(String value) {
        ServerMessage message = new ServerMessage();
        if (value != null) {
            int length = value.length();
            message.appendMessageArray(length);
            message.appendMultiple(value);
        }
        message.addEscapeValue(144, 20);
        return message;
    }



    /**
     * Expects at least 49 header bytes (indices 0 to 48), followed by the texts and the user
     * entries; byte 0 is the offset where the texts begin, not a count.
     */
    public void parseMessage(List<Integer> messageIn) {

        final int textOffset = messageIn.get(0);
        int messagePtr = 0;

        // Serial at 1-4, id at 5-8 and sequence at 9-12, each four bytes wide.
        obdSerial = ParseHelper.multInt(1, 4, messageIn);
        alertId = ParseHelper.multInt(5, 4, messageIn);
        sequenceNumber = ParseHelper.multInt(9, 4, messageIn);
        // The top five bits select the type without any shift and the low two bits the severity;
        // for example 0x2A gives type code 40 (0b101000) and severity 2.
        int header = messageIn.get(13);
        this.type = AlertType.convertInt(header & 0b11111000);
        if (type == AlertType.DTC) { MyLog.s(TAG, "received dtc alert"); }
        this.severity = AlertSeverity.convertInt(header & 0b11);


        icon = AlertIcon.convertInt(messageIn.get(14));

        // Eight-byte epochs sit at 15-22 and 23-30.
        startEpoch = ParseHelper.multLong(15, 8, messageIn);
        endEpoch = ParseHelper.multLong(23, 8, messageIn);
        // Coordinates arrive scaled by 10^7, so a raw 473000000 becomes about 47.3 degrees.
        double latitude = ParseHelper.multFloat(31, 4, messageIn)/1e7f;
        double longitude = ParseHelper.multFloat(35, 4, messageIn)/1e7f;
        location = new LocationCoordinate(latitude, longitude);


        // Only the exact value 1 marks a driving record; any other byte gives false.
        this.drivingRecord = (messageIn.get(39) == 0x01);


        // Name and message lengths take one byte each (at most 255 characters), the detail length
        // two bytes and the user count one byte.
        int nameLength = messageIn.get(40);
        int messageLength = messageIn.get(41);
        int detLength = ParseHelper.multInt(42, 2, messageIn);
        int connectionsCount = messageIn.get(44);

        tripId = ParseHelper.multInt(45,4, messageIn);
        MyLog.v(TAG, "DrivingRecord alertInfo trip id " + tripId);
        // Texts start at the offset from byte 0 and follow each other back to back: name, message,
        // detail. For example, offset 49 with lengths 3, 5 and 0 puts the message at 52 and the
        // first user entry at 57.
        messagePtr = textOffset;

        name = ParseHelper.multChar(messagePtr, nameLength, messageIn);
        messagePtr += nameLength;
        message = ParseHelper.multChar(messagePtr, messageLength, messageIn);
        messagePtr += messageLength;
        detail = ParseHelper.multChar(messagePtr, detLength, messageIn);
        messagePtr += detLength;

        // Clearing and refilling under the lock means a reader holding the same lock never sees
        // users from two different messages mixed together.
        synchronized (connectedUsers) {
            connectedUsers.clear();
            userDisplayed.clear();
            userPresent.clear();
            userCanView.clear();
            userPermissions.clear();
            // each connected user entry is 5 bytes: access flags followed by a 4-byte user id
            for (int userNumber = 0; userNumber < connectionsCount; ++userNumber, messagePtr += 5) {
                int access = messageIn.get(messagePtr);
                int userId = ParseHelper.multInt(messagePtr+1, 4, messageIn);
                // Shares one user object per id, creating it if the id is new.
                VoyoUser user = VoyoUser.getOrCreateUser(userId);
                connectedUsers.add(user);

                // Access byte bits: 0-2 permission, 3 can view, 4 present, 7 displayed. For 0x99
                // (153) that gives permission code 1 with view, present and displayed all true.
                userPermissions.put(userId, Permission.fromInt(access & 0b111));
                userPresent.put(userId, (access & 0b10000) == 0b10000);
                userCanView.put(userId, (access & 0b1000) == 0b1000);
                userDisplayed.put(userId, (access & 0b10000000) == 0b10000000);

            }
        }

        // Listeners are told only after every field and map has been filled.
        notifyMeta(VoyoError.SUCCESS);
    }


    /**
     * Sends the alert id as four values, followed by the escape value 144, 19.
     */
    public ServerMessage buildIdMessage () {
        ServerMessage message = new ServerMessage();
        message.appendMultiple(message.longToFourIntegers(alertId));
        message.addEscapeValue(144, 19);
        return message;
    }

    public int getId() { return alertId; }
    public int getObd_serial() { return obdSerial; }
    public int getSequenceNumber() { return sequenceNumber; }
    public long getStartEpoch() { return startEpoch; }
    public long getEndEpoch() { return endEpoch; }
    public boolean isDrivingRecord () { return drivingRecord; }
    public long getTripId() { return tripId; }

    public void setAlertId(int alertId) { this.alertId = alertId; }
    /**
     * The cast keeps only the low 32 bits of the long.
     */
    public void setAlertId(long alertId) { this.alertId = (int)alertId; }
    public void setObdSerial(int obdSerial) { this.obdSerial = obdSerial; }
    public void setSequenceNumber(int sequenceNumber) { this.sequenceNumber = sequenceNumber; }
    public void setStartEpoch(long startEpoch) { this.startEpoch = startEpoch; }
    public void setEndEpoch(long endEpoch) { this.endEpoch = endEpoch; }
    public void setDrivingRecord(boolean drivingRecord) { this.drivingRecord = drivingRecord; }
    public void setTripId(long tripId) { this.tripId = tripId; }


    /**
     * Returns a copy taken under the lock, so callers can iterate over it while parseMessage
     * rebuilds the list.
     */
    @NonNull
    public List<VoyoUser> getConnectedUsers() {
        synchronized (connectedUsers) {
            return new ArrayList<>(this.connectedUsers);
        }
    }

    public void addConnectedUser(VoyoUser user) {
        connectedUsers.add(user);
    }

    public boolean userPresent(int userID) {
        synchronized (connectedUsers) {
            return userPresent.get(userID);
        }
    }

    public void setUserPresent(int userID, boolean value) {
        userPresent.put(userID, value);
    }

    public boolean userCanView(int userID) {
        synchronized (connectedUsers) {
            return userCanView.get(userID);
        }
    }

    public void setUserCanView(int userID, boolean value) {
        userCanView.put(userID, value);
    }

    public boolean userDisplayed(int userID) {
        synchronized (connectedUsers) {
            return userDisplayed.get(userID);

        }
    }

    public void setUserDisplayed(int userID, boolean value) {
        userDisplayed.put(userID, value);
    }

    public Permission userPermission(int userID) {
        synchronized (connectedUsers) {
            // A user with no stored entry reads as DENIED.
            return userPermissions.get(userID, Permission.DENIED);
        }
    }
    public void setUserPermission (int userID, Permission permission) {
        userPermissions.put(userID, permission);
    }

    /**
     * Looks up, or creates, the device matching obdSerial.
     */
    public VoyoDevice getVoyoDevice() {
        return VoyoDevice.getOrCreateDevice(obdSerial);
    }

    public AlertType getType () { return type; }
    public AlertSeverity getSeverity() { return severity; }
    public AlertIcon getIcon() { return icon; };
    public String getName() { return name; }
    /**
     * For a DTC alert whose message is longer than six characters, only the first six characters
     * come back as the code; for example "ABCDEFGHI" gives "ABCDEF".
     */
    public String getMessage() {
        return isDtcWithCode() ? message.substring(0, 6) : message;
    }

    /**
     * In the same DTC case the detail is the rest of message after six characters ("GHI" in that
     * example), and the detail field is ignored.
     */
    public String getDetail() {
        return isDtcWithCode() ? message.substring(6) : detail;
    }
    public double getValue() { return value; }
    public UnitType getUnits() {return units; }

    @NonNull
    public Date getStartTime() {
        // Converts seconds to milliseconds; a startEpoch of 1000 becomes 1,000,000 ms.
        return new Date(startEpoch * 1000);
    }

    @NonNull
    public Date getEndTime() { return new Date(endEpoch * 1000); }

    public LocationCoordinate getLocation() { return location; }

    /**
     * Locks on this object, as setLocation and setCoordinates do.
     */
    public synchronized double getLatitude() { return (location != null) ? location.getLatitude() : 0.0; }

    public synchronized double getLongitude() { return (location != null) ? location.getLongitude() : 0.0;}

    public boolean getShareable() { return shareable; }
    public boolean getShowAsFullScreen() { return showAsFullScreen; }
    public boolean getShowValueInFullScreen() { return showValueInFullScreen; }

    /**
     * Reads the displayed flag for the user currently logged in through VoyoAPI; this is false
     * when that user has no entry.
     */
    public boolean getDisplayed() {
        return userDisplayed(VoyoAPI.getInstance().getLoggedInUserId());
    }

    public void setDisplayed(boolean displayed) {
        synchronized (connectedUsers) {
            userDisplayed.put(VoyoAPI.getInstance().getLoggedInUserId(), displayed);
        }
    }

    public boolean getCleared() { return cleared; }
    public void setCleared (boolean cleared) { this.cleared = cleared; }

    public String getFullScreenTopText() { return fullScreenTopText; }
    public String getFullScreenBottomText() { return fullScreenBottomText; }

    public Image getFullScreenBacgroundImage() { return fullScreenBacgroundImage; }
    public Image getFullScreenImage() { return fullScreenImage; }
    public String getCustomDismissText() { return customDismissText; }
    public String getCustomShareText() { return customShareText; }

    public LoadStatus getLoadStatus () { return loadStatus; }
    public String getFullScreenDetailTextForUnitSystem(UnitSystem unitSystem) {
        // Not implemented: the unit system is ignored and the full screen top text is returned
        return fullScreenTopText;
    }





    public void setType(AlertType type) { this.type = type; }
    public void setTypeCode(int typeCode)
    {
        this.setType(AlertType.convertInt(typeCode));
    }
    public void setSeverity(AlertSeverity severity) { this.severity = severity; }
    public void setSeverityCode(int severityCode)
    {
        this.setSeverity(AlertSeverity.convertInt(severityCode));
    }
    public void setIcon(AlertIcon icon) { this.icon = icon; }
    /**
     * Unlike setTypeCode and setSeverityCode, this writes the field directly instead of going
     * through the setter.
     */
    public void setIconCode(int iconCode)
    {
        this.icon = AlertIcon.convertInt(iconCode);
    }
    public void setName(String name) { this.name = name; }
    public void setMessage(String message) { this.message = message; }
    public void setDetail(String detail) { this.detail = detail; }

    public synchronized void setLocation(LocationCoordinate location) { this.location = location; }
    /**
     * Replaces location with a new coordinate object rather than changing the existing one.
     */
    public synchronized void setCoordinates(double latitude, double longitude) {
        this.setLocation(new LocationCoordinate(latitude, longitude));
    }

    @Override
    public boolean equals(Object o) {
        // Alerts with the same id are equal whatever their other fields are, which matches
        // hashCode.
        return o instanceof AlertInfo && ((AlertInfo) o).alertId == alertId;
    }

    @Override
    public int hashCode() {
        return alertId;
    }

    @Override
    public int compareTo(@NonNull AlertInfo another) {
        Long startTime = startEpoch;
        Long thatStartTime = another.startEpoch;
        return startTime.compareTo(thatStartTime);
    }

    @NonNull
    @Override
    public String toString() {
        // Latitude and longitude print as 0.0 when no location is set.
        return "AlertInfo {ID=" + alertId + ", Name=" + getName() + ", lat/long="+getLatitude()+"/"+getLongitude()+"}";
    }
    /**
     * True only for DTC alerts whose message is longer than six characters; getMessage and
     * getDetail split the message at that point.
     */
    public final boolean isDtcWithCode() {
        return type == AlertType.DTC && message != null && message.length() > 6;
    }
}
