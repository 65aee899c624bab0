package galsavan.voyolibrary.Bluetooth;

/**
 * Base for device event listeners; every hook is a no-op, so subclasses override only what they
 * need.
 */
public abstract class OBDDeviceCallback {

    // You can override this

    public byte[] requestEncryptionKey(int obd_serial) {
        // Null means no key is supplied for this device serial.
        return null;
    }

    // You can override this

    public void onConnectionStateChange(OBDDevice obd_device, int newState) {
    }

    // You can override this

    public void onDataReceived(OBDDevice obd_device, byte[] rx_data) {
    }

    // You can override this

    public void onDataDropped(OBDDevice obd_device) {
    }

    // You can override this

    public void onDebugOutput(OBDDevice obd_device, int level, String str) {
    }

}
