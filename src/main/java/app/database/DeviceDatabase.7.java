package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.HashSet;

/**
 * SQLite helper holding the schema for device, account, trip, alert, vehicle and scan data. Each
 * table is created by name through createTable, so callers name tables as strings rather than
 * running DDL themselves.
 */
public class DeviceDatabase extends SQLiteOpenHelper {
    public final File databaseFile;
    public HashSet<Long> ids = new HashSet<>();
    public SQLiteStatement deleteStatement;

    public class AuthToken {
        public int index;
        public String label;

        public AuthToken() {}
    }

    public final void createTable(SQLiteDatabase db, String table)
    {
        // Stays -1 when the name matches no case below, and -1 has no case in the second switch.
        // An unknown or misspelled table name therefore creates nothing and raises no error.
        int tableIndex = -1;

        // Matching is exact and case-sensitive, since switch on a String compares with equals.
        // "trips" or "Trips " falls through to -1. A null table name throws NullPointerException
        // here, before any SQL runs.
        switch (table)
        {
            case "DeviceInfo":
                tableIndex = 0;
                break;
            case "DeviceUsers":
                tableIndex = 1;
                break;
            case "DeviceSettings":
                tableIndex = 2;
                break;
            case "ControlPanelSettings":
                tableIndex = 3;
                break;
            case "AccountInfo":
                tableIndex = 4;
                break;
            case "UserSettings":
                tableIndex = 5;
                break;
            case "VoyoTermsOld":
                tableIndex = 6;
                break;
            case "UserRequests":
                tableIndex = 7;
                break;
            case "Trips":
                tableIndex = 8;
                break;
            case "UserTrips":
                tableIndex = 9;
                break;
            case "DeviceTrips":
                tableIndex = 10;
                break;
            case "TripPoints":
                tableIndex = 11;
                break;
            case "Aggregates":
                tableIndex = 12;
                break;
            case "TripToAggregate":
                tableIndex = 13;
                break;
            case "Alerts":
                tableIndex = 14;
                break;
            case "UserAlerts":
                tableIndex = 15;
                break;
            case "AlertToAggregate":
                tableIndex = 16;
                break;
            case "EmergencyContacts":
                tableIndex = 17;
                break;
            case "ContactLinks":
                tableIndex = 18;
                break;
            case "Makes":
                tableIndex = 19;
                break;
            case "Models":
                tableIndex = 20;
                break;
            case "Vehicles":
                tableIndex = 21;
                break;
            case "UpdateTimes":
                tableIndex = 22;
                break;
            case "RawMessages":
                tableIndex = 23;
                break;
            case "AuthTokens":
                tableIndex = 24;
                break;
            case "ScanProVehicle":
                tableIndex = 25;
                break;
            case "ScanProScan":
                tableIndex = 26;
                break;
            case "ScanProDTC":
                tableIndex = 27;
                break;
            case "ScanProController":
                tableIndex = 28;
                break;
            case "ScanToController":
                tableIndex = 29;
                break;
            case "ControllerToDTC":
                tableIndex = 30;
                break;
        }

        // Each case must use the same name that mapped to its index above. Adding a table means
        // adding both a name case and an index case, with the index not already in use.
        switch (tableIndex) {
            case 0:
                // obd_serial is the key that DeviceSettings and ControlPanelSettings reference.
                // Create this table before those when foreign keys are enforced.
                db.execSQL(createTableSql("DeviceInfo",
                        "obd_serial INTEGER PRIMARY KEY",
                        "encryption_key BLOB",
                        "name TEXT",
                        "image_id INTEGER",
                        "registration_key TEXT",
                        "hardware_version TEXT",
                        "firmware_version TEXT",
                        "last_user_id INTEGER",
                        "last_trip_id INTEGER"));
                break;
            case 1:
                // No primary key. Uniqueness of each serial and user pair comes from the table
                // constraint, so inserting the same pair twice fails rather than adding a row.
                db.execSQL(createTableSql("DeviceUsers",
                        "obd_serial INTEGER NOT NULL",
                        "user_id INTEGER NOT NULL",
                        "permission INTEGER",
                        "raw_data_only INTEGER",
                        uniqueConstraintSql("obd_serial", "user_id")));
                break;
            case 2:
                // One settings row per device, since obd_serial is both the primary key and a
                // reference to DeviceInfo.
                db.execSQL(createTableSql("DeviceSettings",
                        "obd_serial INTEGER PRIMARY KEY",
                        "auto_key_allowed INTEGER",
                        "key_driver_door INTEGER",
                        "lock_unlock INTEGER",
                        "immobilizer INTEGER",
                        "schedueled_immobilizer INTEGER",
                        "stop_park INTEGER",
                        "start_stop INTEGER",
                        "auto_stop INTEGER",
                        "proximity_mobilize INTEGER",
                        "privacy_setting INTEGER",
                        "auto_stop_time INTEGER",
                        foreignKeySql("obd_serial", "DeviceInfo", "obd_serial")));
                break;
            case 3:
                // One row per device, keyed the same way as DeviceSettings.
                db.execSQL(createTableSql("ControlPanelSettings",
                        "obd_serial INTEGER PRIMARY KEY",
                        "cp_auto_key INTEGER",
                        "cp_auto_trunk INTEGER",
                        "keyless_entry_available INTEGER",
                        "keyless_trunk_available INTEGER",
                        foreignKeySql("obd_serial", "DeviceInfo", "obd_serial")));
                break;
            case 4:
                // username is UNIQUE, so two accounts cannot share one. Several NULL usernames are
                // still allowed, since SQLite treats NULLs as distinct in unique columns.
                db.execSQL(createTableSql("AccountInfo",
                        "id INTEGER PRIMARY KEY",
                        "username TEXT UNIQUE",
                        "first_name TEXT",
                        "last_name TEXT",
                        "email TEXT",
                        "phone_number TEXT",
                        "image_id INTEGER",
                        "terms_id INTEGER",
                        "last_device INTEGER",
                        "last_trip_id INTEGER"));
                break;
            case 5:
                // Shares its id with AccountInfo through the foreign key, giving at most one
                // settings row per account.
                db.execSQL(createTableSql("UserSettings",
                        "id INTEGER PRIMARY KEY",
                        "auto_key INTEGER",
                        "threshold_notifications INTEGER",
                        "traffic_alerts INTEGER",
                        "awards INTEGER",
                        "my_awards INTEGER",
                        "community_awards INTEGER",
                        "notifications INTEGER",
                        "email_notifications INTEGER",
                        "text_notifications INTEGER",
                        "phone_notifications INTEGER",
                        "accident INTEGER",
                        "vehicle_security INTEGER",
                        "vehicle_diagnostics INTEGER",
                        "driver_behavior INTEGER",
                        "emergency_contact INTEGER",
                        "vehicle_safety INTEGER",
                        "privacy_setting INTEGER",
                        "units INTEGER",
                        "overspeed INTEGER",
                        "roadside INTEGER",
                        foreignKeySql("id", "AccountInfo", "id")));
                break;
            case 6:
                db.execSQL(createTableSql("VoyoTermsOld",
                        "id INTEGER PRIMARY KEY",
                        "terms TEXT"));
                break;
            case 7:
                db.execSQL(createTableSql("UserRequests",
                        "id INTEGER PRIMARY KEY",
                        "user_id INTEGER NOT NULL",
                        "requesting_user INTEGER",
                        "obd_serial INTEGER",
                        "permission INTEGER",
                        "type INTEGER",
                        "status INTEGER"));
                break;
            case 8:
                // Parent of UserTrips, DeviceTrips, TripPoints and TripToAggregate, which all
                // reference Trips.id. Create it before them.
                db.execSQL(createTableSql("Trips",
                        "id INTEGER PRIMARY KEY",
                        "obd_serial INTEGER",

                        "start_time INTEGER",
                        "end_time INTEGER",

                        "duration INTEGER",
                        "distance_driven REAL",
                        "fuel_used REAL",
                        "fuel_economy REAL",
                        "stop_time INTEGER",
                        "idle_time INTEGER",
                        "fuel_saved REAL",
                        "co2_saved REAL",
                        "point_total INTEGER",
                        "valid_gps INTEGER",
                        "start_stop INTEGER",
                        "alert_count INTEGER",
                        "user_id INTEGER"));
                break;
            case 9:
                db.execSQL(createTableSql("UserTrips",
                        "trip_id INTEGER NOT NULL",
                        "user_id INTEGER NOT NULL",
                        "present INTEGER",
                        "permission INTEGER",
                        foreignKeySql("trip_id", "Trips", "id")));
                // The unique index runs as a second statement after the table exists. Together
                // they make each trip and user pair occur once. If the first statement throws, the
                // index is never attempted.
                db.execSQL(createUniqueIndexSql("UserTrips", "user_trips_index", "trip_id", "user_id"));
                break;
            case 10:
                db.execSQL(createTableSql("DeviceTrips",
                        "trip_id INTEGER NOT NULL",
                        "obd_serial INTEGER NOT NULL",
                        foreignKeySql("trip_id", "Trips", "id")));
                // One link row per trip and device pair.
                db.execSQL(createUniqueIndexSql("DeviceTrips", "device_trips_index", "trip_id", "obd_serial"));
                break;
            case 11:
                db.execSQL(createTableSql("TripPoints",
                        "trip_id INTEGER NOT NULL",

                        "gps_time INTEGER",
                        "latitude REAL",
                        "longitude REAL",

                        "point_index INTEGER",
                        "heading INTEGER",

                        foreignKeySql("trip_id", "Trips", "id")));
                // point_index orders points within a trip. The index rejects two points with the
                // same index on one trip.
                db.execSQL(createUniqueIndexSql("TripPoints", "point_trip_id", "trip_id", "point_index"));
                break;
            case 12:
                db.execSQL(createTableSql("Aggregates",
                        "id INTEGER PRIMARY KEY",
                        "user_id INTEGER NOT NULL",
                        "creator INTEGER NOT NULL",
                        "duration INTEGER",
                        "distance_driven REAL",
                        "fuel_used REAL",
                        "fuel_economy REAL",
                        "stop_time INTEGER",
                        "idle_time INTEGER",
                        "fuel_saved REAL",
                        "co2_saved REAL",
                        "start_time INTEGER",
                        "end_time INTEGER",
                        "alert_count INTEGER",
                        "trip_count INTEGER",
                        "agg_type INTEGER NOT NULL",
                        foreignKeySql("user_id", "AccountInfo", "id")));
                // The five-column unique index allows one aggregate per type, user, creator and
                // time window. Another row with the same start and end for the same type, user and
                // creator is rejected. Rows whose indexed columns contain NULL are not caught,
                // because SQLite treats NULLs as distinct.
                db.execSQL(createUniqueIndexSql("Aggregates", "aggregate_search_index",
                        "agg_type",
                        "user_id",
                        "creator",
                        "start_time",
                        "end_time"));
                break;
            case 13:
                db.execSQL(createTableSql("TripToAggregate",
                        "aggregate_id INTEGER NOT NULL",
                        "trip_id INTEGER NOT NULL",

                        "point_index INTEGER",

                        foreignKeySql("trip_id", "Trips", "id"),
                        foreignKeySql("aggregate_id", "Aggregates", "id")));
                // The index name here differs from the one used in AlertToAggregate. Index names
                // share one namespace across the whole database, so a clash would make the second
                // CREATE fail.
                db.execSQL(createUniqueIndexSql("TripToAggregate", "aggregate_id_index", "aggregate_id", "trip_id"));
                break;
            case 14:
                // Alerts has no foreign keys, so obd_serial, vehicle_id and trip_id are not
                // checked against other tables.
                db.execSQL(createTableSql("Alerts",
                        "id INTEGER PRIMARY KEY",
                        "obd_serial INTEGER",
                        "vehicle_id INTEGER",
                        "type INTEGER",
                        "severity INTEGER",
                        "icon INTEGER",

                        "start_time INTEGER",
                        "end_time INTEGER",
                        "latitude REAL",
                        "longitude REAL",
                        "active INTEGER",
                        "trip_id INTEGER",
                        "name TEXT",
                        "message TEXT",
                        "detail TEXT"
                ));
                break;
            case 15:
                db.execSQL(createTableSql("UserAlerts",
                        "alert_id INTEGER NOT NULL",
                        "user_id INTEGER NOT NULL",
                        "present INTEGER",
                        "permission INTEGER",
                        "display INTEGER",
                        "can_view INTEGER",
                        foreignKeySql("alert_id", "Alerts", "id")));
                // One visibility row per alert and user pair.
                db.execSQL(createUniqueIndexSql("UserAlerts", "user_alerts_index", "alert_id", "user_id"));
                break;
            case 16:
                db.execSQL(createTableSql("AlertToAggregate",
                        "aggregate_id INTEGER NOT NULL",
                        "alert_id INTEGER NOT NULL",

                        "point_index INTEGER",

                        foreignKeySql("alert_id", "Alerts", "id"),
                        foreignKeySql("aggregate_id", "Aggregates", "id")));
                db.execSQL(createUniqueIndexSql("AlertToAggregate", "aggregate_id_index2", "aggregate_id", "alert_id"));
                break;
            case 17:
                // id is NOT NULL but neither a key nor unique, so duplicate ids are possible.
                // ContactLinks still names it as a foreign key target.
                db.execSQL(createTableSql("EmergencyContacts",
                        "id INTEGER NOT NULL",
                        "first_name TEXT",
                        "last_name TEXT",
                        "phone_number TEXT",
                        "email TEXT"));
                break;
            case 18:
                // No unique constraint, so the same user and contact pair can be linked more than
                // once.
                db.execSQL(createTableSql("ContactLinks",
                        "user_id INTEGER NOT NULL",
                        "contact_id INTEGER NOT NULL",
                        foreignKeySql("user_id", "AccountInfo", "id"),
                        foreignKeySql("contact_id", "EmergencyContacts", "id")));
                break;
            case 19:
                db.execSQL(createTableSql("Makes",
                        "id INTEGER PRIMARY KEY",
                        "make TEXT"));
                break;
            case 20:
                db.execSQL(createTableSql("Models",
                        "id INTEGER PRIMARY KEY",
                        "model TEXT",
                        "make_id INTEGER NOT NULL"));
                break;
            case 21:
                // A vehicle entry is identified by model and first year. Adding a second row with
                // the same model_id and min_year fails.
                db.execSQL(createTableSql("Vehicles",
                        "id INTEGER NOT NULL",
                        "model_id INTEGER NOT NULL",
                        "min_year INTEGER",
                        "max_year INTEGER",
                        "obd_image_id INTEGER",
                        "fuse_image_id INTEGER",
                        "pre_immobilizer_image_id INTEGER",
                        "post_immobilizer_image_id INTEGER",
                        "pre_sap_image_id INTEGER",
                        "post_sap_image_id INTEGER",
                        "pre_ss_image_id INTEGER",
                        "post_ss_image_id INTEGER",
                        uniqueConstraintSql("model_id", "min_year")));
                break;
            case 22:
                // No constraints at all, so repeated id and user rows accumulate unless callers
                // replace them.
                db.execSQL(createTableSql("UpdateTimes",
                        "id INTEGER",
                        "user_id INTEGER",
                        "time INTEGER"));
                break;
            case 23:
                db.execSQL(createTableSql("RawMessages",
                        "id INTEGER NOT NULL",
                        "message BLOB NOT NULL"));
                break;
            case 24:
                // At most one token per account, since user_id is the primary key.
                db.execSQL(createTableSql("AuthTokens",
                        "user_id INTEGER PRIMARY KEY",
                        "auth_token TEXT",
                        foreignKeySql("user_id", "AccountInfo", "id")));
                break;
            case 25:
                // The ScanPro tables use AUTOINCREMENT, so row ids are never reused after deletes,
                // unlike the plain INTEGER PRIMARY KEY tables above. SQLite records the counters
                // in sqlite_sequence.
                db.execSQL(createTableSql("ScanProVehicle",
                        "id INTEGER PRIMARY KEY AUTOINCREMENT",
                        "make TEXT",
                        "model TEXT",
                        "odometer REAL",
                        "obd_serial INTEGER",
                        "vin TEXT",
                        "year INTEGER"));
                break;
            case 26:
                // vehicle_id references ScanProVehicle, so that table must exist first.
                db.execSQL(createTableSql("ScanProScan",
                        "id INTEGER PRIMARY KEY AUTOINCREMENT",
                        "time INTEGER",
                        "total_codes INTEGER",
                        "total_controllers INTEGER",
                        "creator INTEGER",
                        "vehicle_id INTEGER",
                        foreignKeySql("vehicle_id", "ScanProVehicle", "id")));
                break;
            case 27:
                db.execSQL(createTableSql("ScanProDTC",
                        "id INTEGER PRIMARY KEY AUTOINCREMENT",
                        "active INTEGER",
                        "end_time INTEGER",
                        "history INTEGER",
                        "light INTEGER",
                        "long_description TEXT",
                        "name TEXT",
                        "number INTEGER",
                        "pending INTEGER",
                        "response TEXT",
                        "severity INTEGER",
                        "short_description TEXT",
                        "start_time INTEGER",
                        "symptom INTEGER",
                        "dtc_id INTEGER"));
                break;
            case 28:
                db.execSQL(createTableSql("ScanProController",
                        "id INTEGER PRIMARY KEY AUTOINCREMENT",
                        "address INTEGER",
                        "bus TEXT",
                        "name TEXT",
                        "request_id INTEGER",
                        "response TEXT",
                        "show INTEGER"));
                break;
            case 29:
                // Join table with no unique index, so the same scan and controller pair may
                // repeat.
                db.execSQL(createTableSql("ScanToController",
                        "scan_id INTEGER",
                        "controller_id INTEGER",
                        foreignKeySql("scan_id", "ScanProScan", "id"),
                        foreignKeySql("controller_id", "ScanProController", "id")));
                break;
            case 30:
                // scan_id carries no foreign key here, unlike controller_id and dtc_id.
                db.execSQL(createTableSql("ControllerToDTC",
                        "scan_id INTEGER",
                        "controller_id INTEGER",
                        "dtc_id INTEGER",
                        foreignKeySql("controller_id", "ScanProController", "id"),
                        foreignKeySql("dtc_id", "ScanProDTC", "id")));
                break;
        }
    }

}
