/*
 * Exposes three award-related boolean settings kept in the owning VoyoUserAccount's settings, plus
 * a static award list shared by every instance. An incoming UserSettings (through
 * handleAccountUpdate) or a setter changes those settings. Listeners hear SUCCESS only when the
 * settings call reports true. Setters also tell the account through notifySettingChanged. The
 * constructor notifies SUCCESS at once.
 */
package galsavan.voyolibrary;

import app.database.UserSettings;

import java.util.ArrayList;
import java.util.List;

import galsavan.voyolibrary.Enumerations.UserSetting;
import galsavan.voyolibrary.Enumerations.VoyoError;

/**
 * Contains the inner code to set which awards to view and which to leave.
 */
public class UserAwardsControls extends VoyoNotifier<UserAwardsControls, VoyoError>
{
    public final VoyoUserAccount voyoUserAccount;

    /**
     * Static, so all instances share one list; getAwards hands out copies.
     */
    public static ArrayList<VoyoAward> awards = new ArrayList<>();

    public UserAwardsControls(VoyoUserAccount voyoUserAccount)
    {
        this.voyoUserAccount = voyoUserAccount;

        notifyMeta(VoyoError.SUCCESS);
    }

    public VoyoUserAccount getVoyoUserAccount()
    {
        return voyoUserAccount;
    }

    /**
     * All three settings are applied even after one returns true, and listeners are notified at
     * most once.
     */
    public boolean handleAccountUpdate(UserSettings settings)
    {
        boolean updated = false;
        final UserSetting [] awardSettings = new UserSetting[]{
                UserSetting.AWARDS,
                UserSetting.MY_AWARDS,
                UserSetting.COMMUNITY_AWARDS
        };

        // replace settings in the user account
        for (final UserSetting setting : awardSettings)
        {
            if (voyoUserAccount.settings.updateFrom(setting, settings))
            {
                updated = true;
            }
        }

        if (updated)
        {
            notifyMeta(VoyoError.SUCCESS);
        }

        return updated;
    }

    public boolean getAwardsEnabled()
    {
        return voyoUserAccount.settings.getBoolSetting(UserSetting.AWARDS);
    }

    public boolean getMyAwardsEnabled()
    {
        return voyoUserAccount.settings.getBoolSetting(UserSetting.MY_AWARDS);
    }

    public boolean getCommunityAwardsEnabled()
    {
        return voyoUserAccount.settings.getBoolSetting(UserSetting.COMMUNITY_AWARDS);
    }

    public List<VoyoAward> getAwards()
    {
        return new ArrayList<> (awards);
    }

    public void setAwardsEnabled(boolean enabled)
    {
        setSettingEnabled(UserSetting.AWARDS, enabled);
    }

    public void setMyAwardsEnabled(boolean enabled)
    {
        setSettingEnabled(UserSetting.MY_AWARDS, enabled);
    }

    public void setCommunityAwardsEnabled(boolean enabled)
    {
        setSettingEnabled(UserSetting.COMMUNITY_AWARDS, enabled);
    }

    /**
     * The account and this object's listeners hear of the change only when setBoolSetting returns
     * true.
     */
    public final void setSettingEnabled(UserSetting setting, boolean enabled)
    {
        if (voyoUserAccount.settings.setBoolSetting(setting, enabled))
        {
            voyoUserAccount.notifySettingChanged(setting);
            notifyMeta(VoyoError.SUCCESS);
        }
    }
}
