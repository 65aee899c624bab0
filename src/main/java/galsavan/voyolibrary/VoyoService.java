/*
 * A bare Android Service. onBind returns null, and LocalBinder declares nothing.
 */
package galsavan.voyolibrary;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class VoyoService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class LocalBinder extends Binder {

    }
}
