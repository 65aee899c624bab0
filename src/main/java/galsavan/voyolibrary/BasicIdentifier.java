/*
 * Declares the contract that each data source implements: identity, display data, driving and
 * connection state with their own notifiers, location, daily aggregate and last pairing.
 */
package galsavan.voyolibrary;

import android.graphics.Bitmap;

import galsavan.voyolibrary.Enumerations.ConnectionState;
import galsavan.voyolibrary.Enumerations.DrivingState;
import galsavan.voyolibrary.Enumerations.IdentifierType;
import galsavan.voyolibrary.Enumerations.VoyoError;

/**
 * An abstract class used to identify the source of data.
 */
public abstract class BasicIdentifier extends VoyoNotifier<BasicIdentifier, VoyoError> {
    abstract public IdentifierType getType ();
    abstract public int getId ();
    abstract public String getName ();
    abstract public Bitmap getAvatar ();
    abstract public DrivingState getDrivingState ();
    /**
     * Typed with DrivingState and BasicIdentifier, the same pattern that the connection state
     * notifier follows.
     */
    abstract public VoyoNotifier<DrivingState, BasicIdentifier> getDrivingStateNotifier ();
    abstract public ConnectionState getConnectionState ();
    abstract public VoyoNotifier<ConnectionState, BasicIdentifier> getConnectionStateNotifier ();
    abstract public LocationMonitor getLocationMonitor();
    abstract public DrivingAggregate getDailyAggregate ();
    /**
     * Returns another identifier rather than a plain id.
     */
    abstract public BasicIdentifier getLastPairing ();

}
