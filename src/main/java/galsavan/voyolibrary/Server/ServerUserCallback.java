package galsavan.voyolibrary.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class whose methods all default to doing nothing, so a subclass overrides only the events
 * it needs. ServerParser calls the onReceived methods on its parser thread, so overrides run there
 * rather than on the caller's thread.
 */
public abstract class ServerUserCallback {

    public void onConnectionStateChanged(int new_state) {
        // Do nothing
    }

    /**
     * The default null result means no login message is supplied.
     */
    public ServerMessage onLoginRequest() {
        return null;
    }

    /////////////////////////////////////////////////
    // Server Response
    /////////////////////////////////////////////////
    public void onReceivedServerSuccess(int requestCode) {
        // Do nothing
    }
    /**
     * errorCode is the nonzero error count from bus 145, id 1, and requestCode is the two-byte
     * request type from the same message.
     */
    public void onReceivedServerError(int errorCode, int requestCode) {
        // Do nothing
    }

    /////////////////////////////////////////////////
    // Login Overrides
    /////////////////////////////////////////////////
    public void onReceivedVoyoTerms(ArrayList<Integer> received_message) {
        // Do nothing
    }
    /**
     * userId comes from the start of the id 258 payload, and authCode is the token bytes as a hex
     * string.
     */
    public void onReceivedAuthToken(int userId, String authCode) {
        // Do nothing
    }
    /**
     * This one takes a List rather than an ArrayList. The parser passes the same message list
     * either way.
     */
    public void onReceivedClientPermissions(List<Integer> received_message) {
        // Do nothing
    }


    /////////////////////////////////////////////////
    // Message List Overrides
    /////////////////////////////////////////////////
    public void onReceivedUserAccountInfo(ArrayList<Integer> received_message) {
        // Do nothing
    }
    /**
     * Each received_message is the message's own list, not a copy, so changes made to it here show
     * in that ServerMessage.
     */
    public void onReceivedCompleteMakeModelYears(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedMakes(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedModels(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedVehicleInfo(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedTempModelMake(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedDeviceInfo(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedYears(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedAlternateUsernames(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedAccountMatches(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedUserSettings(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedDeviceSettings(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedDTCInfo(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedTripInfo(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedTripUpdate(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedTripCompleted(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedTripPoint(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedDeleteTrip(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedAlertInfo(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedDeleteAlert(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedAggregate(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedUserRequests(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedEmergencyContact(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedTripToAggregate(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedAlertToAggregate(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedUpcomingIntersection(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedLinkedDevices(List<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedTableTimestamp(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedEmergencyContactLink(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedNextAvailableImageID(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedForgotPasswordStepOne(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedPointBundle(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedPopUp(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedOnboardableVehicles(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedTripBundle(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedAlertBundle(ArrayList<Integer> received_message) {
        // Do nothing
    }
    public void onReceivedLiveInfo(ArrayList<Integer> received_message) {
        // Do nothing
    }
}
