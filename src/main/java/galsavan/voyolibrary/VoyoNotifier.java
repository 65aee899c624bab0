package galsavan.voyolibrary;

import java.util.ArrayList;

import galsavan.voyolibrary.Helpers.MyLog;

/**
 *
 * Handles notifying it's callbacks that a result has been attained and executing the callbacks.
 *
 * Includes synchronized methods, so more than one thread appending callbacks and notifying them can be safely
 * accomplished simultaneously.
 *
 * @param <TResult> The result type passed to the callbacks
 * @param <TMetaResult> The meta result type passed to the callbacks
 */
public class VoyoNotifier<TResult, TMetaResult> {

    /**
     * Guarded by this notifier's monitor; notify() copies it to an array inside the lock so
     * callbacks run without holding it.
     */
    public ArrayList<VoyoCallback<TResult, TMetaResult>> callbacks;
    /**
     * Parents are notified after this notifier's own callbacks, with the same result and meta.
     */
    public ArrayList<VoyoNotifier<TResult, TMetaResult>> parentNotifiers;

    // The result to be passed back to the given callback
    public TResult result = null;

    // The meta result to be passed back to the given callback
    public TMetaResult meta = null;

    //region constructors
    public VoyoNotifier() {
        callbacks = new ArrayList<>();
        parentNotifiers = new ArrayList<>();
    }

    public VoyoNotifier(TResult result, TMetaResult meta) {
        callbacks = new ArrayList<>();
        parentNotifiers = new ArrayList<>();
        this.result = result;
        this.meta = meta;
    }

    /**
     * A null parent is logged and skipped rather than thrown, so construction still succeeds.
     */
    public VoyoNotifier(TResult result, TMetaResult meta, VoyoNotifier<TResult, TMetaResult> parentNotifier) {
        callbacks = new ArrayList<>();
        parentNotifiers = new ArrayList<>();
        this.result = result;
        this.meta = meta;
        addParentNotifier(parentNotifier);
    }
    //endregion

    /**
     *
     * Returns the VoyoNotifier's result object
     *
     * @return VoyoNotifier's result object
     */
    synchronized public TResult get() {
        return result;
    }

    /**
     *
     * Returns the VoyoNotifier's meta result
     *
     * @return The VoyoNotifier's meta result
     */
    synchronized public TMetaResult getMeta() {
        return meta;
    }

    /**
     *
     * Appends a new callback to be run when a result is given
     *
     * @param callback The callback to be added
     */
    public void addCallback(VoyoCallback<TResult, TMetaResult> callback) {
        // Throwing null raises a NullPointerException, so a null callback fails immediately.
        if (callback == null) {
            throw null;
        }
        boolean callbackAdded = false;
        // Duplicates are ignored by equals(); only a newly added callback gets the replayed
        // result.
        synchronized (this) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
                callbackAdded = true;
            }
        }
        // Runs outside the lock so a callback that re-enters this notifier cannot deadlock on it.
        if (callbackAdded) {
            callbackAdded(callback);
        }
    }

    synchronized public void removeCallback(VoyoCallback<TResult, TMetaResult> callback) {
        if (callbacks.remove(callback)) {
            callbackRemoved(callback);
        }
    }

    /**
     * Clears without calling callbackRemoved for each entry, unlike removeCallback.
     */
    synchronized public void removeCallbacks() {
        callbacks.clear();
    }

    synchronized public int countCallbacks() {
        return callbacks.size();
    }



    /**
     *
     * Runs all callbacks registered to the VoyoNotifier, passing it the given result and meta result
     *
     * @param givenResult The result object being passed into the callbacks
     * @param givenMetaResult The meta result object being passed into the callbacks
     */
    public void notify(TResult givenResult, TMetaResult givenMetaResult) {
        Object[] callbackArray;
        Object[] parentNotifierArray;
        synchronized (this) {
            // Snapshot so callbacks may add or remove callbacks while the loop runs without
            // breaking it.
            callbackArray = callbacks.toArray();
            parentNotifierArray = parentNotifiers.toArray();
            // Stored before any callback runs, so a callback added during notification is replayed
            // the new values.
            result = givenResult;
            meta = givenMetaResult;
        }
        // notify all callbacks in descending order
        for (int i = callbackArray.length-1; i >= 0; i--) {
            try {
                ((VoyoCallback) callbackArray[i]).onNotify(givenResult, givenMetaResult);
            } catch (Exception exception) {
                MyLog.e("VoyoNotifier", "Uncaught exception in callback", exception);
            }
        }

        // notify all parent notifiers in descending order
        for (int i = parentNotifierArray.length-1; i >= 0; i--) {
            try {
                ((VoyoNotifier) parentNotifierArray[i]).notify(givenResult, givenMetaResult);
            } catch (Exception exception) {
                MyLog.e("VoyoNotifier", "Uncaught exception in callback", exception);
            }
        }
    }

    /**
     *
     * Runs all callbacks registered to the VoyoNotifier, passing it the given meta result and the VoyoNotifier
     * itself as the result
     *
     * @param givenMetaResult The result object being passed into the callbacks for the meta result
     */
    public void notifyMeta(TMetaResult givenMetaResult) {
        // The unchecked cast only holds for subclasses whose result type is themselves, as in
        // VoyoPopUp and VoyoTerms.
        notify((TResult) this, givenMetaResult);
    }

    /**
     *
     * Runs all callbacks registered to the VoyoNotifier, passing it the given result and the VoyoNotifier's main
     * meta result
     *
     * @param givenResult The result object being passed into the callbacks'
     */
    public void notifyResult(TResult givenResult) {
        // Reuses the stored meta; if it is still null, callbacks added later will not be replayed.
        notify(givenResult, meta);
    }

    /**
     *
     * Sets the VoyoNotifier's result and metaResult references to null. Note that the callbacks are not affected
     *
     */
    public void reset2() {
        // Not synchronized, so a concurrent notify may set the values again right after.
        result = null;
        meta = null;
    }

    /**
     *
     * Run every time a new callback is added; passes a held result and meta result to it
     *
     * @param callback The newly added callback
     */
    public void callbackAdded(VoyoCallback<TResult, TMetaResult> callback) {
        // Local copies so both null checks and the call see the same pair even if another thread
        // changes the fields.
        TResult currentResult = result;
        TMetaResult currentMeta = meta;
        // If this notifier has received a result
        if (currentResult == null || currentMeta == null) {
            return;
        }
        try {
            // return it back to the given callback
            callback.onNotify(currentResult, currentMeta);
        } catch (Exception exception) {
            MyLog.e("VoyoNotifier", "Uncaught exception in callback", exception);
        }
    }

    /**
     *
     * Used for modifying the VoyoNotifier when a callback is removed
     *
     * @param callback The callback that has been removed
     */
    public void callbackRemoved(VoyoCallback<TResult, TMetaResult> callback) {
        // do nothing by default
    }

    /**
     * Not synchronized, unlike removeParentNotifier; a parent added twice is notified twice.
     */
    public void addParentNotifier(VoyoNotifier<TResult, TMetaResult> parentNotifier) {
        if (parentNotifier == null) {
            MyLog.e("VoyoNotifier", "null parentNotifier given to VoyoNotifier!");
            return;
        }
        parentNotifiers.add(parentNotifier);
    }

    synchronized public void removeParentNotifier(VoyoNotifier<TResult, TMetaResult> parentNotifier) {
        parentNotifiers.remove(parentNotifier);
    }

    synchronized public void removeParentNotifiers() {
        parentNotifiers.clear();
    }
}
