/*
 * Models one vehicle tracking device and keeps a static registry of every instance keyed by serial
 * number, tying together its Bluetooth OBD link, its server relay and its cached vehicle state.
 * Data arrives from three directions: integer lists from device info and live info parsed in
 * place, server JSON in loadFromJson, and raw OBD bytes that obdDeviceCallback hands to obdParser,
 * whose obdParserCallback updates speed, key, engine and buffering fields and passes groups on to
 * the control objects. Live info, trip updates and detected key, engine or speed changes call
 * refreshDrivingState, which derives DRIVING or PARKED from getState and publishes it through
 * deviceDrivingState. The static deviceManager must be set before any device is constructed,
 * because the instance initializer and the constructor dereference it. Local parameter
 * subscriptions are kept in a map locked on itself and are replayed to the OBD device each time it
 * authenticates.
 */
package galsavan.voyolibrary;

import app.database.DeviceDatabase;
import app.database.DeviceSettings;
import app.database.ImageClient;
import app.database.PermissionStore;
import app.database.PhoneGpsThread;
import app.database.Visitable;

import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

import galsavan.voyolibrary.Bluetooth.OBDDevice;
import galsavan.voyolibrary.Bluetooth.OBDDeviceCallback;
import galsavan.voyolibrary.Bluetooth.OBDParseHelper;
import galsavan.voyolibrary.Bluetooth.OBDParser;
import galsavan.voyolibrary.Bluetooth.OBDParserCallback;
import galsavan.voyolibrary.Enumerations.AggregateType;
import galsavan.voyolibrary.Enumerations.ClientPermission;
import galsavan.voyolibrary.Enumerations.ConnectionState;
import galsavan.voyolibrary.Enumerations.DeviceSetting;
import galsavan.voyolibrary.Enumerations.DrivingState;
import galsavan.voyolibrary.Enumerations.IdentifierType;
import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Enumerations.VehicleParamGroupID;
import galsavan.voyolibrary.Enumerations.VehicleParamID;
import galsavan.voyolibrary.Enumerations.VehicleState;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.AESHelper;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ParseHelper;
import galsavan.voyolibrary.Server.ServerConnect;
import galsavan.voyolibrary.Server.ServerDeviceCallback;
import galsavan.voyolibrary.Server.ServerMessage;

/**
 * Ordered by compareTo so that sorting puts Bluetooth-connected devices first, then driving before
 * non-driving ones, then by last trip id.
 */
public class VoyoDevice extends BasicIdentifier implements ImageServiceCallback, Comparable<VoyoDevice>
{
	public final static String LOG_TAG = VoyoDevice.class.getSimpleName();
	/**
	 * Registry of every device created through the static factories; all static methods that read
	 * or write it are synchronized on the class, so lookups and inserts are serialized.
	 */
	public static final SparseArray<VoyoDevice> devicesBySerial = new SparseArray<>();
	/**
	 * Must be assigned through setDeviceManager before the first VoyoDevice is built, since the
	 * instance initializer and the constructor both call into it.
	 */
	public static VoyoDeviceManager deviceManager;

	/**
	 * Null while no Bluetooth link is attached; the methods that send local requests or parameter
	 * group requests check it first and simply skip the send when it is null.
	 */
	public OBDDevice obdDevice;
	/**
	 * Fixed at construction; equals, getId and the registry key all depend on it, and
	 * parseDeviceInfo refuses data carrying any other serial.
	 */
	public final int serialNumber;
	/**
	 * Stays null until parseDeviceInfo sets it to the decimal text of serialNumber, for example
	 * 1234 becomes "1234".
	 */
	public String deviceSerial;
	public final ServerConnect serverConnect;

	public String deviceName;
	public int avatarImageId;
	public Bitmap avatar;

	/**
	 * Sixteen values taken from positions 5 to 20 of the device info list; null means no key,
	 * which hasEncryptionKey and removeEncryptionKey rely on.
	 */
	public byte[] encryptionKey;
	public String deviceHardware;
	public String deviceFirmware;
	public String registrationKey;
	/**
	 * Loaded from the database by linkUpdater through setAuthenticated.
	 */
	public boolean authenticated = false;

	/**
	 * Assigned in the constructor rather than at its declaration, so it is created after
	 * serverConnect and before deviceSettings.
	 */
	public final DeviceDoorControls doorControls;
	public final DeviceDiagnosticControls diagnosticControls = new DeviceDiagnosticControls(this);
	public final DeviceImmobilizerControls immobilizerControls = new DeviceImmobilizerControls(this);
	public final DeviceTrackingControls trackingControls = new DeviceTrackingControls(this);
	public final DeviceStartStopControls startStopControls = new DeviceStartStopControls(this);
	public final DeviceUserControls userControls = new DeviceUserControls(this);
	public final DeviceRecallControls recallControls = new DeviceRecallControls(this);
	public final DeviceSupportControls supportControls = new DeviceSupportControls(this);
	public final OBDDataControls obdDataControls = new OBDDataControls(this);
	public final DeviceParamControls paramControls = new DeviceParamControls(this);
	public final DeviceSettings deviceSettings;
	public final LocationMonitor locationMonitor = new LocationMonitor(this);

	public final VehicleInfo vehicleInfo = new VehicleInfo(this);

	/**
	 * updateLastUser only moves this forward, while updateTrip and updateDeviceDetails assign it
	 * directly; getDeviceOnTrip and compareTo both read it.
	 */
	public long lastTripId = 0;
	/**
	 * When no live signal decides the state, getState falls back on this flag: true gives OFF,
	 * false gives KEY_ON, which in turn counts as DRIVING.
	 */
	public boolean lastTripCompleted = true;
	public VoyoUser lastUser;
	/**
	 * Read and written only through isPingUser and setPingUser, both of which log the value.
	 */
	public boolean pingUser = true;

	/**
	 * Written by parseLiveInfo, loadFromJson and the VHS_RPM_ECON parameter group; getState treats
	 * more than 1 as MOVING while isMoving treats any positive value as moving.
	 */
	public float speed = 0f;
	public VehicleParameter.EngineRunning engineRunning = VehicleParameter.EngineRunning.OFF;
	public VehicleParameter.KeyPosition keyPosition = VehicleParameter.KeyPosition.OFF;

	public VehicleParameter.DataBuffering dataBuffering = VehicleParameter.DataBuffering.LIVE;
	public VehicleParameter.SleepState sleepState = VehicleParameter.SleepState.FULL_SLEEP;
	/**
	 * Null until the first OBD_STATUS group arrives; getPercentBuffered returns 0.0 while it or
	 * totalBytes is null.
	 */
	public Long bufferedBytes = null;
	/**
	 * Latched to the first positive buffered count, so the buffer percentage starts at 1.0 and
	 * falls as buffered data drains.
	 */
	public Long totalBytes = null;

	public ArrayList<RelayInformation> relayList = new ArrayList<>();

	/**
	 * Keyed by parameter id with at most one request per parameter; every read or write of the
	 * map, except the one in onLocalParameterReceived, happens inside synchronized
	 * (localParameterRequests).
	 */
	public final HashMap<VehicleParamID, LocalParameterRequest> localParameterRequests = new HashMap<>();

	/**
	 * Milliseconds of SystemClock.elapsedRealtime at the last stored last-point query; 0 means
	 * never queried, which isLastPointStale treats as stale.
	 */
	public long lastPointTime = 0;

	/**
	 * Each notifier below is given a parent notifier from deviceManager, so one change is seen
	 * both by this device's listeners and by the manager's listeners for all devices.
	 */
	public VoyoNotifier<ConnectionState, VoyoDevice> serverConnectionState;
	public VoyoNotifier<ConnectionState, BasicIdentifier> bluetoothConnectionState;
	public VoyoNotifier<VehicleParameterGroup, VoyoDevice> rawParamGroups;
	public VoyoNotifier<String, VoyoDevice> VIN;
	public VoyoNotifier<DrivingState, BasicIdentifier> deviceDrivingState;

	{
		// This instance initializer runs before the constructor body, so deviceManager must
		// already be set or construction fails with a NullPointerException.
		serverConnectionState = new VoyoNotifier<>(ConnectionState.DISCONNECTED, this, deviceManager.allServerConnectionStates);
		bluetoothConnectionState = new VoyoNotifier<>(ConnectionState.DISCONNECTED, this, deviceManager.allBluetoothConnectionStates);
		rawParamGroups = new VoyoNotifier<>(null, this, deviceManager.allRawParamGroups);
		// The VIN starts as the literal "Unknown" until an OBD link or a VIN parameter reports a
		// real one.
		VIN = new VoyoNotifier<>("Unknown", this, deviceManager.allVINs);
		deviceDrivingState = new VoyoNotifier<>(DrivingState.PARKED, this, deviceManager.allDevicesDrivingStates);
	}

	public static void setDeviceManager(VoyoDeviceManager voyoDeviceManager)
	{
		deviceManager = voyoDeviceManager;
	}

	/**
	 * Schedules a parked transition for each registered device that still reports DRIVING while
	 * its Bluetooth state is anything but CONNECTED; every other device is only logged.
	 */
	public static synchronized void notifyDrivingDevices(ServiceControls serviceControls)
	{
		VoyoDevice dev;
		for (int i = 0; i < devicesBySerial.size(); i++)
		{
			// get with a null default, so a key with no value is skipped rather than handled.
			if ((dev = devicesBySerial.get(devicesBySerial.keyAt(i), null)) != null)
			{
				if (dev.getDrivingState() == DrivingState.DRIVING && dev.getConnectionState() != ConnectionState.CONNECTED)
				{
					serviceControls.scheduleParked(dev);
				}
				else
				{
					MyLog.v(LOG_TAG, "Jabodi skipping dev " + dev.toString());
				}
			}
		}
	}

	/**
	 * Only empties the registry; later lookups create fresh instances through getOrCreateDevice or
	 * deviceFromInfo.
	 */
	public static synchronized void clearDevices()
	{
		devicesBySerial.clear();
		MyLog.v(LOG_TAG, "Jabodi cleared device data");
	}

	//creates a device with this serialnumber if none currently exists
	public static synchronized VoyoDevice getOrCreateDevice(int serialNumber)
	{
		VoyoDevice device = devicesBySerial.get(serialNumber);
		if (device == null)
		{
			device = new VoyoDevice(serialNumber);
			devicesBySerial.put(serialNumber, device);
		}

		return device;
	}

	/**
	 * Returns null for a serial that was never created, unlike getOrCreateDevice.
	 */
	public static synchronized VoyoDevice getDevice(int serialNumber)
	{
		return devicesBySerial.get(serialNumber);
	}

	/**
	 * Reads the serial from positions 1 to 4 of the info list, finds or creates the matching
	 * device and then fills it through parseDeviceInfo, which re-reads the same serial and so
	 * never rejects a device chosen here.
	 */
	public static synchronized VoyoDevice deviceFromInfo(List<Integer> integers)
	{
		int serialNumber = ParseHelper.multInt(1,4, integers);

		VoyoDevice device = devicesBySerial.get(serialNumber);

		MyLog.v("deviceInfo", "parsed serial " + serialNumber + " and device is " + (device != null ? device.toString() : "null"));

		if (device == null)
		{
			device = new VoyoDevice(serialNumber);
			devicesBySerial.put(serialNumber, device);
			MyLog.v("deviceInfo", "added device to sparse array");
		}

		device.parseDeviceInfo(integers);

		return device;
	}

	/**
	 * Linear scan returning the first device whose lastTripId equals tripId; because new devices
	 * start at 0, asking for trip 0 returns the first device that has never had a trip set.
	 */
	public static synchronized VoyoDevice getDeviceOnTrip(long tripId)
	{
		if (devicesBySerial == null)
		{
			return null;
		}

		VoyoDevice dev;

		MyLog.v(LOG_TAG, "getDeviceOnTrip list size: " + devicesBySerial.size());

		for (int i = 0; i < devicesBySerial.size(); i++)
		{
			dev = devicesBySerial.valueAt(i);
			MyLog.v(LOG_TAG, "getDeviceOnTrip device " + i + ": " + dev.toString());

			if (dev.lastTripId == tripId)
			{
				MyLog.v(LOG_TAG, "found device!");
				return dev;
			}
			else
			{
				MyLog.v(LOG_TAG, "dev's last trip id: " + dev.getLastTripId());
			}
		}

		return null;
	}

	/**
	 * Compares against each device's current VIN value; a null argument throws a
	 * NullPointerException from VIN.equals, and "Unknown" matches any device still holding the
	 * default.
	 */
	public static synchronized VoyoDevice getDeviceByVin(String VIN) {
		for (int i = 0; i < devicesBySerial.size(); i++) {
			VoyoDevice dev = devicesBySerial.valueAt(i);
			if (VIN.equals(dev.VIN.get())) {
				return dev;
			}
		}
		return null;
	}

	/**
	 * Copies the registry into a new list in ascending serial order, so callers can iterate or
	 * sort it without holding the class lock.
	 */
	public static synchronized List<VoyoDevice> getAllDevices()
	{
		List<VoyoDevice> targetList = new ArrayList<>(devicesBySerial.size());
		for (int i = 0; i < devicesBySerial.size(); i++)
		{
			targetList.add(devicesBySerial.valueAt(i));
		}
		return targetList;
	}

	/**
	 * For each device on which userId holds USER or ADMIN permission, fetches newer diagnostic
	 * scans and checks support; other permission levels are left untouched.
	 */
	public static synchronized void refreshDiagnosticsAccess(int userId)
	{
		VoyoDevice device;
		Permission permission;

		for (int i = 0; i < devicesBySerial.size(); i++)
		{
			device = devicesBySerial.valueAt(i);

			permission = device.getUserControls().getPermission(userId);

			if (permission == Permission.USER || permission == Permission.ADMIN)
			{
				device.getDiagnosticControls().fetchNewerScans();
				device.getSupportControls().hasSupport();
			}
		}
	}

	/**
	 * Translates ServerConnect's integer states into ConnectionState values on
	 * serverConnectionState; any unknown integer is reported as FAILED.
	 */
	public ServerDeviceCallback serverDeviceCallback = new ServerDeviceCallback()
		{
			@Override
			public void onConnectionStateChanged(int newState)
			{
				String stateString;
				switch (newState)
				{
					case ServerConnect.STATE_INITIALIZING:
						stateString = "ConnectionState.INITIALIZING";
						serverConnectionState.notifyResult(ConnectionState.INITIALIZING);
						break;
					case ServerConnect.STATE_CONNECTING:
						stateString = "ConnectionState.CONNECTING";
						serverConnectionState.notifyResult(ConnectionState.CONNECTING);
						break;
					case ServerConnect.STATE_CONNECTED:
						stateString = "ConnectionState.CONNECTED";
						serverConnectionState.notifyResult(ConnectionState.CONNECTED);
						break;
					case ServerConnect.STATE_DISCONNECTED:
						stateString = "ConnectionState.DISCONNECTED";
						serverConnectionState.notifyResult(ConnectionState.DISCONNECTED);
						break;
					default:
						stateString = "ConnectionState.FAILED";
						serverConnectionState.notifyResult(ConnectionState.FAILED);
				}

				MyLog.s(VoyoDevice.getLogTag(), "serverdevicecallback new connstate: " + stateString);


				MyLog.v(LOG_TAG, "Server new connstate: " + stateString);
				// Tells an attached OBD device whether the server link is up, true only for
				// STATE_CONNECTED; with no OBD device the state is only published.
				if (getObdDeviceOf(VoyoDevice.this) != null)
				{
					getObdDeviceOf(VoyoDevice.this).sendServerConnected(newState == ServerConnect.STATE_CONNECTED);
				}
			}

			@Override
			public void onReceivedMessage(ServerMessage message)
			{
				// Locks the device, the same monitor as the instance setObdDevice, so that method
				// cannot swap the OBD link between the null check and the forward.
				synchronized (VoyoDevice.this)
				{
					if (getObdDeviceOf(VoyoDevice.this) != null)
					{
						getObdDeviceOf(VoyoDevice.this).sendPackaged(message.getMessage(),
							message.getBus(), message.getId());
					}
				}
			}

			// The request list carries its start flag at index 4, where 1 means start and any
			// other value means stop; a list too short to reach index 4 throws, is caught, and
			// leaves start false so the request is treated as a stop.
			@Override
			public void onReceivedPhoneGPSRequest(ArrayList<Integer> gps)
			{
				boolean start = false;

				try
				{
					int starttemp = gps.get(4);
					if (starttemp == 1)
					{
						start = true;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				MyLog.v("PhoneGPS", "Received gps_backup of " + start);

				LocationManager locationManager = getDeviceManager().getVoyoAPI().getLocationManager();

				// Starts a phone GPS thread only when none is running and a LocationManager
				// exists; stops only a running one, so repeated start or stop requests do nothing.
				if (getPhoneGpsProcess(VoyoDevice.this) == null && locationManager != null && start)
				{
					MyLog.s("PhoneGPS", "trying to start phonegpsprocess");
					setPhoneGpsProcess(VoyoDevice.this, new PhoneGpsThread(getServerConnect(VoyoDevice.this), locationManager, VoyoDevice.this));
					new Thread(getPhoneGpsProcess(VoyoDevice.this)).start();
				}
				else if (getPhoneGpsProcess(VoyoDevice.this) != null && !start)
				{
					MyLog.s("PhoneGPS", "trying to stop phonegpsprocess");
					stopPhoneGps(getPhoneGpsProcess(VoyoDevice.this));
				}
			}
		};

	/**
	 * serverDeviceCallback is a field initializer, so it already exists when handed to
	 * ServerConnect here; the connection label becomes "Device_" plus the serial, for example
	 * "Device_1234".
	 */
	public VoyoDevice(int serialNumber)
	{
		this.serverConnect = new ServerConnect(null, serverDeviceCallback, "Device_" + serialNumber);
		this.serialNumber = serialNumber;
		this.doorControls = new DeviceDoorControls(this);
		this.deviceSettings = new DeviceSettings(serialNumber);
		// Registers allVoyoDevices as a parent notifier, so device-level notifications also reach
		// the manager's aggregate listeners.
		this.addParentNotifier(deviceManager.allVoyoDevices);
		deviceManager.getKeyStore().remove(this.linkUpdater);
	}

	/**
	 * Builds a message holding the serial split into four integers by longToFourIntegers, followed
	 * by the escape value pair appended after it.
	 */
	public static ServerMessage createSerialMessage(int serial)
	{
		ServerMessage serverMessage = new ServerMessage();
		serverMessage.appendMultiple(serverMessage.longToFourIntegers(serial));

		//add serial escape value
		serverMessage.addEscapeValue(0x90, 0x31);

		return serverMessage;
	}

	public static String getLogTag()
	{
		return LOG_TAG;
	}

	/**
	 * The static accessors and setters from here on read or write one field of the given device
	 * directly, with no locking and no notification; each setter returns the value it was given.
	 */
	public static LocationMonitor getLocationMonitorOf(VoyoDevice voyoDevice)
	{
		return voyoDevice.locationMonitor;
	}

	public static OBDDevice getObdDeviceOf(VoyoDevice voyoDevice)
	{
		return voyoDevice.obdDevice;
	}

	public static VoyoDeviceManager getDeviceManager()
	{
		return deviceManager;
	}

	public static PhoneGpsThread getPhoneGpsProcess(VoyoDevice voyoDevice)
	{
		return voyoDevice.phoneGpsProcess;
	}

	public static PhoneGpsThread setPhoneGpsProcess(VoyoDevice voyoDevice, PhoneGpsThread process)
	{
		voyoDevice.phoneGpsProcess = process;
		return process;
	}

	public static ServerConnect getServerConnect(VoyoDevice voyoDevice)
	{
		return voyoDevice.serverConnect;
	}

	public static void updateVin(VoyoDevice voyoDevice, String vin)
	{
		voyoDevice.setVin(vin);
	}

	public static DeviceDoorControls getDoorControlsOf(VoyoDevice voyoDevice)
	{
		return voyoDevice.doorControls;
	}

	/**
	 * Raised when the OBD link authenticates and cleared on disconnect, so api.onReset runs once
	 * per authenticated session.
	 */
	public static boolean setPendingDisconnect(VoyoDevice voyoDevice, boolean newVal)
	{
		voyoDevice.pendingDisconnect = newVal;
		return newVal;
	}

	/**
	 * Used by obdDeviceCallback to report a Bluetooth state change to the server; writeNow chooses
	 * an immediate send over a queued one.
	 */
	public static void notifyObdConnection(VoyoDevice voyoDevice, OBDDevice device, int connectionState,
		boolean writeNow)
	{
		voyoDevice.notifyConnectionState(device, connectionState, writeNow);
	}

	public static OBDDevice setObdDevice(VoyoDevice voyoDevice, OBDDevice obdDevice)
	{
		voyoDevice.obdDevice = obdDevice;
		return obdDevice;
	}

	public static DeviceDiagnosticControls getDiagnosticControlsOf(VoyoDevice voyoDevice)
	{
		return voyoDevice.diagnosticControls;
	}

	public static DeviceImmobilizerControls getImmobilizerControlsOf(VoyoDevice voyoDevice)
	{
		return voyoDevice.immobilizerControls;
	}

	public static boolean isPendingDisconnect(VoyoDevice voyoDevice)
	{
		return voyoDevice.pendingDisconnect;
	}

	public static DeviceSupportControls getSupportControlsOf(VoyoDevice voyoDevice)
	{
		return voyoDevice.supportControls;
	}
	public static OBDParser getObdParserOf(VoyoDevice voyoDevice)
	{
		return voyoDevice.obdParser;
	}

	public static float getSpeedOf(VoyoDevice voyoDevice)
	{
		return voyoDevice.speed;
	}

	public static float setSpeed(VoyoDevice voyoDevice, float v)
	{
		return voyoDevice.speed = v;
	}

	public static void refreshDrivingStateOf(VoyoDevice voyoDevice, boolean forceDriving)
	{
		voyoDevice.refreshDrivingState(forceDriving);
	}

	public static VehicleParameter.EngineRunning getEngineRunningOf(VoyoDevice voyoDevice)
	{
		return voyoDevice.engineRunning;
	}

	public static VehicleParameter.KeyPosition getKeyPositionOf(VoyoDevice voyoDevice)
	{
		return voyoDevice.keyPosition;
	}

	public static VehicleParameter.EngineRunning setEngineRunning(VoyoDevice voyoDevice,
		VehicleParameter.EngineRunning engineRunning)
	{
		voyoDevice.engineRunning = engineRunning;
		return engineRunning;
	}

	public static VehicleParameter.KeyPosition setKeyPosition(VoyoDevice voyoDevice,
		VehicleParameter.KeyPosition keyPosition)
	{
		voyoDevice.keyPosition = keyPosition;
		return keyPosition;
	}

	public static VehicleParameter.DataBuffering setDataBuffering(VoyoDevice voyoDevice,
		VehicleParameter.DataBuffering dataBuffering)
	{
		voyoDevice.dataBuffering = dataBuffering;
		return dataBuffering;
	}

	public static VehicleParameter.SleepState setSleepState(VoyoDevice voyoDevice,
		VehicleParameter.SleepState sleepState)
	{
		voyoDevice.sleepState = sleepState;
		return sleepState;
	}

	public static Long setBufferedBytes(VoyoDevice voyoDevice, Long bufferedBytes)
	{
		voyoDevice.bufferedBytes = bufferedBytes;
		return bufferedBytes;
	}

	public static Long getTotalBytes(VoyoDevice voyoDevice)
	{
		return voyoDevice.totalBytes;
	}

	public static Long setTotalBytes(VoyoDevice voyoDevice, Long totalBytes)
	{
		voyoDevice.totalBytes = totalBytes;
		return totalBytes;
	}

	public static Long getBufferedBytes(VoyoDevice voyoDevice)
	{
		return voyoDevice.bufferedBytes;
	}

	public static VehicleParameter.DataBuffering getDataBufferingOf(VoyoDevice voyoDevice)
	{
		return voyoDevice.dataBuffering;
	}

	public static void logValue(VoyoDevice voyoDevice, Object obj, String label)
	{
		voyoDevice.logNamedValue(obj, label);
	}

	public static DeviceParamControls getParamControlsOf(VoyoDevice voyoDevice)
	{
		return voyoDevice.paramControls;
	}

	/**
	 * Returns the live map rather than a copy, with raw typing, so callers cast the values they
	 * read.
	 */
	public static HashMap getLocalRequestsOf(VoyoDevice voyoDevice)
	{
		return voyoDevice.localParameterRequests;
	}

	public static boolean setAuthenticated(VoyoDevice voyoDevice, boolean newVal)
	{
		voyoDevice.authenticated = newVal;
		return newVal;
	}

	public static int getSerialNumberOf(VoyoDevice voyoDevice)
	{
		return voyoDevice.serialNumber;
	}

	public static VoyoUser getLastUserOf(VoyoDevice voyoDevice)
	{
		return voyoDevice.lastUser;
	}

	/**
	 * Checks run in a fixed order and each failure throws: client permission, non-null id, a
	 * non-zero local id, permission for this parameter, maxRate at most 0xFFFE, and period at
	 * least maxRate; for example maxRate 100 with period 50 is rejected.
	 */
	public void addLocalParameterRequest(VehicleParamID paramID, int maxRate, int period,
		VoyoCallback<VehicleParameter, VoyoDevice> voyoCallback)
		throws IllegalArgumentException
	{
		if (PermissionStore.getInstance().hasPermission(ClientPermission.LOCAL_PARAMETERS))
		{
			if (paramID != null)
			{
				if (paramID.getLocalID() != 0)
				{
					if (PermissionStore.getInstance().hasParam(paramID))
					{
						if (maxRate <= 0xFFFE)
						{
							if (period >= maxRate)
							{
								LocalParameterRequest request;
								// The lookup and the insert happen under the map's lock, so two
								// callers registering the same parameter end up sharing one
								// request.
								synchronized (this.localParameterRequests)
								{
									request = this.localParameterRequests.get(paramID);

									if (request != null)
									{
										// An existing request only has its rate and period
										// replaced; this is the one case where voyoCallback may be
										// null.
										request.setRateAndPeriod(maxRate, period);
									}
									else
									{
										if (voyoCallback == null)
										{
											throw new IllegalArgumentException(
												"Callback cannot be null if local parameter was not previously requested");
										}
										request = new LocalParameterRequest(paramID, maxRate, period);
										this.localParameterRequests.put(paramID, request);
									}
								}

								// The callback is added after the lock is released, so it joins
								// whichever request the locked block found or created.
								request.addCallback(voyoCallback);
								//only send request if an OBD device is attached
								if (this.obdDevice != null)
								{
									// With no device attached, the stored request is sent instead
									// when the OBD link next authenticates and obdDeviceCallback
									// replays every request.
									this.obdDevice.sendLocalRequest(request.getLocalParamID(), request.getMaxRate(), request.getPeriod());
								}
							}
							else
							{
							throw new IllegalArgumentException(
								"period cannot be smaller than maxRate (" + period + " < " +
									maxRate + ")");
							}
						}
						else
						{
							throw new IllegalArgumentException("maxRate of " + maxRate +
								" is greater than the max value of 65,534 ms");
						}
					}
					else
					{
						throw new IllegalArgumentException(
							"Client ID does not have permissions for " + paramID);
					}
				}
				else
				{
					throw new IllegalArgumentException(
						"Local requests are not implemented for " + paramID);
				}
			}
			else
			{
				// A null id raises NullPointerException, unlike the IllegalArgumentException used
				// for every other rejection here.
				throw new NullPointerException("paramID cannot be null");
			}
		}
		else
		{
			throw new IllegalArgumentException(
				"Client ID does not have permission to use local parameters");
		}
	}

	// request a local parameter once, without a max rate or period
	// if no request exists yet for this parameter, the listener must be non null
	// the request is stored as a local parameter request until its callbacks are removed
	public void requestLocalParameter(VehicleParamID paramID, VoyoCallback<VehicleParameter, VoyoDevice> listener)
	throws IllegalArgumentException
	{
		// Runs the same permission, null, local id and parameter checks as
		// addLocalParameterRequest, but there is no rate or period to validate.
		if (PermissionStore.getInstance().hasPermission(ClientPermission.LOCAL_PARAMETERS))
		{
			if (paramID != null)
			{
				if (paramID.getLocalID() != 0)
				{
					if (PermissionStore.getInstance().hasParam(paramID))
					{
						LocalParameterRequest request;
						synchronized (this.localParameterRequests)
						{
							request = this.localParameterRequests.get(paramID);
							if (request == null)
							{
								if (listener == null)
								{
									throw new IllegalArgumentException("Callback cannot be null if local parameter was not previously requested");
								}
								// New one-shot requests store maxRate 0xFFFF and period 0; 0xFFFF
								// is above the 0xFFFE limit addLocalParameterRequest enforces, so
								// these stored values never coincide with a rate-limited request.
								request = new LocalParameterRequest(paramID,0xFFFF,0x0);
								this.localParameterRequests.put(paramID, request);
							}

						}
						request.addCallback(listener);
						//only send request if an OBD device is attached
						if (this.obdDevice != null)
						{
							// Always sends 0xFFFF and 0 even when an existing request holds
							// another rate and period; that stored rate and period are only
							// re-sent when the link next authenticates.
							this.obdDevice.sendLocalRequest(request.getLocalParamID(), 0xFFFF, 0);
						}
					}
					else
					{
						throw new IllegalArgumentException(
								"Client ID does not have permissions for " + paramID);
					}
				}
				else
				{
					throw new IllegalArgumentException(
							"Local requests are not implemented for " + paramID);
				}
			}
			else
			{
				throw new NullPointerException("paramID cannot be null");
			}
		}
		else
		{
			throw new IllegalArgumentException(
					"Client ID does not have permission to use local parameters");
		}
	}

	/**
	 * Returns a snapshot copied under the lock, so callers such as the AUTHENTICATED branch can
	 * iterate while other threads add or remove requests.
	 */
	public List<LocalParameterRequest> getLocalParameterRequests()
	{
		ArrayList<LocalParameterRequest> requests;
		synchronized (this.localParameterRequests)
		{
			requests = new ArrayList<>(this.localParameterRequests.values());
		}
		return requests;
	}

	public void clearLocalParameterRequests()
	{
		// The snapshot is taken before clearing so the OBD device can still be told to cancel each
		// parameter afterwards.
		List<LocalParameterRequest> localParameterRequestList = getLocalParameterRequests();
		synchronized (this.localParameterRequests)
		{
			this.localParameterRequests.clear();
		}

		if (this.obdDevice != null)
		{
			for (LocalParameterRequest oldReq : localParameterRequestList)
			{
				// Skips any parameter that was requested again after the clear, so a fresh
				// subscription is not cancelled; for the rest, 0 and 0 is sent as the cancel.
				if (!this.localParameterRequests.containsKey(oldReq.getParamID()))
				{
					this.obdDevice.sendLocalRequest(oldReq.getLocalParamID(), 0x0, 0x0);
				}
			}
		}
	}

	/**
	 * Removes the request entirely once its last callback is gone and only then sends the 0 and 0
	 * cancel; a parameter that still has listeners stays subscribed on the device.
	 */
	public void removeLocalParameterCallback(VehicleParamID paramID, VoyoCallback<VehicleParameter, VoyoDevice> listener)
	{
		boolean localRequestsEmpty = false;
		synchronized (this.localParameterRequests)
		{
			LocalParameterRequest request = this.localParameterRequests.get(paramID);
			if (request != null)
			{
				request.removeCallback(listener);
				if (request.countCallbacks() == 0)
				{
					this.localParameterRequests.remove(paramID);
					localRequestsEmpty = true;
				}
			}
		}

		if (this.obdDevice != null && localRequestsEmpty)
		{
			this.obdDevice.sendLocalRequest(paramID.getLocalID(), 0x0, 0x0);
		}
	}

	/**
	 * A newly added listener triggers storeLastPoint(false), which re-queries the last point only
	 * when the previous query is older than 30 seconds.
	 */
	@Override
	public void callbackAdded(VoyoCallback<BasicIdentifier, VoyoError> callback)
	{
		super.callbackAdded(callback);

		storeLastPoint(false);
	}

	/**
	 * Overwrites the trip id without the forward-only check of updateLastUser, forces a last point
	 * reload regardless of age, and then notifies listeners with the device itself.
	 */
	public void updateTrip(int lastUserId, int tripId)
	{
		MyLog.v(LOG_TAG, "SPECIALUPDATE oldtripid is " + this.lastTripId);
		this.lastTripId = tripId;
		MyLog.v(LOG_TAG, "SPECIALUPDATE newtripid is " + this.lastTripId);

		storeLastPoint(true);
		MyLog.v(LOG_TAG, "SPECIALUPDATE trip's old user is " + (this.lastUser != null ? this.lastUser.toString() : "null"));

		this.lastUser = VoyoUser.getOrCreateUser(lastUserId);
		MyLog.v(LOG_TAG, "SPECIALUPDATE trip's new user is " + (this.lastUser != null ? this.lastUser.toString() : "null"));

		notifyCallbacks(true, VoyoError.SUCCESS);
	}

	/**
	 * Stores the server's view of the device; a lastUserID of 0 or below keeps the current last
	 * user instead of clearing it.
	 */
	public void updateDeviceDetails(byte[] encryptionKey, String name, int imageId, String registrationKey, String hardwareVersion,
		String firmwareVersion, int lastUserID, int lastTripId)
	{
		MyLog.v(LOG_TAG, "updating voyoDevice with imageid " + imageId +
			", name " + name + ", firmware " + firmwareVersion + ", hardware " +
			hardwareVersion + ", lastUserId " + lastUserID  + ", lasttripid " + lastTripId +
			" for serial " + this.serialNumber);

		this.encryptionKey = encryptionKey;
		this.deviceName = name;
		this.registrationKey = registrationKey;
		this.deviceHardware = hardwareVersion;
		this.deviceFirmware = firmwareVersion;

		MyLog.v(LOG_TAG, "old lasttripid: " + this.lastTripId);
		MyLog.s(LOG_TAG, "old lasttripid: " + this.lastTripId);
		this.lastTripId = lastTripId;
		MyLog.v(LOG_TAG, "new lasttripid: " + this.lastTripId);
		MyLog.s(LOG_TAG, "new lasttripid: " + this.lastTripId);

		if (lastUserID > 0)
		{
			this.lastUser = VoyoUser.getOrCreateUser(lastUserID);
		}

		//only start a download on a new imageid
		if (this.avatarImageId != imageId) {
			MyLog.v("avatar", this + ": new avatar image id - old: " + this.avatarImageId + ", new: " + imageId);
			this.avatarImageId = imageId;
			this.avatar = ImageClient.startDownload(imageId, this);
		}

		notifyCallbacks(true, VoyoError.SUCCESS);
	}

	/**
	 * Discards images whose id is no longer the current one, for example a download for id 7
	 * finishing after the avatar id already moved to 9.
	 */
	@Override
	public void imageReceived(int imageId, Bitmap image)
	{
		MyLog.d(LOG_TAG, this.getName() + ": imageReceived");
		if (imageId != this.avatarImageId)
		{
			MyLog.w(LOG_TAG, "Incorrect avatar imageID: " + imageId + " != " + this.avatarImageId);
			return;
		}

		setAvatar(image);
	}

	public void setAvatar(Bitmap image) {
		MyLog.d(LOG_TAG, this + ": setAvatar " + image);
		this.avatar = image;
		notifyCallbacks(false, VoyoError.SUCCESS);
	}

	/**
	 * caller is only logged; linkUpdater passes 2. Each control object gets the same settings,
	 * with door controls first and tracking privacy last.
	 */
	public void updateDeviceSettings(DeviceSettings newSettings, int caller)
	{
		MyLog.v(LOG_TAG, "Tioko updateDeviceSettings caller " + caller);
		this.doorControls.applyServerDeviceSettings(newSettings);
		this.immobilizerControls.onSettingsUpdated(newSettings);
		this.startStopControls.onSettingsUpdated(newSettings);
		this.trackingControls.applyPrivacyUpdate(newSettings);
	}

	/**
	 * Apply a change of a device setting
	 * @param change
	 */
	public VoyoError applySetting(DeviceSetting change)
	{
		MyLog.d(LOG_TAG, this + " setting changed: " + change);

		VoyoAPI voyoAPI = VoyoAPI.getInstance();
		ServerMessage msg = deviceSettings.buildSettingMessage(change);

		VoyoError error = voyoAPI.sendMessage(msg);
		if (error == VoyoError.SUCCESS)
		{
			DeviceDatabase db = DeviceDatabase.getInstance();
			db.storeDeviceSettings(this.deviceSettings);
		}

		return error;
	}

	/**
	 * Set a new value to a device setting
	 * @param change
	 * @param newVal
	 */
	public VoyoError applySettingValue(DeviceSetting change, String newVal)
	{
		MyLog.d(LOG_TAG, this + " info to change: " + change +
			" = " + newVal);
		MyLog.s(LOG_TAG, this + " info to change: " + change +
			" = " + newVal);

		VoyoAPI voyoAPI = VoyoAPI.getInstance();
		ServerMessage msg = deviceSettings.buildStringMessage(change.getID(), newVal);

		VoyoError error = voyoAPI.sendMessage(msg);
		if (error == VoyoError.SUCCESS)
		{
			MyLog.d(LOG_TAG, this + " info changed: " + change +
				" = " + newVal);
			MyLog.s(LOG_TAG, this + " info changed: " + change +
				" = " + newVal);
			DeviceDatabase.getInstance().saveDevice(this);
		}
		return error;
	}

	public OBDDevice getObdDevice()
	{
		return obdDevice;
	}

	/**
	 * With neither an OBD nor a cellular link a leftover speed is ignored; otherwise any positive
	 * speed counts, so 0.5 is moving here even though getState needs more than 1.
	 */
	public boolean isMoving()
	{
		if (!isObdConnected() && !isCellConnected())
		{
			return false;
		}
		else
		{
			return this.speed > 0.0;
		}
	}

	@Override
	public ConnectionState getConnectionState()
	{
		return bluetoothConnectionState.get();
	}

	@Override
	public VoyoNotifier<ConnectionState, BasicIdentifier> getConnectionStateNotifier() {
		return bluetoothConnectionState;
	}

	@Override
	public VoyoNotifier<DrivingState, BasicIdentifier> getDrivingStateNotifier() {
		return deviceDrivingState;
	}

	/**
	 * True when the hardware text contains "cellular" in any letter case, for example
	 * "LTE-Cellular"; false while deviceHardware is still null.
	 */
	public boolean isCellular()
	{
		return this.deviceHardware != null && this.deviceHardware.toLowerCase().contains("cellular");
	}

	public boolean isCellConnected()
	{
		return isCellular() && getObdDataControls().isCellConnected();
	}

	/**
	 * A Bluetooth link counts only when fully CONNECTED; IN_RANGE and CONNECTING do not, while a
	 * cellular link counts whenever OBD data controls report it.
	 */
	public boolean isConnected()
	{
		return isCellConnected() || getConnectionState() == ConnectionState.CONNECTED;
	}

	/**
	 * Retrieve current driving state information for a given vehicle
	 * @return Information about current driving state
	 */
	public VehicleState getState()
	{
		VehicleState vehicleState;

		VehicleParameter.EngineRunning engineRunning;
		VehicleParameter.KeyPosition keyPosition;

		// detect MOVING, ENGINE_ON, ENGINE_OFF when connected
		if (getConnectionState() == ConnectionState.CONNECTED) {
			if (this.speed > 1) {
				vehicleState = VehicleState.MOVING;
				MyLog.v(LOG_TAG, "drivingState MOVING");
				return vehicleState;
			}

			engineRunning = this.engineRunning;
			if (engineRunning ==VehicleParameter.EngineRunning.RUNNING) {
				vehicleState = VehicleState.ENGINE_RUNNING;
				MyLog.v(LOG_TAG, "drivingState RUNNING");
				return vehicleState;
			}
			else if (engineRunning ==VehicleParameter.EngineRunning.KILLED) {
				vehicleState = VehicleState.ENGINE_OFF;
				MyLog.v(LOG_TAG, "drivingState KILLED ENGINE OFF");
				return vehicleState;
			}

			// detect KEY_ON when connected
			keyPosition = this.keyPosition;
			if (keyPosition == VehicleParameter.KeyPosition.ON || keyPosition == VehicleParameter.KeyPosition.START) {
				vehicleState = VehicleState.KEY_ON;
				MyLog.v(LOG_TAG, "drivingState KEY ON 1");
				return vehicleState;
			}
		} else {
			keyPosition = this.keyPosition;
			if (isCellConnected() && (keyPosition == VehicleParameter.KeyPosition.ON || keyPosition == VehicleParameter.KeyPosition.START))
			{
				vehicleState = VehicleState.KEY_ON;
				MyLog.v(LOG_TAG, "drivingState KEY ON 2");
				return vehicleState;
			}
		}

		MyLog.v(LOG_TAG, "drivingState lastTripCompleted is " + this.lastTripCompleted);
		vehicleState = this.lastTripCompleted ? VehicleState.OFF : VehicleState.KEY_ON;
		return vehicleState;
	}

	public DeviceDoorControls getDoorControls()
	{
		return doorControls;
	}

	public DeviceDiagnosticControls getDiagnosticControls()
	{
		return diagnosticControls;
	}

	/**
	 * Get set of device immobilizer controls for current device.
	 */
	public DeviceImmobilizerControls getImmobilizerControls()
	{
		return immobilizerControls;
	}

	public DeviceTrackingControls getTrackingControls()
	{
		return trackingControls;
	}

	public DeviceStartStopControls getStartStopControls()
	{
		return startStopControls;
	}

	public DeviceUserControls getUserControls()
	{
		return userControls;
	}

	public DeviceRecallControls getRecallControls()
	{
		return recallControls;
	}

	public DeviceSupportControls getSupportControls()
	{
		return supportControls;
	}

	public OBDDataControls getObdDataControls()
	{
		return obdDataControls;
	}

	public DeviceParamControls getParamControls()
	{
		return paramControls;
	}

	/**
	 * Only an ADMIN may rename. The name is set before the send and restored if the send fails,
	 * and callback is invoked exactly once on each path.
	 */
	public void setName(String name, @NonNull VoyoErrorCallback callback)
	{
		VoyoError error;
		if (getPermission() != Permission.ADMIN)
		{
			MyLog.w(LOG_TAG, "setName: Do not have ADMIN permission for this device");
			callback.onNotify(VoyoError.NOT_AUTHORIZED);
			return;
		}

		String old = this.deviceName;

		this.deviceName = name;
		error = applySettingValue(DeviceSetting.DEVICE_NAME, name);
		if (error != VoyoError.SUCCESS) {
			this.deviceName = old;
		}

		callback.onNotify(error);
	}

	public boolean changeAvatar(Bitmap avatar, @NonNull VoyoErrorCallback callback)
	{
		MyLog.d(LOG_TAG, "changeAvatar " + this.toString());

		// The request waits up to 5000 ms; if sendRequest refuses it, false is returned and the
		// local avatar is left unchanged.
		if (!VoyoAPI.getInstance().sendRequest(ImageClient.buildIdentifierMessage(this),
							callback, 5000L))
		{
			return false;
		}

		// The new bitmap is applied and listeners are notified right away, without waiting for the
		// request's outcome.
		setAvatar(avatar);

		return true;
	}

	/**
	 * Resolves this device's permission for whichever user is logged in at the moment of the call.
	 */
	public Permission getPermission()
	{
		return userControls.getPermission(VoyoAPI.getInstance().getLoggedInUserId());
	}

	/**
	 * Get device's avatar image id
	 *
	 * @return Integer ID of Voyo device avatar photo
	 */
	public int getAvatarImageId()
	{
		return avatarImageId;
	}

	public String getDeviceSerial()
	{
		return this.deviceSerial;
	}

	/**
	 * Retrieve the serial number of the current device
	 * @return Serial number of the device
	 */
	public int getDeviceSerialNumber()
	{
		return serialNumber;
	}

	public String getDeviceRegistrationKey()
	{
		return registrationKey;
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	/**
	 *
	 * @return true if this device has a cryptographic key set.
	 */
	public boolean hasEncryptionKey()
	{
		boolean hasKey = (encryptionKey != null);
		MyLog.v(LOG_TAG, "hasEncryptionKey returns " + hasKey);
		return hasKey;
	}

	/**
	 * Removes current encryption key and disconnects from the device if it had a key or was connected
	 */
	public void removeEncryptionKey()
	{
		MyLog.d(LOG_TAG, "removeEncryptionKey()");

		// Read before the key is cleared, because after the next line hasEncryptionKey always
		// returns false.
		boolean wasAuthenticated = hasEncryptionKey();
		this.encryptionKey = null;

		// The device disconnects only if it had a key or is connected. The key is removed from the
		// OBD device after the disconnect, whose callback has already detached it from this device.
		OBDDevice obd = obdDevice;
		if (obd != null && (wasAuthenticated || isObdConnected()))
		{
			MyLog.v(LOG_TAG, "Fajorn had encryption key, was authenticated, but will remove key");

			obd.disconnect(true);

			obd.setEncryptionKey(null);
		}
	}

	/**
	 *
	 * @return true if the current device is actively connected to OBD scanner
	 */
	public boolean isObdConnected()
	{
		boolean isConnected = (obdDevice != null && obdDevice.isConnected());
		MyLog.v(LOG_TAG, "isObdConnected returns " + isConnected);
		return isConnected;
	}

	/**
	 * Retrieve firmware version of the device
	 */
	public String getDeviceFirmware() {
		return this.deviceFirmware;
	}

	/**
	 * Retrieve hardware revision of the device
	 */
	public String getDeviceHardware()
	{
		return this.deviceHardware;
	}

	public ArrayList<RelayInformation> getRelayInfo()
	{
		return this.relayList;
	}

	/**
	 * Copies into the existing userControls object, so references already handed out remain valid.
	 */
	public void setUserControls(DeviceUserControls voyoUserControls)
	{
		this.userControls.copyFrom(voyoUserControls);
	}

	@Override
	public LocationMonitor getLocationMonitor()
	{
		return locationMonitor;
	}

	public void updateLocation(ArrayList<Integer> integers)
	{
		this.locationMonitor.updateIntersection(integers);
	}

	@Override
	public String toString() {
		return "Voyo " + this.serialNumber;
	}

	/**
	 * Equality depends only on the serial; an Integer holding the same serial also counts as
	 * equal, for example device 42 equals Integer 42.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof  VoyoDevice) {
			return ((VoyoDevice)obj).serialNumber == this.serialNumber;
		}
		if (obj instanceof Integer) {
			return ((Integer)obj).intValue() == this.serialNumber;
		}
		return false;
	}

	/**
	 * Initialize VoyoDevice with a newly connected OBDDevice.
	 * @throws IllegalStateException if the OBDDevice has another serial
	 */
	public synchronized void setObdDevice(OBDDevice newDevice) throws IllegalStateException
	{
		// A device with another serial is rejected with an exception; passing null detaches the
		// current link.
		if (newDevice != null && newDevice.getSerial() != this.serialNumber)
		{
			throw new IllegalStateException("setOBDDevice called with the wrong OBDDevice!");
		}
		else if (newDevice == this.obdDevice)
		{
			// Re-attaching the same device returns early, so the parser is not flushed and the
			// callback is not added a second time.
			return;
		}

		this.obdDevice = newDevice;
		// Flushing drops any partial frame collected from the previous link before bytes from the
		// new one reach the parser.
		this.obdParser.flush();

		if (newDevice != null)
			newDevice.addDeviceCallback(this.obdDeviceCallback);
	}

	/**
	 * Request a parameter group from a Vehicle.
	 *
	 * @return true if the request was sent, false otherwise
     * @throws NullPointerException if paramGroup is null
	 */
	public boolean requestParameterGroup(VehicleParamGroupID paramGroup)
	{
		// A null group throws NullPointerException and a missing raw-groups permission throws
		// IllegalArgumentException; with no OBD device attached the result is false.
		if (paramGroup == null)
		{
			throw new NullPointerException("Cannot request null parameter group");
		}

		if (!PermissionStore.getInstance().hasPermission(ClientPermission.RAW_PARAMETER_GROUPS))
		{
			throw new IllegalArgumentException("Client ID does not have permission to view or request paramameter groups");
		}

		// only send request if an OBD device is attached
		return obdDevice != null && obdDevice.requestParamGroup(paramGroup.getID());
	}

	@Override
	public IdentifierType getType() {
		return IdentifierType.DEVICE;
	}

	@Override
	public int getId() {
		return getDeviceSerialNumber();
	}

	@Override
	public String getName() {
		return deviceName;
	}

	@Override
	public Bitmap getAvatar() {
		return avatar;
	}

	@Override
	public DrivingState getDrivingState() {
		return this.deviceDrivingState.get();
	}

	/**
	 * True for a cellular device with no Bluetooth link and no door state; parseLiveInfo only
	 * decodes key, speed and sleep values while this holds.
	 */
	public boolean shouldReconnect()
	{
		return isCellular() && !isObdConnected() && !doorControls.hasDoorState();
	}

	// loadFromJson populates the vehicle state from server json
	public void loadFromJson(JSONObject jsonObject)
	{
		try
		{
			String json_engineState =
				jsonObject.isNull("engine_state") ? null : jsonObject.getString("engine_state");
			if (json_engineState == null)
			{
				this.engineRunning = VehicleParameter.EngineRunning.OFF;
				this.keyPosition = VehicleParameter.KeyPosition.OFF;
			}
			else if (json_engineState.equals("no_key"))
			{
				this.keyPosition = VehicleParameter.KeyPosition.NO_KEY;
			}
			else if (json_engineState.equals("start"))
			{
				this.keyPosition = VehicleParameter.KeyPosition.START;
			}
			else if (json_engineState.equals("on"))
			{
				this.keyPosition = VehicleParameter.KeyPosition.ON;
			}
			else if (json_engineState.equals("acc"))
			{
				this.keyPosition = VehicleParameter.KeyPosition.ACCESSORY;
			}
			else
			{
				if (json_engineState.equals("running"))
				{
					this.engineRunning = VehicleParameter.EngineRunning.RUNNING;
				}
				else if (json_engineState.equals("killed"))
				{
					this.engineRunning = VehicleParameter.EngineRunning.KILLED;
				}
				else
				{
					this.keyPosition = VehicleParameter.KeyPosition.OFF;
					this.engineRunning = VehicleParameter.EngineRunning.OFF;
				}
			}

			this.speed = (float)
				(jsonObject.isNull("speed") ? 0.0 : jsonObject.getDouble("speed"));
			// valueOf needs the exact enum constant name; any other text throws, is caught below
			// and leaves sleepState unchanged, while the engine, key and speed fields already set
			// here keep their new values.
			this.sleepState = jsonObject.isNull("sleep_state") ? VehicleParameter.SleepState.NULL :
				VehicleParameter.SleepState.valueOf(jsonObject.getString("sleep_state"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void parseLiveInfo(ArrayList<Integer> integers)
	{
		// OBD data controls are always updated, even when the early return below skips everything
		// else.
		this.obdDataControls.updateFromSerials(integers);

		if (!shouldReconnect())
		{
			return;
		}

		// The rest of the method decodes fixed offsets of the live info list: the key byte at 32,
		// the speed at 33, and the config byte at 35.
		this.doorControls.parseObdParameters(integers);

		OBDParseHelper obdParseHelper = new OBDParseHelper(integers);
		Integer keyPositionResult = obdParseHelper.u8(32);
		if (keyPositionResult != null)
		{
			int keyPositionByte = keyPositionResult;
			// Only the upper four bits select the key position; for example 0x2A masked with 240
			// gives 0x20, which is 32 and maps to ON, while any nibble without a case gives OFF.
			switch (keyPositionByte & 240) {
				case 48:
					this.keyPosition =  VehicleParameter.KeyPosition.START;
					break;
				case 64:
					this.keyPosition =  VehicleParameter.KeyPosition.NO_KEY;
					break;
				case 16:
					this.keyPosition =  VehicleParameter.KeyPosition.ACCESSORY;
					break;
				case 32:
					this.keyPosition =  VehicleParameter.KeyPosition.ON;
					break;
				default:
					this.keyPosition =  VehicleParameter.KeyPosition.OFF;
					break;
			}

			MyLog.v(LOG_TAG, "live info keyPosition is " + this.keyPosition.toString() );
		}
		else
		{
			this.keyPosition =  VehicleParameter.KeyPosition.OFF;

			MyLog.v(LOG_TAG, "could not get keyPosition from live info");
		}

		Float speedFloat = obdParseHelper.ufloat16(33, 0.01);
		// A missing speed value counts as 0 rather than keeping the previous speed.
		this.speed = (speedFloat == null ? 0f : speedFloat);

		Integer configResult = obdParseHelper.u8(35);
		MyLog.v(LOG_TAG, "configByte is " + (configResult != null ? configResult :
			"(null)"));
		if (configResult != null)
		{
			// Bits 3 to 5 of the config byte select the sleep state; for example 0x10 masked with
			// 0x38 gives 0x10, shifted right by 3 gives 2, which is PASSIVE_POWER, while 0, 6 and
			// 7 give NULL.
			switch ((configResult & 0x38) >> 3)
			{
				case 1:
					this.sleepState = VehicleParameter.SleepState.FULL_POWER;
					break;
				case 2:
					this.sleepState = VehicleParameter.SleepState.PASSIVE_POWER;
					break;
				case 3:
					this.sleepState = VehicleParameter.SleepState.SAFE_POWER;
					break;
				case 4:
					this.sleepState = VehicleParameter.SleepState.FULL_SLEEP;
					break;
				case 5:
					this.sleepState = VehicleParameter.SleepState.SAFE_SLEEP;
					break;
				default:
					this.sleepState = VehicleParameter.SleepState.NULL;
			}
		}
		else
		{
			this.sleepState = VehicleParameter.SleepState.NULL;
		}

		// Recomputed last so getState sees the key position and speed decoded above.
		refreshDrivingState(false);
	}

	public void setPingUser(boolean ping)
	{
		MyLog.v(LOG_TAG, "setting pingUser to " + ping + " for " + this.toString());
		this.pingUser = ping;
	}

	public boolean isPingUser()
	{
		MyLog.v(LOG_TAG, "pingUser is " + this.pingUser + " for " + this.toString());

		return this.pingUser;
	}

	public void setVehicleInfo(VehicleInfo info)
	{
		// Copies into the existing vehicleInfo so references already handed out stay valid.
		this.vehicleInfo.copyFrom(info);
	}

	public VehicleInfo getVehicleInfo()
	{
		return this.vehicleInfo;
	}

	public long getLastTripId()
	{
		return this.lastTripId;
	}

	public VoyoUser getLastUser()
	{
		return this.lastUser;
	}

	/**
	 * Returns 0 when no last user is known.
	 */
	public int getLastUserId()
	{
		return (lastUser != null) ? lastUser.getId() : 0;
	}

	@Override
	public BasicIdentifier getLastPairing()
	{
		return this.lastUser;
	}

	/**
	 * Trip ids only move forward. A larger tripId replaces the trip, user and completion flag and
	 * is persisted. An equal id can only change the completion state. Smaller ids are logged and
	 * dropped.
	 */
	public void updateLastUser(long tripId, boolean tripCompleted, VoyoUser lastKnownUser)
	{
		// For example with lastTripId 10: trip 11 takes this branch, trip 9 is skipped, and trip
		// 10 falls to one of the equal-id branches below.
		if (tripId > this.lastTripId)
		{
			this.lastTripId = tripId;
			this.lastTripCompleted = tripCompleted;
			this.lastUser = lastKnownUser;
			// Stored after the trip, flag and user are set, so lastUserNotifier writes the new
			// user to the database.
			DeviceDatabase.getInstance().store(lastUserNotifier);
			// An unfinished new trip forces DRIVING; a finished one lets getState decide.
			refreshDrivingState(!tripCompleted);

			MyLog
				.v(LOG_TAG, this + " updateDeviceLastUser (new trip): " + this.lastTripId +
					" completed: " + this.lastTripCompleted + " user: " + lastKnownUser + ")");
			MyLog
				.s(LOG_TAG, this + " updateDeviceLastUser (new trip): " + this.lastTripId +
					" completed: " + this.lastTripCompleted + " user: " + lastKnownUser + ")");
		}
		else if (tripId == this.lastTripId && !this.lastTripCompleted && tripCompleted)
		{
			this.lastTripCompleted = tripCompleted;
			refreshDrivingState(false);

			MyLog.v(LOG_TAG, this + " updateDeviceLastUser (completed): " + this.lastTripId +
				" completed: " + this.lastTripCompleted + " user: " + lastKnownUser + ")");
			MyLog.s(LOG_TAG, this + " updateDeviceLastUser (completed): " + this.lastTripId +
				" completed: " + this.lastTripCompleted + " user: " + lastKnownUser + ")");
		}
		else if (tripId == this.lastTripId && !this.lastTripCompleted)
		{
			// still on the same incomplete trip
			refreshDrivingState(true);

			MyLog.v(LOG_TAG, this + " updateDeviceLastUser (active trip): " + this.lastTripId +
				" completed: " + this.lastTripCompleted + " user: " + lastKnownUser + ")");
			MyLog.s(LOG_TAG, this + " updateDeviceLastUser (active trip): " + this.lastTripId +
				" completed: " + this.lastTripCompleted + " user: " + lastKnownUser + ")");
		}
		else if (tripId == this.lastTripId && !tripCompleted)
		{
			/* notification of an incomplete vehicle state on the same trip, we can safely
			 * assume it is currently driving
			 */

			this.lastTripCompleted = false;

			MyLog.v(LOG_TAG, "updateDeviceLastUser switching trip " + tripId + " from " +
				"complete to incomplete");

			refreshDrivingState(true);
		}
		else
		{
			MyLog.v(LOG_TAG, this + " updateDeviceLastUser (SKIPPED): " + this.lastTripId +
				" completed: " + this.lastTripCompleted + " user: " + lastKnownUser + ")");
		}
	}

	@Override
	public DrivingAggregate getDailyAggregate()
	{
		// Get the current time zone and daylight savings time
		TimeZone tz = TimeZone.getDefault();

		// Shift startDate to now + the zone's offset at this instant (daylight saving time only
		// while it is in effect), and in unix time seconds
		long currentTime = new Date().getTime();
		long shift = tz.getOffset(currentTime);
		// getOffset returns milliseconds for this instant, so at two hours east of UTC the shift
		// is 7,200,000 ms and startDate is local wall-clock time expressed in seconds since the
		// epoch.
		long startDate = (currentTime + shift) / 1000;

		VoyoAPI voyoAPI = VoyoAPI.getInstance();
		DrivingRecordManager manager = voyoAPI.getDrivingRecordManager();
		return manager.getAggregateForDateRange(this, startDate, AggregateType.DAILY);
	}

	@Override
	public int compareTo(@NonNull VoyoDevice otherDev) {
		// Connection rank applies only when one side is CONNECTED; for example IN_RANGE against
		// DISCONNECTED falls through to the driving comparison.
		if (this.getConnectionState() != otherDev.getConnectionState()) {
			if (this.getConnectionState() == ConnectionState.CONNECTED) {
				MyLog.v(LOG_TAG, "iDev " + this.toString() + " is connected whereas otherDev " + otherDev.toString() + " is not connected -- return -1");
				return -1;
			} else if (otherDev.getConnectionState() == ConnectionState.CONNECTED) {
				MyLog.v(LOG_TAG, "iDev " + this.toString() + " is disconnected whereas otherDev " + otherDev.toString() + " is connected -- return 1");
				return 1;
			}
		}

		if (this.getDrivingState() != otherDev.getDrivingState()) {
			boolean iDevIsDriving = (this.getDrivingState() == DrivingState.DRIVING);
			boolean otherDevIsDriving = !iDevIsDriving;

			MyLog.v(LOG_TAG, "iDev " + this.toString() +
					" isDriving is " + iDevIsDriving +
					" whereas otherDev " + otherDev.toString() +
					" isDriving is " + otherDevIsDriving +
					" -- return " + ((iDevIsDriving) ? "-1" : "1"));
			// A driving device sorts before one that is not driving.
			return (this.getDrivingState() == DrivingState.DRIVING) ? -1 : 1;
		}
		if (this.getDrivingState() == DrivingState.DRIVING) {
			MyLog.v(LOG_TAG, "DRIVING: iDev " + this.toString() +
					" lasttripid " + this.getLastTripId() +
					" whereas otherDev " + otherDev.toString() +
					" lasttripid " + otherDev.getLastTripId() +
					" -- return " + (int)(this.getLastTripId() - otherDev.getLastTripId()));
			// Among driving devices smaller trip ids come first; the long difference is cast to
			// int.
			return (int)(this.getLastTripId() - otherDev.getLastTripId());
		}
		MyLog.v(LOG_TAG, "PARKED: iDev " + this.toString() +
				" lasttripid " + this.getLastTripId() +
				" whereas otherDev " + otherDev.toString() +
				" lasttripid " + otherDev.getLastTripId() +
				" -- return " + (int)(otherDev.getLastTripId() - this.getLastTripId()));
		// Among non-driving devices larger trip ids come first; for example trips 5 and 8 give 8 -
		// 5 = 3, so trip 5 sorts after trip 8.
		return (int)(otherDev.getLastTripId() - this.getLastTripId());
	}

	/**
	 * With ignoreDate false, a query happens at most once every 30 seconds; updateTrip passes true
	 * to bypass that limit.
	 */
	public final void storeLastPoint(final boolean ignoreDate)
	{
		if (ignoreDate || this.isLastPointStale())
		{

			// The time is stamped before the query is queued, so calls arriving while the database
			// is still working are throttled too.
			this.lastPointTime = SystemClock.elapsedRealtime();

			MyLog.v(LOG_TAG, "storing lastPoint query for " + this.toString());

			// The query runs when the database visits this Visitable; if no valid trip with points
			// is found, the location monitor keeps its previous coordinate.
			DeviceDatabase.getInstance().store(new Visitable()
				{
					@Override
					public void accept(DeviceDatabase target)
					{
						LocationCoordinate lastPoint = target.findLastValidTripWithPoints(true,
							getId(), VoyoAPI.getInstance().getLoggedInUserId());

						if (lastPoint != null)
						{
							MyLog.v(LOG_TAG, VoyoDevice.this.toString() + " lastPoint is " +
								lastPoint.toString() + ", ignoreDate is " + ignoreDate);
							getLocationMonitorOf(VoyoDevice.this).updateCoordinate(lastPoint,
								ignoreDate);
						}
					}
				});
		}
	}

	/**
	 * Stale when never queried or more than 30,000 ms ago; for example stored at 100,000 and
	 * checked at 125,000 gives 25,000, which is not stale.
	 */
	public final boolean isLastPointStale()
	{
		return this.lastPointTime == 0 || (SystemClock.elapsedRealtime() - this.lastPointTime) > 30 *
			1000;
	}

	/**
	 * Fixed layout: 0 start of the variable part, 1 to 4 serial, 5 to 20 key, 21 user count, 22
	 * name length, 23 to 26 image id, 27 firmware length. From the start index follow the name,
	 * five values per user, the firmware, an 8-value registration key, a 1-value hardware length
	 * and the hardware text.
	 */
	public final void parseDeviceInfo(List<Integer> parseThis)
		throws InvalidParameterException
	{
		// the first value gives the index at which the device name starts
		int currentIndex = parseThis.get(0);

		int serialNumber = ParseHelper.multInt(1, 4, parseThis);
		// The serial is checked before any field is written, so data for another device leaves
		// this one unchanged.
		if (serialNumber != this.serialNumber)
		{
			throw new InvalidParameterException("parseDeviceInfoMessage for wrong device! " + serialNumber + " != " + this.serialNumber);
		}
		this.deviceSerial = String.valueOf(this.serialNumber);

		this.encryptionKey = ParseHelper.multByte(5, 16, parseThis);

		int userCount = parseThis.get(21);
		int nameLen = parseThis.get(22);
		int imageId = ParseHelper.multInt(23, 4, parseThis);

		MyLog.v("deviceInfo", "userCount is " + userCount + ", nameLen is " + nameLen + ", and imageID is " + imageId);

		if (this.avatarImageId != imageId) {
			MyLog.v("deviceInfo", "avatar id " + this.avatarImageId + " does not match parsed imageID " + imageId);
			this.avatarImageId = imageId;
			// The returned bitmap is not kept here; the avatar is set later through imageReceived.
			ImageClient.startDownload(imageId, this);
		}

		int firmwareVersionLen = parseThis.get(27);

		MyLog.v("deviceInfo", "firmware version len is " + firmwareVersionLen);

		this.deviceName = ParseHelper.multChar(currentIndex, nameLen, parseThis);
		// For example start 28 and name length 4 puts the name at 28 to 31 and the first user
		// entry at 32.
		currentIndex += nameLen;

		MyLog.v("deviceInfo", "parsed deviceName is " + this.deviceName);

		DeviceUserControls newUserControls = new DeviceUserControls();
		Permission permission;
		VoyoUser voyoUser;
		// Each user entry is one permission value followed by a four-value user id, so two users
		// occupy ten positions, for example 32 to 41.
		for (int i = 0; i < userCount; i++)
		{
			permission = Permission.fromInt(parseThis.get(currentIndex));
			voyoUser = VoyoUser.getOrCreateUser(ParseHelper.multInt(currentIndex + 1, 4,
				parseThis));
			newUserControls.grantPermission(voyoUser, permission);

			MyLog.v("deviceInfo", "permission " + permission + " for user " + voyoUser.toString());

			currentIndex += 5;
		}
		// The permissions are built in a fresh object first and then copied in one step, so users
		// absent from the new list lose their old entries.
		this.userControls.copyFrom(newUserControls);

		this.deviceFirmware = ParseHelper.multChar(currentIndex, firmwareVersionLen, parseThis);
		currentIndex += firmwareVersionLen;

		MyLog.v("deviceInfo", "device firmware is " + this.deviceFirmware);

		this.registrationKey = ParseHelper.multChar(currentIndex, 8, parseThis);
		currentIndex += 8;

		MyLog.v("deviceInfo", "device registration key is " + (this.registrationKey != null ? "set" : "null"));

		int hardwareVersionLen = parseThis.get(currentIndex);
		currentIndex += 1; //hardwareVersionLen size

		this.deviceHardware = ParseHelper.multChar(currentIndex, hardwareVersionLen, parseThis);

		MyLog.v("deviceInfo", "hardwareVersionLen is " + hardwareVersionLen + " and hardwareVersion is " + this.deviceHardware);

		// An attached OBD link gets the new key straight away; otherwise the key waits in the
		// field.
		if (obdDevice != null) {
			obdDevice.setEncryptionKey(encryptionKey);
		}

		MyLog.v(LOG_TAG, "conig reset");

		supportControls.reset();
		obdDataControls.reset();

		notifyCallbacks(false, VoyoError.SUCCESS);
	}

	/**
	 * Writes the value to both logs, printing "null" for a null value instead of throwing.
	 */
	public final void logNamedValue(Object namedObject, String name)
	{
		String objString;

		if (namedObject != null)
		{
			objString = namedObject.toString();
		}
		else
		{
			objString = "null";
		}

		MyLog.v(LOG_TAG, name + " is " + objString);
		MyLog.s(LOG_TAG, name + " is " + objString);
	}

	/**
	 * includeDevice decides whether listeners get the device or null as the value. The
	 * linked-device check afterwards runs in both cases, and any exception it throws is logged
	 * rather than passed to the caller.
	 */
	public final void notifyCallbacks(boolean includeDevice, VoyoError error)
	{
		if (includeDevice)
		{
			MyLog.v(LOG_TAG, "Jaroni notifycallbacks with this");
			this.notify(this, error);
		} else {
			MyLog.v(LOG_TAG, "Jaroni notifycallbacks without this");
			this.notify(null, error);
		}

		VoyoAPI api = getDeviceManager().getVoyoAPI();
		try
		{
			MyLog.v(LOG_TAG, "Jaroni calling hasLinkedDevice for device " + this.toString());
			api.getUserAccountsManager().getVoyoUserAccount().hasLinkedDevice(this);
		}
		catch (Exception e)
		{
			MyLog.e(LOG_TAG, "Jaroni notifyDevicecallback has exception: " + e.toString());
		}
	}

	/**
	 * forceDriving gives DRIVING. Otherwise PARKED is chosen only when getState
	 * reports OFF. Every other vehicle state counts as DRIVING.
	 */
	public final void refreshDrivingState(boolean forceDriving)
	{
		DrivingState oldDrivingState = getDrivingState();
		MyLog.i(LOG_TAG, "old user drivingState: " + oldDrivingState);

		// For example a parked vehicle that getState reports as KEY_ON because its last trip is
		// unfinished still becomes DRIVING here.
		DrivingState newDrivingState =
			(getState() == VehicleState.OFF && !forceDriving) ? DrivingState.PARKED :
				DrivingState.DRIVING;
		MyLog.i(LOG_TAG, "new user drivingState: " + newDrivingState);
		MyLog.s(LOG_TAG, "new user drivingState: " + newDrivingState);

		deviceDrivingState.notifyResult(newDrivingState);
		// The last user's driving state is only refreshed when one is known.
		if (this.lastUser != null)
		{
			deviceManager.getVoyoAPI().updateUserDrivingState(this, this.lastUser);
		}

	}

	// connecting (1), in range (2) and connected (3)
	public final boolean isValidConnectionState(int connectionState)
	{
		// Any other state, disconnected or unrecognized, gives false, so notifyConnectionState
		// reports Bluetooth off.
		return connectionState == OBDDevice.STATE_CONNECTING ||
			connectionState == OBDDevice.STATE_CONNECTED ||
			connectionState == OBDDevice.STATE_AUTHENTICATED;
	}

	/**
	 * Layout: a 1 or 0 status flag, the logged-in user id as four integers, the device serial as
	 * four integers, the rssi, then the escape value pair.
	 */
	public final ServerMessage buildServerMessage(boolean btStatus, int rssi)
	{
		MyLog.s(LOG_TAG, "Entering createServerMessage with flag " + btStatus + " and rssi " + rssi);

		ServerMessage serverMessage = new ServerMessage();

		serverMessage.appendMessageArray(btStatus ? 1 : 0);
		serverMessage.appendMultiple(serverMessage.longToFourIntegers(VoyoAPI.getInstance().getLoggedInUserId()));
		serverMessage.appendMultiple(serverMessage.longToFourIntegers(this.getId()));
		serverMessage.appendMessageArray(rssi);
		serverMessage.addEscapeValue(0x90, 0x33);

		MyLog.s(LOG_TAG, "servermessage bytes: " + serverMessage.toString());

		return serverMessage;
	}

	public final void setVin(String newVin)
	{
		this.VIN.notifyResult(newVin);
	}

	/**
	 * Set by the AUTHENTICATED branch and consumed by the DISCONNECTED branch, which calls
	 * api.onReset only when it finds this flag set.
	 */
	public boolean pendingDisconnect = false;

	/**
	 * Loads the authenticated flag and the stored settings for this serial from the database and
	 * applies them with caller tag 2.
	 */
	public Visitable linkUpdater = new Visitable() {
		@Override
		public void accept(DeviceDatabase target) {
			setAuthenticated(VoyoDevice.this, target.getRawDataOnly(VoyoDevice.this.serialNumber));
			updateDeviceSettings(target.getDeviceSettings(VoyoDevice.this.serialNumber), 2);
		}
	};

	/**
	 * Stored by updateLastUser after a newer trip is accepted; toString gives a readable line for
	 * logs.
	 */
	public Visitable lastUserNotifier = new Visitable() {
		@Override
		public void accept(DeviceDatabase target) {
			target.updateLastUser(VoyoDevice.this);
		}

		@Override
		public String toString() {
			return VoyoDevice.this + " lastUser: " + getLastUserOf(VoyoDevice.this);
		}
	};

	/**
	 * Saves the whole device when the database visits it; its toString returns the device's own
	 * text.
	 */
	public Visitable selfStoringHandler = new Visitable()
	{
		@Override
		public void accept(DeviceDatabase target)
		{
			MyLog.d(VoyoDevice.getLogTag(), this + " is being stored in voyodatabase via selfstoring");
			MyLog.s(VoyoDevice.getLogTag(), this + " is being stored in voyodatabase via selfstoring");
			target.saveDevice(VoyoDevice.this);
		}

		@Override
		public String toString() {
			return VoyoDevice.this.toString();
		}
	};

	/**
	 * Invoked when the rssi read finishes; queues the message with Bluetooth marked on rather than
	 * sending it immediately.
	 */
	public VoyoCallback<OBDDevice, Integer> rssiCallback =
			new VoyoCallback<OBDDevice, Integer>() {

				@Override
				public void onNotify(OBDDevice dev, Integer rssi) {
					VoyoDevice.this.sendServerMessage(true, rssi, false);
				}
			};

	/**
	 * writeNow selects sendMessage over sendMessageEventually; the resulting status is only logged
	 * and never returned.
	 */
	public void sendServerMessage(boolean bluetoothOn, int rssi, boolean writeNow)
	{
		ServerMessage serverMessage = buildServerMessage(bluetoothOn, rssi);
		UserAccountsManager userAccountsManager = deviceManager.getVoyoAPI().getUserAccountsManager();
		Enum<?> error;
		if (writeNow)
		{
			error = userAccountsManager.sendMessage(serverMessage);
		}
		else
		{
			error = userAccountsManager.sendMessageEventually(serverMessage);
		}

		MyLog.v(LOG_TAG, "btStatus " + bluetoothOn + ", rssi " + rssi + ", writeNow " +
			writeNow + ", error " + error.toString());
	}

	/**
	 * If readRssi accepts the callback, rssiCallback later queues the message with the measured
	 * rssi. Otherwise a message with rssi 0 is sent at once. writeNow chooses an
	 * immediate send over a queued one.
	 */
	public final void notifyConnectionState(OBDDevice device, int connectionState, boolean writeNow)
	{
		if (isValidConnectionState(connectionState))
		{
			if (!device.readRssi(rssiCallback))
				sendServerMessage(true, 0, writeNow);
		}
		else
			sendServerMessage(false, 0, writeNow);
	}

	/**
	 * Null when no phone GPS thread runs; set by setPhoneGpsProcess and cleared by stopPhoneGps.
	 */
	public PhoneGpsThread phoneGpsProcess;
	/**
	 * Drives the Bluetooth state machine; each branch updates both this device's connection
	 * notifier and the logged-in user's.
	 */
	public OBDDeviceCallback obdDeviceCallback = new OBDDeviceCallback() {

		@Override
		public void onConnectionStateChange(OBDDevice device, int newState) {

			MyLog.d(LOG_TAG, "mOBDCallback.onConnectionStateChange(" + device +
					", " + newState + ")");

			// Events from a device that has already been replaced or detached are ignored, so a
			// late callback cannot override the current link.
			if (device != obdDevice) {
				MyLog.d(LOG_TAG, "Wrong device! " + "onConnectionStateChange(" +
								device + ", " + newState + ") != " + obdDevice);
				return;
			}

			VoyoAPI api = getDeviceManager().getVoyoAPI();
			VoyoUser loggedInUser = api.getUserAccountsManager().getVoyoUserAccount().getVoyoUser();
			MyLog.i("VoyoDevice DRIVING", "user's curr driving state: " + loggedInUser.getDrivingState().toString());

			switch (newState) {
				case OBDDevice.STATE_CONNECTING: { // connecting
					MyLog.w(LOG_TAG, "WTF onConnectionStateChange(" + device +
							", STATE_CONNECTING)");
					bluetoothConnectionState.notifyResult(ConnectionState.CONNECTING);
					loggedInUser.bluetoothConnectionState.notifyResult(ConnectionState.CONNECTING);
					break;
				}

				// Already in range but not yet authenticated, the VIN and vehicle info are
				// requested without marking the device CONNECTED.
				case OBDDevice.STATE_CONNECTED: { // in range
					bluetoothConnectionState.notifyResult(ConnectionState.IN_RANGE);
					loggedInUser.bluetoothConnectionState.notifyResult(ConnectionState.IN_RANGE);

					updateVin(VoyoDevice.this, device.getVIN());
					getDeviceManager().requestVehicleInfo(VoyoDevice.this, null);

					break;
				}

				case OBDDevice.STATE_AUTHENTICATED: { // connected
					boolean isServerConnected =
							serverConnectionState.get() == ConnectionState.CONNECTED;
					// The device is told the server status and the user before CONNECTED is
					// published, and any door commands queued while offline are sent.
					device.sendServerConnected(isServerConnected);
					device.sendConnectedUser(getDeviceManager().getLoggedInUserId());
					doorControls.sendPendingCommands(device);

					// kick off requesting of parameter groups
					device.requestParamGroup(VehicleParamGroupID.OBD_STATUS.getID());

					// Replays every stored local parameter request, including those registered
					// while no device was attached.
					for (LocalParameterRequest request : getLocalParameterRequests())
					{
						device.sendLocalRequest(request.getLocalParamID(), request.getMaxRate(), request.getPeriod());
					}

					bluetoothConnectionState.notifyResult(ConnectionState.CONNECTED);
					loggedInUser.bluetoothConnectionState.notifyResult(ConnectionState.CONNECTED);

					updateVin(VoyoDevice.this, device.getVIN());
					getDeviceManager().requestVehicleInfo(VoyoDevice.this, null);

					// The server relay is activated only after the link authenticates, and
					// deactivated again in the disconnect branch.
					serverConnect.activate();
					api.onReady();
					pendingDisconnect = true;

					// The connected status is queued rather than sent immediately, and may wait
					// for the rssi read.
					notifyObdConnection(VoyoDevice.this, device, newState,
							false);
					break;
				}
				case OBDDevice.STATE_DISCONNECTED: { // disconnected
					// The disconnect is sent immediately, with rssi 0 because this state skips the
					// rssi read, before the OBD link is detached.
					notifyObdConnection(VoyoDevice.this, device, newState, true);

					setObdDevice(VoyoDevice.this, null);
					bluetoothConnectionState.notifyResult(ConnectionState.DISCONNECTED);

					ServiceControls serviceControls = api.getUserAccountsManager().getServiceControls();

					// Without internet, a parked transition is scheduled locally for this device
					// and for the user when either still reports DRIVING.
					if (!serviceControls.internetEnabled()) {
						if (VoyoDevice.this.getDrivingState() == DrivingState.DRIVING) {
							serviceControls.scheduleParked(VoyoDevice.this);
						}

						if (loggedInUser.getDrivingState() == DrivingState.DRIVING) {
							serviceControls.scheduleParked(loggedInUser);
						}
					}

					MyLog.i("VoyoDevice CONNECTION", "going to set user to disconnected");
					loggedInUser.bluetoothConnectionState.notifyResult(ConnectionState.DISCONNECTED);

					// Each control that depends on the link is told it is gone, and any phone GPS
					// thread is stopped.
					serverConnect.deactivate();
					getDoorControlsOf(VoyoDevice.this).onDisconnect();
					getDiagnosticControlsOf(VoyoDevice.this).notifyNoDeviceConnection();
					getImmobilizerControlsOf(VoyoDevice.this).noDeviceConnection();
					stopPhoneGps(getPhoneGpsProcess(VoyoDevice.this));

					if (isPendingDisconnect(VoyoDevice.this)) {
						setPendingDisconnect(VoyoDevice.this, false);
						api.onReset();
					}

					break;
				}

				default: {
					MyLog.w(LOG_TAG,
							"Unrecognized onConnectionStateChange(" +
									device + ", " + newState + ")");
					bluetoothConnectionState.notifyResult(ConnectionState.FAILED);
					loggedInUser.bluetoothConnectionState.notifyResult(ConnectionState.FAILED);
				}
			}

			MyLog.i("VoyoDevice DRIVING", "user's new driving state: " + loggedInUser.getDrivingState().toString());

			// Runs after every state change, whichever branch ran.
			getSupportControlsOf(VoyoDevice.this).refreshOdometerSupport();
		}

		@Override
		public void onDataReceived(OBDDevice device, byte[] data) {
			// Raw bytes go to this device's parser, which reports complete groups, local values
			// and packets through obdParserCallback.
			getObdParserOf(VoyoDevice.this).parse_bytes(data);
		}

		@Override
		public void onDataDropped(OBDDevice device) {
			// Dropped data discards any partially assembled frame so later bytes are not joined to
			// it.
			getObdParserOf(VoyoDevice.this).flush();
		}

	};

	public OBDParserCallback obdParserCallback = new OBDParserCallback() {
		@Override
		public void onParamGroupReceived(OBDParser parser, VehicleParameterGroup parameters) {
			// Only this device's own parser is accepted.
			if (parser != getObdParserOf(VoyoDevice.this)) {
				MyLog.w(LOG_TAG, "onParamGroupReceived from incorrect parser!");
				return;
			}

			// A VIN parameter is applied from whichever group carries it.
			for (VehicleParameter vehicleParameter : parameters) {
				if (vehicleParameter.getID().equals(VehicleParamID.VIN)) {
					MyLog.d(LOG_TAG, "Updating " + vehicleParameter);
					updateVin(VoyoDevice.this, vehicleParameter.getValue().toString());
				}
			}

			if (parameters.getID() == VehicleParamGroupID.VHS_RPM_ECON) {
				float oldSpeed = getSpeedOf(VoyoDevice.this);
				Float newSpeed = (Float) parameters.getValue(VehicleParamID.VEHICLE_SPEED);
				setSpeed(VoyoDevice.this, newSpeed != null ? newSpeed.floatValue() : 0f);

				// Driving state is recomputed only when speed crosses the 1 threshold, for example
				// 0.8 to 3.0 but not 3.0 to 40.
				if (getSpeedOf(VoyoDevice.this) > 1f && oldSpeed <= 1f || getSpeedOf(VoyoDevice.this) <= 1f && oldSpeed > 1f) {
					refreshDrivingStateOf(VoyoDevice.this, false);
				}
			}

			else if (parameters.getID() == VehicleParamGroupID.KEY_TRANSMISSION) {
				VehicleParameter.EngineRunning oldEngineRunning = getEngineRunningOf(VoyoDevice.this);
				VehicleParameter.KeyPosition oldKeyPosition = getKeyPositionOf(VoyoDevice.this);

				// UPDATE STATE MACHINE
				setEngineRunning(VoyoDevice.this,(VehicleParameter.EngineRunning) parameters.getValue(VehicleParamID.ENGINE_RUNNING));
				setKeyPosition(VoyoDevice.this,(VehicleParameter.KeyPosition) parameters.getValue(VehicleParamID.KEY_POSITION));

				// Recomputed only when the engine or key value actually changed.
				if (getEngineRunningOf(VoyoDevice.this) != oldEngineRunning || getKeyPositionOf(VoyoDevice.this) != oldKeyPosition) {
					refreshDrivingStateOf(VoyoDevice.this, false);
				}
			}

			else if (parameters.getID() == VehicleParamGroupID.OBD_STATUS) {
				// The buffer fraction is computed before and after the update; when it changes,
				// the current Bluetooth state is sent again to its listeners.
				double oldPercentage = getPercentBuffered();

				setDataBuffering(VoyoDevice.this,(VehicleParameter.DataBuffering) parameters.getValue(VehicleParamID.DATA_BUFFERING));
				setSleepState(VoyoDevice.this,(VehicleParameter.SleepState) parameters.getValue(VehicleParamID.SLEEP_STATE));
				setBufferedBytes(VoyoDevice.this,(Long) parameters.getValue(VehicleParamID.BUFFERED_BYTES));
				// totalBytes is latched once to the first positive buffered count, for example
				// 2000, after which 500 buffered gives 0.25.
				if (getTotalBytes(VoyoDevice.this) == null || getTotalBytes(VoyoDevice.this) <= 0L)
					setTotalBytes(VoyoDevice.this,getBufferedBytes(VoyoDevice.this));

				double newPercentage = getPercentBuffered();

				logValue(VoyoDevice.this, getDataBufferingOf(VoyoDevice.this), "dataBuffering");
				logValue(VoyoDevice.this, getBufferedBytes(VoyoDevice.this), "bufferedBytes");

				if (oldPercentage != newPercentage)
					bluetoothConnectionState.notify(getConnectionState(), VoyoDevice.this);

			}

			else if (parameters.getID() == VehicleParamGroupID.DTC) {
				MyLog.v(LOG_TAG, "vehicle param group dtc");
				MyLog.s(LOG_TAG,"vehicle param group dtc");
				try {
					// The count is only logged; a missing value fails the cast, is caught and
					// logged.
					int newDtcCount = (Integer) parameters.getValue(VehicleParamID.DTC_COUNT);

					MyLog.v(LOG_TAG,"param dtc count is " + newDtcCount);
					MyLog.s(LOG_TAG,"param dtc count is " + newDtcCount);
				} catch (Exception e) {
					MyLog.v(LOG_TAG,"exception set param dtc count to global count");
					MyLog.s(LOG_TAG, "exception set param dtc count to global count");
				}
			}

			else if (parameters.getID() == VehicleParamGroupID.PARAM_EVER_RECEIVED) {
				MyLog.v(LOG_TAG, "received paramEverReceived msg");
			}

			else if (parameters.getID() == VehicleParamGroupID.GPS_DATA) {
				// nothing to do for gps data here
			}

			// remove what's not supported
			parameters.retainSupported();

			// forward to doorControls
			getDoorControlsOf(VoyoDevice.this).onParameterGroup(parameters);
			getDiagnosticControlsOf(VoyoDevice.this).updateFromParamGroup(parameters);
			getParamControlsOf(VoyoDevice.this).handleParamGroup(parameters, false);

            // Both values below are only logged; the immobilizer controls read the group
            // themselves.
            Boolean startAllowed = (Boolean) parameters.getValue(VehicleParamID.IMMOBILIZED);
            MyLog.v(LOG_TAG, "startAllowed is " + (startAllowed != null ? startAllowed : "null"));

            VehicleParameter.OnOff sleepStatus = (VehicleParameter.OnOff) parameters.getValue(VehicleParamID.VEHICLE_SLEEPING);
            boolean isSleeping = sleepStatus != null && sleepStatus == VehicleParameter.OnOff.ON;
            MyLog.v(LOG_TAG, "isSleeping is " + isSleeping);

			getImmobilizerControlsOf(VoyoDevice.this).handleParamGroup(parameters);

			getSupportControlsOf(VoyoDevice.this).refreshOdometerSupport();

			// Raw groups are published only for clients holding that permission, after filtering.
			if (PermissionStore.getInstance().hasPermission(ClientPermission.RAW_PARAMETER_GROUPS)) {
				rawParamGroups.notifyResult(parameters);
			}
		}

		@Override
		public void onLocalParameterReceived(OBDParser parser, VehicleParameter parameter)
		{
			if (parser != getObdParserOf(VoyoDevice.this)) {
				MyLog.w(LOG_TAG, "onParamGroupReceived from incorrect parser!");
				return;
			}
			MyLog.v(LOG_TAG, "Local received: " + parameter);
			if (PermissionStore.getInstance().hasParam(parameter.getID()))
			{
				LocalParameterRequest request = (LocalParameterRequest) getLocalRequestsOf(VoyoDevice.this).get(parameter.getID());
				if (request != null)
					request.notifyResult(parameter);
			}
		}

		@Override
		public void onPacketReceived(OBDParser parser, byte[] packet)
		{
			if (parser != getObdParserOf(VoyoDevice.this)) {
				MyLog.w(LOG_TAG, "onPacketReceived from incorrect parser!");
				return;
			}

			MyLog.v(LOG_TAG, getObdDeviceOf(VoyoDevice.this) + " rx packet: " + AESHelper.toHex(packet));
			MyLog.v(LOG_TAG, "ServerConnect onPacketReceived bus is " + packet[1]);

			// Packets of four bytes or fewer are not forwarded; index 1 holds the bus.
			if (packet.length > 4)
			{
				if (packet[1] != (byte) 0x85) //packets on bus 0x85 are not written to the server
				{
					getServerConnect(VoyoDevice.this).giveToWriter(packet);
				}
			}
		}
	};



	/**
	 * Declared after obdParserCallback, so that field is already initialized when the parser is
	 * built; setObdDevice flushes this parser whenever the link changes.
	 */
	public final OBDParser obdParser = new OBDParser(this, obdParserCallback);

	/**
	 * A null or failing process has its exception printed and swallowed; the field is cleared in
	 * every case, whichever process was passed.
	 */
	public void stopPhoneGps(PhoneGpsThread process)
	{
		MyLog.v(LOG_TAG, "ending gps process");
		try
		{
			process.stopLocationUpdates();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		phoneGpsProcess = null;
	}

	public boolean isAuthenticated()
	{
		return this.authenticated;
	}

	/**
	 * Reports NULL while neither an OBD nor a cellular link exists, whatever the last stored value
	 * was.
	 */
	public VehicleParameter.SleepState getSleepState()
	{
		return (!isObdConnected() && !isCellConnected()) ? VehicleParameter.SleepState.NULL :
			this.sleepState;
	}

	public VehicleParameter.DataBuffering getDataBuffering()
	{
		return this.dataBuffering;
	}

	/**
	 * Gives buffered divided by total, for example 500 over 2000 is 0.25; a null value or a zero
	 * total gives 0.0 instead of dividing.
	 */
	public double getPercentBuffered()
	{
		double totalPercent = (bufferedBytes == null || totalBytes == null ||
			totalBytes == 0) ? 0.0 :
			(bufferedBytes * 1.0) / (totalBytes * 1.0);

		MyLog.v(LOG_TAG, "percent buffered returns " + totalPercent);

		return totalPercent;
	}
}
