package galsavan.voyolibrary.Server;

import java.util.ArrayList;

/**
 * Callbacks for relaying server messages.
 */
abstract public class ServerDeviceCallback {

    /**
     * Called on the server thread, don't block for too long or it will cause problems.
     * @param state the new connection state
     */
    public void onConnectionStateChanged(int state){}

    /**
     * Called on the server thread, don't block for too long or it will cause problems.
     * @param message the received message
     */
    public void onReceivedMessage(ServerMessage message){}

    /**
     * Called on the server thread, don't block for too long or it will cause problems.
     * @param message the received request
     */
    public void onReceivedPhoneGPSRequest(ArrayList<Integer> message){}

}
