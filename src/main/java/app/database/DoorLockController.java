/*
 * Tracks the lock state of four doors and the trunk, holding back front-driver reports that arrive
 * soon after a lock or unlock command. Setting the command time arms lockTask five seconds later
 * on the main looper. updateFrontDriverState withholds or accepts reports against that time, and
 * lockTask settles the state to LOCKED or UNKNOWN when the window ends. setTrunkTime arms
 * trunkCloseTask the same way, marking the trunk CLOSED after five seconds. Both tasks notify
 * doorControls, and each getter and setter is synchronized on the instance.
 */
package app.database;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import galsavan.voyolibrary.DeviceDoorControls;
import galsavan.voyolibrary.Enumerations.DoorState;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;

public class DoorLockController {

    public static final String TAG = "e";
    public Handler trunkHandler;
    public Handler lockHandler;
    public DeviceDoorControls doorControls;
    /**
     * Elapsed-realtime milliseconds of the last lock or unlock command, since it is compared with
     * SystemClock.elapsedRealtime(); 0 means no command is pending.
     */
    public long lockUnlockTime;
    public long trunkTime;
    /**
     * Chooses how the pending window ends: true lets lock reports through at once, holds unlock
     * reports, and makes lockTask settle on LOCKED instead of UNKNOWN.
     */
    public boolean postActuated;

    public DoorState frontDriverState;
    public DoorState frontPassengerState;
    public DoorState rearDriverState;
    public DoorState rearPassengerState;
    public DoorState trunkState;

    public DoorLockController(DeviceDoorControls doorControls) {
        this.lockUnlockTime = 0;
        this.postActuated = false;
        this.frontDriverState = DoorState.UNKNOWN;
        this.frontPassengerState = DoorState.UNKNOWN;
        this.rearDriverState = DoorState.UNKNOWN;
        this.rearPassengerState = DoorState.UNKNOWN;
        this.trunkState = DoorState.UNKNOWN;
        this.doorControls = doorControls;
        // Both handlers post to the main looper, so the delayed tasks run on the main thread
        // whatever thread set the time.
        this.trunkHandler = new Handler(Looper.getMainLooper());
        this.lockHandler = new Handler(Looper.getMainLooper());
    }

    public synchronized long getLockUnlockTime(){
        MyLog.v(TAG, "getLockUnlockTime returns " + lockUnlockTime);
        return lockUnlockTime;
    }

    public synchronized long getTrunkTime(){ return trunkTime; }

    public synchronized boolean isPostActuated(){ return postActuated; }

    public synchronized void setLockUnlockTime(long value){
        lockUnlockTime = value;
        // Removing first keeps at most one lockTask queued, so each new command restarts the
        // five-second window and a value of 0 only cancels it.
        lockHandler.removeCallbacks(lockTask);
        if (value != 0)
            lockHandler.postDelayed(lockTask, 5000);
        MyLog.v(TAG, "set LockUnlocktime to be " + value);
    }

    public synchronized void setTrunkTime(long value){
        trunkTime = value;
        trunkHandler.removeCallbacks(trunkCloseTask);
        if (value != 0)
            trunkHandler.postDelayed(trunkCloseTask, 5000);
    }

    public synchronized void setPostActuated(boolean value){ postActuated = value; }

    public synchronized DoorState getFrontDriverState(){ return frontDriverState; }
    public synchronized DoorState getFrontPassengerState(){ return frontPassengerState; }
    public synchronized DoorState getRearDriverState(){ return rearDriverState; }
    public synchronized DoorState getRearPassengerState(){ return rearPassengerState; }
    public synchronized DoorState getTrunkState(){ return trunkState; }
    public synchronized void setRearPassengerState(DoorState newState){
        rearPassengerState = newState;
    }
    public synchronized void setRearDriverState(DoorState newState){
        rearDriverState = newState;
    }
    public synchronized void setFrontPassengerState(DoorState newState){
        frontPassengerState = newState;
    }

    public Runnable trunkCloseTask = new Runnable(){
        @Override
        public void run() {
            if (doorControls != null) {
                // Clearing the time also removes any queued copy of this task; the copy already
                // running is unaffected.
                setTrunkTime(0);
                setTrunkState(DoorState.CLOSED);
                MyLog.v(TAG, "executing delayed trunk CLOSED");
                doorControls.notifyMeta(VoyoError.SUCCESS);
            }
        }
    };
    public Runnable lockTask = new Runnable(){
        @Override
        public void run() {
            DoorState newState;
            if (doorControls != null) {
                // Clearing the time first sends the update below through the no-timer branch, so
                // the chosen state is always stored.
                setLockUnlockTime(0);
                if (isPostActuated())
                    newState = DoorState.LOCKED;
                else
                    newState = DoorState.UNKNOWN;
                updateFrontDriverState(newState, 1);
                MyLog.v(TAG, "executing delayed lock " + newState.toString());

                doorControls.notifyMeta(VoyoError.SUCCESS);
            }
        }
    };

    /**
     * Returns false when a report is withheld and leaves frontDriverState unchanged; caller is
     * only logged. Example with a command at 1000 ms and postActuated false: a LOCKED report at
     * 3000 ms is withheld because 2000 is under 5000, while the same report at 6500 ms, or an
     * unlocked report at any time, is stored and clears the timer.
     */
    public synchronized boolean updateFrontDriverState(DoorState newState, int caller) {
        long commandTime = getLockUnlockTime();
        boolean postActuated = isPostActuated();
        if (commandTime != 0) {
            MyLog.v(TAG, "recently sent lock/unlock command");
            if (newState == DoorState.LOCKED || newState == DoorState.OPEN_LOCKED) {
                MyLog.v(TAG, "device reports locked with postActuated " + postActuated);
                if (postActuated || SystemClock.elapsedRealtime() - commandTime >= 5000) {
                    setLockUnlockTime(0);
                    frontDriverState = newState;
                    MyLog.v(TAG, "resetting command timer 1, caller " + caller + " setting front driver with " + newState.toString());
                } else {
                    MyLog.v(TAG, "reporting null since timer is still running");
                    return false;
                }
            } else if (newState != null) {
                MyLog.v(TAG, "device reports unlocked with postActuated " + postActuated);
                if (postActuated && SystemClock.elapsedRealtime() - commandTime < 5000) {
                    MyLog.v(TAG, "reporting null since timer is still running");
                    return false;
                } else {
                    setLockUnlockTime(0);
                    frontDriverState = newState;
                    MyLog.v(TAG, "resetting command timer 2, caller " + caller + " setting front driver with " + newState.toString());
                }
            } else {
                // With a command pending a null report is always withheld, while with none it is
                // stored as null.
                MyLog.v(TAG, "reporting null since timer is still running");
                return false;
            }
        }
        else {
            frontDriverState = newState;
            MyLog.v(TAG, "no command timer 3, caller " + caller + " setting front driver with " + ((newState != null) ? newState.toString() : "(null)"));
        }
        return true;
    }

    public synchronized void setTrunkState(DoorState newState) {
        trunkState = newState;
    }

}
