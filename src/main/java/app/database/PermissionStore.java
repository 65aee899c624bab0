package app.database;

import java.util.Arrays;
import java.util.List;

import galsavan.voyolibrary.Enumerations.ClientPermission;
import galsavan.voyolibrary.Enumerations.VehicleParamID;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ParseHelper;

/**
 * Holds the client permissions currently granted and the bitfield of vehicle parameters the client may see.
 * It can be initialized from a permissions message previously saved in the database.
 */
public class PermissionStore {

    /**
     * Only the first returned message is loaded, so it must be the one to restore.
     */
    public static final String TAG = "x";

    public static PermissionStore instance;

    /**
     * Starts empty, so before any load hasPermission is false for every permission.
     */
    public ClientPermission[] permissions = new ClientPermission[0];
    /**
     * 32 bytes give 256 bits, so hasParam only covers local IDs 1 to 255.
     */
    public byte[] permissionBits = new byte[32];

    /**
     * Lazy singleton. The method is synchronized so concurrent first calls create only one
     * instance.
     */
    public static synchronized PermissionStore getInstance() {
        if (instance == null) instance = new PermissionStore();
        return instance;
    }

    /**
     * Load the most recent permissions list direct from the database
     *
     * @param database The database
     */
    public synchronized void restoreFrom(DeviceDatabase database) {

        //load permissions if there is one in the database
        List<List<Integer>> messages = database.getRawMessages(259);
        if (messages.size() > 0) {
            MyLog.v(TAG, "Initializing with previously saved message");
            loadPermissions(messages.get(0));
        }
    }

    /**
     * Sets the permissions from a cached permissions message.
     * This parses the permissions and stores them in memory here.
     *
     * @param integers Ints from the permissions message to cache
     */
    public synchronized void loadPermissions(List<Integer> integers) {

        // Any failure, such as a list shorter than its count says, is logged and leaves the
        // previous permissions and bits untouched.
        try {
            int count = integers.get(0);
            ClientPermission[] permissions = new ClientPermission[count];
            for (int i = 0; i < count; i++) {
                permissions[i] = ClientPermission.fromID(integers.get(i + 1));
                MyLog.v(TAG, " > " + permissions[i]);
            }
            // hasPermission uses binarySearch, which needs this sort.
            Arrays.sort(permissions);

            // The layout is [count, count permission IDs, 32 bitfield bytes]. For example, count=2
            // puts the IDs at indices 1 and 2 and the bitfield at 3 to 34.
            int start = count + 1;
            int length = 32;
            byte[] bytes = ParseHelper.multByte(start, length, integers);

            //store permission bitfield in this object
            this.permissionBits = bytes;
            // Both fields are replaced only after every step has parsed, so they always come from
            // the same message.
            this.permissions = permissions;

        } catch (Exception e) {
            MyLog.w(TAG, "Failed", e);
        }
    }

    /**
     * FULL_CONTROL grants every permission. Excluding FULL_CONTROL from the check keeps the
     * recursion to one level.
     */
    public synchronized boolean hasPermission(ClientPermission p) {

        //FULL_CONTROL gives permission to all
        if (p != ClientPermission.FULL_CONTROL && hasPermission(ClientPermission.FULL_CONTROL)) return true;

        //fast lookup in the sorted array of permissions
        return Arrays.binarySearch(permissions, p) >= 0;
    }

    /**
     * Returns true if the client has permission to see this parameter
     *
     * @param param The parameter to query
     * @return true if permission given
     */
    public synchronized boolean hasParam(VehicleParamID param) {

        int id;
        // Local ID 0 is never granted.
        if ((id = param.getLocalID()) == 0) return false;

        //which byte is this in?
        int i = id / 8;

        //which bit in this byte?
        int bit = id % 8;

        //extract the bit
        int one = permissionBits[i] >> bit & 0x1;

        //return true if bit is set
        return one > 0;
    }
}
