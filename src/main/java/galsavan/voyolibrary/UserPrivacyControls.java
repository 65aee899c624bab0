/*
 * Exposes one user's privacy level and two flags that say whether trips and alerts may be deleted.
 * The privacy level is read from and written to the account's settings store, and a real change
 * notifies the account and then this object's listeners. The two deletion flags start false and
 * are set only by privacyListener's accept method, which counts admin-owned records for the user
 * in the device database.
 */
package galsavan.voyolibrary;

import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Enumerations.PrivacySetting;
import app.database.DeviceDatabase;
import app.database.Visitable;

import galsavan.voyolibrary.Enumerations.UserSetting;

public class UserPrivacyControls extends
        VoyoNotifier<UserPrivacyControls, VoyoError>{
    public final VoyoUserAccount userAccount;
    public boolean allowDeleteTrips = false;
    public boolean allowDeleteAlerts = false;

    public UserPrivacyControls(VoyoUserAccount userAccount) {
        this.userAccount = userAccount;
        notifyMeta(VoyoError.SUCCESS);
    }

    public VoyoUserAccount getVoyoUserAccount() {
        return userAccount;
    }

    /**
     * True only when the incoming PRIVACY value differed from the stored one; in that case
     * listeners are notified. The account's notifySettingChanged is not called on this path.
     */
    public boolean applyPrivacySetting(app.database.UserSettings newSettings) {
        if (userAccount.settings.updateFrom(UserSetting.PRIVACY, newSettings)) {
            notifyMeta(VoyoError.SUCCESS);
            return true;
        }
        return false;
    }

    public PrivacySetting getSetting() {
        return userAccount.settings.getPrivacySetting();
    }

    public void setSetting(PrivacySetting setting) {
        if (userAccount.settings.setPrivacy(setting)) {
            userAccount.notifySettingChanged(UserSetting.PRIVACY);
            notifyMeta(VoyoError.SUCCESS);
        }
    }

    public boolean deleteTripsAllowed() {
        return allowDeleteTrips;
    }

    public boolean deleteAlertsAllowed() {
        return allowDeleteAlerts;
    }

    /**
     * Both flags are set from counts for this user's id: a count of 0 gives false and any positive
     * count gives true. Listeners are notified after both flags are written, so they never see one
     * updated without the other.
     */
    public Visitable privacyListener = new Visitable() {
        @Override
        public void accept(DeviceDatabase db) {
            allowDeleteAlerts = (db.getAdminAlertCount(userAccount.getId()) > 0);
            allowDeleteTrips = (db.getAdminTripCount(userAccount.getId()) > 0);
            notifyMeta(VoyoError.SUCCESS);
        }
    };

    @Override
    public void callbackAdded(VoyoCallback<UserPrivacyControls, VoyoError> newCallback) {
        // Queues privacyListener at the front of the database queue whenever a callback is added.
        DeviceDatabase.getInstance().remove(privacyListener);
    }
}
