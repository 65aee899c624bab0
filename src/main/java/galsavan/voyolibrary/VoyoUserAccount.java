/*
 * Keeps the state of one signed-in user account and turns it into server messages: identity fields
 * are read from a shared VoyoUser chosen by numeric ID, while names, terms, password, token and
 * settings live here. Login, restoreSession and receivedAuthToken swap that VoyoUser and attach
 * this account as its parent notifier, and reset detaches it and falls back to user 0. Messages
 * are built with ServerMessage and sent through voyoApi (request/response with callback and
 * timeout) or accountsManager.sendMessageEventually (settings and info changes, which are also
 * stored in DeviceDatabase). Listeners learn of changes through the VoyoNotifier fields. Three
 * monitors are used: linkedDevicesSet also guards devicePermissions, linkedUsersSet guards the
 * user rebuild, and userRequests guards the request cache.
 */
package galsavan.voyolibrary;

import app.database.DeviceDatabase;
import app.database.ImageClient;
import app.database.UserDevicePermission;
import app.database.UserSettings;
import app.database.Visitable;

import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import galsavan.voyolibrary.Enumerations.ConnectionState;
import galsavan.voyolibrary.Enumerations.DrivingState;
import galsavan.voyolibrary.Enumerations.IdentifierType;
import galsavan.voyolibrary.Enumerations.LoginState;
import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Enumerations.RequestStatus;
import galsavan.voyolibrary.Enumerations.UnitSystem;
import galsavan.voyolibrary.Enumerations.UserSetting;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.AESHelper;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ServerMessage;

/**
 * Extends BasicIdentifier so the account can be handled like other identifiers; most identifier
 * getters delegate to the current voyoUser.
 */
public class VoyoUserAccount extends BasicIdentifier {

    public static final String TAG = "VoyoUserAccount";

    /**
     * Core data
     */

    public final UserAccountsManager accountsManager;
    /**
     * Starts as UserSettings(0) and is re-keyed with resetDefaults(ID) whenever the account
     * switches user, so settings always follow the active voyoUser.
     */
    public final UserSettings settings;

    /**
     * One-shot callback for a pending login or account creation; onLoginSuccess and onLoginError
     * each invoke it at most once and then null it.
     */
    public VoyoErrorCallback errorCallback;
    /**
     * Plain-text token used by createLoginMessage when no password or stored authTokenBytes is
     * available.
     */
    public String token;

    /**
     * Notifiers
     */
    public VoyoNotifier<LoginState, VoyoUserAccount> loginState = new VoyoNotifier<>(LoginState.LOGGED_OUT, this);
    /**
     * Published lists are fresh copies, so listeners never hold a reference to the internal sets.
     */
    public VoyoNotifier<ArrayList<VoyoUser>, VoyoUserAccount> linkedUsers = new VoyoNotifier<>(new ArrayList<>(), this);
    public VoyoNotifier<ArrayList<VoyoDevice>, VoyoUserAccount> linkedDevices = new VoyoNotifier<>(new ArrayList<>(), this);
    /**
     * Starts with a null value; updateNewUserRequests publishes filtered lists and clearRequests
     * can reset it.
     */
    public VoyoNotifier<List<UserRequest>, VoyoUserAccount> newUserRequests = new VoyoNotifier<>(null, this);

    /**
     *  The actual vehicles that the user is linked to.
     */
    public final HashSet<VoyoDevice> linkedDevicesSet = new HashSet<>();
    /**
     * Rebuilt from scratch by updateLinkedUsers each time the linked devices change.
     */
    public final HashSet<VoyoUser> linkedUsersSet = new HashSet<>();
    /**
     * Maps device id to the permission last received, including DENIED entries for devices kept
     * out of linkedDevicesSet; read and written under the linkedDevicesSet lock.
     */
    public SparseArray<Permission> devicePermissions = new SparseArray<>();
    /**
     * Request cache; every mutation and scan is done while synchronized on this list.
     */
    public final ArrayList<UserRequest> userRequests = new ArrayList<>();

    /**
     * Binary auth token from AESHelper.toByte; createLoginMessage prefers it over the plain token
     * when no username and password are present.
     */
    public byte[] authTokenBytes;

    // Driver
    public final UserEmergencyContactsControls emergencyContactsControls = new UserEmergencyContactsControls(this);
    /**
     * Each control object receives this account so it can report changes back; updateSettings
     * forwards server settings to all six.
     */
    public final UserConvenienceControls convenienceControls = new UserConvenienceControls(this);
    public final UserTrafficAlertControls trafficAlertControls = new UserTrafficAlertControls(this);
    public final UserNotificationControls notificationControls = new UserNotificationControls(this);
    public final UserAwardsControls awardsControls = new UserAwardsControls(this);
    public final UserPrivacyControls privacyControls = new UserPrivacyControls(this);

    // User Info
    public final VoyoAPI voyoApi;
    /**
     * Replaced on login, restoreSession, receivedAuthToken and reset; nearly every getter below
     * dereferences it.
     */
    public VoyoUser voyoUser;

    /**
     * Saved Account Controls
     */
    public volatile String firstName;
    public volatile String lastName;
    public volatile int termsAccepted;
    public String password;
    /**
     * Placeholder text returned by getRoadsideNumber until some other code assigns a real number.
     */
    public String roadsideNumber = "Roadside Number";

    /**
     * Selects the create-account branch of createLoginMessage; onLoginSuccess clears it so later
     * messages are ordinary logins.
     */
    public boolean isNewAccount = false;


    /**
     * Logout/Login
     */

    // We start 'logged out'
    public VoyoUserAccount(UserAccountsManager accountsManager) {
        // accountsManager must be set before reset, since the request-clearing path and later
        // sends rely on account fields being in place.
        this.accountsManager = accountsManager;
        voyoApi = accountsManager.getVoyoAPI();
        // User id 0 is the placeholder used while logged out; reset re-applies the same defaults.
        settings = new UserSettings(0);
        // voyoUser is still null here, so reset skips detaching and simply installs user 0 and
        // empty lists.
        reset();
        loginState.notifyResult(LoginState.LOGGED_OUT);
        notifyMeta(VoyoError.SUCCESS);
    }

    public VoyoUserAccount(UserAccountsManager accountsManager, String username, String first, String last, String email,
                           String phone, String password, int ID, int icon, int termsAccepted) {
        // Runs the logged-out setup first, then overwrites identity and credentials with the
        // supplied values.
        this(accountsManager);

        voyoUser = VoyoUser.getOrCreateUser(ID);
        voyoUser.updateDetails(icon, username, phone, email);

        settings.resetDefaults(ID);

        this.firstName = first;
        this.lastName = last;
        this.password = password;

        this.termsAccepted = termsAccepted;
    }

    /**
     * Final so that calling it from the constructor cannot dispatch to a subclass override before
     * that subclass is initialised.
     */
    public final void reset() {

        if (voyoUser != null) {
            // Detaches the previous user so its change notifications stop reaching this account
            // before switching to user 0.
            voyoUser.removeParentNotifier(this);
        }

        voyoUser = VoyoUser.getOrCreateUser(0);
        voyoUser.updateDetails(0, null, null, null);

        settings.resetDefaults(0);

        authTokenBytes = null;
        termsAccepted = 0;

        // Listeners receive empty lists straight away, so UI built on them clears on logout.
        linkedDevices.notifyResult(new ArrayList<>());
        linkedUsers.notifyResult(new ArrayList<>());
        password = null;
        firstName = null;
        lastName = null;
        token = null;
        errorCallback = null;

        // Empties the request cache and resets the new-request notifier in one step.
        clearRequests(true, true);
    }


    /**
     *  Login Authentication
     */
    public void login(String username, String first, String last, String email,
                      String phone, String token, int ID, int icon, int termsAccepted) {

        // Looks up or creates the shared user for this ID and registers this account as a parent
        // so its updates reach the account's listeners.
        voyoUser = VoyoUser.getOrCreateUser(ID);
        voyoUser.addParentNotifier(this);
        voyoUser.updateDetails(icon, username, phone, email);

        settings.resetDefaults(ID);
        this.firstName = first;
        this.lastName = last;
        this.termsAccepted = termsAccepted;

        // A null token leaves authTokenBytes null, so createLoginMessage then needs a password or
        // plain token instead.
        this.authTokenBytes = (token == null) ? null : AESHelper.toByte(token);

        // State is published only after every field is set, so listeners see complete account
        // data.
        loginState.notifyResult(LoginState.LOGGED_IN);
        notifyMeta(VoyoError.SUCCESS);
    }

    /**
     * Login with saved authToken
     */
    public void restoreSession(String token, int ID) {

        // Restores identity and token only; names, terms and login state are left for later server
        // replies such as receivedAccountInfo.
        voyoUser = VoyoUser.getOrCreateUser(ID);
        voyoUser.addParentNotifier(this);

        settings.resetDefaults(ID);
        this.authTokenBytes = (token == null) ? null : AESHelper.toByte(token);
    }

    /**
     * Creating an account starts a login process where the user picks their own credentials.
     */
    public void setupNewAccount(String username, String password, String token, String firstName,
                                String lastName, String email, String phone,
                                boolean newAccount, VoyoErrorCallback callback) {
        // Clears any previous session first, so leftover token bytes cannot redirect
        // createLoginMessage to the token-login branch.
        reset();

        // Icon id 0 is passed because a new account has no avatar yet.
        voyoUser.updateDetails(0, username, phone, email);

        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.token = token;
        isNewAccount = newAccount;

        // Kept until the server answers; onLoginSuccess or onLoginError reports the outcome
        // through it.
        this.errorCallback = callback;
    }


    /**
     * Builds the create-account or login message for the server.
     */
    public ServerMessage createLoginMessage() {

        // Both keys are appended unchanged after the credentials of every message built below.
        DeviceDatabase db = DeviceDatabase.getInstance();
        byte[] encryptionKey = db.copyEncryptionKey(16);
        byte[] secretKey = db.getSecretKey();

        String username = voyoUser.getName();

        // Branch order fixes precedence: for a new account a password beats a token; for a login,
        // username plus password beats stored authTokenBytes, which beats the plain token.
        if (isNewAccount) {

            String email = voyoUser.getEmail();
            String phone = voyoUser.getPhoneNumber();

            // Every create-account form needs all four personal fields; a missing one returns null
            // and nothing is sent.
            if ((firstName == null) || (lastName == null) || (email == null) || (phone == null)) {
                MyLog.w(TAG, "Can't create 'Create Account' message without name, email, phoneNumber");
                return null;
            }

            ServerMessage message = new ServerMessage();

            if (password != null) {
                // Layout: type 7, then one length per string in the same order the strings follow,
                // so the reader can split them; for username "ann" the first length is 3.
                message.appendMessageArray(7);

                message.appendMessageArray(username.length());
                message.appendMessageArray(firstName.length());
                message.appendMessageArray(lastName.length());
                message.appendMessageArray(email.length());
                message.appendMessageArray(password.length());
                message.appendMessageArray(phone.length());

                message.appendMultiple(username);
                message.appendMultiple(firstName);
                message.appendMultiple(lastName);
                message.appendMultiple(email);
                message.appendMultiple(password);
                message.appendMultiple(phone);

                message.appendMultiple(secretKey);
                message.appendMultiple(encryptionKey);

                message.addEscapeValue(0x90, 0x01);
                return message;

            } else if (token != null) {
                message.appendMessageArray(9);

                message.appendMessageArray(username.length());
                message.appendMessageArray(firstName.length());
                message.appendMessageArray(lastName.length());
                message.appendMessageArray(email.length());
                // The token length is split across two values, unlike the single-value lengths
                // around it, so tokens longer than one value can hold are still described.
                message.appendMultiple(message.intToTwoIntegers(token.length()));
                message.appendMessageArray(phone.length());
                // Trailing zero completes the header of this type-9 form before the string data
                // begins.
                message.appendMessageArray(0);

                message.appendMultiple(username);
                message.appendMultiple(firstName);
                message.appendMultiple(lastName);
                message.appendMultiple(email);
                message.appendMultiple(token);
                message.appendMultiple(phone);

                // Security Information
                message.appendMultiple(secretKey);
                message.appendMultiple(encryptionKey);

                message.addEscapeValue(0x90, 0x23);
                return message;
            } else {
                MyLog.w(TAG, "Can't create 'Create Account' message without password OR token");
                return null;
            }

        }

        else {

            // Username and password login: type 11, two lengths, then the current time in whole
            // seconds (1,700,000,000,123 ms becomes 1,700,000,000) as eight values.
            if ((username != null) && (password != null)) {
                ServerMessage message = new ServerMessage();

                message.appendMessageArray(11);
                message.appendMessageArray(username.length());
                message.appendMessageArray(password.length());

                message.appendMultiple(message.longToEightIntegers(System.currentTimeMillis()/1000));

                message.appendMultiple(username);
                message.appendMultiple(password);

                // secretKey || encryptionKey
                message.appendMultiple(secretKey);
                message.appendMultiple(encryptionKey);

                message.addEscapeValue(0x90, 0x02);
                return message;

            } else if (authTokenBytes != null) {
                // Token-bytes login carries no type or length header; the timestamp, token bytes
                // and keys follow each other directly under escape 0x0102.
                ServerMessage message = new ServerMessage();

                message.appendMultiple(message.longToEightIntegers(System.currentTimeMillis()/1000));

                message.appendMultiple(authTokenBytes);

                // secretKey || encryptionKey
                message.appendMultiple(secretKey);
                message.appendMultiple(encryptionKey);

                message.addEscapeValue(0x90, 0x0102);
                return message;
            } else if (token != null) {
                ServerMessage message = new ServerMessage();

                // Plain-token login reuses type 11 but follows it with the token length in two
                // values instead of username and password lengths.
                message.appendMessageArray(11);
                message.appendMultiple(message.intToTwoIntegers(token.length()));

                message.appendMultiple(message.longToEightIntegers(System.currentTimeMillis()/1000));

                message.appendMultiple(token);

                // secretKey || encryptionKey
                message.appendMultiple(secretKey);
                message.appendMultiple(encryptionKey);

                message.addEscapeValue(0x90, 0x24);
                return message;
            }
        }

        // Reached only when a returning login has neither username plus password, token bytes, nor
        // a plain token.
        MyLog.w(TAG, "Don't have enough info to create login message");
        return null;
    }

    /**
     *  Called by VoyoAPI when it is given the AuthToken
     */
    public void receivedAuthToken(int ID, String authToken) {
        // Called when the server assigns the account its real ID, which may differ from the
        // placeholder or previous user.
        MyLog.v(TAG, "receivedAuthToken("+ID+"), for "+this.toString());

        if (voyoUser != null) {
            // Detaching before reassigning prevents the old user from still notifying this
            // account.
            voyoUser.removeParentNotifier(this);
        }

        voyoUser = VoyoUser.getOrCreateUser(ID);
        voyoUser.addParentNotifier(this);
        // Only the user id is set here; unlike login, settings defaults are not reset.
        settings.userId = ID;

        authTokenBytes = AESHelper.toByte(authToken);

    }

    /**
     * Copies profile fields from a parsed account object; identity, token and notifiers of this
     * account stay as they are.
     */
    public void receivedAccountInfo(@NonNull VoyoUserAccount userAccount) {
        MyLog.v(TAG, "receivedAccountInfo("+userAccount+")");

        this.termsAccepted = userAccount.termsAccepted;
        this.firstName = userAccount.firstName;
        this.lastName = userAccount.lastName;
        this.password = userAccount.password;

    }

    /**
     * Rebuilds devices and permissions from the full server list, so devices missing from dataSet
     * are dropped.
     */
    public void receivedLinkedDevices(@NonNull List<UserDevicePermission> dataSet) {
        MyLog.v(TAG, "receivedLinkedDevices");

        // Unused list; the published data comes from copy below.
        List<VoyoDevice> devices = new ArrayList<VoyoDevice>();
        ArrayList<VoyoDevice> copy;

        synchronized (linkedDevicesSet) {
            linkedDevicesSet.clear();
            devicePermissions.clear();

            for (UserDevicePermission item: dataSet) {
                // Permissions are recorded for every entry, but only non-DENIED devices enter the
                // set: {5: ADMIN, 7: DENIED} leaves 7 in devicePermissions and only 5 in
                // linkedDevicesSet.
                devicePermissions.put(item.device.getId(), item.permission);

                if (item.permission != Permission.DENIED) {
                    linkedDevicesSet.add(item.device);
                }
            }

            // The snapshot is taken inside the lock so the user rebuild and notification can run
            // outside it.
            copy = new ArrayList<>(linkedDevicesSet);
        }

        // Users are derived from devices, so they are rebuilt before the device list is published.
        updateLinkedUsers(copy);

        linkedDevices.notifyResult(copy);
    }

    /**
     *  LOGIN & REGISTRATION
     */
    public void onLoginSuccess() {
        // Clearing this makes any later createLoginMessage build a login message, not another
        // create-account message.
        isNewAccount = false;

        if (errorCallback != null) {
            errorCallback.onNotify(VoyoError.SUCCESS);
            errorCallback = null;
        }

        // The state check avoids notifying listeners again when already logged in.
        if (loginState.get() != LoginState.LOGGED_IN) {
            loginState.notifyResult(LoginState.LOGGED_IN);
        }
    }

    public void onLoginError(int errorId) {
        // Maps the numeric server error to a VoyoError before reporting it.
        VoyoError error = VoyoError.fromID(errorId);

        if (errorCallback != null) {
            errorCallback.onNotify(error);
            errorCallback = null;
        }

        // Any failed login leaves the account logged out, notified only if it was not already.
        if (loginState.get() != LoginState.LOGGED_OUT) {
            loginState.notifyResult(LoginState.LOGGED_OUT);
        }
    }

    /**
     *  This is how the user receives information from the server
     */
    public boolean updateSettings(UserSettings dataSet) {
        // Only strictly newer data is accepted; an equal timestamp counts as stale and returns
        // false with nothing applied.
        if (dataSet.getLastUpdated() <= settings.getLastUpdated()) {
            MyLog.w(TAG, "Out of date Settings! " + dataSet.getLastUpdated() + " <= " + settings.getLastUpdated());
            return false;
        }

        // Each control takes the server data in turn; because |= always evaluates its right side,
        // every control is updated even after one reports a change.
        boolean changed = emergencyContactsControls.handleAccountUpdate(dataSet);
        changed |= convenienceControls.handleAccountUpdate(dataSet);
        changed |= trafficAlertControls.applyTrafficSetting(dataSet);
        changed |= notificationControls.applySettingChange(dataSet);
        changed |= awardsControls.handleAccountUpdate(dataSet);
        changed |= privacyControls.applyPrivacySetting(dataSet);

        // The unit system has no control object, so it is applied to settings directly here.
        if (settings.updateFrom(UserSetting.UNIT_SYSTEM, dataSet)) {
            MyLog.d(TAG, "New units setting!");
            notifyMeta(VoyoError.SUCCESS); // This is proxy to a real notifier, FOR UI
            changed = true;
        }

        return changed;
    }

    /**
     * Handed to DeviceDatabase.store, which calls accept so the database saves this whole account
     * through storeUserAccount.
     */
    public Visitable accountVisitor = new Visitable() {

        @Override
        public void accept(DeviceDatabase database) {
            database.storeUserAccount(VoyoUserAccount.this);
        }

        @Override
        public String toString() {
            return VoyoUserAccount.this.toString();
        }
    };

    /**
     *  This is how the user parses information that was sent from the Controls class.
     */
    public void notifySettingChanged(UserSetting change) {

        MyLog.v(TAG, "settingChangedFromUI: " + change + ", timeStamp=" + settings.getLastUpdated());

        // Builds a message for only the setting that changed; the full settings object is then
        // stored locally.
        ServerMessage message = settings.toServerMessage(change);
        // Queued instead of sent as a request, so no callback or timeout is involved.
        accountsManager.sendMessageEventually(message);

        DeviceDatabase.getInstance().store(settings);
    }

    /**
     *  Sends changed account info to the server and stores the account.
     */
    public void notifyInfoChanged(UserSetting info, String value) {

        MyLog.v(TAG, "infoChangedFromUI: " + info + " = " + value);

        // Account details such as names, email and phone are sent as an id and string pair; local
        // storage goes through accountVisitor since they belong to the account, not to settings.
        ServerMessage message = UserSettings.buildStringMessage(info.getID(), value);
        accountsManager.sendMessageEventually(message);

        DeviceDatabase.getInstance().store(accountVisitor);
    }

    public final void notifyInfoChangedInt(UserSetting info, int value) {

        MyLog.v(TAG, "infoChangedFromUI: " + info + " = " + value);

        // Same as notifyInfoChanged but for integer values such as the accepted terms id.
        ServerMessage message = UserSettings.buildIntMessage(info.getID(), value);
        accountsManager.sendMessageEventually(message);

        DeviceDatabase.getInstance().store(accountVisitor);
    }



    /**
     *  Linking Devices To Account
     */

    /**
     * @param callback The callback will be notified with the result of the request
     */
    public void registerDevice(Long voyoDeviceId, String registrationKey, VoyoErrorCallback callback) {

        // Nulls are rejected before any work; this check also keeps voyoDeviceId from throwing
        // when unboxed into createDeviceRegistrationMessage.
        if ((callback == null) || (voyoDeviceId == null) || (registrationKey == null)) {
            throw new NullPointerException("Don't call registerDevice with a null voyoDevice, registrationKey, or callback");
        }

        // Passed as the request timeout to voyoApi.sendRequest.
        final int TIMEOUT = 10*1000;
        // Strips every character outside A-Z, a-z and 0-9, so "AB-12 cd" is sent as "AB12cd".
        registrationKey = registrationKey.replaceAll("[^A-Za-z0-9]","");

        ServerMessage message = createDeviceRegistrationMessage(voyoDeviceId, registrationKey);
        voyoApi.sendRequest(message, callback, TIMEOUT);
    }

    public ServerMessage createDeviceRegistrationMessage(long deviceID, String key) {
        ServerMessage message = new ServerMessage();

        // Device id is written as four values and followed by the key with no length field.
        message.appendMultiple(message.longToFourIntegers(deviceID));
        message.appendMultiple(key);

        message.addEscapeValue(0x90, 0x04);
        return message;
    }

    /**
     * Resets the account and builds the logout message.
     */
    public ServerMessage createLogoutMessage() {

        // Local state is cleared before the message is built, so the account is logged out even if
        // the message is never sent.
        reset();
        loginState.notifyResult(LoginState.LOGGED_OUT);

        ServerMessage message = new ServerMessage();

        // Logout carries no payload; the escape value alone identifies it.
        message.addEscapeValue(0x90, 0x03);
        return message;
    }


    /**
     *  The following methods implement the BasicIdentifier Interface
     */
    @Override
    public String toString() {
        // Reads id and name from the current voyoUser, which reset assigns during construction.
        return "VoyoUserAccount {ID=" + voyoUser.getId() + ", name=" + voyoUser.getName() + "}";
    }

    @Override
    public IdentifierType getType() {
        return IdentifierType.USER;
    }

    @Override
    public int getId() {
        return voyoUser.getId();
    }

    @Override
    public String getName() {
        return voyoUser.getName();
    }

    @Override
    public Bitmap getAvatar() {
        return voyoUser.getAvatar();
    }

    public int getIconId() {
        return voyoUser.getImageId();
    }

    @Override
    public DrivingState getDrivingState() {
        return voyoUser.getDrivingState();
    }

    @Override
    public LocationMonitor getLocationMonitor() {
        return voyoUser.getLocationMonitor();
    }

    @Override
    public BasicIdentifier getLastPairing() {
        return voyoUser.getLastPairing();
    }

    public String getEmail() { return voyoUser.getEmail(); }

    public String getPhoneNumber()  { return voyoUser.getPhoneNumber(); }

    /**
     * Username and name are the same value, both taken from voyoUser.
     */
    public String getUsername()  { return getName(); }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getRoadsideNumber() {
        return roadsideNumber;
    }

    public int getTermsAccepted() { return termsAccepted; }

    public void acceptTerms(int currentTerms) {
        MyLog.d(TAG, "acceptTerms("+currentTerms+")");
        // Only a change is sent to the server and stored; re-accepting the same terms id just logs
        // a warning.
        if (termsAccepted != currentTerms) {
            this.termsAccepted = currentTerms;
            notifyInfoChangedInt(UserSetting.TERMS_ACCEPTED, currentTerms);
        } else {
            MyLog.w(TAG, "acceptTerms("+currentTerms+") already accepted!");
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Accounts compare by name alone; an account whose name is null never equals anything,
        // even itself.
        return obj instanceof VoyoUserAccount
                && ((VoyoUserAccount) obj).getName() != null
                && ((VoyoUserAccount) obj).getName().equals(this.getName());
    }

    public UserEmergencyContactsControls getEmergencyContactControls() {
        return emergencyContactsControls;
    }

    public void setEmergencyContacts(List<EmergencyContact> contacts) {
        emergencyContactsControls.setEmergencyContacts(contacts);
    }

    public UserConvenienceControls getConvenienceControls() {
        return convenienceControls;
    }

    public UserTrafficAlertControls getTrafficAlertControls() {
        return trafficAlertControls;
    }

    public UserNotificationControls getNotificationControls() {
        return notificationControls;
    }

    public UserAwardsControls getAwardsControls() {
        return awardsControls;
    }

    public UserPrivacyControls getPrivacyControls() {
        return privacyControls;
    }

    public boolean getTermsCurrent() {
        // True only when the stored accepted id matches the id of the terms held by
        // accountsManager.
        return termsAccepted == accountsManager.getVoyoTerms().getID();
    }

    public UnitSystem getUnits() {
        // Settings store the unit system as a boolean: true means Metric, false Imperial.
        return settings.getUnitSystem() ? UnitSystem.Metric : UnitSystem.Imperial;
    }

    /**
     * Notifies the linked-device listeners if the device is linked to this account.
     */
    public void hasLinkedDevice(VoyoDevice dev) {

        boolean exists;

        synchronized (linkedDevicesSet) {
            // A null device is treated as not linked, and nothing is notified.
            exists = dev != null && linkedDevicesSet.contains(dev);
        }

        MyLog.v(TAG, "Maxel resp for containsDevice " + (dev != null ? dev.toString() : "(null)") + " is " + exists);
        if (exists) {
            linkedDevices.notifyResult(new ArrayList<>(linkedDevicesSet));
        }
    }

    public Permission devicePermission(int serial) {
        synchronized (linkedDevicesSet) {
            // SparseArray.get returns null for a device id never received, so callers must handle
            // a missing permission.
            return devicePermissions.get(serial);
        }
    }

    public VoyoUser getVoyoUser() {
        return voyoUser;
    }

    @Override
    public ConnectionState getConnectionState() {
        return getVoyoUser().getConnectionState();
    }

    @Override
    public VoyoNotifier<ConnectionState, BasicIdentifier> getConnectionStateNotifier() {
        return getVoyoUser().bluetoothConnectionState;
    }

    @Override
    public VoyoNotifier<DrivingState, BasicIdentifier> getDrivingStateNotifier() {
        return getVoyoUser().userDrivingState;
    }

    public List<UserRequest> getRequests() {
        // Returns a copy so callers cannot change the cache.
        return new ArrayList<>(userRequests);
    }

    public void updateNewUserRequests() {

        List<UserRequest> result = new ArrayList<>();
        synchronized(userRequests) {
            for (UserRequest request :userRequests) {
                // Keeps only requests still NEW or VIEWED, then applies the id match below.
                if (request.getRequestStatus() == RequestStatus.NEW || request.getRequestStatus() == RequestStatus.VIEWED) {
                    if (request.getDeviceId() == this.getId()) {
                        result.add(request);
                    }
                }
            }
            MyLog.d(TAG, "Found "+result.size()+" new UserRequests");

            // Notifying while holding the lock keeps the published list consistent with the cache.
            newUserRequests.notify(result, this);
        }
    }

    public void addRequests(List<UserRequest> requestSet) {
        MyLog.v(TAG, "addRequests, count=" + requestSet.size());

        boolean updated = false;

        // We put all the requests in the cache, and
        // we'll notify about new requests afterwards
        synchronized (userRequests) {
            for (UserRequest request : requestSet) {
                // Unknown requests are appended; a known one is replaced in place by the incoming
                // instance, which may carry a newer status.
                if (!userRequests.contains(request)) {
                    userRequests.add(request);
                    updated = true;
                } else {
                    userRequests.set(userRequests.indexOf(request), request);
                }
            }
        }

        // Listeners are refreshed only when a request was added; replacements alone do not trigger
        // updateNewUserRequests.
        if (updated) {
            updateNewUserRequests();
        }
    }

    public void setUnits(UnitSystem system) {

        // Metric is 'true', Imperial is 'false'
        UserSetting setting = UserSetting.UNIT_SYSTEM;
        // setIntSetting reports whether the value changed, so re-selecting the current system
        // sends nothing.
        boolean changed = settings.setIntSetting(setting, system.toInt());
        if (changed) {
            notifySettingChanged(setting);
            notifyMeta(VoyoError.SUCCESS); // This is proxy to a real notifier, FOR UI
        }
    }

    public void setRoadsideEnabled(boolean value) {
        UserSetting setting = UserSetting.ROADSIDE_ENABLED;
        // Follows the same pattern as setUnits: send, store and notify only on a real change.
        boolean changed = settings.setBoolSetting(setting, value);
        if (changed) {
            notifySettingChanged(setting);
            notifyMeta(VoyoError.SUCCESS); // This is proxy to a real notifier, FOR UI
        }

    }

    public boolean getRoadsideEnabled() {
        return settings.getRoadsideEnabled();
    }

    public boolean setFirstName(String first) {

        // Null or unchanged names are ignored and return false without notifying or sending.
        boolean changed = (first != null && !first.equals(firstName));
        if (changed) {
            firstName = first;
            notifyMeta(VoyoError.SUCCESS);
            notifyInfoChanged(UserSetting.FIRST_NAME, first);
        }

        return changed;
    }

    public boolean setLastName(String last) {

        boolean changed = (last != null && !last.equals(lastName));
        if (changed) {
            lastName = last;
            notifyMeta(VoyoError.SUCCESS);
            notifyInfoChanged(UserSetting.LAST_NAME, last);
        }
        return changed;
    }

    public boolean setEmail(String email) {

        // voyoUser decides whether the email changed; the account only sends and stores when it
        // did.
        boolean changed = voyoUser.setEmail(email);
        if (changed) {
            notifyInfoChanged(UserSetting.EMAIL, email);
        }

        return changed;
    }

    public boolean setPhoneNumber(String number) {

        boolean changed = voyoUser.setPhoneNumber(number);
        if (changed) {
            notifyInfoChanged(UserSetting.PHONE, number);
        }

        return changed;
    }

    public void changePassword(String original, String newPassword, VoyoErrorCallback callback) {

        // An unchanged password returns NEGATIVE_SUCCESS without contacting the server; a null
        // original or new password throws here or on the length check.
        if (original.equals(newPassword)) {
            callback.onNotify(VoyoError.NEGATIVE_SUCCESS);
            return;
        } else if (newPassword.length() < 2) {
            callback.onNotify(VoyoError.INVALID_PARAMETER);
            return;
        }

        ServerMessage message = new ServerMessage();

        // Type 3 header, then both lengths, then old and new passwords in that order.
        message.appendMessageArray(3);
        message.appendMessageArray(original.length());
        message.appendMessageArray(newPassword.length());
        message.appendMultiple(original);
        message.appendMultiple(newPassword);

        message.addEscapeValue(0x90, 0x07);
        voyoApi.sendRequest(message, callback, 20000);
    }

    public boolean sendJoinRequest(@NonNull GenericUser user, @NonNull VoyoErrorCallback callback) {

        ServerMessage message = new ServerMessage();

        // Join requests set only the high bit; no role bits are added.
        message.appendMessageArray(128);  // 10000000
        String username = user.getName();
        message.appendMessageArray(username.length());
        message.appendMultiple(username);

        message.addEscapeValue(0x90, 0x17);
        return voyoApi.sendRequest(message, callback, 5000);
    }

    public boolean sendInviteRequest(@NonNull VoyoDevice device, @NonNull GenericUser user,
                                     @NonNull Permission permission, @NonNull VoyoErrorCallback callback) {

        ServerMessage message = new ServerMessage();

        // ADMIN uses roles 0x21, any other permission 0x41; combined with the high bit the header
        // becomes 0xA1 (161) or 0xC1 (193).
        int roles = (permission == Permission.ADMIN) ? 0x21 : 0x41;  // 0010 0001 : 0100 0001
        message.appendMessageArray(0x80 | roles);
        String userName = user.getName();
        message.appendMessageArray(userName.length());
        message.appendMultiple(userName);
        // The target device id follows the username, written as four values.
        message.appendMultiple(message.longToFourIntegers(device.getId()));

        message.addEscapeValue(0x90, 0x17);
        return voyoApi.sendRequest(message, callback, 5000);
    }

    @Override
    public DrivingAggregate getDailyAggregate() {
        return voyoUser.getDailyAggregate();
    }


    /**
     * Sends the avatar change to the server and applies it locally if the request was sent.
     */
    public boolean changeAvatar(Bitmap bitmap, @NonNull VoyoErrorCallback callback) {

        MyLog.d(TAG, "changeAvatar!");

        // The message is built from this account's identifier; the bitmap itself is not appended
        // here.
        ServerMessage message = ImageClient.buildIdentifierMessage(this);
        // The avatar is updated locally only when sendRequest returns true; the server's answer
        // arrives through callback.
        if (voyoApi.sendRequest(message, callback, 5000)) {
            voyoUser.setAvatar(bitmap);
            return true;
        }
        return false;
    }

    /**
     *  Device Linking
     */

    public void addLinkedDevice(VoyoDevice dev) {
        ArrayList<VoyoDevice> copy;

        synchronized (linkedDevicesSet) {
            // HashSet.add keeps an existing equal element, so removing first makes the set hold
            // the passed instance with its current data.
            linkedDevicesSet.remove(dev); // need to refresh the version inside
            linkedDevicesSet.add(dev);

            copy = new ArrayList<>(linkedDevicesSet);
        }
        updateLinkedUsers(copy);
        linkedDevices.notifyResult(copy);
        MyLog.v(TAG, "Rudo notifying callbacks about linked devices");
    }

    public void removeLinkedDevice(VoyoDevice dev) {
        // Starts empty; it is only filled and used when something was actually removed.
        ArrayList<VoyoDevice> copy = new ArrayList<>();
        boolean updateCallbacks = false;

        synchronized (linkedDevicesSet) {
            // Nothing is notified when the device was not linked.
            if (linkedDevicesSet.remove(dev)) {
                copy = new ArrayList<>(linkedDevicesSet);
                updateCallbacks = true;
            }
        }

        if (updateCallbacks) {
            updateLinkedUsers(copy);
            linkedDevices.notifyResult(copy);
        }
    }

    /**
     * Final because it is called from methods that run while the account is set up.
     */
    public final void updateLinkedUsers(ArrayList<VoyoDevice> copy) {
        ArrayList<VoyoUser> users;
        synchronized (linkedUsersSet) {
            linkedUsersSet.clear();

            for (VoyoDevice device : copy) {
                // Collects users connected to every linked device; a user DENIED on one device is
                // still added if another device allows them.
                List<VoyoUser> devUsers = device.getUserControls().getConnectedUsers();
                for (VoyoUser user : devUsers) {
                    // We won't add a User that is DENIED for the device
                    if (!linkedUsersSet.contains(user)
                            && device.getUserControls().getPermission(user.getId()) != Permission.DENIED) {
                        linkedUsersSet.add(user);
                    }
                }
            }

            users = new ArrayList<>(linkedUsersSet);

            // When no device yields any user, the list holds only this account's own user, so
            // listeners never get an empty list.
            if (users.size() == 0) {
                users.add(voyoUser);
            }
        }
        linkedUsers.notifyResult(users);
    }

    public String getAuthTokenAsString() {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : authTokenBytes) {
                // Each byte becomes two lowercase hex digits, so 0x0A gives "0a" and -1 gives
                // "ff".
                sb.append( String.format("%02x", b));
            }

            return sb.toString();
        } catch (Exception e) {
            MyLog.e(TAG, "getAuthTOkenAsString exception: " + e.toString());
            return "";
        }

    }

    /**
     * clearAll empties the cache; notifyIncomplete resets the new-request notifier; both run under
     * the userRequests lock.
     */
    public final void clearRequests(boolean clearAll, boolean notifyIncomplete) {
        synchronized(userRequests) {
            if (clearAll) {
                userRequests.clear();
            }
            if (notifyIncomplete) {
                newUserRequests.reset2();
            }
        }
    }

    /**
     * Resets the new-request notifier after listeners have handled the requests, without touching
     * the cache.
     */
    public void userRequestsProcessed() {
        newUserRequests.reset2();
    }
}
