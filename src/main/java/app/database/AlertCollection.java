/*
 * Decodes a flat list of integer values, holding a count and then that many alert records, into
 * AlertInfo objects and two lists of aggregate/value records. The constructor walks the list once
 * with a running index, so every field width must match the sender's layout exactly. A list that
 * is too short makes msg.get throw IndexOutOfBoundsException. The resulting lists are exposed
 * directly and are handed to DeviceDatabase through accept.
 */
package app.database;

import java.util.ArrayList;

import galsavan.voyolibrary.AlertInfo;
import galsavan.voyolibrary.Enumerations.AlertIcon;
import galsavan.voyolibrary.Enumerations.AlertSeverity;
import galsavan.voyolibrary.Enumerations.AlertType;
import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Server.ParseHelper;
import galsavan.voyolibrary.VoyoUser;

public class AlertCollection implements Visitable
{
    public final ArrayList<AlertInfo> alerts;
    /**
     * Holds one record for each of slots 64 to 68, so exactly five per alert.
     */
    public final ArrayList<AlertToAggregate> auxRecords;
    /**
     * Per-user records indexed 0 to 4; they carry no user id, so pairs from different users of one
     * alert share the same alert id and index.
     */
    public final ArrayList<AlertToAggregate> trackRecords;

    public AlertCollection(ArrayList<Integer> msg)
    {
        final int numAlerts = msg.get(0);
        alerts = new ArrayList<>(numAlerts);
        // These sizes are only capacity hints; the track list can grow past numAlerts * 5 when
        // alerts have several users.
        auxRecords = new ArrayList<>(numAlerts * 5);
        trackRecords = new ArrayList<>(numAlerts * 5);
        // Element 0 holds the alert count, so alert data starts at index 1.
        int currIndex = 1;

        // For each alert in the incoming message...
        for (int alertIndex = 0; alertIndex < numAlerts; alertIndex++)
        {
            // The fixed header read below spans 48 values; for example an alert with nameSize 3,
            // messageSize 5, detailSize 10 and two users takes 48 + 40 + 18 + 2 * 45 = 196 values.
            AlertInfo newAlert = new AlertInfo();
            newAlert.setObdSerial(ParseHelper.multInt(currIndex, 4, msg));
            currIndex += 4;

            long alertId = ParseHelper.multLong(currIndex, 4, msg);
            newAlert.setAlertId(alertId);

            currIndex += 4;
            int sequence = ParseHelper.multInt(currIndex, 4, msg);
            newAlert.setSequenceNumber(sequence);

            currIndex += 4;

            // Alert type and severity.
            int typeSeverity = msg.get(currIndex);
            // The type keeps bits 3 to 7 in place without shifting, and the severity takes bits 0
            // and 1; bit 2 is not read.
            newAlert.setType(AlertType.convertInt(typeSeverity & 0b11111000));
            newAlert.setSeverity(AlertSeverity.convertInt(typeSeverity & 0b00000011));
            currIndex++;
            newAlert.setIcon(AlertIcon.convertInt(msg.get(currIndex)));
            currIndex++;

            newAlert.setStartEpoch(ParseHelper.multLong(currIndex, 8, msg));
            currIndex += 8;
            newAlert.setEndEpoch(ParseHelper.multLong(currIndex, 8, msg));
            currIndex += 8;

            // Start location.
            float startLat = ParseHelper.multFloat(currIndex, 4, msg) / 1e7f;
            // The raw value is divided by 1e7, so a raw 515000000 becomes 51.5.
            currIndex += 4;
            float startLon = ParseHelper.multFloat(currIndex, 4, msg) / 1e7f;
            currIndex += 4;
            newAlert.setCoordinates(startLat, startLon);

            // Only the exact value 1 counts as true; any other value gives false.
            boolean drivingRecord = msg.get(currIndex) == 1;
            newAlert.setDrivingRecord(drivingRecord);
            currIndex++;

            // These lengths are read here but used only after the five fixed pairs, because the
            // strings come after those pairs.
            int nameSize = msg.get(currIndex);
            currIndex++;
            int messageSize = msg.get(currIndex);
            currIndex++;
            int detailSize = ParseHelper.multInt(currIndex, 2, msg);
            currIndex += 2;
            int userArraySize = msg.get(currIndex);
            currIndex++;
            newAlert.setTripId(ParseHelper.multLong(currIndex, 4, msg));
            currIndex += 4;

            // Five fixed aggregate/value pairs follow, and they are tagged with ids 64 to 68 so
            // they stay distinct from the track indices 0 to 4.
            for (int i = 64; i < 69; i++)
            {
                // Unlike the per-user pairs below, these pairs are kept whatever their sign.
                int aggregate = ParseHelper.multInt(currIndex, 4, msg);
                int value = ParseHelper.multInt(currIndex + 4, 4, msg);

                AlertToAggregate auxRecord = new AlertToAggregate(alertId, i, aggregate, value);
                auxRecords.add(auxRecord);

                currIndex += 8;
            }

            newAlert.setName(ParseHelper.multChar(currIndex, nameSize, msg));
            currIndex += nameSize;
            newAlert.setMessage(ParseHelper.multChar(currIndex, messageSize, msg));
            currIndex += messageSize;
            newAlert.setDetail(ParseHelper.multChar(currIndex, detailSize, msg));
            currIndex += detailSize;

            // For each user sent...
            for (int i = 0; i < userArraySize; i++)
            {
                // Each user entry is one permission value, a four-value user id and five
                // eight-value pairs, 45 values in all.
                int permByte = msg.get(currIndex);
                currIndex++;
                int userId = ParseHelper.multInt(currIndex, 4, msg);
                currIndex += 4;

                VoyoUser user = VoyoUser.getOrCreateUser(userId);
                newAlert.addConnectedUser(user);

                // Bits 0 and 1 give the permission, bit 4 presence, bit 7 displayed and bit 3
                // can-view; bits 2, 5 and 6 are not read.
                newAlert.setUserPermission(userId, Permission.fromInt(permByte & 0b00000011));
                boolean didActivate = (permByte & 0b00010000) == 0x10;
                newAlert.setUserPresent(userId, didActivate);
                boolean wasDisplayed = (permByte & 0b10000000) == 0x80;
                newAlert.setUserDisplayed(userId, wasDisplayed);

                boolean permissionCanView = (permByte & 0b00001000) == 0x08;
                newAlert.setUserCanView(userId, permissionCanView);


                // For each aggregate/value pair...
                for (int j = 0; j < 5; j++)
                {
                    int aggregate = ParseHelper.multInt(currIndex, 4, msg);
                    int value = ParseHelper.multInt(currIndex + 4, 4, msg);

                    // A negative aggregate or value skips the pair, but currIndex still advances by
                    // 8 so later fields stay aligned.
                    if (aggregate >= 0 && value >= 0)
                    {
                        AlertToAggregate record = new AlertToAggregate(alertId, j, aggregate, value);
                        trackRecords.add(record);
                    }

                    currIndex += 8;
                }
            }
            alerts.add(newAlert);
        }

    }

    /**
     * These getters return the live lists, so changes a caller makes show up in this collection.
     */
    public ArrayList<AlertInfo> getAlerts()
    {
        return alerts;
    }
    public ArrayList<AlertToAggregate> getAuxRecords()
    {
        return auxRecords;
    }
    public ArrayList<AlertToAggregate> getTrackRecords()
    {
        return trackRecords;
    }

    @Override
    public void accept(DeviceDatabase visitor)
    {
        // Passes the whole bundle to DeviceDatabase through its storeAlertBundle method.
        visitor.storeAlertBundle(this);
    }
}
