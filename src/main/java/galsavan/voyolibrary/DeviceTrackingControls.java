/*
 * Exposes a VoyoDevice's privacy setting to the app, reading and writing through
 * device.deviceSettings and notifying listeners with SUCCESS when the setting changes.
 */
package galsavan.voyolibrary;

import app.database.DeviceSettings;

import galsavan.voyolibrary.Enumerations.DeviceSetting;
import galsavan.voyolibrary.Enumerations.PrivacySetting;
import galsavan.voyolibrary.Enumerations.VoyoError;

public class DeviceTrackingControls extends VoyoNotifier<DeviceTrackingControls, VoyoError> {
	public final VoyoDevice device;
	public boolean trackingAccess = true;

	public DeviceTrackingControls(VoyoDevice device) {
		this.device = device;
		notifyMeta(VoyoError.SUCCESS);
	}

	public VoyoDevice getVoyoDevice() {
		return device;
	}

	/**
	 * Make sure the device settings also are copied over to the device instance for use on the app
	 */
	public void applyPrivacyUpdate(DeviceSettings response) {
		// Listeners hear of the update only when copySetting reports a change.
		if (device.deviceSettings.copySetting(DeviceSetting.PRIVACY, response))
			notifyMeta(VoyoError.SUCCESS);
	}

	public PrivacySetting getPrivacySetting() {
		return device.deviceSettings.getPrivacy();
	}

	public void setPrivacySetting(PrivacySetting privacySetting) {
		// The setting is pushed to the device and listeners are notified only when setPrivacy
		// reports a change.
		if (device.deviceSettings.setPrivacy(privacySetting)) {
			device.applySetting(DeviceSetting.PRIVACY);
			notifyMeta(VoyoError.SUCCESS);
		}
	}

	public boolean getHasTrackingAccess() {
		return trackingAccess;
	}
}
