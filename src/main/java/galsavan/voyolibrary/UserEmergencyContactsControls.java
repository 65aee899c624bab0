/*
 * Manages the EMERGENCY_CONTACTS setting and a locally cached contact list. Add, update and remove
 * build server messages from an EmergencyContact and send them through VoyoAPI.sendRequest with a
 * timeout argument of 5000; results reach the caller's callback. Update and remove first check the
 * message and the contact's id against the cache. The cache changes only through
 * setEmergencyContacts, never through these sends, which replaces it under the object's monitor
 * and notifies listeners.
 */
package galsavan.voyolibrary;

import app.database.UserSettings;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import galsavan.voyolibrary.Enumerations.UserSetting;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ServerMessage;

/**
 * Contains the inner code to set which emergency contacts to view/edit and which to leave.
 */
public class UserEmergencyContactsControls extends VoyoNotifier<UserEmergencyContactsControls, VoyoError>
{
    public final static String TAG = "UserEmergencyContactsControls";

    public final VoyoUserAccount voyoUserAccount;
    /**
     * Guarded by this object's monitor; only setEmergencyContacts changes it.
     */
    public final ArrayList<EmergencyContact> emergencyContacts;

    public UserEmergencyContactsControls(VoyoUserAccount voyoUserAccount)
    {
        emergencyContacts = new ArrayList<>();

        this.voyoUserAccount = voyoUserAccount;

        // Listeners hear SUCCESS as soon as the object is built.
        notifyMeta(VoyoError.SUCCESS);
    }

    public VoyoUserAccount getVoyoUserAccount()
    {
        return voyoUserAccount;
    }

    public boolean handleAccountUpdate(UserSettings settings)
    {
        boolean updated = false;

        if (voyoUserAccount.settings.updateFrom(UserSetting.EMERGENCY_CONTACTS, settings))
        {
            updated = true;
        }

        if (updated)
        {
            notifyMeta(VoyoError.SUCCESS);
        }

        return updated;
    }

    /**
     * Sends without checking the cache; the return value is whatever sendRequest reports.
     */
    public boolean addEmergencyContact(EmergencyContact contact, @NonNull VoyoErrorCallback callback)
    {
        return VoyoAPI.getInstance().sendRequest(contact.buildCreateMessage(), callback, 5000L);
    }

    /**
     * A null delete message, or an id matching no cached contact, calls back INVALID_PARAMETER
     * synchronously and returns false without sending.
     */
    public boolean removeEmergencyContact(EmergencyContact contact, @NonNull VoyoErrorCallback callback)
    {
        ServerMessage serverMessage = contact.buildDeleteMessage();

        if (serverMessage == null)
        {
            MyLog.w(TAG, "Cannot update this contact - does not have ID set");
            callback.onNotify(VoyoError.INVALID_PARAMETER);
            return false;
        }

        boolean foundContact = false;

        // Matches on id against a snapshot, so the monitor is not held while sending.
        for (EmergencyContact emergencyContact : getEmergencyContacts())
        {
            if (emergencyContact.getId() == contact.getId())
            {
                foundContact = true;
                break;
            }
        }

        if (!foundContact)
        {
            MyLog.w(TAG, "Cannot update this contact - does not match an existing contact's ID");
            callback.onNotify(VoyoError.INVALID_PARAMETER);
            return false;
        }

        return VoyoAPI.getInstance().sendRequest(serverMessage, callback, 5000L);
    }

    /**
     * Same checks as removeEmergencyContact, using the update message instead.
     */
    public boolean updateEmergencyContact(EmergencyContact contact, @NonNull VoyoErrorCallback callback)
    {
        ServerMessage serverMessage = contact.buildUpdateMessage();

        if (serverMessage == null)
        {
            MyLog.w(TAG, "Cannot update this contact - does not have ID set");
            callback.onNotify(VoyoError.INVALID_PARAMETER);
            return false;
        }

        boolean foundContact = false;

        for (EmergencyContact emergencyContact : getEmergencyContacts())
        {
            if (emergencyContact.getId() == contact.getId())
            {
                foundContact = true;
                break;
            }
        }

        if (!foundContact)
        {
            MyLog.w(TAG, "Cannot update this contact - does not match an existing contact's ID");
            callback.onNotify(VoyoError.INVALID_PARAMETER);
            return false;
        }

        return VoyoAPI.getInstance().sendRequest(serverMessage, callback, 5000L);
    }

    public boolean getEmergencyContactsEnabled()
    {
        return voyoUserAccount.settings.getBoolSetting(UserSetting.EMERGENCY_CONTACTS);
    }

    public synchronized List<EmergencyContact> getEmergencyContacts()
    {
        return new ArrayList<> (emergencyContacts);
    }

    /**
     * Returns the first contact with the id, or null when none matches.
     */
    public synchronized EmergencyContact getEmergencyContact(int id)
    {
        EmergencyContact contact = null;

        for (EmergencyContact emergencyContact : emergencyContacts)
        {
            if (emergencyContact.getId() == id)
            {
                contact = emergencyContact;
                break;
            }
        }

        return contact;
    }

    public void setEmergencyContactsEnabled(boolean enabled)
    {
        if (voyoUserAccount.settings.setBoolSetting(UserSetting.EMERGENCY_CONTACTS, enabled))
        {
            voyoUserAccount.notifySettingChanged(UserSetting.EMERGENCY_CONTACTS);
            notifyMeta(VoyoError.SUCCESS);
        }
    }

    /**
     * Listeners are notified after the monitor is released.
     */
    public void setEmergencyContacts(List<EmergencyContact> list)
    {
        synchronized (this)
        {
            emergencyContacts.clear();
            emergencyContacts.addAll(list);
        }

        notifyMeta(VoyoError.SUCCESS);
    }
}
