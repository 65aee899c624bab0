package app.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import galsavan.voyolibrary.DiagnosticController;
import galsavan.voyolibrary.DiagnosticInfo;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.VoyoScanPro;

public class DeviceDatabase extends SQLiteOpenHelper {
	// Logging and debugging
	public static final String TAG = DeviceDatabase.class.getSimpleName();

	// Database table identifiers
	private static final String SCAN_PRO_CONTROLLER = "ScanProController";
	private static final String CONTROLLER_TO_DTC = "ControllerToDTC";
	private static final String SCAN_PRO_DTC = "ScanProDTC";
	private static final String SCAN_TO_CONTROLLER = "ScanToController";
	private static final String SCAN_PRO_SCAN = "ScanProScan";
	private static final String SCAN_PRO_VEHICLE = "ScanProVehicle";


	// Database requests column identifiers
	private final static String CONTROLLER_BUS = "bus";
	private final static String CONTROLLER_NAME = "name";
	private final static String CONTROLLER_REQUEST_ID = "request_id";
	private final static String CONTROLLER_RESPONSE = "response";
	private final static String CONTROLLER_SHOW = "show";
	private final static String CONTROLLER_ADDRESS = "address";
	private final static String DTC_HISTORY = "history";
	private final static String DTC_NUMBER  = "number";
	private final static String DTC_SYMPON  = "symptom";
	private final static String DTC_ACTIVE  = "active";
	private final static String DTC_PENDING = "pending";
	private final static String DTC_RESPONSE = "response";
	private final static String DTC_START = "start_time";
	private final static String DTC_END = "end_time";
	private final static String DTC_NAME = "name";
	private final static String TABLE_ID = "id";
	private final static String SCAN_TIME = "time";
	private final static String TOTAL_CODES = "total_codes";
	private final static String TOTAL_CONTROLLERS = "total_controllers";
	private final static String VIN = "vin";
	private final static String MAKE = "make";
	private final static String YEAR = "year";
	private final static String MODEL = "model";
	private final static String ODO = "odometer";
	private final static String OBD_SERIAL = "obd_serial";
	private final static String DTC_ID = "dtc_id";
	private final static String CREATOR = "creator";
	private final static String LIGHT = "light";
	private final static String LONG_DESC = "long_description";
	private final static String SCAN_ID = "scan_id";
	private final static String CONTROLLER_ID = "controller_id";
	private final static String VEHICLE_ID = "vehicle_id";
	private final static String DTC_SEVERITY   = "severity";
	private final static String DTC_SHORT  = "short_description";

	public final File databaseFile;
	public HashSet<Long> idSet = new HashSet<>();
	public final byte[] dataBytes;

	// Compiled statements, created lazily and reused
	public SQLiteStatement cachedStatement;
	public SQLiteStatement batchStatement;
	public SQLiteStatement sharedStatement;
	public SQLiteStatement reusableStatement;
	public SQLiteStatement compiledStatement;
	public SQLiteStatement insertUserAlert;
	public SQLiteStatement insertUserTrip;
	public SQLiteStatement controllerInsertStatement;
	public SQLiteStatement dtcInsertStatement;
	public SQLiteStatement insertScanDtc;
	public SQLiteStatement controllerDtcInsertStatement;


	public class AuthToken {
		public String label;
		public int index;

		public AuthToken() {}
	}

    /**
     * Looks up an existing ScanProDTC row whose number, start time, symptom and
     * active/pending/history flags all match, so a repeated code is linked rather than inserted
     * again. Returns 0 when nothing matches or the query throws SQLException, and callers treat
     * any value of 0 or less as not found.
     */
    public long findDtcId(int dtc, long start_time, int symptom, int active, int pending, int history) {
        long dtc_id = 0L;

        try {
            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = db.query(SCAN_PRO_DTC, new String[] {TABLE_ID}, DTC_NUMBER + " = ? AND " + DTC_START + " = ? AND " + DTC_SYMPON + " = ? AND " + DTC_ACTIVE + " = ? AND " + DTC_PENDING + " = ? AND " + DTC_HISTORY + " = ?",
                    new String[] {String.valueOf(dtc), String.valueOf(start_time), String.valueOf(symptom), String.valueOf(active), String.valueOf(pending), String.valueOf(history)}, null, null, null);

            if (cursor.moveToFirst()) {
                // The id is read with getInt and widened to long, so a row id above
                // Integer.MAX_VALUE would come back truncated.
                dtc_id = cursor.getInt(cursor.getColumnIndexOrThrow(TABLE_ID));
            }
            cursor.close();
        } catch (SQLException sqle) {
            MyLog.w(TAG, "getDTCID() database error", sqle);
        }

        return dtc_id;
    }

	public void storeScan(VoyoScanPro scan, int creator) {
    	try {
			SQLiteDatabase db;
			// Statement compilation is guarded by this object's monitor so two threads cannot both
			// see a null field and compile it twice. Only the lazy setup is inside the lock; the
			// inserts below run outside it.
			synchronized (this) {
				db = getWritableDatabase();
				// Each insert statement is compiled once against the writable database and reused
				// for every later scan. The bind indexes below follow the column order given to
				// insertSql here, so reordering these columns means renumbering every bind call.
				if (controllerDtcInsertStatement == null)
					controllerDtcInsertStatement = db.compileStatement(insertSql(CONTROLLER_TO_DTC, false, SCAN_ID, CONTROLLER_ID, DTC_ID));
				if (insertScanDtc == null)
                    insertScanDtc = db.compileStatement(insertSql(SCAN_TO_CONTROLLER, false, SCAN_ID, CONTROLLER_ID));
				// The DTC and controller inserts use INSERT OR REPLACE, while the link, vehicle
				// and scan inserts use INSERT OR IGNORE. An ignored row makes executeInsert return
				// -1, and that -1 would then be bound as a foreign id further down.
				if (dtcInsertStatement == null)
                    dtcInsertStatement = db.compileStatement(insertSql(SCAN_PRO_DTC, true,
                    		DTC_ACTIVE, DTC_END, DTC_HISTORY, DTC_ID, LIGHT, LONG_DESC, DTC_NAME, DTC_NUMBER, DTC_PENDING, DTC_RESPONSE, DTC_SEVERITY, DTC_SHORT, DTC_START, DTC_SYMPON));
				if (controllerInsertStatement == null)
                    controllerInsertStatement = db.compileStatement(insertSql(SCAN_PRO_CONTROLLER, true, CONTROLLER_ADDRESS, CONTROLLER_BUS, CONTROLLER_NAME, CONTROLLER_REQUEST_ID, CONTROLLER_RESPONSE, CONTROLLER_SHOW));
				if (insertUserTrip == null)
                    insertUserTrip = db.compileStatement(insertSql(SCAN_PRO_VEHICLE, false, MAKE, MODEL, ODO, OBD_SERIAL, VIN, YEAR));
				if (insertUserAlert == null)
                    insertUserAlert = db.compileStatement(insertSql(SCAN_PRO_SCAN, false, SCAN_TIME, TOTAL_CODES, TOTAL_CONTROLLERS, CREATOR, VEHICLE_ID));
			}

			// A null scan still compiles the statements and then returns without writing anything.
			if (scan == null) { return; }

			// Batch disk writes into a single transaction
			db.beginTransaction();
			// Everything up to setTransactionSuccessful commits together. Any exception thrown
			// before it makes endTransaction roll back every row written for this scan.
			try {

				List<DiagnosticController> controllerList = scan.getControllerList();

				long insertedVehId, insertedScanId, insertedControllerId, insertedDtcId;
				String vin;
				double odo;
				int status;

				// QUERY database to see if we can find this vehicle using VIN and ODO, returns ID
				vin = scan.getVin();
				odo = scan.getOdometer();

				// The vehicle is reused only when both the VIN and the odometer match, so the same
				// VIN with a new odometer reading produces a new vehicle row.
				insertedVehId = getVehicleId(vin, odo);
				if ( insertedVehId<=0 ) {
					// EXECSQL and store vehicle data to ScanProVehicle, returns vehicle ID
					insertUserTrip.bindString(1, scan.getMake());
					insertUserTrip.bindString(2, scan.getModel());
					insertUserTrip.bindDouble(3, odo);
					insertUserTrip.bindLong(4, scan.getObd_serial());
					insertUserTrip.bindString(5, vin);
					insertUserTrip.bindString(6, scan.getYear());
					insertedVehId =insertUserTrip.executeInsert();
					insertUserTrip.clearBindings();
				}

				// EXECSQL and store VoyoScanPro data to ScanProScan
				insertUserAlert.bindLong(1, scan.getScanTime());
				insertUserAlert.bindLong(2, scan.getTotal_codes());
				insertUserAlert.bindLong(3, scan.getTotal_controllers());
				insertUserAlert.bindLong(4, creator);
				insertUserAlert.bindLong(5, insertedVehId);
				insertedScanId = insertUserAlert.executeInsert();
				insertUserAlert.clearBindings();

				// Loop through the controller list
				for (DiagnosticController controller : controllerList) {
					// Controllers are deduplicated on address, bus, request id and response. The
					// name and show flag are not part of the match.
					insertedControllerId = getControllerId(controller.getAddress(), controller.getBus(), controller.getRequest_id(), controller.getResponse());
					if ( insertedControllerId <= 0 ) {
						// EXECSQL and store controller data to ScanProController
						controllerInsertStatement.bindLong(1, controller.getAddress());
						controllerInsertStatement.bindString(2, controller.getBus());
						controllerInsertStatement.bindString(3, controller.getName());
						controllerInsertStatement.bindLong(4, controller.getRequest_id());
						controllerInsertStatement.bindString(5, controller.getResponse());
						controllerInsertStatement.bindLong(6, controller.isShow() ? 1 : 0);
						insertedControllerId = controllerInsertStatement.executeInsert();
						controllerInsertStatement.clearBindings();
					}

					// Loop through the DTC list
					for (DiagnosticInfo dtc : controller.getDtcList()) {
						// QUERY ScanProDTC for duplicate DTC's, return ID
						status = dtc.isActive()?1:0;
						int pending = dtc.isPending()?1:0;
						int history = dtc.isHistory()?1:0;
						insertedDtcId = findDtcId(dtc.getDtc_number(), dtc.getStartTimeAsLong(), dtc.getSymptom(), status, pending, history);

						if ( insertedDtcId <= 0 ) {
							// EXECSQL and store DTC data to ScanProDTC
							dtcInsertStatement.bindLong(1, status);
							dtcInsertStatement.bindLong(2, dtc.getEndTimeAsLong());
							dtcInsertStatement.bindLong(3, history);
							dtcInsertStatement.bindLong(4, dtc.getId());
							dtcInsertStatement.bindLong(5, dtc.isLight() ? 1 : 0);
							dtcInsertStatement.bindString(6, dtc.getLong_description());
							dtcInsertStatement.bindString(7, dtc.getDtc_name());
							dtcInsertStatement.bindLong(8, dtc.getDtc_number());
							dtcInsertStatement.bindLong(9, pending);
							dtcInsertStatement.bindString(10, dtc.getResponse());
							dtcInsertStatement.bindLong(11, dtc.getSeverity().getInt());
							dtcInsertStatement.bindString(12, dtc.getShort_description());
							dtcInsertStatement.bindLong(13, dtc.getStartTimeAsLong());
							dtcInsertStatement.bindLong(14, dtc.getSymptom());
							insertedDtcId = dtcInsertStatement.executeInsert();
							dtcInsertStatement.clearBindings();
						}

                        // EXECSQL and store dtcID and ctrlrID to ControllerToDTC
                        controllerDtcInsertStatement.bindLong(1, insertedScanId);
                        controllerDtcInsertStatement.bindLong(2, insertedControllerId);
                        controllerDtcInsertStatement.bindLong(3, insertedDtcId);
                        controllerDtcInsertStatement.execute();
                        controllerDtcInsertStatement.clearBindings();
                    }

                    MyLog.v(TAG, "storing scanInsertID " + insertedScanId + " and controllerInsertID " + insertedControllerId);
                    // Store the relationship between scan and controller to ScanToController
                    insertScanDtc.bindLong(1, insertedScanId);
                    insertScanDtc.bindLong(2, insertedControllerId);
                    insertScanDtc.execute();
                    insertScanDtc.clearBindings();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
		} catch (SQLException sqle) {
			MyLog.w(TAG, "Error Storing Voyo Scan Pro!", sqle);
		}
	}

	public boolean deleteScan(long scan_time) {
		try {
			SQLiteDatabase db = getWritableDatabase();

			long scan_id = -1;
			// These start at -1, which is not a real row id. If no scan has this time, the
			// id-based deletes below match nothing and the method returns false.
			int vehicle_id = -1;

			// Find the vehicle and scan id's
			Cursor cur = db.query(SCAN_PRO_SCAN, new String[]{TABLE_ID, VEHICLE_ID}, SCAN_TIME + " = ?", new String[]{String.valueOf(scan_time)}, null, null, null);
			if (cur.moveToFirst()){
				scan_id = cur.getLong(cur.getColumnIndexOrThrow(TABLE_ID));
				vehicle_id = cur.getInt(cur.getColumnIndexOrThrow(VEHICLE_ID));
			}
			cur.close();

			// Delete the vehicle data
			int vehEntriesDel = db.delete(SCAN_PRO_VEHICLE, TABLE_ID + " = ?", new String[] {String.valueOf(vehicle_id)});

			// Delete the Controller to DTC stuff
			int cntrlDtcEntriesDel = db.delete(CONTROLLER_TO_DTC, SCAN_ID + " = ?", new String[] {String.valueOf(scan_id)});

			// Delete the Scan to Controller stuff
			int scanCntrlEntriesDel = db.delete(SCAN_TO_CONTROLLER, SCAN_ID + " = ?", new String[] {String.valueOf(scan_id)});

			// Delete the scan data
			int scanEntriesDel = db.delete(SCAN_PRO_SCAN, SCAN_TIME + " = ?", new String[] {String.valueOf(scan_time)});

			// The method reports success if any single delete removed a row, not only when all
			// four did.
			boolean success = vehEntriesDel > 0 || cntrlDtcEntriesDel > 0 || scanCntrlEntriesDel > 0 || scanEntriesDel > 0;
			MyLog.v(TAG, "vehEntriesDel is " + vehEntriesDel +", cntrlDtcEntriesDel is " + cntrlDtcEntriesDel + ", scanCntrlEntriesDel is " + scanCntrlEntriesDel + ", scanEntriesDel is " + scanEntriesDel + ", and success is " + success);
			return success;

		} catch (Exception e){
			MyLog.v(TAG, "Exception thrown when trying to delete scan: " + e.toString());
			return false;
		}
	}

	/**
	 * Rebuilds a scan from its stored time. The scan row is joined to its vehicle, then its
	 * controllers are read through ScanToController, and then each controller's DTCs are read
	 * through ControllerToDTC, filtered by both controller and scan. Returns null when no scan has
	 * this time.
	 */
	public VoyoScanPro getVoyoScanPro2(long scan_time) {
		VoyoScanPro voyoScanPro = null;
		Cursor cursor = null;

		try {
			SQLiteDatabase db = getReadableDatabase();

			String MAKE2 = "ScanProVehicle.make";
			String YEAR2 = "ScanProVehicle.year";
			String MODEL2 = "ScanProVehicle.model";
			String ODO2 = "ScanProVehicle.odometer";
			String OBD_SERIAL2 = "ScanProVehicle.obd_serial";
			String VIN2 = "ScanProVehicle.vin";
			String TABLE_ID2 = "ScanProScan.id";
			String SCAN_TOTAL_CODES = "ScanProScan.total_codes";
			String SCAN_TOTAL_CONTROLLERS = "ScanProScan.total_controllers";

			String[] scanProColumns = {TABLE_ID2, SCAN_TOTAL_CODES, SCAN_TOTAL_CONTROLLERS, MAKE2, MODEL2, ODO2, OBD_SERIAL2, VIN2, YEAR2};
			String scanProSelection = SCAN_PRO_SCAN + "." + SCAN_TIME + " = ?";
			String[] scanProSelArgs = {String.valueOf(scan_time)};

			long scan_id = -1;

			cursor = db.query(SCAN_PRO_SCAN + " INNER JOIN " + SCAN_PRO_VEHICLE + " ON " + SCAN_PRO_SCAN + "." + VEHICLE_ID + "=" + SCAN_PRO_VEHICLE + "." + TABLE_ID,
					scanProColumns, scanProSelection, scanProSelArgs, null, null, null);
			MyLog.v(TAG, "queried for voyoscanpro with scan_time " + scan_time);

			// Only the first matching row is used, so if several scans share the same time, just
			// one of them is loaded.
			if (cursor.moveToFirst()) {
				voyoScanPro  = new VoyoScanPro(
						scan_time,
						cursor.getInt(cursor.getColumnIndexOrThrow(OBD_SERIAL)),
						cursor.getString(cursor.getColumnIndexOrThrow(VIN)),
						cursor.getString(cursor.getColumnIndexOrThrow(MAKE)),
						cursor.getString(cursor.getColumnIndexOrThrow(MODEL)),
						cursor.getString(cursor.getColumnIndexOrThrow(YEAR)),
						cursor.getDouble(cursor.getColumnIndexOrThrow(ODO)),
						cursor.getInt(cursor.getColumnIndexOrThrow(TOTAL_CODES)),
						cursor.getInt(cursor.getColumnIndexOrThrow(TOTAL_CONTROLLERS))
				);
				scan_id = cursor.getLong(cursor.getColumnIndexOrThrow(TABLE_ID));
				MyLog.v(TAG, "created voyoScanPro with scanId " + scan_id);
			} else {
				// No scan stored for this time
				return null;
			}

            // CLose the previous scan cursor
            cursor.close();

			String SCAN_PRO_CONTROLLER_ID = SCAN_PRO_CONTROLLER + "."+ TABLE_ID;
			String SCAN_PRO_CONTROLLER_ADDRESS = SCAN_PRO_CONTROLLER + "." + CONTROLLER_ADDRESS;
			String SCAN_PRO_CONTROLLER_BUS = SCAN_PRO_CONTROLLER + "." + CONTROLLER_BUS;
			String SCAN_PRO_CONTROLLER_NAME = SCAN_PRO_CONTROLLER + "." + CONTROLLER_NAME;
			String SCAN_PRO_CONTROLLER_REQUEST_ID = SCAN_PRO_CONTROLLER + "." + CONTROLLER_REQUEST_ID;
			String SCAN_PRO_CONTROLLER_RESPONSE = SCAN_PRO_CONTROLLER + "." + CONTROLLER_RESPONSE;
			String SCAN_PRO_CONTROLLER_SHOW = SCAN_PRO_CONTROLLER + "." + CONTROLLER_SHOW;

			String[] controllerColumns = {SCAN_PRO_CONTROLLER_ID, SCAN_PRO_CONTROLLER_ADDRESS, SCAN_PRO_CONTROLLER_BUS, SCAN_PRO_CONTROLLER_NAME, SCAN_PRO_CONTROLLER_REQUEST_ID, SCAN_PRO_CONTROLLER_RESPONSE, SCAN_PRO_CONTROLLER_SHOW};
			String controllerSelection = SCAN_TO_CONTROLLER + "." + SCAN_ID + " = ?";
			String[] controllerSelArgs = {String.valueOf(scan_id)};

			MyLog.v(TAG, "going to log table for voyoscanpro info");

			cursor = db.query(SCAN_TO_CONTROLLER + " INNER JOIN " + SCAN_PRO_CONTROLLER + " ON " + SCAN_TO_CONTROLLER + "." + CONTROLLER_ID + "=" +SCAN_PRO_CONTROLLER+ "." + TABLE_ID,
					controllerColumns, controllerSelection, controllerSelArgs,null, null, null);
			while (cursor.moveToNext()) {

				int c_address = cursor.getInt(cursor.getColumnIndexOrThrow(CONTROLLER_ADDRESS));
				int c_request_id = cursor.getInt(cursor.getColumnIndexOrThrow(CONTROLLER_REQUEST_ID));
				String c_name = cursor.getString(cursor.getColumnIndexOrThrow(CONTROLLER_NAME));
				String c_response = cursor.getString(cursor.getColumnIndexOrThrow(CONTROLLER_RESPONSE));
                String c_bus = cursor.getString(cursor.getColumnIndexOrThrow(CONTROLLER_BUS));
                boolean c_show = cursor.getInt(cursor.getColumnIndexOrThrow(CONTROLLER_SHOW))==1;
				DiagnosticController controller = new DiagnosticController(c_address, c_request_id, c_name, c_response, c_bus, c_show);

				// "id" here is ScanProController.id, the only id column this query selects, and it
				// is the value stored as controller_id in the link tables.
				long ctrler_id = cursor.getLong(cursor.getColumnIndexOrThrow(TABLE_ID));

				String SCAN_PRO_DTC_NUMBER = SCAN_PRO_DTC + "." + DTC_NUMBER;
				String SCAN_PRO_DTC_SYMPTOM = SCAN_PRO_DTC + "." + DTC_SYMPON;
				String SCAN_PRO_DTC_RESPONSE = SCAN_PRO_DTC + "." + DTC_RESPONSE;
				String SCAN_PRO_DTC_START = SCAN_PRO_DTC + "." + DTC_START;
				String SCAN_PRO_DTC_END = SCAN_PRO_DTC + "." + DTC_END;
				String SCAN_PRO_DTC_ACTIVE = SCAN_PRO_DTC + "." + DTC_ACTIVE;
				String SCAN_PRO_DTC_PENDING = SCAN_PRO_DTC + "." + DTC_PENDING;
				String SCAN_PRO_DTC_HISTORY = SCAN_PRO_DTC + "." + DTC_HISTORY;
				String SCAN_PRO_DTC_ID = SCAN_PRO_DTC + "." + DTC_ID;
				String SCAN_PRO_DTC_LIGHT = SCAN_PRO_DTC + "." + LIGHT;
				String SCAN_PRO_DTC_NAME= SCAN_PRO_DTC + "." + DTC_NAME;
				String SCAN_PRO_DTC_SHORT = SCAN_PRO_DTC + "." + DTC_SHORT;
				String SCAN_PRO_DTC_LONG = SCAN_PRO_DTC + "." + LONG_DESC;
				String SCAN_PRO_DTC_SEVERITY = SCAN_PRO_DTC + "." + DTC_SEVERITY;

				String[] dtcColumns = {SCAN_PRO_DTC_ACTIVE, SCAN_PRO_DTC_END, SCAN_PRO_DTC_HISTORY, SCAN_PRO_DTC_ID, SCAN_PRO_DTC_LIGHT, SCAN_PRO_DTC_LONG, SCAN_PRO_DTC_NAME, SCAN_PRO_DTC_NUMBER, SCAN_PRO_DTC_PENDING, SCAN_PRO_DTC_RESPONSE, SCAN_PRO_DTC_SEVERITY, SCAN_PRO_DTC_SHORT, SCAN_PRO_DTC_START, SCAN_PRO_DTC_SYMPTOM};
				String dtcSelection = CONTROLLER_TO_DTC + "." + CONTROLLER_ID +" = ? AND " + CONTROLLER_TO_DTC + "."+ SCAN_ID+ " = ?";
				String[] dtcSelArgs = {String.valueOf(ctrler_id), String.valueOf(scan_id)};
				Cursor codeCursor =  db.query(CONTROLLER_TO_DTC + " INNER JOIN " + SCAN_PRO_DTC + " ON " + CONTROLLER_TO_DTC + "." + DTC_ID + "=" +SCAN_PRO_DTC+ "." + TABLE_ID,
						dtcColumns, dtcSelection, dtcSelArgs,null, null, null);
				// codeCursor is closed only on the normal path. If an exception is thrown inside
				// this loop, the finally block does not close it.
				while ( codeCursor.moveToNext() ) {
					// This reads the dtc_id column stored with the code, not the ScanProDTC row
					// id.
					int dtcId = codeCursor.getInt(codeCursor.getColumnIndexOrThrow(DTC_ID));
					long start_time = codeCursor.getLong(codeCursor.getColumnIndexOrThrow(DTC_START));
					long end_time = codeCursor.getLong(codeCursor.getColumnIndexOrThrow(DTC_END));
					int dtc_number = codeCursor.getInt(codeCursor.getColumnIndexOrThrow(DTC_NUMBER));
					int symptom = codeCursor.getInt(codeCursor.getColumnIndexOrThrow(DTC_SYMPON));
					String response = codeCursor.getString(codeCursor.getColumnIndexOrThrow(DTC_RESPONSE));
					boolean active = codeCursor.getInt(codeCursor.getColumnIndexOrThrow(DTC_ACTIVE))==1;
					boolean pending = codeCursor.getInt(codeCursor.getColumnIndexOrThrow(DTC_PENDING))==1;
					boolean history = codeCursor.getInt(codeCursor.getColumnIndexOrThrow(DTC_HISTORY))==1;
					boolean light = codeCursor.getInt(codeCursor.getColumnIndexOrThrow(LIGHT))==1;
					String dtcName = codeCursor.getString(codeCursor.getColumnIndexOrThrow(DTC_NAME));
					String short_description = codeCursor.getString(codeCursor.getColumnIndexOrThrow(DTC_SHORT));
					String long_description = codeCursor.getString(codeCursor.getColumnIndexOrThrow(LONG_DESC));
					int severity = codeCursor.getInt(codeCursor.getColumnIndexOrThrow(DTC_SEVERITY));
					DiagnosticInfo dtc = new DiagnosticInfo(dtcId, start_time, end_time, dtc_number, symptom, response, active, pending, history, light, dtcName, short_description, long_description, severity);

					controller.addDtc(dtc);
				}
				codeCursor.close();
				voyoScanPro.addController(controller);
			}

		} catch (IllegalArgumentException iae) {
			MyLog.w(TAG, "getVoyoScanPro() cursor error", iae);
		} catch (SQLException sqle) {
			MyLog.w(TAG, "getVoyoScanPro() database error", sqle);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return voyoScanPro;
	}

	// Helper methods for generating various SQLite statement strings for use by our database methods

	public final String createTableSql(String tableName, String ... columns) {
		// columns must hold at least one entry, because columns[0] is read unconditionally and an
		// empty array throws ArrayIndexOutOfBoundsException. The same precondition applies to
		// every builder below.
		String sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + columns[0];
		for (int i = 1; i < columns.length; ++i) {
			sql += ", " + columns[i];
		}
		sql += ")";
		return sql;
	}

	public final String createUniqueIndexSql(String tableName, String indexName, String ... columns) {
		String sql = "CREATE UNIQUE INDEX " + indexName + " ON " + tableName + " (" + columns[0];
		for (int i = 1; i < columns.length; ++i) {
			sql += ", " + columns[i];
		}
		sql += ")";
		return sql;
	}

	/**
	 * ON DELETE CASCADE only takes effect when SQLite foreign key enforcement is switched on for
	 * the connection.
	 */
	public final String foreignKeySql(String foreignColumn, String foreignTable, String foreignTableIDColumn) {
		return "FOREIGN KEY (" + foreignColumn + ") REFERENCES " + foreignTable + " (" + foreignTableIDColumn + ") ON DELETE CASCADE";
	}

	public final String uniqueConstraintSql(String ... columns) {
		String sql = " UNIQUE (" + columns[0];
		for (int i = 1; i < columns.length; ++i) {
			sql += ", " + columns[i];
		}
		sql += ")";
		return sql;
	}

	public final String insertSql(String tableName, boolean replace, String ... columns) {
		// REPLACE deletes the conflicting row and inserts a new one, so the row id can change.
		// IGNORE leaves the existing row untouched and makes executeInsert return -1.
		String sql = "INSERT OR " + (replace ? "REPLACE" : "IGNORE") + " INTO " + tableName + " (" + columns[0];
		for (int i = 1; i < columns.length; ++i) {
			sql += ", " + columns[i];
		}
		// One ? is emitted for each column. For example, three columns give "(a, b, c) VALUES
		// (?,?,?)".
		sql += ") VALUES (?";
		for (int i = 1; i < columns.length; ++i) {
			sql += ",?";
		}
		sql += ")";
		return sql;
	}

	public final String updateSql(String tableName, String primaryKeyColumn, String ... columns) {
		// The primary key's ? comes last, so it is bound at position columns.length + 1.
		String sql = "UPDATE " + tableName + " SET " + columns[0] + " = ?";
		for (int i = 1; i < columns.length; ++i) {
			sql += ", " + columns[i] + " = ?";
		}
		sql += " WHERE " + primaryKeyColumn + " = ?";
		return sql;
	}

	public final String deleteSql(String tableName, String ... columns) {
		// Every condition is equality joined with AND, giving one ? per column in the order the
		// columns are given.
		String sql = "DELETE FROM " + tableName + " WHERE " + columns[0] + " = ?";
		for (int i = 1; i < columns.length; ++i) {
			sql += " AND " + columns[i] + " = ?";
		}
		return sql;
	}
}
