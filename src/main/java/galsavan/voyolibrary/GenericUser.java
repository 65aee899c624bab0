/*
 * Represents a user as a BasicIdentifier, holding a name, a permission and an avatar image. The
 * three-argument constructor starts an avatar download through ImageClient. It notifies metadata
 * listeners immediately and again whenever the image callback runs. Most identifier queries return
 * fixed values: id 0, USER type, and null for the location monitor, daily aggregate and last
 * pairing.
 */
package galsavan.voyolibrary;

import app.database.ImageClient;

import android.graphics.Bitmap;

import galsavan.voyolibrary.Enumerations.ConnectionState;
import galsavan.voyolibrary.Enumerations.DrivingState;
import galsavan.voyolibrary.Enumerations.IdentifierType;
import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;

public class GenericUser extends BasicIdentifier {
    public static final String TAG = GenericUser.class.getSimpleName();
    public String username;
    public int imageId;
    public Bitmap avatar;
    public Permission permission;

    /**
     * Both notifiers start in DISCONNECTED and NOT_REPORTING and are exposed through their
     * getters.
     */
    public VoyoNotifier<ConnectionState, BasicIdentifier> connectionStateNotifier = new VoyoNotifier<>(ConnectionState.DISCONNECTED, this);
    public VoyoNotifier<DrivingState, BasicIdentifier> drivingStateNotifier = new VoyoNotifier<>(DrivingState.NOT_REPORTING, this);

    /**
     * Leaves permission and avatar null and imageId 0, and starts no image download.
     */
    public GenericUser(String name) {
        this.username = name;
    }

    /**
     * The permissionCode value is converted with Permission.fromInt.
     */
    public GenericUser(String name, int permissionCode, int imageId) {
        this.username = name;
        this.permission = Permission.fromInt(permissionCode);
        this.imageId = imageId;
        ImageClient.startDownload(imageId, new ImageServiceCallback() {
            @Override
            public void imageReceived(int forImageId, Bitmap image) {
                // A mismatched id is only logged. The received image is still stored as the
                // avatar.
                if (forImageId != GenericUser.this.imageId) {
                    MyLog.w(TAG, "Received wrong imageID for " + username);
                }
                avatar = image;
                notifyMeta(VoyoError.SUCCESS);
            }
        });
        // Sent whether or not imageReceived has already run, so listeners may first see a null
        // avatar.
        notifyMeta(VoyoError.SUCCESS);
    }

    @Override
    public int getId() {
        // Users do not get ID numbers
        return 0;
    }

    @Override
    public IdentifierType getType() {
        return IdentifierType.USER;
    }

    @Override
    public String getName() {
        return username;
    }

    public Permission getPermission() {
        return permission;
    }

    @Override
    public Bitmap getAvatar() {
        return avatar;
    }

    /**
     * Callers must handle null here and from getDailyAggregate and getLastPairing.
     */
    @Override
    public LocationMonitor getLocationMonitor() {
        return null;
    }

    /**
     * Returns a constant rather than the state held by drivingStateNotifier. getConnectionState
     * does the same with its notifier.
     */
    @Override
    public DrivingState getDrivingState() {
        return DrivingState.NOT_REPORTING;
    }

    @Override
    public ConnectionState getConnectionState() {
        return ConnectionState.DISCONNECTED;
    }

    @Override
    public DrivingAggregate getDailyAggregate() {
        return null;
    }

    @Override
    public BasicIdentifier getLastPairing() {
        return null;
    }


    @Override
    public VoyoNotifier<DrivingState, BasicIdentifier> getDrivingStateNotifier() {
        return this.drivingStateNotifier;
    }

    @Override
    public VoyoNotifier<ConnectionState, BasicIdentifier> getConnectionStateNotifier() {
        return this.connectionStateNotifier;
    }

    @Override
    public String toString() {
        return "GenericUser {username=" + username + ", permission=" + permission + ", image=" + imageId + "}";
    }
}
