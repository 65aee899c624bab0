package galsavan.voyolibrary.Bluetooth;

import android.app.Service;
import android.os.Binder;

/**
 * Service shell; it declares only a binder type and no service behaviour.
 */
public class OBDBluetoothService extends Service {

    public OBDBluetoothService() {
    }

    /**
     * Binder type returned to clients bound in the same process.
     */
    public class LocalBinder extends Binder {

    }
}
