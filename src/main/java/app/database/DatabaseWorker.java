/*
 * Runs one background thread that takes Visitable objects off a queue and passes each to the
 * DeviceDatabase through accept. Any thread can add work with enqueue at the tail or enqueueFirst
 * at the head. The constructor starts the thread, and the thread processes items from the head one
 * at a time.
 */
package app.database;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import galsavan.voyolibrary.Helpers.MyLog;

public class DatabaseWorker implements Runnable {

    public static final String TAG = DatabaseWorker.class.getSimpleName();

    public final DeviceDatabase database;
    public final LinkedBlockingDeque<Visitable> queue = new LinkedBlockingDeque<>();
    public final Thread thread;

    public DatabaseWorker(DeviceDatabase database) {
        this.database = database;
        thread = new Thread(this);
        thread.setName("VoyoDatabaseBackground");
        thread.start();
    }

    public void enqueue(Visitable visitable) {
        MyLog.v(TAG, "addToQueue(" + visitable.getClass().getSimpleName() + ")");
        queue.add(visitable);
    }

    /**
     * Puts the item at the head, so it is handled before everything already waiting.
     */
    public void enqueueFirst(Visitable visitable) {
        MyLog.v(TAG, "addToFrontOfQueue(" + visitable.getClass().getSimpleName() + ")");
        queue.addFirst(visitable);
    }

    @Override
    public void run() {
        while (true) {
            try {
                // A null result means a whole day passed with nothing queued, and the loop just
                // waits again.
                Visitable visitable = queue.poll(1, TimeUnit.DAYS);
                if (visitable == null) {
                    MyLog.d(TAG, "Timeout");
                    continue;
                }
                MyLog.v(TAG, "Storing " + visitable.getClass().getSimpleName());
                visitable.accept(database);
            } catch (InterruptedException e) {
                MyLog.d(TAG, "Interrupted");
                break;
            } catch (Exception e) {
                MyLog.w(TAG, "Failed to store object", e);
            }
        }
    }
}
