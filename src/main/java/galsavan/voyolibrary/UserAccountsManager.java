/*
 * Holds the logged-in account and its server link, and turns account actions such as login,
 * account creation, username checks, password recovery, permission changes, odometer updates and
 * door commands into ServerMessage requests. Replies come back on one ServerUserCallback, which
 * the ServerConnect owned here calls with parsed integer lists. The callback decodes them, stores
 * results in the DeviceDatabase, and notifies VoyoAPI, the device manager or the account. Several
 * fields carry state from a request to its later reply: the pending permission removal, the
 * username check, the account-search callback, the forgot-password callback and the
 * historical-sync manager.
 */
package galsavan.voyolibrary;

import app.database.AlertCollection;
import app.database.AlertToAggregate;
import app.database.DeviceDatabase;
import app.database.KeyedNotifier;
import app.database.LabeledValue;
import app.database.PayloadReader;
import app.database.PermissionStore;
import app.database.PointBundle;
import app.database.TaggedValue;
import app.database.TimestampSync;
import app.database.TripBundle;
import app.database.TripDetail;
import app.database.TripRecord;
import app.database.TripStatistics;
import app.database.TripSummary;
import app.database.TripToAggregate;
import app.database.UserDevicePermission;
import app.database.UserMessages;
import app.database.UserSettings;
import app.database.Visitable;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import galsavan.voyolibrary.Enumerations.ConnectionState;
import galsavan.voyolibrary.Enumerations.DrivingState;
import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Enumerations.RequestType;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ParseHelper;
import galsavan.voyolibrary.Server.ServerConnect;
import galsavan.voyolibrary.Server.ServerMessage;
import galsavan.voyolibrary.Server.ServerUserCallback;

/**
 * Manages the logged-in user account and its server connection.
 */
public class UserAccountsManager {

    public static final String TAG = "UserAccountsManager";

    /**
     * Starts at DISCONNECTED with this manager as its source; the only updates in this class come
     * from onConnectionStateChanged, which reports each ServerConnect state change to listeners.
     */
    public VoyoNotifier<ConnectionState, UserAccountsManager> serverConnectionState = new VoyoNotifier<ConnectionState, UserAccountsManager>(ConnectionState.DISCONNECTED, this);
    public VoyoNotifier<DrivingState, BasicIdentifier> allUsersDrivingState = new VoyoNotifier<DrivingState, BasicIdentifier>();

    //References
    public final VoyoAPI api;
    public final VoyoTerms terms;
    public final VoyoUserAccount userAccount;
    public ServiceControls serviceControls;
    /**
     * Stays null until a login reply succeeds; it is then rebuilt for the new user ID.
     * sendHistoricRequest and onReceivedTableTimestamp both check it for null before use.
     */
    public TimestampSync historicManager;
    public final DeviceDatabase database;
    public final ServerConnect serverConnection;
    /**
     * Each checkUsernameAvailability call replaces this notifier. Message 12 replies (success or
     * error) and alternate-username lists are delivered to whichever notifier is current when they
     * arrive.
     */
    public KeyedNotifier usernameCheck;
    /**
     * Last callback passed to accountsMatchingString; match results and message 14 errors are
     * delivered to it. Stays set after use, so a later reply reaches the same callback.
     */
    public VoyoCallback<GenericUser[], VoyoError> accountsMatchingCallback;
    /**
     * Latest account-search results, set only when a match reply arrives while a search callback
     * is set.
     */
    public GenericUser[] genericUsers;
    
    /**
     * A pending user removal stored by changeUserPermission for DENIED requests. It is applied by
     * applyPendingPermissionChange on a message 29 success and dropped on a message 29 error. Only
     * one removal can be pending; a second DENIED request overwrites the first.
     */
    public VoyoDevice targetDevice;
    public VoyoUser targetUser;

    /**
     * Field initializers, including serverUserCallback, run before this body, so the callback
     * already exists when ServerConnect is built below. A null API or database fails at once with
     * NullPointerException rather than later during message handling.
     */
    public UserAccountsManager(VoyoAPI voyoAPI, DeviceDatabase database) {
        if (voyoAPI == null || database == null) {
            throw new NullPointerException("Can't initialize UserAccountsManager without VoyoAPI and VoyoDatabase");
        }
        this.api = voyoAPI;
        this.database = database;
        this.usernameCheck = null;
        this.historicManager = null;

        // Registered before VoyoUserAccount is built, so code in VoyoUser that reaches the manager
        // during account setup finds it set.
        VoyoUser.setAccountsManager(this);
        serverConnection = new ServerConnect(serverUserCallback, null, "UserAccounts");

        terms = new VoyoTerms(database);
        userAccount = new VoyoUserAccount(this);

        serviceControls = new ServiceControls();
    }

    /**
     * Fills the existing userAccount in place from the database; when nothing is stored it is only
     * logged, and the account keeps whatever state it had.
     */
    public void loadUserAccount() {
        if(database.loadUserAccount(userAccount)) {
            MyLog.d(TAG, "Loaded VoyoUserAccount from database: " + userAccount);
        } else {
            MyLog.d(TAG, "No VoyoUserAccount in database.");
        }
    }

    /**
     * Hands the message to the connection's writer and returns the writer's status, so callers can
     * check for NO_SERVER_CONNECTION. The Eventually variant below uses the writer's deferred path
     * instead.
     */
    public VoyoError sendMessage(ServerMessage message) {
        return serverConnection.giveToWriter(message);
    }

    public VoyoError sendMessageEventually(ServerMessage message) {
        return serverConnection.giveToWriterEventually(message);
    }

    /**
     * Synchronized on this manager, like onAppStopped and the login blocks, so starting and
     * stopping the connection cannot interleave with setting up a login.
     */
    public synchronized void onAppStarted() {
        MyLog.d(TAG, "appStarted()");
        //Activate server connection
        serverConnection.activate();
    }

    public synchronized void onAppStopped() {
        MyLog.d(TAG, "appStopped()");
        //Deactivate server connection
        serviceControls.setDelayEnabled(false);
        // The service delay flag is turned off just before the connection is deactivated.
        serverConnection.deactivate();
    }

    public VoyoAPI getVoyoAPI() {
        return api;
    }

    public VoyoTerms getVoyoTerms() {
        return terms;
    }

    /**
     * Get the user currently logged in
     * @return VoyoUserAccount object
     */
    public VoyoUserAccount getVoyoUserAccount() {
        return userAccount;
    }

    /**
     * Get a stored user
     * @param id ID of the VoyoUser to retrieve
     * @return VoyoUser or null if not found
     */
    public VoyoUser getVoyoUserByID(int id) {
        return VoyoUser.getUserById(id);
    }

    /**
     * Get manager for service controls
     */
    public ServiceControls getServiceControls() {
        return serviceControls;
    }

    /**
     * Login to an existing account
     * @param username and password of existing account
     */
    public boolean loginToAccount(String username, String password, @NonNull VoyoErrorCallback callback) {
        // Fails fast when the connection streams are down: the callback gets NO_SERVER_CONNECTION
        // and nothing in the account or database is touched.
        if(!serverConnection.streamsActive()) {
            MyLog.i(TAG, "loginToAccount: server not connected");
            callback.onNotify(VoyoError.NO_SERVER_CONNECTION);
            return false;
        }

        // Clearing the stored login, filling the account and validating the login message happen
        // as one step under the manager's lock, so a concurrent login or account creation cannot
        // mix its fields with these.
        synchronized (this) {
            // The stored login is cleared before the new credentials are set, so the previous
            // account's saved login is not kept alongside the new one.
            database.clearLogin();

            MyLog.d(TAG, "loginToAccount: setting username/password");
            // Only username and password are set; token and profile fields are null and the
            // new-account flag is false, which marks this as a login to an existing account.
            userAccount.setupNewAccount(username, password, null, null, null, null, null, false, callback);

            //Test for missing parameters using login message
            ServerMessage login = serverUserCallback.onLoginRequest();
            // The message is built only to check for missing parameters and is then dropped. A
            // null result means the account could not form a login message, and the callback
            // receives INVALID_PARAMETER.
            if (login == null) {
                callback.onNotify(VoyoError.INVALID_PARAMETER);
                return false;
            }
            // Reached only after the login message built successfully; from here the login
            // proceeds asynchronously, and its outcome arrives through onReceivedServerSuccess or
            // onReceivedServerError.
            serverConnection.newLoginAvailable();
            return true;
        }
    }

    /**
     * Login with a Facebook token
     */
    public boolean loginToAccount(String facebookToken, @NonNull VoyoErrorCallback callback) {
        // Same flow as the username login above, but the account is set up with only the token.
        if(!serverConnection.streamsActive()) {
            callback.onNotify(VoyoError.NO_SERVER_CONNECTION);
            return false;
        }

        synchronized (this) {
            database.clearLogin();

            MyLog.d(TAG, "loginToAccount: setting facebookToken");
            userAccount.setupNewAccount(null, null, facebookToken, null, null, null, null, false, callback);

            //Test for missing parameters using login message
            ServerMessage login = serverUserCallback.onLoginRequest();
            if (login == null) {
                callback.onNotify(VoyoError.INVALID_PARAMETER);
                return false;
            }
            serverConnection.newLoginAvailable();
            return true;
        }
    }

    public void restoreCurrentAccount(String facebookToken) {
        throw new UnsupportedOperationException("restoreCurrentAccount with facebookToken not implemented yet");
    }

    /**
     * Check whether an account exists for a Facebook token
     */
    public boolean accountExistsForToken(String facebookToken, VoyoErrorCallback callback) {
        // Builds a request of the value 3, the token length, the token characters and an escape
        // marker, then sends it with a 10000 timeout; the result reaches the callback through the
        // API's request handling. A null token throws on length().
        ServerMessage message = new ServerMessage();
        message.appendMessageArray(3);
        // The token length is split into two integers, so it is not limited to a single value's
        // range.
        message.appendMultiple(message.intToTwoIntegers(facebookToken.length()));
        message.appendMultiple(facebookToken);
        message.addEscapeValue(144, 38);

        return api.sendRequestWithTimeout(message, callback, 10000);
    }

    /**
     * Clears the stored login, queues the account's logout message, resets the API's logged-in
     * user to 0, and empties the user and device caches. Login failures also call it, so a
     * rejected login leaves no cached state.
     */
    public void logout() {
        database.clearLogin();
        serverConnection.giveToWriter(userAccount.createLogoutMessage());
        api.setLoggedInUser(0);
        //Clear cached users and devices
        VoyoUser.clearUsers();
        VoyoDevice.clearDevices();
    }

    /**
     * Check if username is available
     * @param username
     * @return KeyedNotifier to respond with VoyoError.NOT_AVAILABLE or SUCCESS
     */
    public KeyedNotifier checkUsernameAvailability(String username) {
        //Send message to check username availability
        usernameCheck = new KeyedNotifier(username);
        // The new notifier is stored before its request is written, so a reply cannot arrive while
        // the field still holds the previous check.
        serverConnection.giveToWriter(this.usernameCheck.toMessage());
        return usernameCheck;
    }

    /**
     * Create a new account and log in to it
     */
    public boolean createAccount(String username, String f_name, String l_name, String email, String phoneNumber, String password, String pin, @NonNull VoyoErrorCallback callback) {
        // Unlike login, account creation passes the full profile and the new-account flag true.
        // The pin parameter is not passed on to setupNewAccount.
        if(!serverConnection.streamsActive()) {
            MyLog.i(TAG, "createAccount: server not connected");
            callback.onNotify(VoyoError.NO_SERVER_CONNECTION);
            return false;
        }

        MyLog.i(TAG, "createAccount: creating new VoyoUserAccount");

        synchronized (this) {
            database.clearLogin();
            MyLog.d(TAG, "createAccount: setting all info (except facebookToken)");
            userAccount.setupNewAccount(username, password, null, f_name, l_name, email, phoneNumber, true, callback);

            //Test for missing parameters using login message
            ServerMessage login = serverUserCallback.onLoginRequest();
            if (login == null) {
                callback.onNotify(VoyoError.INVALID_PARAMETER);
                return false;
            }
            serverConnection.newLoginAvailable();
            return true;
        }
    }

    /**
     * Same steps as createAccount, but with a token in place of a password; the pin parameter is
     * likewise not passed on.
     */
    public boolean createFacebookAccount(String username, String f_name, String l_name, String email, String phoneNumber, String fbToken, String pin, @NonNull VoyoErrorCallback callback) {
        if(!serverConnection.streamsActive()) {
            MyLog.i(TAG, "createFacebookAccount: server not connected");
            callback.onNotify(VoyoError.NO_SERVER_CONNECTION);
            return false;
        }

        MyLog.i(TAG, "createFacebookAccount: creating new VoyoUserAccount w/ Facebook Token");

        synchronized (this) {
            database.clearLogin();
            MyLog.d(TAG, "loginToAccount: setting all info (except password)");
            userAccount.setupNewAccount(username, null, fbToken, f_name, l_name, email, phoneNumber, true, callback);

            //Test for missing parameters using login message
            ServerMessage login = serverUserCallback.onLoginRequest();
            if (login == null) {
                callback.onNotify(VoyoError.INVALID_PARAMETER);
                return false;
            }
            serverConnection.newLoginAvailable();
            return true;
        }
    }
    
    public boolean accountsMatchingString(String startOfUsername, @NonNull VoyoCallback<GenericUser[], VoyoError> callback) {
        accountsMatchingCallback = callback;
        ServerMessage message = UserMessages.buildStringMessage(startOfUsername);
        // Only NO_SERVER_CONNECTION is reported at once, with a null result. Any other writer
        // status counts as sent, and the answer comes later through onReceivedAccountMatches or a
        // message 14 error.
        if(serverConnection.giveToWriter(message) == VoyoError.NO_SERVER_CONNECTION) {
            callback.onNotify(null, VoyoError.NO_SERVER_CONNECTION);
            return false;
        }
        return true;
    }

    public GenericUser[] getGenericUsers() {
        // Returns a copy of the array so callers cannot replace entries in the stored results; a
        // null or empty result gives null.
        return (genericUsers != null && genericUsers.length > 0) ? genericUsers.clone() : null;
    }

    public void clearGenericUsers(){
        genericUsers = null;
    }

    /**
     * Sends nothing before login has created historicManager or while the API pauses historical
     * loading. buildMessage may also return null, which is read as nothing left to request.
     */
    public void sendHistoricRequest() {
        if(historicManager == null) {
            MyLog.v(TAG, "Not sending historic - not initialized.");
            return;
        }
        if(!api.isHistoricalLoadingPaused()) {
            ServerMessage historicMessage = historicManager.buildMessage();
            if(historicMessage != null) {
                serverConnection.giveToWriter(historicMessage);
            }
        } else {
            MyLog.v(TAG, "Not sending historic - paused.");
        }
    }

    public void storeBitmap(int imageID, Bitmap bitmapImage){
        this.database.storeImage(imageID, bitmapImage);
    }

    /**
     * Send a server message to change the permission of a VoyoUser on a VoyoDevice.
     * A DENIED permission removes the user from the device once the server confirms it.
     */
    public boolean changeUserPermission(VoyoDevice device, VoyoUser user, Permission permission, @NonNull VoyoErrorCallback callback) {
        // Looks up the logged-in user's own permission on the device; anything other than ADMIN is
        // rejected with NOT_AUTHORIZED before any message is built.
        Permission currentUserPermission = device.getUserControls().getPermission(userAccount.getId());
        //Ensure current user is admin
        if(currentUserPermission != Permission.ADMIN){
            MyLog.w(TAG, "Current user is not admin on device");
            callback.onNotify(VoyoError.NOT_AUTHORIZED);
            return false;
        }

        //Don't apply change unless response is received
        if(permission == Permission.DENIED) {
            // The removal is only recorded here; the device and account stay unchanged until the
            // server confirms with message 29, so a refused change leaves local state as it was.
            targetDevice = device;
            targetUser = user;
        }
        // Returns the API's send result; the server's answer reaches the callback through
        // fireCallback with message ID 29.
        return api.sendRequest(DeviceUserControls.buildPermissionMessage(device, user, permission), callback, 10000);
    }

    public boolean removeUserFromDevice(VoyoDevice device, VoyoUser user, @NonNull VoyoErrorCallback callback) {
        return changeUserPermission(device, user, Permission.DENIED, callback);
    }

    /**
     * Update trip point for a VoyoUser. VoyoUser found using trip ID
     * @param locationCoordinate
     */
    public void updateUserTripPoint(LocationCoordinate locationCoordinate) {
        // The trip ID carried by the point finds the device on that trip, and through it the user
        // present on the trip; points with no matching user are logged and dropped.
        long tripID = locationCoordinate.getTripID();
        VoyoDevice device = VoyoDevice.getDeviceOnTrip(tripID);
        VoyoUser user = api.getTripPresentUser(tripID, device, true);
        if(user == null) {
            MyLog.w(TAG, "updateUser trip point found no paired user with trip " + tripID);
            return;
        }
        MyLog.v(TAG, "updating user trip point for user " + user.toString() + " with point " + locationCoordinate.toString() + " from trip " + tripID);
        //Mark if this is a newer trip
        boolean isNewTrip = user.getLocationMonitor().getTripID() < tripID;
        user.getLocationMonitor().updateCoordinate(locationCoordinate, isNewTrip);
    }

    public boolean forgotUsername(String contactInfo, boolean isPhoneNumber, VoyoErrorCallback callback) {
        if(callback == null || contactInfo == null) {
            throw new NullPointerException("Don't call forgotUsername with a null contactInfo or callback");
        }
        // Null arguments throw NullPointerException before anything is sent; the request uses the
        // same 10000 timeout as the other account requests here.
        return api.sendRequest(forgotUsernameMessage(contactInfo, isPhoneNumber), callback, 10000);
    }

    /**
     * Send an odometer update
     * @param deviceSerial
     * @param mileageInKmTimesThousand should ALWAYS be sent in kilometers * 1000
     * @param sendDirectly true to send now, false to send eventually
     */
    public VoyoError sendOdometer(int deviceSerial, int mileageInKmTimesThousand, boolean sendDirectly) {
        // Starts from NOT_AVAILABLE and is replaced by the writer's status once a message is
        // handed over. The serial and mileage are each split into four integers. For example, 12.5
        // km is passed as 12500.
        VoyoError toRet = VoyoError.NOT_AVAILABLE;

        if(serverConnection != null) {
            ServerMessage serverMessage = new ServerMessage();
            serverMessage.appendMultiple(serverMessage.longToFourIntegers(deviceSerial));
            serverMessage.appendMultiple(serverMessage.longToFourIntegers(mileageInKmTimesThousand));
            serverMessage.addEscapeValue(144,52);

            MyLog.s(TAG, "servermessage bytes: "  + serverMessage.toString());
            if(sendDirectly) {
                toRet = serverConnection.giveToWriter(serverMessage);
            } else {
                toRet = serverConnection.giveToWriterEventually(serverMessage);
            }

            // Local OBD data is reset only after the writer accepts the message, and only if the
            // device is in the cache; if sending fails, the device keeps its data.
            if(toRet == VoyoError.SUCCESS) {
                MyLog.v(TAG, "successfully sent odo update");
                VoyoDevice voyoDevice = VoyoDevice.getDevice(deviceSerial);
                if(voyoDevice != null) {
                    MyLog.v(TAG, "reset obd data for device " + voyoDevice);
                    voyoDevice.getObdDataControls().reset();
                } else {
                    MyLog.v(TAG, "could not reset obd data since device with serial " + deviceSerial + " could not be found");
                }

            } else {
                MyLog.v(TAG, "failed to send odo update");
            }
        }

        return toRet;
    }

    //ServerUserCallback to receive messages from ServerConnect asynchronously
    public ServerUserCallback serverUserCallback = new ServerUserCallback() {

        // Internet status follows only the connected state, so initializing, connecting,
        // disconnected and unknown states all report it as off.
        @Override
        public void onConnectionStateChanged(int state) {
            //Internet status is good only while connected
            serviceControls.setInternetStatus(state == ServerConnect.STATE_CONNECTED, 4);
            switch (state) {
                case ServerConnect.STATE_INITIALIZING:
                    serverConnectionState.notifyResult(ConnectionState.INITIALIZING);
                    break;
                case ServerConnect.STATE_CONNECTING:
                    serverConnectionState.notifyResult(ConnectionState.CONNECTING);
                    break;
                case ServerConnect.STATE_CONNECTED:
                    serverConnectionState.notifyResult(ConnectionState.CONNECTED);
                    break;
                case ServerConnect.STATE_DISCONNECTED:
                    serverConnectionState.notifyResult(ConnectionState.DISCONNECTED);
                    break;
                // Any state value outside the four known ServerConnect constants is reported to
                // listeners as FAILED.
                default:
                    serverConnectionState.notifyResult(ConnectionState.FAILED);
            }
        }

        @Override
        public ServerMessage onLoginRequest() {
            MyLog.d(TAG, "onLoginRequest()");
            //Generate login message from account
            if (userAccount != null) {
                // Also called directly by the login and create methods to validate parameters, so
                // it must not have side effects beyond building the message.
                return userAccount.createLoginMessage();
            } else {
                return null;
            }
        }

        // Routes an error by the ID of the message it answers. The group 1, 2, 35, 36 and 258 is
        // treated as login: the account records the error and logout clears all login state. Every
        // branch ends at fireCallback with the original error code.
        @Override
        public void onReceivedServerError(int errorCode, int messageID) {
            if(messageID == 1 || messageID == 2 || messageID == 35 || messageID == 36 || messageID == 258) {
                userAccount.onLoginError(errorCode);
                logout();
            } else if (messageID == 4) {
                MyLog.w(TAG, "Onboarding failed with error: " + errorCode);
                MyLog.s(TAG, "Onboarding failed with error: " + errorCode);
            } else if (messageID == 7) {
                MyLog.w(TAG, "Change password failed with error: " + errorCode);
            } else if (messageID == 23) {
                MyLog.w(TAG, "User request failed with error: " + errorCode);
            } else if(messageID == 29) {
                MyLog.v(TAG, "User permission change unsuccessful");
                //Drop the pending permission change
                if(targetUser != null && targetDevice != null) {
                    targetUser = null;
                    targetDevice = null;
                }
            } else if(messageID == 30) {
                if(errorCode == 39) {
                    MyLog.v(TAG, "No more historical data");
                } else {
                    MyLog.w(TAG, "Historical request failed with error: " + errorCode);
                }
            } else if (messageID == 44) {
                MyLog.v(TAG, "ForgotUsername request failed with error: " + errorCode);
            } else if (messageID == 45) {
                MyLog.v(TAG, "ForgotPassword step one request failed with error: " + errorCode);
            } else if (messageID == 46) {
                MyLog.v(TAG, "ForgotPassword step two request failed with error: " + errorCode);
            } else if (messageID == 47) {
                MyLog.v(TAG, "ForgotPassword step three request failed with error: " + errorCode);
            } else if (messageID == 10) {
                MyLog.v("onboarding", "device registered failed with error: " + errorCode);
                MyLog.s("onboarding", "device registered failed with error: " + errorCode);

                // A failed registration is forwarded to the device manager as an empty device list
                // with the error code converted to a VoyoError.
                api.getVoyoDeviceManager().onOnboardableDevicesReceived(new ArrayList<Integer>(), VoyoError.fromID(errorCode));
            } else if (messageID == 11) {
                MyLog.v(TAG, "Get Vehicle Info failed with error: " + errorCode);
                VoyoAPI.getInstance().getVoyoDeviceManager().reportVehicleInfoError(errorCode);
            } else if(messageID == 15) {
                MyLog.w(TAG, "User settings change failed!");
            } else if(messageID == 16) {
                MyLog.w(TAG, "Device settings change failed. That makes no sense.");
            } else if(messageID == 17 || messageID == 18 ||
                    messageID == 19 || messageID == 20) {
                MyLog.w(TAG, "Trip/Alert delete failed with error: " + errorCode);
            } else if(messageID == 14) {
                // Only reports NOT_AVAILABLE when a search callback was set; the stored
                // genericUsers keep their old value.
                if(accountsMatchingCallback != null) {
                    accountsMatchingCallback.onNotify(null, VoyoError.NOT_AVAILABLE);
                }
            } else if(messageID == 12) {
                // A message 12 error means the checked username is taken.
                usernameCheck.notifyMeta(VoyoError.NOT_AVAILABLE);
            } else if(messageID == 13) {
                MyLog.v(TAG, "WTF got userForName error: " + errorCode);
            }
            else if (messageID == 25 || messageID == 26 || messageID == 27) {
                MyLog.d(TAG, "Contact add/update/delete failed: " + errorCode);
            } else {
                MyLog.d(TAG, "onReceivedServerError("+errorCode+", "+messageID+")");
            }
            //callback with error
            if(errorCode >= 3 && errorCode <= 6) {
                // Error codes 3 to 6 are logged on the secondary log channel whatever the message
                // ID was.
                MyLog.s(TAG, "onboarding error with mid "+ messageID + " and error " + errorCode);
            }

            // The request callback for this message ID is fired after the local handling above, so
            // callers see the updated state.
            api.fireCallback(messageID, errorCode);
        }

        // Routes a success by message ID and then fires the request callback with error code 0.
        // Login-group IDs restore the session: the account is marked logged in, its stored
        // requests are loaded, the API learns the user ID, diagnostics access is refreshed, and a
        // new historical sync starts.
        @Override
        public void onReceivedServerSuccess(int messageID) {
            // Store some info and restart services required for VoyoUserAccount to function
            if(messageID == 1 || messageID == 2 || messageID == 35 || messageID == 36 || messageID == 258) {

                userAccount.onLoginSuccess();
                int loginID = userAccount.getId();
                MyLog.v(TAG, "calling addRequests from onReceivedServerSuccess");
                // Requests stored for this user in the database are restored into the account
                // before the API is told the new login ID.
                userAccount.addRequests(database.getUserRequests(loginID));
                api.setLoggedInUser(loginID);

                VoyoDevice.refreshDiagnosticsAccess(loginID);

                // A fresh sync manager is created for each successful login, so timestamps from
                // the previous user are not reused; the first historical request goes out
                // immediately.
                historicManager = new TimestampSync(database, loginID);
                sendHistoricRequest();

                //randomly prompt the user for a store review
                Random rand = new Random();
                // nextInt returns a value from 0 to bound minus 1, and the prompt shows only when
                // it equals the key. With bound 20 and key 7 that is a 1 in 20 chance per login.
                // The bound must be positive or nextInt throws IllegalArgumentException.
                int randomInt = rand.nextInt(VoyoAPI.getRandomBound());
                MyLog.v(TAG, "randomInt is " + randomInt + " and randomKey is " + VoyoAPI.getRandomKey() + " and randomBound is " + VoyoAPI.getRandomBound());
                if (randomInt == VoyoAPI.getRandomKey()) {
                    MyLog.v(TAG, "going to show play store popup");
                    api.getPopUp().configure("Play Store Review", "Would you like to review the DRIVEAPP application?", "Yes", "No", "Maybe later");
                } else {
                    MyLog.v(TAG, "not going to show play store popup");
                }
            } else if (messageID == 3) {
                MyLog.d(TAG, "Received logout confirmation");
            } else if (messageID == 4 || messageID == 39) {
                //nothing to do here
            } else if (messageID == 12) {
                usernameCheck.notifyMeta(VoyoError.SUCCESS);
            } else if (messageID == 13) {
                MyLog.w(TAG, "WTF got userForName success");
            } else if(messageID == 7) {
                MyLog.d(TAG, "Change password success");
            } else if(messageID == 15) {
                MyLog.v(TAG, "User settings change succeeded!" );
            } else if(messageID == 16) {
                MyLog.w(TAG, "Device settings change succeeded!");
            } else if (messageID == 29) {
                // A confirmed change also applies any pending removal recorded by
                // changeUserPermission for a DENIED permission.
                MyLog.v(TAG, "User permission change successful");
                //Remove user from device if DENIED
                applyPendingPermissionChange();
            } else if(messageID == 30) {
                MyLog.v(TAG, "Historical request successful");
            } else if(messageID == 17 || messageID == 18 ||
                    messageID == 19 || messageID == 20) {
                MyLog.v(TAG, "Delete trip/alert(s) success (" + messageID + ")");
            } else if (messageID == 23) {
                MyLog.d(TAG, "User request sent successfully");
            } else if (messageID == 25 || messageID == 26 || messageID == 27) {
                MyLog.d(TAG, "Contact added/updated/deleted successfully");
            } else if (messageID == 10) {
                MyLog.v("onboarding", "deviceRegistered success");
            } else if (messageID == 11) {
                MyLog.v(TAG, "Received vehicle info success");
            } else if (messageID == 41) {
                // Each of these confirmations stores the matching reset task from the driving
                // record manager, with one task for each of IDs 41, 42 and 50.
                database.store(api.getDrivingRecordManager().aggregateRequestResetTask);
            } else if (messageID == 42) {
                database.store(api.getDrivingRecordManager().alertRequestResetTask);
            } else if (messageID == 50) {
                database.store(api.getDrivingRecordManager().tripRequestResetTask);
            } else if (messageID == 44) {
                MyLog.v(TAG, "forgotUsername request success");
            } else if (messageID == 46) {
                MyLog.v(TAG, "forgotPassword step 2 request success");
            } else if (messageID == 47) {
                MyLog.v(TAG, "forgotPassword step 3 request success");
            }
            else {
                MyLog.d(TAG, "onReceivedServerSuccess("+messageID+")");
            }
            //Callback with message ID and error ID = 0
            api.fireCallback(messageID, 0);
        }

        // Bundles that fail their own validity check are dropped before anything is stored or
        // reported.
        @Override
        public void onReceivedTripBundle(ArrayList<Integer> message) {
            TripBundle bundle = new TripBundle(message);
            if(!bundle.isValid()) {
                return;
            }
            database.store(bundle);
            api.onDrivingStatus(bundle);
        }

        @Override
        public void onReceivedAlertBundle(ArrayList<Integer> message) {
            // Alert collections are stored and passed to the API without a validity check.
            AlertCollection bundle = new AlertCollection(message);
            database.store(bundle);
            //Notify api of update
            api.onBatchUpdate(bundle);
        }

        @Override
        public void onReceivedLiveInfo(ArrayList<Integer> message) {
            // verify VoyoUserAccount and not null
            if (userAccount == null) {
                MyLog.v(TAG, "user account is null so ignore live info");
                return;
            }
            // get serial
            int serial  = ParseHelper.multInt(0, 4, message);
            // The device serial is read from the first four values of the message; a serial not in
            // the device manager is only logged.
            MyLog.v(TAG, "received live info for device " + serial);
            VoyoDevice device = api.getVoyoDeviceManager().getVoyoDeviceBySerial(serial);

            if(device != null) {
                device.parseLiveInfo(message);
            } else {
                MyLog.v(TAG, "could not find device to update its live info");
            }
        }

        @Override
        public void onReceivedUpcomingIntersection(ArrayList<Integer> message) {
            if (userAccount == null) {
                return;
            }
            // Here the serial starts at the second value, and the message is ignored when the
            // serial has no known device.
            int serial = ParseHelper.multInt(1, 4, message);
            VoyoDevice device = api.getVoyoDeviceManager().getVoyoDeviceBySerial(serial);
            MyLog.v(TAG, "intersection msg: " + message.toString());
            if(device == null) {
                return;
            }

            // update VoyoDevice with the intersection message
            device.updateLocation(message);

            // Read after updateLocation so the logged name is the one just parsed.
            String name = device.getLocationMonitor().getNextIntersection().getName();
            MyLog.v(TAG, "intersection name: " + (name == null ? "(null)" : name));
        }

        @Override
        public void onReceivedNextAvailableImageID(ArrayList<Integer> message) {
            if(userAccount == null){
                return;
            }
            // The upload object is created and not kept; its constructor does the work using this
            // manager and the message.
            new KotlinImageServiceUpload(UserAccountsManager.this, message);
        }

        @Override
        public void onReceivedTableTimestamp(ArrayList<Integer> message) {
            // Each timestamp reply is parsed and then followed by the next historical request, so
            // sync continues in steps until buildMessage returns null or loading is paused.
            if(historicManager != null) {
                historicManager.parseTimestamps(message);
                sendHistoricRequest();
            } else {
                MyLog.d("HISTORICAL", "Can not respond to historical message while mHistoric is NULL!");
            }
        }

        @Override
        public void onReceivedDTCInfo(ArrayList<Integer> message) {
            MyLog.s(TAG, "onReceivedDTCInfo called");
            if(userAccount == null) {
                MyLog.s(TAG, "onReceivedDTCInfo unable to parse since voyoUserAccount is null");
                return;
            }
            DiagnosticInfo diagnosticInfo = new DiagnosticInfo();
            diagnosticInfo.parseRaw(message);
            api.getVoyoDeviceManager().onDiagnosticInfoReceived(diagnosticInfo);
        }

        @Override
        public void onReceivedPopUp(ArrayList<Integer> message) {
            api.getPopUp().parse(message);
        }

        @Override
        public void onReceivedClientPermissions(List<Integer> message) {
            PermissionStore.getInstance().loadPermissions(message);
            // Stored raw messages under key 259 are deleted before the new one is saved.
            database.deleteRawMessages(259);
            database.saveRawMessage(259, message);
        }

        @Override
        public void onReceivedCompleteMakeModelYears(ArrayList<Integer> message) {
            // The completion time is an eight-value long at the start of the message and is stored
            // with both leading arguments set to 0.
            long timestamp = ParseHelper.multLong(0, 8, message);
            database.storeUpdateTime(0, 0, timestamp);
        }

        @Override
        public void onReceivedMakes(ArrayList<Integer> message) {
            LabeledValue value = new LabeledValue(message);
            database.store(value);
        }

        @Override
        public void onReceivedModels(ArrayList<Integer> message) {
            TaggedValue value = new TaggedValue(message);
            database.store(value);
        }

        @Override
        public void onReceivedVehicleInfo(ArrayList<Integer> message) {
            VehicleInfo vehicleInfo = new VehicleInfo(message);
            api.getVoyoDeviceManager().onVehicleInfoReceived(vehicleInfo);
        }

        @Override
        public void onReceivedTempModelMake(ArrayList<Integer> message) {
        }

        @Override
        public void onReceivedYears(ArrayList<Integer> message) {
            TripStatistics years = new TripStatistics(message);
            database.store(years);
        }

        @Override
        public void onReceivedAlternateUsernames(ArrayList<Integer> message) {
            // Alternate username suggestions go to the current username check.
            usernameCheck.parseValues(message);
        }

        @Override
        public void onReceivedAccountMatches(ArrayList<Integer> message) {
            // Results are parsed and stored only while a search callback is set; without one the
            // reply is ignored entirely.
            if(accountsMatchingCallback != null) {
                genericUsers = UserMessages.parseGenericUsers(message);
                accountsMatchingCallback.onNotify(genericUsers, VoyoError.SUCCESS);
            }
        }

        @Override
        public void onReceivedDeviceInfo(ArrayList<Integer> message) {
            MyLog.v("deviceInfo", "received message " + message.toString());
            // The device is built from the message and stored whether or not it is linked to the
            // logged-in user.
            VoyoDevice device = VoyoDevice.deviceFromInfo(message);
            database.store(device.selfStoringHandler);

            // Only devices whose user list includes the logged-in user are added to or updated in
            // the account's linked devices.
            if(device.getUserControls().containsUser(userAccount.getVoyoUser())) {
                MyLog.v("deviceInfo", "adding/updating linked device " + device.toString() + " since it is linked to " + userAccount.toString());
                userAccount.addLinkedDevice(device);
            }
        }

        @Override
        public void onReceivedDeviceSettings(ArrayList<Integer> message) {
            MyLog.v(TAG, "device setting msg: " + message.toString());
            api.getVoyoDeviceManager().onDeviceSettingsReceived(message);
        }

        @Override
        public void onReceivedVoyoTerms(ArrayList<Integer> message) {
        }

        @Override
        public void onReceivedUserRequests(ArrayList<Integer> message) {
            parseUserRequests(message);
        }

        @Override
        public void onReceivedTripInfo(ArrayList<Integer> message) {
            TripSummary tripSummary = new TripSummary();
            tripSummary.parseTripInfoMessage(message);
            MyLog.v("Trips", "Trip info message for trip " + tripSummary.getId());

            //don't save trip info unless the current VoyoUser is present or is admin
            boolean userIsPresent = tripSummary.userPresent(api.getLoggedInUserId());
            int user_id = api.getLoggedInUserId();
            boolean isAdminViaSelfPermission = tripSummary.userPermission(user_id) == Permission.ADMIN;
            // The trip is stored and reported only when the logged-in user was present on it or
            // holds ADMIN on it.
            if(userIsPresent || isAdminViaSelfPermission) {
                MyLog.v(TAG, "storing TripStart");
                database.store(tripSummary);
                api.onTripInfo(tripSummary);
            } else {
                MyLog.v(TAG, "not sav TripStart since User " + api.getLoggedInUserId() + " does not have permission");
            }

        }

        @Override
        public void onReceivedTripUpdate(ArrayList<Integer> message) {
            MyLog.v(TAG, "Received trip update message");
            TripRecord tr = new TripRecord();
            tr.parseTripTotalsMessage(message);
            MyLog.v("Trips", "Trip update message for trip " + tr.getId());
            // Updates and completions are reported to the API before they are stored.
            api.onTripUpdate(tr);
            database.store(tr);
        }

        @Override
        public void onReceivedTripCompleted(ArrayList<Integer> message) {
            TripDetail trip = new TripDetail();
            trip.parseTripCompletedMessage(message);
            MyLog.v("Trips", "Trip completed message for trip " + trip.getId());
            api.onTripComplete(trip);
            database.store(trip);
        }

        @Override
        public void onReceivedTripPoint(ArrayList<Integer> message) {
            MyLog.v("LocationMonitor", "LocationMonitor received trip point");
            MyLog.s("LocationMonitor", "LocationMonitor received trip point");
            // Each point is reported to the API, applied to the user on that trip, then stored
            // through its own store listener.
            LocationCoordinate latLng = new LocationCoordinate();
            latLng.parse(message);
            api.onLocationUpdate(latLng);
            updateUserTripPoint(latLng);
            database.store(latLng.storeListener);
        }

        @Override
        public void onReceivedDeleteTrip(ArrayList<Integer> message) {
            // The trip ID is final so the Visitable can use it; the API is notified after the
            // delete is handed to the database.
            final long tripid = TripInformation.parseTripId(message);
            MyLog.v(TAG, "onReceivedDeleteTrip(): " + "tripid is " + tripid);
            database.remove(new Visitable() {
                @Override
                public void accept(DeviceDatabase accessor) {
                    accessor.deleteTrip(tripid);
                }

            });

            api.onTimeUpdate(tripid);

        }

        @Override
        public void onReceivedDeleteAlert(ArrayList<Integer> message) {
            // The alert ID is read from the message header, the alert is deleted, and the API is
            // notified with the same ID.
            int id = AlertInfo.parseHeaderInt(message);
            database.deleteAlert(id);

            api.onIntervalUpdate(id);

        }

        @Override
        public void onReceivedAlertInfo(ArrayList<Integer> message) {
            MyLog.v(TAG, "onReceivedAlertInfo called");
            AlertInfo alertInfo = new AlertInfo();
            alertInfo.parseMessage(message);
            database.store(alertInfo.dataListener);
        }

        @Override
        public void onReceivedAggregate(ArrayList<Integer> message) {
            MyLog.v(TAG, "received aggregate msg: " + message.toString());
            DrivingAggregate data = new DrivingAggregate(message);
            database.store(data.saveListener);
        }

        @Override
        public void onReceivedEmergencyContact(ArrayList<Integer> message) {
            MyLog.i("UserAccountsManager", "creating new contact to store in db");
            EmergencyContact emerCont = new EmergencyContact(message);
            MyLog.i("UserAccountsManager", emerCont.toString());
            database.storeEmergencyContact(emerCont);
        }

        @Override
        public void onReceivedEmergencyContactLink(ArrayList<Integer> message) {
            MyLog.i("UserAccountsManager", "voyoUserAccount is " + (userAccount == null ? "null" : "not null"));
            PayloadReader reader = new PayloadReader(message);
            database.storeContactLinks(reader);

            // After links are stored, the account's contacts are reloaded from the database so it
            // sees the new links.
            if(userAccount != null) {
                userAccount.setEmergencyContacts(database.getEmergencyContacts(userAccount.getId()));
            }
        }

        @Override
        public void onReceivedTripToAggregate(ArrayList<Integer> message) {
            TripToAggregate data = new TripToAggregate(message);
            database.store(data);
        }

        @Override
        public void onReceivedAlertToAggregate(ArrayList<Integer> message) {
            AlertToAggregate data = new AlertToAggregate(message);
            database.store(data);
        }

        @Override
        public void onReceivedUserAccountInfo(ArrayList<Integer> message) {
            MyLog.v("linked", "received user account info");
            parseUserAccountInfo(message);
        }

        @Override
        public void onReceivedUserSettings(ArrayList<Integer> message) {
            UserSettings settings = new UserSettings(message);
            MyLog.v(TAG, "onReceivedUserSettings: " + settings + ", message=" + message.toString());

            // Settings are stored only when the account reports a change from updateSettings;
            // otherwise they are logged and dropped.
            if(userAccount.updateSettings(settings)) {
                database.store(settings);
            }
        }

        @Override
        public void onReceivedAuthToken(int userId, String authToken) {
            MyLog.v(TAG, "onReceivedAuthToken(" + userId + ")");
            // The account takes the token before the login is saved to the database.
            userAccount.receivedAuthToken(userId, authToken);
            database.saveLogin(userId, authToken);
        }

        @Override
        public void onReceivedPointBundle(ArrayList<Integer> message) {
            PointBundle data = new PointBundle(message);
            api.onDrivingEvent(data);

            database.store(data);
        }

        @Override
        public void onReceivedOnboardableVehicles(ArrayList<Integer> message) {
            if (userAccount == null) {
                return;
            }

            api.getVoyoDeviceManager().onOnboardableDevicesReceived(message, VoyoError.SUCCESS);
        }

        @Override
        public void onReceivedLinkedDevices(List<Integer> message) {
            // update database
            // update the VoyoDeviceManager with linked devices

            //First value is the offset of the device entries
            int index = message.get(0);
            // Layout: value 0 is where device entries start, values 1 to 4 the user ID, value 5
            // the device count the server sent. The count is recomputed from the size, 5 values
            // per entry; for example, 16 values with entries at 6 give (16 - 6) / 5 = 2 devices.
            int userId = ParseHelper.multInt(1, 4, message);

            int devicesArrayLength = message.get(5);
            //Each device entry takes 5 values
            int deviceCount = (message.size() - index) / 5;
            // A mismatch with the sent count is only logged; the loop uses the count from the
            // message size.
            if(deviceCount != devicesArrayLength) {
                MyLog.i(TAG, "linkedDevices count differs: " + deviceCount + " != " + devicesArrayLength);
            }
            ArrayList<UserDevicePermission> list = new ArrayList<>(deviceCount);

            MyLog.i(TAG, "Linked devices: " + deviceCount);

            for(int i = 0; i < deviceCount; i++) {
                int deviceSerial = ParseHelper.multInt(index, 4, message);
                index += 4;

                //Permission and flags are read from the same value
                int permission = message.get(index);
                // The whole value is passed on as the permission, and its 0x10 bit also sets the
                // OBD flag. For example, 0x12 (18) gives permission 18 and obdEnabled true, while
                // 0x02 gives false.
                boolean obdEnabled = ( message.get(index) & 0b00010000) == 0b00010000;
                index++;

                UserDevicePermission userDevicePermission = new  UserDevicePermission(userId, deviceSerial, permission, obdEnabled);
                MyLog.v("LINK", userDevicePermission.toString());

                list.add(userDevicePermission);

                // For an OBD-enabled device that is cached but has no encryption key, a serial
                // message is sent; devices missing from the cache are skipped.
                if(obdEnabled) {
                    VoyoDevice device = VoyoDevice.getDevice(deviceSerial);

                    //If the device is obdEnabled but doesn't have an encryption key, send its serial message
                    if( device != null && !device.hasEncryptionKey()) {
                        sendMessage(VoyoDevice.createSerialMessage(deviceSerial));
                    }
                }


            }

            //update database and notify listeners
            boolean ownList = userId == userAccount.getId();
            // The list is stored for its user in every case; the flag tells the database whether
            // it is the logged-in user's own list.
            database.updateLinkedDevices(userId, list, ownList);

            // Linked devices for other users update only that user's stored permissions; keys,
            // connections and the account follow the logged-in user's own list.
            if(ownList) {
                api.getVoyoDeviceManager().updateLinkedDevices(list);
                userAccount.receivedLinkedDevices(list);
            }
        }

        @Override
        public void onReceivedForgotPasswordStepOne(ArrayList<Integer> message) {
            MyLog.v(TAG, "received forgotPassword step one");

            int index = 0;
            // Three lengths come first, then the characters of username, first name and last name.
            // For example, lengths 5, 3 and 4 place the username at 3 to 7, the first name at 8 to
            // 10 and the last name at 11 to 14.
            int usernameLength = message.get(index++);
            int f_nameLength = message.get(index++);
            int l_nameLength = message.get(index++);
            String username = ParseHelper.multChar(index, usernameLength, message);
            index += usernameLength;
            String f_name = ParseHelper.multChar(index, f_nameLength, message);
            index += f_nameLength;
            String l_name = ParseHelper.multChar(index, l_nameLength, message);

            // The parsed user is kept so the error callback can hand it to the caller when the
            // request completes.
            forgotPasswordUser = VoyoUser.createUser(l_name, f_name, username);
        }
    };

    public VoyoUser forgotPasswordUser;

    /**
     * Wraps the caller's step-one callback: the API's result is passed on together with the user
     * parsed from the step-one reply. The callback is then cleared, so it fires at most once per
     * request.
     */
    public VoyoErrorCallback forgotPasswordErrorCallback = new VoyoErrorCallback() {
        @Override
        public void onNotify(VoyoError error) {
            if(forgotPasswordCallback != null) {
                forgotPasswordCallback.onNotify(forgotPasswordUser, error);
            }
            //clear the callback
            forgotPasswordCallback = null;
        }
    };

    public VoyoCallback<VoyoUser, VoyoError> forgotPasswordCallback;

    public boolean forgotPasswordStepOne(String username, VoyoCallback<VoyoUser, VoyoError> callback) {
        if(callback == null || username == null) {
            throw new NullPointerException("Don't call forgotPasswordStepOne with a null username or callback");
        }
        // Stored before sending, so a reply cannot arrive before the callback is set.
        forgotPasswordCallback = callback;
        return api.sendRequest(forgotPasswordStepOneMessage(username), forgotPasswordErrorCallback, 10000);
    }

    /**
     * Null arguments throw at once; otherwise the step-two message is sent with a 10000 timeout
     * and the result goes to the caller's callback.
     */
    public boolean forgotPasswordStepTwo(String contactInfo, boolean isPhoneNumber, VoyoErrorCallback callback) {
        if(callback == null || contactInfo == null) {
            throw new NullPointerException("Don't call forgotPasswordStepTwo with a null contactInfo or callback");
        }
        return api.sendRequest(forgotPasswordStepTwoMessage(contactInfo, isPhoneNumber), callback, 10000);
    }

    /**
     * Any null argument throws before a message is built.
     */
    public boolean forgotPasswordStepThree(String code, String newPassword, String username, VoyoErrorCallback callback) {
        if( callback  == null  || code == null   || newPassword == null || username == null) {
            throw new NullPointerException("Don't call forgotPasswordStepThree with any null parameters");
        }
        return api.sendRequest(forgotPasswordStepThreeMessage(code, newPassword, username), callback, 10000);
    }

    //Door Commands
    public boolean cellularTrunkCommand(int obdSerial, VoyoErrorCallback errorCallback){
        // Each command method passes its own code to sendDoorCommand: unlock 0, lock 1, trunk 2,
        // clear codes 16, mobilize 32 and immobilize 33.
        return sendDoorCommand(2, obdSerial, errorCallback);
    }

    public boolean cellularUnlockCommand(int obdSerial, VoyoErrorCallback errorCallback){
        return sendDoorCommand(0, obdSerial, errorCallback);
    }

    public boolean cellularLockCommand(int obdSerial, VoyoErrorCallback errorCallback){
        return sendDoorCommand(1, obdSerial, errorCallback);
    }

    public boolean cellularClearCodes(int obdSerial, VoyoErrorCallback errorCallback){
        return sendDoorCommand(16, obdSerial, errorCallback);
    }

    public boolean cellularImmobilizeCommand(int obdSerial, VoyoErrorCallback errorCallback){
        return sendDoorCommand(33, obdSerial, errorCallback);
    }

    public boolean cellularMobilizeCommand(int obdSerial, VoyoErrorCallback errorCallback){
        return sendDoorCommand(32, obdSerial, errorCallback);
    }

    /**
     * Header layout: value 0 is where the strings start, values 1 to 5 are the lengths of last
     * name, first name, email, phone and username, values 6 to 13 a long, and 14 to 17, 18 to 21
     * and 22 to 25 the account, image and terms IDs.
     */
    public final void parseUserAccountInfo(ArrayList<Integer> message) {
        //First value is the offset of the strings, followed by the string lengths
        int index = message.get(0);
        int l_nameLen = message.get(1);
        int f_nameLen = message.get(2);
        int emailLen = message.get(3);
        int phoneLen = message.get(4);
        int usernameLen = message.get(5);
        // The long is read and its value discarded, so the IDs that follow are read from fixed
        // offsets.
        ParseHelper.multLong(6, 8, message); //member-since timestamp, not used
        int accountID = ParseHelper.multInt(14, 4, message);
        int imageID = ParseHelper.multInt(18, 4, message);
        int termsID= ParseHelper.multInt(22, 4, message);
        MyLog.v(TAG, "terms_id from parseuseraccountinfo is " + termsID);
        // Strings are read in header order, each starting where the previous ended. With string
        // start 26 and lengths 3, 4, 5, 6 and 7, the username starts at 26 + 18 = 44.
        String l_name = ParseHelper.multChar(index, l_nameLen, message);
        index += l_nameLen;
        String f_name = ParseHelper.multChar(index, f_nameLen, message);
        index += f_nameLen;
        String email = ParseHelper.multChar(index, emailLen, message);
        index += emailLen;
        String phone = ParseHelper.multChar(index, phoneLen, message);
        index += phoneLen;
        String username = ParseHelper.multChar(index, usernameLen, message);

        //Create new instance so as not to mess up our current state
        VoyoUserAccount accountInfo = new VoyoUserAccount(UserAccountsManager.this, username, f_name, l_name, email, phone, null, accountID, imageID, termsID);

        // Self info is merged into the live account and stored through its visitor; info for any
        // other account is stored only through the temporary instance.
        boolean isSelf = accountID == userAccount.getId();

        if(isSelf) {
            userAccount.receivedAccountInfo(accountInfo);
        }

        //Use the instance in localState if self user account info, or instance just created if other account
        database.store(isSelf ? userAccount.accountVisitor : accountInfo.accountVisitor);

    }

    public final void parseUserRequests(ArrayList<Integer> message) {
        MyLog.d(TAG, "Got userRequests message: " + message);

        int index = 0;
        // The first value is read and skipped, so the timestamp starts at value 1.
        message.get(index++);
        int timestamp = ParseHelper.multInt(index, 4, message);
        index += 4;
        int accessCount = message.get(index++);
        int accessGrantCount = message.get(index++);

        // A message with no entries of either kind changes neither the database nor the account.
        if(accessCount == 0 && accessGrantCount == 0) {
            return;
        }

        ArrayList<UserRequest> requestList = new ArrayList<>(accessCount + accessGrantCount);
        // Access requests take 8 values each: device serial and admin ID. With one request of each
        // kind, the access request starts at 7 and the grant at 15.
        for(int i = 0; i < accessCount; i++) {
            //Receive a request to access a device
            int deviceSerial = ParseHelper.multInt(index, 4, message);
            index += 4;
            int adminID = ParseHelper.multInt(index, 4, message);
            index += 4;
            requestList.add(new UserRequest(timestamp, deviceSerial, RequestType.REQUEST_ACCESS, adminID, 0, null));
        }
        // Grants take 13 values each: serial, owner and vehicle ID, then one permission value.
        // Every request in the message shares the header timestamp.
        for(int i = 0; i < accessGrantCount; i++) {
            //Receive notice - permission was granted to a new device
            int deviceSerial = ParseHelper.multInt(index, 4, message);
            index += 4;
            int deviceOwner = ParseHelper.multInt(index, 4, message);
            index += 4;
            int vehicleID = ParseHelper.multInt(index, 4, message);
            index += 4;
            int currentPermission = message.get(index++);
            Permission permission;
            // Value 1 maps to ADMIN and 2 to USER; any other value goes through
            // Permission.fromInt.
            if (currentPermission == 1) {
                permission = Permission.ADMIN;
            } else if (currentPermission == 2) {
                permission = Permission.USER;
            } else {
                permission = Permission.fromInt(currentPermission);
            }

            requestList.add(new UserRequest(timestamp, deviceSerial, RequestType.GRANT_ACCESS, deviceOwner, vehicleID, permission));
        }

        // Every request is stored before the whole list is added to the account.
        for(UserRequest request : requestList) {
            database.store(request.requestListener);
        }

        MyLog.v(TAG, "calling addRequests from parseRequestsMessage");
        userAccount.addRequests(requestList);
    }

    /**
     * Remove the target user from the target device.
     * Called when the server confirms the permission change.
     */
    public final void applyPendingPermissionChange() {
        // Returns quietly when nothing is pending, so a confirmed permission change that was not a
        // removal has no effect here.
        if(targetUser == null || targetDevice == null) {
            return;
        }
        targetDevice.getUserControls().revokePermission(targetUser);

        //Remove device login from userAccount
        if(targetUser.getId() == userAccount.getId()) {
            //We are disconnecting this device
            if(targetDevice.isObdConnected()) {
                // When the logged-in user removes themself, the device's OBD link is closed if it
                // is connected, then the device leaves the account's linked devices.
                targetDevice.getObdDevice().disconnect(true);
            }
            userAccount.removeLinkedDevice(targetDevice);
        }

        // The pending pair is cleared after applying it, so the same removal is never applied
        // twice.
        targetUser = null;
        targetDevice = null;

    }

    /**
     * Build a raw forgotUsername message.
     */
    public final ServerMessage forgotUsernameMessage(String contactInfo, boolean isPhoneNumber) {
        ServerMessage sm = new ServerMessage();

        // Layout: the phone-number flag, the contact length, the contact characters, then the
        // escape marker. Step two below uses the same layout with its own marker.
        sm.appendMessageArray(isPhoneNumber);
        sm.appendMessageArray(contactInfo.length());
        sm.appendMultiple(contactInfo);

        sm.addEscapeValue(144, 44);
        return sm;
    }

    /**
     * Layout: the username length, its characters, then the escape marker.
     */
    public final ServerMessage forgotPasswordStepOneMessage(String username) {
        ServerMessage sm = new ServerMessage();

        sm.appendMessageArray(username.length());

        sm.appendMultiple(username);
        sm.addEscapeValue(144, 45);
        return sm;
    }

    public final ServerMessage forgotPasswordStepTwoMessage(String contactInfo, boolean isPhoneNumber) {
        ServerMessage sm = new ServerMessage();

        sm.appendMessageArray(isPhoneNumber);
        sm.appendMessageArray(contactInfo.length());

        sm.appendMultiple(contactInfo);
        sm.addEscapeValue(144, 46);
        return sm;
    }

    /**
     * The newPassword and username lengths come first, then the characters of code, newPassword
     * and username in that order, then the marker.
     */
    public final ServerMessage forgotPasswordStepThreeMessage(String code, String newPassword, String username) {
        ServerMessage sm = new ServerMessage();

        sm.appendMessageArray(newPassword.length());
        sm.appendMessageArray(username.length());

        sm.appendMultiple(code);
        sm.appendMultiple(newPassword);
        sm.appendMultiple(username);
        sm.addEscapeValue(144, 47);
        return sm;
    }

    /**
     * Rejects serials missing from the device cache with INVALID_OBD_SERIAL and devices without a
     * cell connection with NO_DEVICE_CONNECTION. Otherwise the serial is split into four integers,
     * followed by the command code and marker.
     */
    public final boolean sendDoorCommand(int command, int obdSerial, VoyoErrorCallback errorCallback){

        VoyoDevice device = VoyoDevice.getDevice(obdSerial);
        if(device == null){
            errorCallback.onNotify(VoyoError.INVALID_OBD_SERIAL);
            return false;
        }

        if(!device.isCellConnected()){
            errorCallback.onNotify(VoyoError.NO_DEVICE_CONNECTION);
            return false;
        }

        ServerMessage sm = new ServerMessage();
        sm.appendMultiple(sm.longToFourIntegers(obdSerial));
        sm.appendMessageArray(command);
        sm.addEscapeValue(144, 53);

        boolean success = api.sendRequestDefault(sm, errorCallback);

        // Local door state changes as soon as the request is sent, before any server answer. Lock
        // sets the lock state to true, unlock sets it to false and trunk resets the trunk state;
        // the other codes change nothing locally.
        if(success) {
            //Success - reset stored trunk or lock state
            if(command == 2) {
                device.getDoorControls().resetTrunkState();
                MyLog.v(TAG, "OBDData reset trunk");
            }
            else if(command == 1) {
                device.getDoorControls().updateLockState(true);
                MyLog.v(TAG, "OBDData reset lock");
            }
            else if(command == 0) {
                device.getDoorControls().updateLockState(false);
                MyLog.v(TAG, "OBDData reset unlock");
            }
            return true;
        }
        return false;
    }

    public static String getVoyoFAQ(){
        return "https://www.driveapp.example/faq/";
    }

    public static String getBuyVoyo(){
        return "https://www.driveapp.example/order/";
    }

    public static String getVoyoEmail() {return "support@driveapp.example";}

    public static String getTourTheApp() {return "https://www.driveapp.example/#apptour";}
}
