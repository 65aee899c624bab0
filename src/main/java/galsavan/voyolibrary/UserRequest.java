/*
 * A single access request between users, tracked by id and moving from NEW to VIEWED, ACCEPTED or
 * REJECTED. acceptAccess, grantAccess and decline build a server message, send it through VoyoAPI
 * and update the status. After every such action the request is queued for the DeviceDatabase,
 * whose visit through requestListener calls storeUserRequest. Equality and hashing use only
 * requestId, so two objects for the same request count as one in collections.
 */
package galsavan.voyolibrary;

import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Enumerations.RequestType;
import galsavan.voyolibrary.Enumerations.RequestStatus;
import galsavan.voyolibrary.Enumerations.Permission;
import app.database.DeviceDatabase;
import app.database.Visitable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ServerMessage;

public class UserRequest extends VoyoNotifier<UserRequest, VoyoError> {
    public static final String TAG = "UserRequest";

    /**
     * Holds the constructor's recipientUserId argument, not a device id.
     */
    public int deviceId;
    public int requestingUserId;
    public int obdSerial;
    public int requestId;
    public RequestType requestType;
    public RequestStatus status;
    public Permission permission;

    public UserRequest(int recipientUserId, int requestId, RequestType requestType, int requestingUserId,
                int obdSerial, Permission permission) {
        this.deviceId = recipientUserId;
        this.requestId = requestId;
        this.requestType = requestType;
        this.requestingUserId = requestingUserId;
        this.obdSerial = obdSerial;
        // A null permission argument is stored as DENIED, so the constructor never leaves
        // permission null.
        this.permission = (permission == null) ? Permission.DENIED : permission;
        this.status = RequestStatus.NEW;
        MyLog.d(TAG, "New " + this);
    }

    @Override
    public String toString() {
        // The identity hash tells apart separate objects that share a requestId and are therefore
        // equal under equals.
        return "UserRequest {" + requestId + ", " + deviceId + ", " +
                requestingUserId + ", " + obdSerial + ", " + requestType + ", " +
                status + ", " + Integer.toHexString(System.identityHashCode(this)) + "}";
    }

    public int getRequestId() { return requestId; }
    public VoyoUser getRequestingUser() { return VoyoUser.getUserById(requestingUserId); }
    public int getRequestingUserId() { return requestingUserId; }
    public RequestType getRequestType() { return requestType; }
    public boolean isViewed() {
        MyLog.d(TAG, "isViewed() " + this);
        // Any status other than NEW counts as viewed, including ACCEPTED and REJECTED.
        return status != RequestStatus.NEW; }
    public boolean isProcessed() {
        MyLog.d(TAG, "isProcessed() " + this);
        return (status == RequestStatus.ACCEPTED || status == RequestStatus.REJECTED); }
    public int getDeviceId() { return deviceId; }
    public int getObd_serial() { return obdSerial; }
    public Permission getPermission() { return permission; }
    public RequestStatus getRequestStatus() { return status; }
    public void setRequestStatus(RequestStatus status) { this.status = status; }
    /**
     * Only a GRANT_ACCESS request sends a reply. If sending fails, the status stays as it was but
     * the request is still stored. Any other request type is just marked VIEWED, which also
     * overwrites an earlier ACCEPTED or REJECTED.
     */
    public void acceptAccess() {
        MyLog.d(TAG, "acceptAccess() " + this);
        if (requestType == RequestType.GRANT_ACCESS) {
            if (VoyoAPI.getInstance().sendMessage(buildAccessMessage(true)) ==
                    VoyoError.SUCCESS) {
                status = RequestStatus.ACCEPTED;
            }
            else {
                MyLog.w(TAG, "acceptAccess failed to send message");
            }
        }
        else {
            status = RequestStatus.VIEWED;
        }
        DeviceDatabase.getInstance().store(requestListener);
    }
    public void dismiss() {
        MyLog.d(TAG, "dismiss() " + this);
        // Only NEW moves to VIEWED, so dismissing an accepted or rejected request keeps its
        // outcome.
        if (status == RequestStatus.NEW) {
            status = RequestStatus.VIEWED;
        }
        DeviceDatabase.getInstance().store(requestListener);
    }
    /**
     * Valid only for REQUEST_ACCESS. On any other type it logs a warning and marks the request
     * VIEWED without sending anything.
     */
    public void grantAccess(Map<VoyoDevice, Permission> permissionMap) {
        MyLog.d(TAG, "grantAccess() " + this);
        if (requestType == RequestType.REQUEST_ACCESS) {
            if (VoyoAPI.getInstance().sendMessage(buildGrantMessage(permissionMap)) ==
                    VoyoError.SUCCESS) {
                status = RequestStatus.ACCEPTED;
            }
            else {
                MyLog.w(TAG, "grantAccess failed to send message");
            }
        }
        else {
            MyLog.w(TAG, "grantAccess called on requestType " + requestType);
            status = RequestStatus.VIEWED;
        }
        DeviceDatabase.getInstance().store(requestListener);
    }
    public void decline() {
        // The status becomes REJECTED before sending and whatever the result of sendMessage.
        status = RequestStatus.REJECTED;
        VoyoAPI.getInstance().sendMessage(buildAccessMessage(false));
        DeviceDatabase.getInstance().store(requestListener);
    }

    /**
     * Layout: four ints from longToFourIntegers(requestId), then 1 for accepted or 0 for declined,
     * then the escape value appended by addEscapeValue(144, 24).
     */
    public final ServerMessage buildAccessMessage(boolean accepted) {
        ServerMessage message = new ServerMessage();
        message.appendMultiple(message.longToFourIntegers(requestId));
        message.appendMessageArray(accepted ? 1 : 0);
        message.addEscapeValue(144, 24);
        return message;
    }

    /**
     * Only map entries whose key device has ADMIN permission are sent. For example, with one admin
     * device granted ADMIN and one non-admin device, the count is 1 and deviceData holds that
     * device's four id ints followed by 1. The message is then requestId's four ints, 1, 7, 1,
     * those five ints, and the escape value.
     */
    public final ServerMessage buildGrantMessage(Map<VoyoDevice, Permission> permissionMap) {
        // only handle adminDevices here
        ServerMessage message = new ServerMessage();
        message.appendMultiple(message.longToFourIntegers(requestId));
        ArrayList<Integer> deviceData = new ArrayList<>();
        Integer numAdminDevices = 0;
        // A null map is treated like an empty one: the count is 0 and no device block is written.
        if (permissionMap != null) {
            for (Map.Entry<VoyoDevice, Permission> entry : permissionMap.entrySet()) {
                if (entry.getKey().getPermission() == Permission.ADMIN) {
                    deviceData.addAll(message.longToFourIntegers(entry.getKey().getId()));
                    // The requested permission is reduced to two codes: 1 for ADMIN and 2 for
                    // every other value.
                    deviceData.add((entry.getValue() == Permission.ADMIN) ? 1 : 2);
                    numAdminDevices++;
                }
            }
        }
        message.appendMessageArray(1);
        message.appendMessageArray(7);
        message.appendMessageArray(numAdminDevices);
        if (numAdminDevices > 0) {
            message.appendMultiple(deviceData);
        }
        message.addEscapeValue(144, 24);
        return message;
    }

    /**
     * Handed to DeviceDatabase.store. It keeps a reference to this request, and its toString
     * delegates so database logging shows the request rather than the anonymous class.
     */
    public Visitable requestListener = new Visitable() {
        @Override
        public void accept(DeviceDatabase database) {
            database.storeUserRequest(UserRequest.this);
        }

        @Override
        public String toString() {
            return UserRequest.this.toString();
        }
    };

    @Override
    public boolean equals(Object obj) {
        // Matches on requestId alone and ignores status, so a changed copy still equals the
        // original; hashCode returns requestId to match.
        return ((obj instanceof UserRequest) &&
                (((UserRequest)obj).requestId == this.requestId));
    }

    @Override
    public int hashCode() {
        return requestId;
    }
}
