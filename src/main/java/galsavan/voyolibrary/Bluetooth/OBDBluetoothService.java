/*
 * An Android Service whose onBind returns null and whose nested LocalBinder adds no members to
 * Binder.
 */
package galsavan.voyolibrary.Bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OBDBluetoothService extends Service {

    public OBDBluetoothService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class LocalBinder extends Binder {

    }
}
