/*
 * Exercises device linking and sharing through the account API against the server. It covers
 * registering with a key, invitations that a second user accepts, declines or dismisses, a join
 * request an admin grants, an admin changing and removing another user's permission, and cellular
 * and odometer commands. Each test first sets up users and device links on the server, logs in,
 * and then checks both the library's state and what the server recorded or received. The helpers
 * wrap a callback-style request in a future so its VoyoError can be read inline, and test whether
 * a serial is among the account's linked devices.
 */
package galsavan.voyolibrary;

import static galsavan.voyolibrary.AccountJobsTest.stored;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Enumerations.RequestStatus;
import galsavan.voyolibrary.Enumerations.RequestType;
import galsavan.voyolibrary.Enumerations.VoyoError;
import app.database.DeviceDatabase;
import app.database.UserDevicePermission;
import standin.ServerStandIn;

public class RequestsAndDevicesTest extends ServerTestBase {
    /**
     * Sixteen-byte encryption key given to every device the tests set up; the admin test also
     * checks its stored length.
     */
    static final byte[] KEY = "0123456789abcdef".getBytes();

    private UserAccountsManager accounts() {
        return api.getUserAccountsManager();
    }

    private VoyoUserAccount account() {
        return accounts().getVoyoUserAccount();
    }

    /**
     * True once the device known under this serial is in the account's linked devices.
     */
    private boolean linked(int serial) {
        return account().linkedDevices.get().contains(VoyoDevice.getDevice(serial));
    }

    /** Waits for a device the server links with the OBD flag: its info (145/9) names the users. */
    private VoyoDevice deviceInfoFor(int serial) {
        waitFor(() -> linked(serial) && VoyoDevice.getDevice(serial).getPermission() != null);
        return VoyoDevice.getDevice(serial);
    }

    /**
     * Runs one callback-style request with a callback that completes a future, then waits up to
     * ten seconds for the error it reports.
     */
    private VoyoError answer(Consumer<VoyoErrorCallback> request) {
        CompletableFuture<VoyoError> result = new CompletableFuture<>();
        request.accept(completing(result));
        return await(result);
    }

    @Test
    public void registeringADeviceLinksItWithItsPermission() {
        server.addUser("neo", "pw", "Neo", "N", "neo@mail.example", "5550601");
        server.setDeviceKey(701, KEY, "ABCD1234");
        logIn("neo", "pw");

        // A wrong code is refused and links nothing, while the right code written with a dash,
        // against the server's ABCD1234, is accepted.
        assertEquals(VoyoError.INCORRECT_REGISTRATION_KEY, answer(cb -> account().registerDevice(701L, "WRONG999", cb)));
        assertFalse(linked(701));
        assertEquals(VoyoError.SUCCESS, answer(cb -> account().registerDevice(701L, "ABCD-1234", cb)));

        VoyoDevice device = deviceInfoFor(701);
        assertEquals(Permission.ADMIN, account().devicePermission(701));
        assertEquals(Permission.ADMIN, device.getPermission());
        // The server's own record of neo's link to 701 is checked as well as the library's view.
        assertEquals(0x11, server.user("neo").devices.get(701).intValue());
    }

    @Test
    public void invitationsArriveAsRequestsThatAreAcceptedDeclinedOrDismissed() {
        int olga = server.addUser("olga", "pw", "Olga", "O", "olga@mail.example", "5550602");
        int pete = server.addUser("pete", "pw", "Pete", "P", "pete@mail.example", "5550603");
        for (int serial = 702; serial <= 704; serial++) server.linkDevice(olga, serial, 1, false);
        logIn("olga", "pw");
        for (int serial = 702; serial <= 704; serial++) {
            // A copy is needed because the lambda below may only capture an effectively final
            // variable.
            int s = serial;
            waitFor(() -> linked(s));
            // The first device is shared with USER permission and the other two with ADMIN, so the
            // first request's permission can be told apart.
            Permission p = serial == 702 ? Permission.USER : Permission.ADMIN;
            assertEquals(VoyoError.SUCCESS, answer(cb -> account().sendInviteRequest(VoyoDevice.getDevice(s), new GenericUser("pete"), p, cb)));
        }
        accounts().logout();

        logIn("pete", "pw");
        // The three invitations reach pete as requests after his login; they are looked up by
        // serial, not by list order.
        waitFor(() -> account().getRequests().size() == 3);
        List<UserRequest> requests = account().getRequests();
        UserRequest first = requests.stream().filter(r -> r.getObd_serial() == 702).findFirst().get();
        assertEquals(RequestType.GRANT_ACCESS, first.getRequestType());
        assertEquals(olga, first.getRequestingUserId());
        assertEquals(Permission.USER, first.getPermission());

        first.acceptAccess();
        waitFor(() -> linked(702));
        assertEquals(2, server.user("pete").devices.get(702).intValue());
        assertEquals(RequestStatus.ACCEPTED, first.getRequestStatus());

        UserRequest second = requests.stream().filter(r -> r.getObd_serial() == 703).findFirst().get();
        second.decline();
        // awaitReceived takes frames in arrival order, so the first 0x90/24 frame is the
        // acceptance sent above and the second is the decline.
        server.awaitReceived(0x90, 24, 5000);    // the acceptance
        ServerStandIn.Frame declined = server.awaitReceived(0x90, 24, 5000);
        // The decline payload is the four-byte request id followed by a zero byte.
        assertArrayEquals(ByteBuffer.allocate(5).putInt(second.getRequestId()).put((byte) 0).array(), declined.payload);

        UserRequest third = requests.stream().filter(r -> r.getObd_serial() == 704).findFirst().get();
        third.dismiss();
        // Dismissing marks the request VIEWED in the local database, while the declined request is
        // stored as REJECTED.
        waitFor(() -> String.valueOf(RequestStatus.VIEWED.getInt()).equals(
                stored("SELECT status FROM UserRequests WHERE id = ?", third.getRequestId())));
        assertEquals(String.valueOf(RequestStatus.REJECTED.getInt()),
                stored("SELECT status FROM UserRequests WHERE id = ?", second.getRequestId()));
        // Dismissing sends no 0x90/24 frame, and the declined device was never linked to pete on
        // the server.
        assertNull(server.awaitReceived(0x90, 24, 300));
        assertNull(server.user("pete").devices.get(703));
    }

    @Test
    public void joinRequestIsGrantedByTheAdmin() {
        int rae = server.addUser("rae", "pw", "Rae", "R", "rae@mail.example", "5550604");
        int sam = server.addUser("sam", "pw", "Sam", "S", "sam@mail.example", "5550605");
        server.setDeviceKey(705, KEY, null);
        server.linkDevice(rae, 705, 1, true);
        logIn("sam", "pw");
        // The join request names the admin by username; rae sees it only after sam logs out and
        // rae logs in.
        assertEquals(VoyoError.SUCCESS, answer(cb -> account().sendJoinRequest(new GenericUser("rae"), cb)));
        accounts().logout();

        logIn("rae", "pw");
        VoyoDevice device = deviceInfoFor(705);
        waitFor(() -> account().getRequests().size() == 1);
        UserRequest join = account().getRequests().get(0);
        assertEquals(RequestType.REQUEST_ACCESS, join.getRequestType());
        assertEquals(sam, join.getRequestingUserId());

        // Access is granted per device through a map, here one device with USER permission.
        join.grantAccess(Map.of(device, Permission.USER));
        waitFor(() -> server.user("sam").devices.containsKey(705));
        assertEquals(0x12, server.user("sam").devices.get(705).intValue());
        assertEquals(RequestStatus.ACCEPTED, join.getRequestStatus());
    }

    @Test
    public void adminChangesAndRemovesAnotherUsersPermission() {
        int tia = server.addUser("tia", "pw", "Tia", "T", "tia@mail.example", "5550606");
        int uma = server.addUser("uma", "pw", "Uma", "U", "uma@mail.example", "5550607");
        server.setDeviceKey(706, KEY, null);
        server.linkDevice(tia, 706, 1, true);
        server.linkDevice(uma, 706, 2, true);
        server.setDeviceKey(708, KEY, null);
        server.linkDevice(tia, 708, 1, true);
        logIn("tia", "pw");
        VoyoDevice device = deviceInfoFor(706);
        VoyoDevice own = deviceInfoFor(708);
        // The second device's key must be in place before uma's removal, so the checks below can
        // show that the removal left it there.
        waitFor(own::hasEncryptionKey);
        VoyoUser other = accounts().getVoyoUserByID(uma);
        assertEquals(Permission.USER, device.getUserControls().getPermission(uma));

        // Each change is checked on the server's record of uma's link to 706, after the library
        // reports SUCCESS.
        assertEquals(VoyoError.SUCCESS, answer(cb -> accounts().changeUserPermission(device, other, Permission.ADMIN, cb)));
        assertEquals(0x11, server.user("uma").devices.get(706).intValue());

        assertEquals(VoyoError.SUCCESS, answer(cb -> accounts().removeUserFromDevice(device, other, cb)));
        assertNull(server.user("uma").devices.get(706));
        assertEquals(Permission.DENIED, device.getUserControls().getPermission(uma));
        assertFalse(device.getUserControls().containsUser(other));
        // uma's lists, sent to tia as well, leave tia's own 708 its key
        assertTrue(own.hasEncryptionKey());
        assertEquals(String.valueOf(KEY.length), stored("SELECT length(encryption_key) FROM DeviceInfo WHERE obd_serial = ?", 708));
        // a stored link is found in a hashed set by its user and device; another user's on the device differs
        UserDevicePermission tiaOn706 = new UserDevicePermission(tia, 706, Permission.ADMIN.getInt(), true);
        assertTrue(new HashSet<>(DeviceDatabase.getInstance().getUserDevices(tia)).contains(tiaOn706));
        assertNotEquals(tiaOn706, new UserDevicePermission(uma, 706, Permission.ADMIN.getInt(), true));
    }

    @Test
    public void odometerAndCellularCommandsAreSentAndAnswered() {
        int id = server.addUser("vic", "pw", "Vic", "V", "vic@mail.example", "5550608");
        // setDeviceKey returns the server's record for the device, and its hardware name is what
        // makes the library treat the device as cellular.
        server.setDeviceKey(707, KEY, null).hardware = "Cellular LTE";
        server.linkDevice(id, 707, 1, true);
        logIn("vic", "pw");
        VoyoDevice device = deviceInfoFor(707);
        waitFor(device::isCellular);   // the hardware named in its info

        // without recent live data the device is not reachable by cell and nothing is sent
        assertEquals(VoyoError.NO_DEVICE_CONNECTION, answer(cb -> accounts().cellularLockCommand(707, cb)));
        // A 36-byte push that starts with the serial and is zero elsewhere is enough for the
        // device to count as cell-connected.
        server.push(id, 67, ByteBuffer.allocate(36).putInt(707).array());
        waitFor(device::isCellConnected);

        // LinkedHashMap keeps insertion order, so the commands are sent and their frames checked
        // in the order listed. Each key is the command byte expected after the serial.
        Map<Integer, Consumer<VoyoErrorCallback>> commands = new LinkedHashMap<>();
        commands.put(1, cb -> accounts().cellularLockCommand(707, cb));
        commands.put(0, cb -> accounts().cellularUnlockCommand(707, cb));
        commands.put(2, cb -> accounts().cellularTrunkCommand(707, cb));
        commands.put(16, cb -> accounts().cellularClearCodes(707, cb));
        commands.put(33, cb -> accounts().cellularImmobilizeCommand(707, cb));
        commands.put(32, cb -> accounts().cellularMobilizeCommand(707, cb));
        for (Map.Entry<Integer, Consumer<VoyoErrorCallback>> command : commands.entrySet()) {
            assertEquals(VoyoError.SUCCESS, answer(command.getValue()));
            ServerStandIn.Frame sent = server.awaitReceived(0x90, 53, 5000);
            // The key is unboxed to int and then narrowed to a byte; every value here fits in one
            // byte.
            assertArrayEquals(ByteBuffer.allocate(5).putInt(707).put((byte) (int) command.getKey()).array(), sent.payload);
        }

        // sendOdometer answers synchronously, and its frame carries the serial and the reading as
        // two four-byte ints.
        assertEquals(VoyoError.SUCCESS, accounts().sendOdometer(707, 123456, true));
        ServerStandIn.Frame odometer = server.awaitReceived(0x90, 52, 5000);
        assertNotNull(odometer);
        assertArrayEquals(ByteBuffer.allocate(8).putInt(707).putInt(123456).array(), odometer.payload);
    }
}
