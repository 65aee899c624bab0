/*
 * Runs a background thread that pulls parsed ServerMessage objects from a MessageReader and routes
 * each one by its bus and id. The constructor starts that thread, and the loop keeps going only
 * while both the reader and the writer report that they are running. Bus 131 messages go to the
 * device callback, bus 143 messages are handled as pings, and the writer sends the ping reply. Bus
 * 145 messages are checked for a matching length and then passed to one ServerUserCallback method
 * per id. Calling stop() interrupts the thread, and an InterruptedException ends the loop.
 */
package galsavan.voyolibrary.Server;

import app.device.link.MessageReader;
import app.device.link.MessageWriter;

import java.util.ArrayList;

import galsavan.voyolibrary.Helpers.AESHelper;
import galsavan.voyolibrary.Helpers.MyLog;

/**
 * Parser used to determine if a packet is valid and forward it to where it needs to go
 */
public class ServerParser implements Runnable {
    public static final String TAG = ServerParser.class.getSimpleName();

    // Internal state/data we keep track of from constructor
    public final MessageReader reader;
    public final MessageWriter writer;
    public final Thread parserThread;
    public final ServerUserCallback userCallback;
    public final ServerDeviceCallback deviceCallback;

    /**
     * Either callback may be null: a null device callback means bus 131 messages are only logged,
     * and a null user callback means bus 145 messages are dropped without a log. The reader and
     * writer are required, and a null for either throws before any field is set or any thread is
     * created.
     */
    public ServerParser(MessageReader aReader, MessageWriter aWriter, ServerUserCallback userCallback, ServerDeviceCallback deviceCallback, String tag) {
        if (aReader == null || aWriter == null) {
            throw new NullPointerException("Can't construct ServerParser without reader and writer");
        }

        reader = aReader;
        writer = aWriter;
        this.userCallback = userCallback;
        this.deviceCallback = deviceCallback;
        
        // The thread starts as the last step of the constructor, so run() can begin before the
        // caller holds the returned object; all final fields are assigned before this point. Its
        // name is the given tag followed by "_Parser", which tells apart parsers built with
        // different tags.
        parserThread = new Thread(this);
        parserThread.setName(tag + "_Parser");
        parserThread.start();
    }

    /**
     * Stops the parser thread <br>
     */
    public void stop() {
        // interrupt() only sets a flag on the thread. The loop stops on it only when pollMessage
        // reacts by throwing InterruptedException; otherwise the loop ends once the reader or
        // writer stops running.
        try {
            parserThread.interrupt();
        } catch (Exception e) {
            MyLog.w(TAG, "stop threw " + e.toString());
        }
    }

    /**
     * Runs the parse loop
     */
    @Override
    public void run() {
        ServerMessage currentMessage;
        // One response object is shared across all loop iterations. setMessage clears its list
        // before refilling it, so each ping reply holds only the five new values.
        ServerMessage responseMessage = new ServerMessage();

        // Both flags are read at the top of each pass, so after one of them turns false the thread
        // still finishes the message it is handling before it exits.
        while (reader.running && writer.running) {
            try {
                // A null result means nothing was available within the 500 passed to pollMessage.
                // The loop then checks the running flags again instead of blocking forever.
                currentMessage = reader.pollMessage(500);

                //check reading
                if (currentMessage == null) {
                    continue;
                }

                //switch depending on parsed bus
                int bus = currentMessage.getBus();
                int id = currentMessage.getId();
                int length = currentMessage.getLength();

                // Device bus messages go to the device callback
                if (131 == bus) {
                    // Bus 131 is checked before the switch and ends with continue, so device
                    // traffic never reaches the ping or user handling below. Id 16 gets the raw
                    // message list, and every other id gets the whole ServerMessage object.
                    if (deviceCallback != null) {
                        if (id == 16) {
                            // Special case for GPS requests (function takes an array)
                            MyLog.v("PhoneGPS", currentMessage.toString());
                            deviceCallback.onReceivedPhoneGPSRequest(currentMessage.getMessageList());
                        } else {
                            // Let the device parser try to handle this
                            deviceCallback.onReceivedMessage(currentMessage);
                        }
                    } else {
                        MyLog.d(TAG, "Got device message but no mDeviceCallback");
                    }
                    continue;
                }

                switch (bus) {
                    case 143:
                        switch (id) {
                            case 1: // Reply with a ping response
                                // The reply is a fixed, already framed array: it opens with 0x5B
                                // (91), closes with 0x5D (93), and its second value is this bus,
                                // 143. It is set directly rather than through addEscapeValue, so
                                // no header is added and no escaping is done again.
                                responseMessage.setMessage(new int[]{91, 143, 0, 2, 93});
                                writer.queueMessage(responseMessage, false);
                                break;
                            case 2: // Ping response
                                MyLog.v(TAG, "Ping response!");
                                break;
                            default:
                                MyLog.d(TAG, "Unsupported id " + id + " for bus " + bus);
                                break;
                        }
                        break;

                    case 145:
                        // Without a user callback there is nowhere to deliver bus 145 data, so the
                        // message is dropped before its length is checked.
                        if (userCallback == null) {
                            break;
                        }

                        ArrayList<Integer> message = currentMessage.getMessageList();
                        // The header length must equal the number of values in the list. A message
                        // that fails this check is logged and dropped, so no callback ever
                        // receives a truncated or padded payload.
                        if (length != message.size()) {
                            MyLog.d(TAG, "Length " + length + " did not match message size: " + currentMessage.toString());
                            break;
                        }

                        id = currentMessage.getId();
                        MyLog.v(TAG, "Parsing Message (bus,id,length) " + bus + "," + id + "," + length);
                        switch (id) {
                            case 1: // Server Response
                                // Gets Message type and error count
                                int messageType = (message.get(0) << 8) + message.get(1);
                                int errorNum = message.get(2);

                                if (errorNum > 0) {
                                    // Server had an error with the request. Send it all back to the handler
                                    userCallback.onReceivedServerError(errorNum, messageType);
                                } else {
                                    // Server had no errors for the request
                                    userCallback.onReceivedServerSuccess(messageType);
                                }
                                break;

                            // normal requests
                            case 2:
                                userCallback.onReceivedUserAccountInfo(message);
                                break;
                            case 4:
                                userCallback.onReceivedCompleteMakeModelYears(message);
                                break;
                            case 5:
                                userCallback.onReceivedMakes(message);
                                break;
                            case 6:
                                userCallback.onReceivedModels(message);
                                break;
                            case 7:
                                userCallback.onReceivedVehicleInfo(message);
                                break;
                            case 8:
                                userCallback.onReceivedTempModelMake(message);
                                break;
                            case 9:
                                userCallback.onReceivedDeviceInfo(message);
                                break;
                            case 10:
                                userCallback.onReceivedYears(message);
                                break;
                            case 11:
                                userCallback.onReceivedAlternateUsernames(message);
                                break;
                            case 12:
                                userCallback.onReceivedAccountMatches(message);
                                break;
                            case 13:
                                userCallback.onReceivedUserSettings(message);
                                break;
                            case 14:
                                userCallback.onReceivedDeviceSettings(message);
                                break;
                            case 15:
                                userCallback.onReceivedDTCInfo(message);
                                break;
                            case 16:
                                userCallback.onReceivedTripInfo(message);
                                break;
                            case 17:
                                MyLog.v(TAG, "received trip update message");
                                userCallback.onReceivedTripUpdate(message);
                                break;
                            case 18:
                                userCallback.onReceivedTripCompleted(message);
                                break;
                            case 19:
                                userCallback.onReceivedTripPoint(message);
                                break;
                            case 20:
                                userCallback.onReceivedDeleteTrip(message);
                                break;
                            case 21:
                                userCallback.onReceivedAlertInfo(message);
                                break;
                            case 22:
                                userCallback.onReceivedDeleteAlert(message);
                                break;
                            case 23:
                                userCallback.onReceivedAggregate(message);
                                break;
                            case 24:
                                userCallback.onReceivedUserRequests(message);
                                break;
                            case 25:
                                userCallback.onReceivedEmergencyContact(message);
                                break;
                            case 27:
                                userCallback.onReceivedTripToAggregate(message);
                                break;
                            case 28:
                                userCallback.onReceivedAlertToAggregate(message);
                                break;
                            case 29:
                                userCallback.onReceivedUpcomingIntersection(message);
                                break;
                            case 32:
                                userCallback.onReceivedLinkedDevices(message);
                                break;
                            case 33:
                                userCallback.onReceivedTableTimestamp(message);
                                break;
                            case 34:
                                userCallback.onReceivedEmergencyContactLink(message);
                                break;
                            case 35:
                                userCallback.onReceivedNextAvailableImageID(message);
                                break;
                            case 40: // read voyo terms
                                userCallback.onReceivedVoyoTerms(message);
                                break;
                            case 42:
                                userCallback.onReceivedForgotPasswordStepOne(message);
                                break;
                            case 48:
                                userCallback.onReceivedPointBundle(message);
                                break;
                            case 49:
                                userCallback.onReceivedPopUp(message);
                                break;
                            case 258:
                                // ParseHelper reads the user id from the values starting at index
                                // 0, and the token from the values starting at index 4. The token
                                // is then turned into a hex string with AESHelper before the
                                // callback gets it.
                                int userId = ParseHelper.multInt(0, 4, message);
                                String auth = AESHelper.toHex(ParseHelper.multByte(4, 16, message));
                                userCallback.onReceivedAuthToken(userId, auth);
                                break;
                            case 259:
                                userCallback.onReceivedClientPermissions(message);
                                break;
                            case 64:
                                userCallback.onReceivedOnboardableVehicles(message);
                                break;
                            case 65:
                                userCallback.onReceivedTripBundle(message);
                                break;
                            case 66:
                                userCallback.onReceivedAlertBundle(message);
                                break;
                            case 67:
                                userCallback.onReceivedLiveInfo(message);
                                break;
                            // Ids that are not listed, such as 3, 26, 30 or 31, are logged and
                            // otherwise ignored. "x91" in the log text is the hex form of 145.
                            default:
                                MyLog.d(TAG, "Bus x91 has no message with id " + id);
                                break;
                        }
                        break;

                    default:
                        MyLog.d(TAG, "Given bus does not exist! " + bus);
                        break;
                }
            } catch (InterruptedException e) {
                // Returning here skips the "parser has ended" log below, so that line appears only
                // when the running flags end the loop.
                MyLog.d(TAG, "getServerMessage interrupted");
                return;
            }
        }

        MyLog.d(TAG, "parser has ended");
    }
}
