/*
 * Wraps the AUTO_KEY boolean of a VoyoUserAccount and notifies listeners with AUTO_KEY when an
 * account update or the setter reports a change; autoTrunk is only stored here.
 */
package galsavan.voyolibrary;

import app.database.UserSettings;

import galsavan.voyolibrary.Enumerations.UserSetting;

public class UserConvenienceControls extends VoyoNotifier<UserConvenienceControls, UserSetting> {
    public final VoyoUserAccount voyoUserAccount;
    public BasicIdentifier autoTrunk;

    public UserConvenienceControls(VoyoUserAccount voyoUserAccount)
    {
        this.voyoUserAccount = voyoUserAccount;
    }

    public VoyoUserAccount getVoyoUserAccount()
    {
        return voyoUserAccount;
    }

    public boolean handleAccountUpdate(UserSettings settings) {
        if (voyoUserAccount.settings.updateFrom(UserSetting.AUTO_KEY, settings)) {
            notifyMeta(UserSetting.AUTO_KEY);
            return true;
        }
        return false;
    }

    public boolean getAutoKeyEnabled() { return voyoUserAccount.settings.getBoolSetting(UserSetting.AUTO_KEY); }
    public BasicIdentifier getAutoTrunk() { return autoTrunk; }

    /**
     * A true result from setBoolSetting informs the account first, then this object's listeners; a
     * false result notifies no one.
     */
    public void setAutoKeyEnabled(boolean toggle) {
        if (voyoUserAccount.settings.setBoolSetting(UserSetting.AUTO_KEY, toggle)) {
            voyoUserAccount.notifySettingChanged(UserSetting.AUTO_KEY);
            notifyMeta(UserSetting.AUTO_KEY);
        }
    }

    public void setAutoTrunk(BasicIdentifier autoTrunk) { this.autoTrunk = autoTrunk; }
}
