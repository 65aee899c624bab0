package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.HashSet;
import galsavan.voyolibrary.Enumerations.PrivacySetting;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.VoyoDevice;
import galsavan.voyolibrary.VoyoTerms;
import galsavan.voyolibrary.VoyoUser;
import galsavan.voyolibrary.VoyoUserAccount;

public class DeviceDatabase extends SQLiteOpenHelper {

    public static final String TAG = DeviceDatabase.class.getSimpleName();

    public final byte[] keyBytes;
    public final File databaseFile;

    public HashSet<Long> pendingIds = new HashSet<>();

    //Statements for common commands
    public SQLiteStatement insertUpdateTime, accountStatement, deviceInfoStatement;
    public SQLiteStatement userAlertStatement, alertStatement2, controlPanelStatement;
    public SQLiteStatement controllerStatement, insertDeviceInfo, deleteDeviceInfo;
    public SQLiteStatement deleteStatement;

    public void updateLastDevice(VoyoUser user) {
        if(user == null) return;
        try {
            long userId = user.getId();
            long lastDeviceId = user.getLastDeviceId();
            long lastTripId = user.getLastTripId();
            SQLiteDatabase database;
            // The lazy compile runs under the instance lock so that two threads cannot both see
            // null and compile the shared statement twice. The binding and execution below happen
            // outside the lock.
            synchronized (DeviceDatabase.this) {
                database = this.getWritableDatabase();
                if (insertDeviceInfo == null) {
                    String sql = updateSql("AccountInfo", "id", new String[]{"last_device", "last_trip_id"});
                    insertDeviceInfo = database.compileStatement(sql);
                }
            }

            // Bind positions follow the column array order, with the id key last, so reordering
            // the array passed to updateSql means reordering these binds.
            insertDeviceInfo.bindLong(1, lastDeviceId);
            insertDeviceInfo.bindLong(2, lastTripId);
            insertDeviceInfo.bindLong(3, userId);
            final int count = insertDeviceInfo.executeUpdateDelete();
            // The statement is cached and reused, so its bindings are cleared to keep stale values
            // from carrying into the next call.
            insertDeviceInfo.clearBindings();
            // A zero count means no AccountInfo row has this id. No row is inserted here, so the
            // user row must already exist.
            if (count == 0) {
                MyLog.w(TAG, "Failed update last device! UserID=" + userId);
            }
        } catch (SQLException ex) {
            MyLog.w(TAG, "Error Storing User Last Device!", ex);
        }
    }

    public void updateLastUser(VoyoDevice device) {
        try {
            long deviceId = device.getDeviceSerialNumber();
            long lastUserId = device.getLastUserId();
            long lastTripId = device.getLastTripId();
            SQLiteDatabase database;
            // This guards the lazy compile of the shared cached statement in the same way as
            // updateLastDevice.
            synchronized (this) {
                database = this.getWritableDatabase();
                if (deleteDeviceInfo == null) {
                    String sql = updateSql("DeviceInfo", "obd_serial",
                            new String[]{"last_user_id", "last_trip_id"});
                    deleteDeviceInfo = database.compileStatement(sql);
                }
            }

            // The order is the two new values first, then obd_serial as the key, matching the
            // column array given to updateSql above.
            deleteDeviceInfo.bindLong(1, lastUserId);
            deleteDeviceInfo.bindLong(2, lastTripId);
            deleteDeviceInfo.bindLong(3, deviceId);
            final int count = deleteDeviceInfo.executeUpdateDelete();
            deleteDeviceInfo.clearBindings();
            // A zero count means no DeviceInfo row has this serial, and nothing is created in that
            // case.
            if (count == 0)
                MyLog.w(TAG, "Failed update last user! " + device + " user " + lastUserId);
        } catch (SQLException ex) {
            MyLog.w(TAG, "Error Storing Last User!", ex);
        }
    }

    /**
     * This always returns a settings object. If no row is found or the query fails, the result is
     * a fresh DeviceSettings for the id with its constructor defaults.
     */
    public DeviceSettings getDeviceSettings(int deviceId) {
        final DeviceSettings settings = new DeviceSettings(deviceId);
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            String[] columns = {
                    "auto_key_allowed", "key_driver_door",
                    "lock_unlock", "immobilizer",
                    "schedueled_immobilizer", "stop_park",
                    "start_stop", "proximity_mobilize",
                    "privacy_setting", "auto_stop_time"
            };
            String selection = "obd_serial = ?";
            String[] selectionArgs = {String.valueOf(deviceId)};
            Cursor cursor = database.query("DeviceSettings", columns, selection, selectionArgs,
                    null, null, null);
            // Only the first matching row is read. Flags are stored as integers, and any positive
            // value reads as true.
            if (cursor.moveToNext()) {
                settings.setAutoKeyAllowed(cursor.getInt(cursor.getColumnIndexOrThrow("auto_key_allowed")) > 0);
                settings.setKeyDriverDoor(cursor.getInt(cursor.getColumnIndexOrThrow("key_driver_door")) > 0);
                settings.setLockUnlockEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("lock_unlock")) > 0);
                settings.setImmobilizerEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("immobilizer")) > 0);
                // The column name is spelled this way in the table and must match it exactly.
                settings.setScheduledImmobilizerEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("schedueled_immobilizer")) > 0);
                settings.setStopAtPark(cursor.getInt(cursor.getColumnIndexOrThrow("stop_park")) > 0);
                settings.setStartStop(cursor.getInt(cursor.getColumnIndexOrThrow("start_stop")) > 0);
                settings.setProximityMobilize(cursor.getInt(cursor.getColumnIndexOrThrow("proximity_mobilize")) > 0);
                settings.setPrivacy(PrivacySetting.fromID(cursor.getInt(cursor.getColumnIndexOrThrow("privacy_setting"))));
                settings.setAutoStopTime(cursor.getInt(cursor.getColumnIndexOrThrow("auto_stop_time")));
            } else {
                MyLog.d(TAG, "getDeviceSettings: No settings found for OBD " + deviceId);
            }
            cursor.close();
        } catch (SQLException ex) {
            MyLog.w(TAG, "getDeviceSettings: database error", ex);
        }
        return settings;
    }

    public void storeDeviceSettings(DeviceSettings settings) {
        final String function = "storeDeviceSettings";
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            // A null argument is ignored silently, but a writable database is still opened first.
            if (settings != null) {
                int obdSerial = settings.getObdSerial();
                ContentValues values = new ContentValues();
                values.put("obd_serial", obdSerial);
                values.put("auto_key_allowed", settings.getAutoKeyAllowed());
                values.put("key_driver_door", settings.getKeyDriverDoor());
                values.put("lock_unlock", settings.getLockUnlockEnabled());
                values.put("immobilizer", settings.getImmobilizerEnabled());
                values.put("schedueled_immobilizer", settings.getScheduledImmobilizerEnabled());
                values.put("stop_park", settings.getStopAtPark());
                values.put("start_stop", settings.getStartStop());
                values.put("proximity_mobilize", settings.getProximityMobilize());
                values.put("privacy_setting", settings.getPrivacy().getID());
                values.put("auto_stop_time", settings.getAutoStopTime());
                MyLog.v(TAG, function + "  : autoKeyAllowed is " + settings.getAutoKeyAllowed());
                MyLog.v(TAG, function + "  : lockUnlock is " + settings.getLockUnlockEnabled());

                // CONFLICT_REPLACE overwrites any existing row that collides on a unique key,
                // presumably obd_serial, so this call acts as an upsert rather than adding
                // duplicates.
                long id = database.insertWithOnConflict("DeviceSettings", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                // insertWithOnConflict returns -1 on failure instead of throwing, so the failure
                // is only logged.
                if (id < 0) MyLog.w(TAG, "Storing obd " + settings.getObdSerial() + " settings failed");
            }
        } catch (SQLException ex) {
            MyLog.w(TAG, "Error Storing Device Settings!", ex);
        }
    }


    public boolean[] getControlPanelSettings(int obdSerial) {
        MyLog.v(TAG, "GET CONTROL PANEL SETTINGS CALLED!");
        // The defaults are auto key on, auto trunk on, and both keyless options off. These values
        // are returned when no row exists or the query fails.
        boolean[] settings = {true, true, false, false};
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] columns = {
                    "cp_auto_key", "cp_auto_trunk",
                    "keyless_entry_available", "keyless_trunk_available"
            };
            String selection = "obd_serial = ?";
            String[] selectionArgs = {String.valueOf(obdSerial)};
            Cursor query = db.query("ControlPanelSettings", columns, selection, selectionArgs, null, null, null);
            // The array indices 0 to 3 match the panelOption numbers used by
            // storeControlPanelSetting.
            if (query.moveToNext()) {
                settings[0] = query.getInt(query.getColumnIndexOrThrow("cp_auto_key")) > 0;
                settings[1] = query.getInt(query.getColumnIndexOrThrow("cp_auto_trunk")) > 0;
                settings[2] = query.getInt(query.getColumnIndexOrThrow("keyless_entry_available")) > 0;
                settings[3] = query.getInt(query.getColumnIndexOrThrow("keyless_trunk_available")) > 0;
                MyLog.v(TAG, "Got Control Panel options: " + settings[0] + " and " + settings[1]);
            } else {
                MyLog.d(TAG, "getControlPanelSettings: No settings found for OBD " + obdSerial);
                // This is the first read for this serial, so a row holding the same defaults as
                // the array is written. Later updates can then find a row to change.
                ContentValues values = new ContentValues();
                values.put("obd_serial", obdSerial);
                values.put("cp_auto_key", 1);
                values.put("cp_auto_trunk", 1);
                values.put("keyless_entry_available", 0);
                values.put("keyless_trunk_available", 0);
                // insertOrThrow raises SQLException on a constraint failure, and the catch below
                // only logs it. The defaults are still returned.
                db.insertOrThrow("ControlPanelSettings", null, values);
            }

            query.close();
        } catch (SQLException ex) {
            MyLog.w(TAG, "getControlPanelSettings: database error", ex);
        }

        return settings;
    }

    public void storeControlPanelSetting(int obdSerial, int panelOption, boolean isAlternate) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            String opt1;
            // panelOption selects the column using the same 0 to 3 numbering as the array from
            // getControlPanelSettings. Any other value returns without writing.
            switch (panelOption) {
                case 0:
                    opt1 = "cp_auto_key";
                    break;
                case 1:
                    opt1 = "cp_auto_trunk";
                    break;
                case 2:
                    opt1 = "keyless_entry_available";
                    break;
                case 3:
                    opt1 = "keyless_trunk_available";
                    break;
                default:
                    MyLog.v(TAG, "wtf attempting to store invalid control panel setting " + panelOption);
                    return;
            }
            // A boolean put into ContentValues is stored as 1 or 0 by SQLite.
            values.put(opt1, isAlternate);
            String[] selectionArgs = {String.valueOf(obdSerial)};

            int updated = database.update("ControlPanelSettings", values, "obd_serial LIKE ?", selectionArgs);
            // When no row was updated, a new row is inserted with the serial and the chosen
            // column. Columns not given take whatever defaults the table defines.
            if (updated == 0) {
                MyLog.w(TAG, "Updating obd " + obdSerial + " control panel settings failed");
                values.put("obd_serial", obdSerial);
                switch (panelOption) {
                    case 0:
                        opt1 = "cp_auto_key";
                        values.put(opt1, (isAlternate ? 1 : 0));
                        break;
                    case 1:
                        opt1 = "cp_auto_trunk";
                        values.put(opt1, (isAlternate ? 1 : 0));
                        break;
                    case 2:
                        opt1 = "keyless_entry_available";
                        values.put(opt1, (isAlternate ? 1 : 0));
                        break;
                    case 3:
                        opt1 = "keyless_trunk_available";
                        values.put(opt1, (isAlternate ? 1 : 0));
                        break;
                    default:
                        MyLog.v(TAG, "wtf attempting to store invalid control panel setting " + panelOption);
                        return;
                }
                database.insertOrThrow("ControlPanelSettings", null, values);
            }

        } catch (SQLException ex) {
            MyLog.w(TAG, "Error Updating Device Control Panel Settings!", ex);
        }
    }

    //Voyo Terms
    public void loadTerms(VoyoTerms terms) {
        try {
            int id;
            String termsText;
            SQLiteDatabase database = getReadableDatabase();
            String[] columns = {"id", "terms"};
            Cursor query = database.query("VoyoTermsOld", columns, null, null, null, null, null);
            if (query.moveToNext()) {
                id = query.getInt(query.getColumnIndexOrThrow("id"));
                termsText = query.getString(query.getColumnIndexOrThrow("terms"));
                MyLog.d(TAG, "Found terms ID " + id + " with terms " + (termsText != null ? termsText : "(null)") + " in database");
                // Null or empty text is not passed to terms.update, so the terms object keeps its
                // current state.
                if (termsText != null && !termsText.isEmpty())
                    terms.update(id, termsText, true);
            } else {
                MyLog.d(TAG, "No VoyoTerms stored in database");
            }
            query.close();
        } catch (SQLException ex) {
            MyLog.w(TAG, "Error Retrieving VoyoTerms!", ex);
        }

    }

    public void storeTerms(VoyoTerms terms) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            // Terms with no id or a non-positive id are not stored, and in that case the existing
            // row is left untouched.
            if (terms == null || terms.getID() <= 0) {
                MyLog.w(TAG, "Can't storeTerms with VoyoTerms class");
                return;
            }
            // The table holds at most one terms entry, so all rows are cleared before the new one
            // is inserted.
            database.delete("VoyoTermsOld", null, null);

            ContentValues values = new ContentValues();
            values.put("id", terms.getID());
            values.put("terms", terms.getTerms());
            database.insertOrThrow("VoyoTermsOld", null, values);

        } catch (SQLException ex) {
            MyLog.w(TAG, "Error Saving VoyoTerms!", ex);
        }
    }

    // Stored login: user ID and auth token
    public class AuthToken {
        public int index;
        public String label;

        public AuthToken() {}
    }

    /**
     * This returns false only when there is no stored token or a database error occurs. Both paths
     * below, a found row or a session restore from the token, return true.
     */
    public boolean loadUserAccount(VoyoUserAccount account) {
        try {
            // The token gives the account id and auth label. The AccountInfo row is then looked up
            // by that id.
            AuthToken token = getAuthToken();
            if(token == null) return false;
            SQLiteDatabase database = this.getReadableDatabase();
            String[] columns = {
                    "username", "image_id", "terms_id", "first_name",
                    "last_name", "email", "phone_number"
            };
            String selection = "id = ?";
            String[] selectionArgs = {String.valueOf(token.index)};
            Cursor query = database.query("AccountInfo", columns, selection, selectionArgs,
                    null, null, null);
            if (query.moveToNext()) {
                int id = token.index;
                int imageId = query.getInt(query.getColumnIndexOrThrow("image_id"));
                int termsAccepted = query.getInt(query.getColumnIndexOrThrow("terms_id"));
                String username = query.getString(query.getColumnIndexOrThrow("username"));
                String authToken = token.label;
                String firstName = query.getString(query.getColumnIndexOrThrow("first_name"));
                String lastName = query.getString(query.getColumnIndexOrThrow("last_name"));
                String email = query.getString(query.getColumnIndexOrThrow("email"));
                String phone = query.getString(query.getColumnIndexOrThrow("phone_number"));

                // login runs before the loaders below, which fill the account's settings, links,
                // devices, requests and contacts by the same id.
                account.login(username, firstName, lastName, email, phone, authToken, id, imageId, termsAccepted);
                loadUserSettings(account.settings);
                loadLinkedUsers(id);
                account.receivedLinkedDevices(getUserDevices(id));
                account.addRequests(getUserRequests(id));
                loadDevices(id);
                account.setEmergencyContacts(getEmergencyContacts(id));

            } else {
                MyLog.i(TAG, "No user account info with ID " + token.index + ". Will attempt login with auth token.");
                // Without a local account row, only the token label and index are handed on, so
                // the session can be restored remotely.
                account.restoreSession(token.label, token.index);
            }

            // Only the first row is used. Any further rows matching the id are just logged.
            while (query.moveToNext()) {
                String username = query.getString(query.getColumnIndexOrThrow("username"));
                MyLog.w(TAG, "More users logged in! Next one is " + username);
            }
            query.close();
            return true;
        } catch (SQLException ex) {
            MyLog.w(TAG, "getUserAccount database error", ex);
        }
        return false;
    }

    //Convenience
    public String getUsername(int userId) {
        // This returns null when no row matches or the query fails.
        String name = null;
        try {
            SQLiteDatabase database = this.getReadableDatabase();

            String[] cols = {"username"};
            String selection = "id = ?";
            String[] args = {String.valueOf(userId)};
            Cursor cursor = database.query("AccountInfo", cols, selection, args, null, null, null);
            if (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndexOrThrow("username"));
            }
            cursor.close();
        } catch (SQLException ex) {
            MyLog.w(TAG, "Error retrieving username for ID!", ex);
        }
        return name;
    }

    //Account
    public void storeUserAccount(VoyoUserAccount account) {
        if(account == null) return;
        MyLog.v(TAG, "storeUserAccount: " + account);
        try {
            SQLiteDatabase database = getWritableDatabase();
            String name = account.getName();
            ContentValues values = new ContentValues();

            final int id = account.getId();
            values.put("id", id);
            values.put("username", name);
            // The image_id column is filled from getUserType. loadUserAccount reads it back as
            // imageId.
            values.put("image_id", account.getUserType());
            values.put("terms_id", account.getTermsAccepted());
            values.put("first_name", account.getFirstName());
            values.put("last_name", account.getLastName());
            values.put("email", account.getEmail());
            values.put("phone_number", account.getPhoneNumber());

            logValues(values);

            // A row is matched either by id or by username. With LIKE, a username containing % or
            // _ can match other names as a pattern. If the name is null, the query argument is
            // null.
            String selection = "id = ? OR username LIKE ?";
            String[] selectionArgs = {
                    String.valueOf(id),
                    name
            };
            // Update comes first, then insert only when nothing matched, so an existing account
            // row is never duplicated. If several rows match, all of them receive these values,
            // including the id.
            int updated = database.update("AccountInfo", values, selection, selectionArgs);
            if (updated == 0) database.insertOrThrow("AccountInfo", null, values);
        } catch (SQLException ex) {
            MyLog.w(TAG, "Error Storing User Account Info!", ex);
        }
    }

}
