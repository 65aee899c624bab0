package galsavan.voyolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import app.database.DeviceDatabase;
import app.store.vehicle.ParamGroupParser;
import app.store.vehicle.VehicleParser;
import galsavan.voyolibrary.Bluetooth.OBDDevice;
import galsavan.voyolibrary.Enumerations.ConnectionState;
import galsavan.voyolibrary.Enumerations.DoorState;
import galsavan.voyolibrary.Enumerations.DrivingState;
import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Enumerations.PrivacySetting;
import galsavan.voyolibrary.Enumerations.VehicleParamGroupID;
import galsavan.voyolibrary.Enumerations.VehicleParamID;
import galsavan.voyolibrary.Enumerations.VoyoError;
import standin.ServerStandIn;

public class BleDeviceJobsTest extends BleTestBase {
    // DeviceSetting ids
    static final int AUTO_KEY_ALLOWED = 0, LOCK_UNLOCK_ENABLED = 2, IMMOBILIZER_ENABLED = 3, START_STOP = 7,
            PROXIMITY_MOBILIZE = 12;

    /** Group 0x02 (doors): lock and trunk controls available, doors closed, controls permitted. */
    static byte[] doors(boolean locked, boolean trunkOpen, boolean immobilized) {
        // The lock bit, 1 << 2 = 0x04, goes into the first four bytes, so unlocked gives 0x40, 0,
        // 0, 0 and locked gives 0x44, 4, 4, 4.
        int lock = locked ? 1 << 2 : 0;
        // Byte 5 adds 0x10 when the trunk is open. Byte 8 carries 0x20 only when the vehicle is
        // not immobilized, so doors(false, false, true) sends 0 there.
        return new byte[]{(byte) (0x40 | lock), (byte) lock, (byte) lock, (byte) lock, 0,
                (byte) (0x40 | (trunkOpen ? 0x10 : 0)), 0, 0x40, (byte) (immobilized ? 0 : 0x20)};
    }

    static byte[] u32(long v) {
        // Only the low 32 bits are kept, in big-endian order: 12345678 gives 00 BC 61 4E, the same
        // bytes written out by hand for the odometer in the scan tests.
        return ByteBuffer.allocate(4).putInt((int) v).array();
    }

    static <T> VoyoCallback<T, VoyoDevice> into(List<T> list) {
        // The callback's device argument is ignored; values are appended in the order they are
        // notified.
        return new VoyoCallback<T, VoyoDevice>() {
            @Override
            public void onNotify(T value, VoyoDevice device) {
                list.add(value);
            }
        };
    }

    @Test
    public void liveGroupsAndLocalParametersReachTheDevice() {
        VoyoDevice device = connectedDevice();
        List<VehicleParameterGroup> raw = new ArrayList<>();
        // The listener is registered before any group is sent, so all eight groups are collected
        // in order.
        device.rawParamGroups.addCallback(into(raw));

        dongle.sendGroup(0x06, new byte[]{0x13, (byte) 0x88, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});   // 50.00 kph
        dongle.sendGroup(0x05, new byte[]{0x28, 0, 0, 0, 0});                                      // key on, engine running
        dongle.sendGroup(0x02, doors(false, true, false));
        // The buffered byte count is in the last two bytes: 0x03E8 = 1000, checked as
        // bufferedBytes below.
        dongle.sendGroup(0x18, new byte[]{0, 0, 0, 0, 0x01, 0, 0, 0, 0, 0x04, 0, 0, 0, 0, 0, 0, 0x03, (byte) 0xE8}); // full power, ready, 1000 B buffered
        // The odometer counts thousandths of a km: 12345678 / 1000 = 12345.678.
        dongle.sendGroup(0x0B, u32(12345678));                                                     // 12345.678 km
        // 0x04EC = 1260 hundredths of a volt.
        dongle.sendGroup(0x0A, new byte[]{0x04, (byte) 0xEC, 0, 0, 0, 0, 0, 0});                  // 12.60 V
        byte[] gps = new byte[20];                                                                 // no timestamp, zero fix
        Arrays.fill(gps, 0, 4, (byte) 0xFF);
        dongle.sendGroup(0x01, gps);
        byte[] trip = new byte[19];                                                                // third trip, active
        trip[0] = (byte) 0x83;
        Arrays.fill(trip, 15, 19, (byte) 0xFF);
        dongle.sendGroup(0x19, trip);
        // Groups are parsed asynchronously, so the looper is idled until all eight have been
        // delivered.
        idleUntil(() -> raw.size() == 8);

        // Each group id byte maps to its named group, and the groups arrive in the order they were
        // sent.
        assertEquals(Arrays.asList(VehicleParamGroupID.VHS_RPM_ECON, VehicleParamGroupID.KEY_TRANSMISSION,
                VehicleParamGroupID.DOORS_PANELS, VehicleParamGroupID.OBD_STATUS, VehicleParamGroupID.ODOMETER,
                VehicleParamGroupID.BATT_FUELLEVEL_OILPRESS, VehicleParamGroupID.GPS_DATA, VehicleParamGroupID.TRIP_COUNTER),
                raw.stream().map(VehicleParameterGroup::getID).toList());
        // A speed of 50 is 0x1388 = 5000 at a scale of 0.01. With the key on and the engine
        // running, the test expects DRIVING.
        assertEquals(50f, device.speed, 0.001f);
        assertEquals(DrivingState.DRIVING, device.getDrivingState());
        assertEquals(VehicleParameter.KeyPosition.ON, device.keyPosition);
        assertEquals(VehicleParameter.EngineRunning.RUNNING, device.engineRunning);
        assertEquals(DoorState.CLOSED, device.getDoorControls().getFrontDriverSide());
        assertEquals(DoorState.OPEN, device.getDoorControls().getTrunk());
        assertEquals(VehicleParameter.SleepState.FULL_POWER, device.getSleepState());
        assertEquals(VehicleParameter.DataBuffering.BUFFERED, device.getDataBuffering());
        assertEquals(Long.valueOf(1000), device.bufferedBytes);
        assertEquals(12345.678f, device.getDiagnosticControls().getOdometerKm(), 0.001f);
        // Battery voltage is read from raw.get(5) because group 0x0A was the sixth group sent.
        assertEquals(12.6f, (Float) raw.get(5).getValue(VehicleParamID.BATT_VOLTAGE), 0.001f);

        // a group stamped 9 June 2024 12:34:56 UTC carries that instant, the same each time it comes
        byte[] stamped = ByteBuffer.allocate(8).putInt(12345678).putInt(9 << 27 | 6 << 23 | 24 << 17 | 12 << 12 | 34 << 6 | 56).array();
        // The same payload is sent twice, so matching times show the time comes from the payload
        // and not from when the group arrived.
        dongle.sendGroup(0x0B, stamped);
        dongle.sendGroup(0x0B, stamped);
        idleUntil(() -> raw.size() == 10);
        assertEquals(Instant.parse("2024-06-09T12:34:56Z").toEpochMilli(), raw.get(8).getTimeTaken().getTimeInMillis());
        assertEquals(raw.get(8).getTimeTaken(), raw.get(9).getTimeTaken());

        // local parameters: requested with their rates, delivered to their listeners, cancelled
        List<VehicleParameter> speeds = new ArrayList<>();
        device.requestLocalParameter(VehicleParamID.VEHICLE_SPEED, into(speeds));
        // Without explicit rates, the request carries the parameter id followed by 0xFF 0xFF and
        // then 0x00 0x00.
        assertArrayEquals(new byte[]{0x10, -1, -1, 0, 0}, command(0x06, 0x10));
        device.addLocalParameterRequest(VehicleParamID.ENGINE_RPM, 1000, 2000, into(new ArrayList<>()));
        // Explicit rates follow the id in big-endian order: 1000 is 03 E8 and 2000 is 07 D0.
        assertArrayEquals(new byte[]{0x11, 0x03, (byte) 0xE8, 0x07, (byte) 0xD0}, command(0x06, 0x11));
        // A local speed reply of 0x09C4 = 2500 is delivered as 25, the same 0.01 scale the live
        // speed group uses.
        dongle.sendLocal(0x10, new byte[]{0x09, (byte) 0xC4});
        idleUntil(() -> speeds.size() == 1);
        assertEquals(25f, (Float) speeds.get(0).getValue(), 0.001f);
        // Clearing sends one request for each parameter that was asked for, with both rate fields
        // set to zero.
        device.clearLocalParameterRequests();
        assertArrayEquals(new byte[]{0x10, 0, 0, 0, 0}, command(0x06, 0x10));
        assertArrayEquals(new byte[]{0x11, 0, 0, 0, 0}, command(0x06, 0x11));

        assertTrue(device.requestParameterGroup(VehicleParamGroupID.ODOMETER));
        // The group request is a single byte, the same 0x0B id the odometer group arrives with.
        assertArrayEquals(new byte[]{0x0B}, command(0x02));
    }

    @Test
    public void emptyMessagesParseToNothing() {
        // A zero-length message gives null from both parsers rather than an exception.
        assertNull(VehicleParser.parse(new byte[0]));
        assertNull(new ParamGroupParser().parseParamGroup(new byte[0]));
    }

    /** Keyless entry enabled and auto-key allowed in the server's device settings, lock and trunk controls reported. */
    private DeviceDoorControls keylessReady(VoyoDevice device) {
        // Both server settings and a door group that reports the controls are needed before all
        // three flags read true.
        DeviceDoorControls doors = device.getDoorControls();
        server.setDeviceSetting(SERIAL, LOCK_UNLOCK_ENABLED, 1);
        server.setDeviceSetting(SERIAL, AUTO_KEY_ALLOWED, 1);
        dongle.sendGroup(0x02, doors(false, false, false));
        idleUntil(() -> doors.getKeylessEntryEnabled() && doors.getAutoKeyAllowed() && doors.getKeylessEntryAvailable());
        return doors;
    }

    @Test
    public void doorCommandsGoToTheDongleAndItsDoorGroupSettlesTheStates() {
        DeviceDoorControls doors = keylessReady(connectedDevice());
        List<VoyoError> notices = new ArrayList<>();
        doors.addCallback(new VoyoCallback<DeviceDoorControls, VoyoError>() {
            @Override
            public void onNotify(DeviceDoorControls controls, VoyoError error) {
                notices.add(error);
            }
        });

        // The command's callback reports SUCCESS, yet the door states stay unknown until a door
        // group reports them.
        CompletableFuture<VoyoError> lock = new CompletableFuture<>();
        doors.actuateLocks(true, completing(lock));
        assertEquals(VoyoError.SUCCESS, await(lock));
        // Lock is sent as command 0x01 with argument 1; unlock is the same command with argument
        // 0.
        assertArrayEquals(new byte[]{0x01, 0x01}, command(0x0B, 0x01));
        assertNull(doors.getFrontDriverSide());          // unknown until the vehicle reports
        int before = notices.size();
        dongle.sendGroup(0x02, doors(true, false, false));
        idleUntil(doors::doorsLocked);
        assertEquals(DoorState.LOCKED, doors.getFrontDriverSide());
        assertEquals(DoorState.LOCKED, doors.getRearPassengerSide());
        // The door group settles the states and notifies the controls' callbacks at least once.
        assertTrue(notices.size() > before);

        CompletableFuture<VoyoError> unlock = new CompletableFuture<>();
        doors.actuateLocks(false, completing(unlock));
        assertEquals(VoyoError.SUCCESS, await(unlock));
        assertArrayEquals(new byte[]{0x01, 0x00}, command(0x0B, 0x01));

        CompletableFuture<VoyoError> trunk = new CompletableFuture<>();
        doors.openTrunk(completing(trunk));
        assertEquals(VoyoError.SUCCESS, await(trunk));
        // Open trunk is command 0x02 with argument 2. The next door group has its lock bits
        // cleared, so the doors read CLOSED again.
        assertArrayEquals(new byte[]{0x02, 0x02}, command(0x0B, 0x02));
        dongle.sendGroup(0x02, doors(false, true, false));
        idleUntil(() -> doors.getTrunk() == DoorState.OPEN);
        assertEquals(DoorState.CLOSED, doors.getFrontDriverSide());
    }

    @Test
    public void autoKeyAndAutoTrunkFlagsAreSentStoredAndRestored() {
        VoyoDevice device = connectedDevice();
        DeviceDoorControls doors = keylessReady(device);
        // Turning auto-key on is sent as command 0x0F with argument 0x04.
        assertEquals(VoyoError.SUCCESS, doors.setAutoKeyEnabled(true));
        assertArrayEquals(new byte[]{0x0F, 0x04}, command(0x0B, 0x0F));
        assertEquals(VoyoError.SUCCESS, doors.setAutoTrunkEnabled(false));
        // The four stored control panel flags are polled until, after these two changes, they read
        // true, false, true, true.
        waitFor(() -> Arrays.equals(new boolean[]{true, false, true, true},
                DeviceDatabase.getInstance().getControlPanelSettings(SERIAL)));

        // signing in again builds the device anew, from what was stored
        api.getUserAccountsManager().logout();
        logIn("driver", "pw");
        waitFor(() -> devices().getVoyoDeviceBySerial(SERIAL) != null);
        // Signing in again builds a new VoyoDevice object, so the flags asserted below come from
        // what was stored and not from the old object.
        VoyoDevice again = devices().getVoyoDeviceBySerial(SERIAL);
        assertNotSame(device, again);
        // keylessEntryAvailable is polled first, so the restored controls are in place before
        // their flags are read.
        waitFor(() -> again.getDoorControls().keylessEntryAvailable);
        assertTrue(again.getDoorControls().getAutoKeyEnabled());
        assertFalse(again.getDoorControls().getAutoTrunkEnabled());
    }

    /** A cellular device seen by the server (145/67 live info) but not over Bluetooth. */
    private VoyoDevice cellularDevice() {
        // The device is given a cellular hardware string and is never connected over Bluetooth in
        // these tests.
        server.setDeviceKey(SERIAL, KEY, "REGKEY01").hardware = "LTE cellular";
        signInLinked(true);
        server.setDeviceSetting(SERIAL, LOCK_UNLOCK_ENABLED, 1);
        // The live info is 36 bytes long, with the serial in big-endian order in its first four
        // bytes.
        byte[] live = new byte[36];
        System.arraycopy(u32(SERIAL), 0, live, 0, 4);
        live[35] = 0x04;                                   // configuration ready
        // Pushed as message 67 to the signed-in user. Together with the lock setting above, it
        // should leave the device cell-connected with keyless entry enabled, which is polled for
        // below.
        server.push(userId, 67, live);
        VoyoDevice device = devices().getVoyoDeviceBySerial(SERIAL);
        waitFor(() -> device.isCellConnected() && device.getDoorControls().getKeylessEntryEnabled());
        return device;
    }

    private byte[] cellularCommand() {
        // Each cellular command is one frame of type 0x90, 53, waited for up to 5000 ms; if the
        // frame is missing, the test fails here.
        ServerStandIn.Frame f = server.awaitReceived(0x90, 53, 5000);
        assertNotNull(f);
        return f.payload;
    }

    @Test
    public void withoutBluetoothDoorAndClearCodeCommandsGoThroughTheServer() {
        VoyoDevice device = cellularDevice();
        byte[] serial = u32(SERIAL);

        CompletableFuture<VoyoError> lock = new CompletableFuture<>();
        device.getDoorControls().actuateLocks(true, completing(lock));
        assertEquals(VoyoError.SUCCESS, await(lock));
        // The payload is the serial's four bytes followed by one command code: 1 to lock, 2 for
        // the trunk and 16 to clear trouble codes.
        assertArrayEquals(new byte[]{serial[0], serial[1], serial[2], serial[3], 1}, cellularCommand());

        CompletableFuture<VoyoError> trunk = new CompletableFuture<>();
        device.getDoorControls().openTrunk(completing(trunk));
        assertEquals(VoyoError.SUCCESS, await(trunk));
        assertArrayEquals(new byte[]{serial[0], serial[1], serial[2], serial[3], 2}, cellularCommand());

        CompletableFuture<VoyoError> clear = new CompletableFuture<>();
        device.getDiagnosticControls().clearDTCs(completing(clear));
        assertEquals(VoyoError.SUCCESS, await(clear));
        assertArrayEquals(new byte[]{serial[0], serial[1], serial[2], serial[3], 16}, cellularCommand());
    }

    @Test
    public void immobilizerAndWakeUpCommandsAndTheImmobilizedBit() {
        VoyoDevice device = connectedDevice();
        DeviceImmobilizerControls immobilizer = device.getImmobilizerControls();
        // cancelStart and allowStart share command 0x21 and differ only in the argument, 0x21 or
        // 0x20. Wake-up is command 0x40 with argument 0x02.
        assertEquals(VoyoError.SUCCESS, immobilizer.cancelStart());
        assertArrayEquals(new byte[]{0x21, 0x21}, command(0x0B, 0x21));
        assertEquals(VoyoError.SUCCESS, immobilizer.allowStart());
        assertArrayEquals(new byte[]{0x21, 0x20}, command(0x0B, 0x21));
        assertEquals(VoyoError.SUCCESS, immobilizer.wakeUpVehicle(true));
        assertArrayEquals(new byte[]{0x40, 0x02}, command(0x0B, 0x40));

        // A door group without 0x20 in its last byte makes start not allowed, and wake-up is then
        // refused as NOT_AVAILABLE. Start is allowed again once the bit returns.
        dongle.sendGroup(0x02, doors(false, false, true));
        idleUntil(() -> !immobilizer.getStartAllowed());
        assertEquals(VoyoError.NOT_AVAILABLE, immobilizer.wakeUpVehicle(true));
        dongle.sendGroup(0x02, doors(false, false, false));
        idleUntil(immobilizer::getStartAllowed);
    }

    @Test
    public void deviceSettingsGoToTheServerAndComeBack() {
        signInLinked(true);
        VoyoDevice device = devices().getVoyoDeviceBySerial(SERIAL);

        assertEquals(VoyoError.SUCCESS, device.getImmobilizerControls().setImmobilizerEnabled(true));
        ServerStandIn.Frame sent = server.awaitReceived(0x90, 16, 5000);
        // The settings frame carries the setting id at byte 12 and its new value at byte 13.
        assertEquals(IMMOBILIZER_ENABLED, sent.payload[12]);
        assertEquals(1, sent.payload[13]);
        // one change at a time: the server echoes each one back, and an echo that overtakes a
        // later local change would carry the older values
        waitFor(() -> (serverDevice.settingFlags & 0x10) != 0);
        device.getStartStopControls().setAutoStopDuration(30);
        waitFor(() -> serverDevice.autoStopTime == 30);
        device.getTrackingControls().setPrivacySetting(PrivacySetting.NO_SHARING);
        waitFor(() -> serverDevice.settingPerm == 0x40);

        // settings changed elsewhere reach the controls through the server's device settings
        server.setDeviceSetting(SERIAL, START_STOP, 1);
        server.setDeviceSetting(SERIAL, PROXIMITY_MOBILIZE, 1);
        waitFor(() -> device.getStartStopControls().getStartStopEnabled() && device.getImmobilizerControls().getAutoMobilize());
        assertTrue(device.getImmobilizerControls().getImmobilizerEnabled());
        assertEquals(PrivacySetting.NO_SHARING, device.getTrackingControls().getPrivacySetting());
        // The start-stop setting that came from the server is also written to the local device
        // settings.
        waitFor(() -> DeviceDatabase.getInstance().getDeviceSettings(SERIAL).getStartStop());
    }

    @Test
    public void clearTroubleCodesOverBluetooth() {
        VoyoDevice device = connectedDevice();
        CompletableFuture<VoyoError> cleared = new CompletableFuture<>();
        device.getDiagnosticControls().clearDTCs(completing(cleared));
        assertEquals(VoyoError.SUCCESS, await(cleared));
        // Clearing codes over Bluetooth is command 0x0C with an empty payload.
        assertArrayEquals(new byte[0], command(0x0C));
    }

    @Test
    public void everyFullSleepStartsANewKeyCycleForTroubleCodes() {
        DeviceDiagnosticControls diagnostics = connectedDevice().getDiagnosticControls();
        // Two rounds show the flag is reset on every full sleep, not only the first. Byte 4 of
        // group 0x18 switches between the full-sleep and awake values.
        for (int cycle = 0; cycle < 2; cycle++) {
            // Reading the codes sets the flag for the current key cycle.
            diagnostics.getDTCs();
            assertTrue(diagnostics.getDtcsReadInKeyCycle());
            dongle.sendGroup(0x18, new byte[]{0, 0, 0, 0, 0x04, 0, 0, 0, 0, 0x04, 0, 0, 0, 0, 0, 0, 0, 0}); // full sleep
            idleUntil(() -> !diagnostics.getDtcsReadInKeyCycle());
            dongle.sendGroup(0x18, new byte[]{0, 0, 0, 0, 0x01, 0, 0, 0, 0, 0x04, 0, 0, 0, 0, 0, 0, 0, 0}); // awake
        }
    }

    @Test
    public void onboardingFindsOnboardableNearbyDeviceAndItsVehicle() {
        server.setDeviceKey(SERIAL, KEY, "REGKEY01");      // known to the server, nobody's yet
        server.addVehicleInfo(VIN, 7, 70, 2013, 700, "2013 F-150");
        signInUnlinked();
        VoyoDevice device = connectDongle();
        // Without a key the device only reaches IN_RANGE, and that is enough for it to be offered
        // for onboarding.
        idleUntil(() -> device.getConnectionState() == ConnectionState.IN_RANGE);

        CompletableFuture<List<VoyoDevice>> found = new CompletableFuture<>();
        devices().scanForDevice(new VoyoCallback<List<VoyoDevice>, VoyoError>() {
            @Override
            public void onNotify(List<VoyoDevice> list, VoyoError error) {
                found.complete(error == VoyoError.SUCCESS ? list : null);
            }
        }, null);
        // The scan asks the server about the nearby serial in a frame of type 0x90, 10 whose
        // payload is the four serial bytes.
        assertArrayEquals(u32(SERIAL), server.awaitReceived(0x90, 10, 5000).payload);
        assertEquals(Arrays.asList(device), await(found));

        CompletableFuture<VehicleInfo> vehicle = new CompletableFuture<>();
        devices().requestVehicleInfo(device, new VoyoCallback<VehicleInfo, VoyoError>() {
            @Override
            public void onNotify(VehicleInfo info, VoyoError error) {
                vehicle.complete(error == VoyoError.SUCCESS ? info : null);
            }
        });
        // The reply fills the device's VehicleInfo from the server's vehicle record, including
        // vehicle id 700.
        VehicleInfo info = await(vehicle);
        assertEquals(VIN, info.getVIN());
        assertEquals(2013, info.getYear());
        assertEquals("2013 F-150", info.getName());
        assertEquals(700, info.vehicleId);
        assertEquals("2013 F-150", device.getVehicleInfo().getName());
    }

    /** Replies the stand-in never sends: vehicle info for a VIN of no device here, and a device count of 0. */
    @Test
    public void onboardingRequestsEndWhenTheReplyNamesNoDeviceHere() {
        // The callbacks and the timeout are set directly on the manager so that it can be fed
        // replies the ServerStandIn never sends.
        VoyoDeviceManager m = devices();
        CompletableFuture<VoyoError> info = new CompletableFuture<>();
        m.vehicleInfoCallback = new VoyoCallback<VehicleInfo, VoyoError>() {
            @Override
            public void onNotify(VehicleInfo v, VoyoError error) { info.complete(error); }
        };
        // The timeout is posted for 10 s. The reply for another VIN neither answers nor cancels
        // it, so advancing the looper by 10 s reports TIMEOUT.
        m.postDelayed(m.vehicleInfoTimeout, 10_000);
        VehicleInfo other = new VehicleInfo("Ford", "F-150", 2013);
        other.vin = "1FTFW1ET5DFC99999";
        m.onVehicleInfoReceived(other);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(VoyoError.TIMEOUT, await(info));

        CompletableFuture<List<VoyoDevice>> found = new CompletableFuture<>();
        m.devicesCallback = new VoyoCallback<List<VoyoDevice>, VoyoError>() {
            @Override
            public void onNotify(List<VoyoDevice> list, VoyoError error) { found.complete(list); }
        };
        // A device count of 0 ends the request with an empty list instead of waiting for devices.
        m.onOnboardableDevicesReceived(new ArrayList<>(List.of(0)), VoyoError.SUCCESS);
        assertEquals(List.of(), await(found));
    }

    @Test
    public void deviceInfoSetsItsUsersAndUnlinkingDropsKeyAndLink() {
        int other = server.addUser("pat", "pw", "Pat", "Passenger", "pat@mail.example", "5550112");
        // pat is linked to the same device at level 2, so the device info lists two users, and the
        // test expects pat's permission to be USER.
        server.linkDevice(other, SERIAL, 2, true);
        VoyoDevice device = connectedDevice();
        DeviceUserControls users = device.getUserControls();
        assertEquals(Permission.ADMIN, users.getPermission(userId));
        assertEquals(Permission.USER, users.getPermission(other));
        assertEquals(Permission.ADMIN, device.getPermission());
        assertEquals(2, users.getConnectedUsers().size());

        // The OBD link is captured before the unlink so that its key can be checked after the
        // device drops it.
        OBDDevice link = device.getObdDevice();
        server.unlinkDevice(userId, SERIAL);
        // Unlinking on the server removes the key and drops the connection; afterwards the stored
        // key is an empty array, not null.
        idleUntil(() -> !device.hasEncryptionKey() && !connected(device));
        assertFalse(device.isObdConnected());
        waitFor(() -> !link.hasEncryptionKey());
        waitFor(() -> DeviceDatabase.getInstance().getEncryptionKey(SERIAL).length == 0);
    }
}
