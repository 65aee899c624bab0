package galsavan.voyolibrary.Bluetooth;

import galsavan.voyolibrary.Enumerations.ScanningState;

/**
 * Base for scanner listeners; override only the needed hooks.
 */
public abstract class OBDScannerCallback {

    // You can override this

    public byte[] requestEncryptionKey(int obd_serial) {
        // Null means no key is provided for this serial.
        return null;
    }

    // You can override this

    public void onScanningStateChanged(ScanningState new_state) {
    }

    // You can override this

    public void onConnectionStateChange(OBDDevice obd_device, int newState) {
    }

    // You can override this

    public void onDataReceived(OBDDevice obd_device, byte[] rx_data) {
    }

    // You can override this

    public void onDebugOutput(OBDDevice obd_device, int level, String str) {
    }

}
