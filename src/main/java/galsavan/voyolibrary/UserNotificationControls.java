/*
 * Wraps one user account's notification settings. The getters and setters pass through to the
 * account's settings store. A setter that really changes a value tells the account which setting
 * changed, then fires notifyMeta(SUCCESS) to this object's own listeners. applySettingChange
 * copies a fixed group of eleven settings from a database settings object and notifies listeners
 * once if any of them differed. The overspeed bounds are fixed constants, and pending alerts are
 * handed out as a copy of the public alerts list.
 */
package galsavan.voyolibrary;

import galsavan.voyolibrary.Enumerations.VoyoError;
import java.util.ArrayList;
import java.util.List;

import galsavan.voyolibrary.Enumerations.UserSetting;

public class UserNotificationControls
        extends VoyoNotifier<UserNotificationControls, VoyoError> {
    /**
     * Public and mutable, so callers can change it directly; getAlertsPending only protects
     * against changes made through the list it returns.
     */
    public final ArrayList<AlertInfo> alerts = new ArrayList<>();
    public final VoyoUserAccount userAccount;

    public UserNotificationControls(VoyoUserAccount userAccount) {
        this.userAccount = userAccount;
        notifyMeta(VoyoError.SUCCESS);
    }

    public VoyoUserAccount getVoyoUserAccount() {
        return userAccount;
    }

    /**
     * Returns true when at least one of the listed settings differed and was updated. Unlike the
     * setters below, it fires only this object's notifyMeta and does not call
     * userAccount.notifySettingChanged for each setting.
     */
    public boolean applySettingChange(app.database.UserSettings newSettings) {
        // see if any updates matter
        boolean differenceFound = false;
        // THRESHOLD and OVERSPEED belong to this group, but PRIVACY and TRAFFIC do not; those two
        // are applied by their own controls classes.
        for (UserSetting setting : new UserSetting[] {
                UserSetting.NOTIFICATIONS, UserSetting.NOTIFY_EMAIL, UserSetting.NOTIFY_TEXT,
                UserSetting.NOTIFY_APP, UserSetting.ACCIDENT, UserSetting.BEHAVIOR,
                UserSetting.SECURITY, UserSetting.DIAGNOSTIC, UserSetting.THRESHOLD,
                UserSetting.VEHICLE_SAFETY, UserSetting.OVERSPEED}) {
            // The non-short-circuit |= makes sure updateFrom runs for every setting; with || the
            // loop would skip the remaining settings once the first difference was found.
            differenceFound |= userAccount.settings.updateFrom(setting, newSettings);
        }

        // notify listeners
        if (differenceFound) {
            notifyMeta(VoyoError.SUCCESS);
        }
        return differenceFound;
    }

    public boolean getNotificationsEnabled() {
        return getBooleanSetting(UserSetting.NOTIFICATIONS);
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        setBooleanSetting(UserSetting.NOTIFICATIONS, notificationsEnabled);
    }

    public boolean getNotifyByEmail() {
        return getBooleanSetting(UserSetting.NOTIFY_EMAIL);
    }

    public void setNotifyByEmail(boolean notifyByEmail) {
        setBooleanSetting(UserSetting.NOTIFY_EMAIL, notifyByEmail);
    }

    public boolean getNotifyByText() {
        return getBooleanSetting(UserSetting.NOTIFY_TEXT);
    }

    public void setNotifyByText(boolean notifyByText) {
        setBooleanSetting(UserSetting.NOTIFY_TEXT, notifyByText);
    }

    public boolean getNotifyInApp() {
        return getBooleanSetting(UserSetting.NOTIFY_APP);
    }

    public void setNotifyInApp(boolean notifyInApp) {
        setBooleanSetting(UserSetting.NOTIFY_APP, notifyInApp);
    }

    public boolean getAccidentNotificationsEnabled() {
        return getBooleanSetting(UserSetting.ACCIDENT);
    }

    public void setAccidentNotificationsEnabled(boolean accidentNotificationsEnabled) {
        setBooleanSetting(UserSetting.ACCIDENT, accidentNotificationsEnabled);
    }

    public boolean getBehaviorNotificationsEnabled() {
        return getBooleanSetting(UserSetting.BEHAVIOR);
    }

    public void setBehaviorNotificationsEnabled(boolean behaviorNotificationsEnabled) {
        setBooleanSetting(UserSetting.BEHAVIOR, behaviorNotificationsEnabled);
    }

    public boolean getVehicleSafetyNotificationsEnabled() {
        return getBooleanSetting(UserSetting.VEHICLE_SAFETY);
    }

    public void setVehicleSafetyNotificationsEnabled(boolean vehicleSafetyNotificationsEnabled) {
        setBooleanSetting(UserSetting.VEHICLE_SAFETY, vehicleSafetyNotificationsEnabled);
    }

    public boolean getSecurityNotificationsEnabled() {
        return getBooleanSetting(UserSetting.SECURITY);
    }

    public void setSecurityNotificationsEnabled(boolean securityNotificationsEnabled) {
        setBooleanSetting(UserSetting.SECURITY, securityNotificationsEnabled);
    }

    public boolean getDiagnosticNotificationsEnabled() {
        return getBooleanSetting(UserSetting.DIAGNOSTIC);
    }

    public void setDiagnosticNotificationsEnabled(boolean diagnosticNotificationsEnabled) {
        setBooleanSetting(UserSetting.DIAGNOSTIC, diagnosticNotificationsEnabled);
    }

    public boolean getThresholdNotificationsEnabled() {
        return getBooleanSetting(UserSetting.THRESHOLD);
    }

    public void setThresholdNotificationsEnabled(boolean highSpeedThresholdNotificationsEnabled) {
        setBooleanSetting(UserSetting.THRESHOLD, highSpeedThresholdNotificationsEnabled);
    }

    public int getOverspeedSetting() {
        return getIntSetting(UserSetting.OVERSPEED);
    }

    public void setOverspeedSetting(int overspeedSetting) {
        setIntSetting(UserSetting.OVERSPEED, overspeedSetting);
    }

    /**
     * setOverspeedSetting does not check its value against these bounds; they are only reported,
     * for example as the limits of a slider.
     */
    public int getMinOverspeed() {
        return 0;
    }

    public int getMaxOverspeed() {
        return 200;
    }

    /**
     * A new list each call, so adding or removing items from the result leaves alerts unchanged;
     * the AlertInfo objects themselves are shared.
     */
    public List<AlertInfo> getAlertsPending() {
        return new ArrayList<>(alerts);
    }

    /**
     * Nothing fires when the store reports no change, so writing the value already held is silent.
     * The account is notified before this object's listeners, so listeners that read back through
     * the account see the new value.
     */
    public final void setIntSetting(UserSetting setting, int value) {
        if (userAccount.settings.setIntSetting(setting, value)) {
            userAccount.notifySettingChanged(setting);
            notifyMeta(VoyoError.SUCCESS);
        }
    }

    public final void setBooleanSetting(UserSetting setting, boolean value) {
        if (userAccount.settings.setBoolSetting(setting, value)) {
            userAccount.notifySettingChanged(setting);
            notifyMeta(VoyoError.SUCCESS);
        }
    }

    public final boolean getBooleanSetting(UserSetting setting) {
        return userAccount.settings.getBoolSetting(setting);
    }

    public final int getIntSetting(UserSetting setting) {
        return userAccount.settings.getIntSetting(setting);
    }
}
