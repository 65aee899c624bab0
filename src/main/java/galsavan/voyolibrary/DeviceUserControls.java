/*
 * Tracks the users connected to a device and each one's permission, keyed by user id, behind
 * synchronized methods so snapshots and updates from different threads stay consistent;
 * buildPermissionMessage encodes a permission for the server.
 */
package galsavan.voyolibrary;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import galsavan.voyolibrary.Enumerations.Permission;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Server.ServerMessage;

/**
 * This class serves as the data store for the users connected to a particular VOYO device and their permissions.
 */
public class DeviceUserControls extends VoyoNotifier<DeviceUserControls, VoyoError> {
	public final VoyoDevice device;
	public final ArrayList<VoyoUser> users = new ArrayList<>();
	public SparseArray<Permission> permissions = new SparseArray<>();

	public DeviceUserControls(VoyoDevice device) {
		this.device = device;
		notifyMeta(VoyoError.SUCCESS);
	}

	public DeviceUserControls() {
		device = null;
	}
	public static ServerMessage buildPermissionMessage(VoyoDevice device, BasicIdentifier identifier, Permission permission) {
		ServerMessage result = new ServerMessage();
		// Each id is split by longToFourIntegers, with the permission's integer value following.
		result.appendMultiple(result.longToFourIntegers(device.getId()));
		result.appendMultiple(result.longToFourIntegers(identifier.getId()));
		result.appendMessageArray(permission.getInt());
		result.addEscapeValue(0x90, 0x1D);
		return result;
	}

	public VoyoDevice getVoyoDevice() {
		return device;
	}

	public synchronized List<VoyoUser> getConnectedUsers() {
		return new ArrayList<>(users);
	}

	public synchronized Permission getPermission(int userID) {
		return permissions.get(userID);
	}

	/**
	 * users gets the same VoyoUser objects as other, while permissions is cloned, so later puts on
	 * either side stay separate; listeners are notified after the lock is released.
	 */
	public void copyFrom(DeviceUserControls other) {
		synchronized (this) {
			users.clear();
			users.addAll(other.users);
			permissions = other.permissions.clone();
		}
		notifyMeta(VoyoError.SUCCESS);
	}

	public synchronized void grantPermission(VoyoUser user, Permission permission) {
		// contains uses equals, so a listed user only receives the new permission.
		if (!users.contains(user))
			users.add(user);
		permissions.put(user.getId(), permission);
	}

	public synchronized void revokePermission(VoyoUser user) {
		users.remove(user);
		// A DENIED entry is kept, so getPermission returns DENIED for a revoked user and null only
		// for one never added.
		permissions.put(user.getId(), Permission.DENIED);
	}

	public synchronized boolean containsUser(VoyoUser user) {
		return users.contains(user);
	}
}
