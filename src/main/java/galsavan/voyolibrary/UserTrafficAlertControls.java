/*
 * Controls one user's traffic-alert switch. It reads and writes the TRAFFIC setting in the
 * account's settings store, and a setter call that changes the value notifies the account and then
 * this object's listeners. applyTrafficSetting copies TRAFFIC from a database settings object and
 * notifies only this object's listeners when the value differed.
 */
package galsavan.voyolibrary;

import galsavan.voyolibrary.Enumerations.VoyoError;
import java.util.ArrayList;

import galsavan.voyolibrary.Enumerations.UserSetting;

public class UserTrafficAlertControls extends
        VoyoNotifier<UserTrafficAlertControls, VoyoError> {

    public final VoyoUserAccount userAccount;

    public UserTrafficAlertControls(VoyoUserAccount userAccount) {
        this.userAccount = userAccount;
        notifyMeta(VoyoError.SUCCESS);
    }

    public VoyoUserAccount getVoyoUserAccount() {
        return userAccount;
    }

    /**
     * Returns true only when the incoming TRAFFIC value differed from the stored one.
     */
    public boolean applyTrafficSetting(app.database.UserSettings newSettings) {
        if (userAccount.settings.updateFrom(UserSetting.TRAFFIC, newSettings)) {
            notifyMeta(VoyoError.SUCCESS);
            return true;
        }
        return false;
    }

    public ArrayList<EventInfo> getEventsInArea(CoordinateRect _coordinateRect) {
        return new ArrayList<>();
    }

    public void reportEvent(EventInfo _event) {
    }

    public void invalidateEvent(EventInfo _event) {
    }

    public boolean getTrafficAlertsEnabled() {
        return userAccount.settings.getBoolSetting(UserSetting.TRAFFIC);
    }

    /**
     * If the store reports no change, neither the account nor the listeners are notified.
     */
    public void setTrafficAlertsEnabled(boolean trafficEnabled) {
        if (userAccount.settings.setBoolSetting(UserSetting.TRAFFIC, trafficEnabled)) {
            userAccount.notifySettingChanged(UserSetting.TRAFFIC);
            notifyMeta(VoyoError.SUCCESS);
        }
    }
}
