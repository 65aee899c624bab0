/*
 * Keeps one user's per-table update times, loaded from the database, and syncs them with the
 * server. parseTimestamps merges the server's times, storing newer ones and setting pending;
 * buildMessage then sends the whole set once and clears pending, returning null until another
 * change. pending starts true, so the first call after construction always builds a message.
 */
package app.database;

import android.util.SparseLongArray;

import java.util.ArrayList;

import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ParseHelper;
import galsavan.voyolibrary.Server.ServerMessage;

public class TimestampSync {

    public static final String TAG = "h";
    public int userId;
    public SparseLongArray updateTimes;
    public final DeviceDatabase database;
    public boolean pending;

    public TimestampSync(DeviceDatabase database, int userId){
        this.database = database;
        this.userId = userId;
        this.updateTimes = database.getUpdateTimes(userId);
        this.pending = true;
        MyLog.d(TAG, "Initializing for User ID: " + this.userId +
                ", Update Times: " + updateTimes);
    }

    /**
     * The message holds 2, the table count, then for each table its id followed by the time split
     * into four values, closed by the escape value.
     */
    public ServerMessage buildMessage() {
        if (pending) {
            pending = false;
            ServerMessage timeMessage = new ServerMessage();
            timeMessage.appendMessageArray(2);
            int size = updateTimes.size();
            timeMessage.appendMessageArray(size);
            for (int i = 0; i < size; i++) {
                timeMessage.appendMessageArray(updateTimes.keyAt(i));
                timeMessage.appendMultiple(timeMessage.longToFourIntegers(updateTimes.valueAt(i)));
            }
            timeMessage.addEscapeValue(144, 30);
            MyLog.d(TAG, "Sending "+size+" timestamps!");
            return timeMessage;
        }
        MyLog.d(TAG, "Failed to create message!");
        return null;
    }

    /**
     * Reads one value giving where entries start, four for the user id and one for the entry
     * count, then five values per entry from that start; a payload for another user is ignored
     * whole.
     */
    public void parseTimestamps(ArrayList<Integer> timestamps){
        int index = 0;
        // The first value holds the offset of the first entry
        int entryStart = timestamps.get(index);
        index++;
        int versionedUserId = ParseHelper.multInt(index, 4, timestamps);
        index +=4;
        if (versionedUserId != this.userId) {
            MyLog.d(TAG, "Given User ID: " + versionedUserId +
                    " does not match class User ID: " + this.userId);
            return;
        }

        int askEntries = timestamps.get(index);
        index = entryStart;
        for(int i = 0; i < askEntries; i++) {
            int tableID = timestamps.get(index);
            index++;
            long serverTime = ParseHelper.multLong(index, 4, timestamps);
            index += 4;

            // SparseLongArray.get returns 0 for a missing table, so an unsaved table takes any
            // server time. Example: saved 500 and server 400 is skipped, while server 600 is
            // stored and sets pending.
            long savedTime = updateTimes.get(tableID);
            if(savedTime != 0 && savedTime >= serverTime)
                MyLog.d(TAG, "No new data: TableID = " + tableID + ", Verify = " + savedTime +
                        ", Timestamp = " + serverTime);
            else {
                pending = true;
                updateTimes.put(tableID, serverTime);
                database.storeUpdateTime(tableID, this.userId, serverTime);
                MyLog.d(TAG, "Adding new data: TableID = " + tableID + ", Verify = " +
                        savedTime+", Timestamp = " + serverTime);
            }
        }
    }

}
