/*
 * Pairs a user and a device, both looked up or created from their ids, with a permission and an
 * active flag. equals and hashCode depend only on the user and device, so permission and active
 * never affect equality or hashing.
 */
package app.database;

import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.VoyoDevice;
import galsavan.voyolibrary.VoyoUser;

public class UserDevicePermission {
    public VoyoUser user;
    public VoyoDevice device;
    public Permission permission;
    public boolean active;

    public UserDevicePermission(int userID, int deviceID, int permission, boolean active) {
        this.user = VoyoUser.getOrCreateUser(userID);
        this.device = VoyoDevice.getOrCreateDevice(deviceID);
        this.permission = Permission.fromInt(permission);
        this.active = active;
    }

    @Override
    public String toString() {
        return UserDevicePermission.class.getSimpleName()+" {"+this.user + ", " + this.device + ", " + this.permission + ", " + this.active + "}";
    }

    @Override
    public boolean equals(Object o){
        // Another permission is equal when it is the same user's on the same device; a device or
        // a user alone is compared with this permission's own.
        if (o instanceof VoyoDevice) {
            VoyoDevice that = (VoyoDevice) o;
            return that.equals(device);
        }
        if(o instanceof VoyoUser){
            VoyoUser that = (VoyoUser) o;
            return that.equals(this.user);
        }
        else if (o instanceof UserDevicePermission) {
            UserDevicePermission that = (UserDevicePermission) o;
            return that.device.equals(device) && that.user.equals(user);
        }
        return false;
    }

    /**
     * Combines the two ids; example: user 2 and device 5 give 31 * 2 + 5 = 67, so permissions
     * equal by user and device share a hash.
     */
    @Override
    public int hashCode() {
        return 31 * user.getId() + device.getId();
    }

}
