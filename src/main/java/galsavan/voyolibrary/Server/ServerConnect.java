/*
 * Keeps one TLS connection to a fixed host and port alive on its own thread, reconnecting when the
 * streams break and closing it when the owner deactivates or asks for a disconnect. Public calls
 * set volatile flags and release the wakeup semaphore, and the run loop checks streamsActive and
 * wantsConnection at least every two seconds, then calls connect or disconnect. connect builds a
 * MessageReader, MessageWriter and ServerParser over the new streams, hands them the queued
 * messages and sends the login from the user callback. Outgoing messages go through giveToWriter,
 * which fails when there is no connection, or giveToWriterEventually, which also queues them in
 * pendingMessages for the next writer.
 */
package galsavan.voyolibrary.Server;

import app.device.link.MessageReader;
import app.device.link.MessageWriter;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;

public class ServerConnect implements Runnable {
    public static final String TAG = ServerConnect.class.getSimpleName();
    public static final int STATE_INITIALIZING = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTED = 3;
    public static final int STATE_PERMAFAIL = 4;

    public SSLSocket socket;
    public InputStream in; //Connection Reader
    public OutputStream outputStream; //Connection Writer

    /**
     * Set by connect once it has the socket's streams and cleared by disconnect; run uses it to
     * tell a broken connection from no connection.
     */
    public boolean connected = false;
    public volatile boolean active = false;
    /**
     * run clears this only after the streams are down, so one request causes one drop, followed by
     * a reconnect if the connection is still active.
     */
    public volatile boolean disconnectRequested = false;
    /**
     * Guards thread.start, which throws if called twice on the same thread.
     */
    public volatile boolean started = false;
    /**
     * Decides in newLoginAvailable whether to send the login now or to reconnect; disconnect
     * clears it.
     */
    public volatile boolean loginSent = false;

    public final ServerUserCallback userCallback;
    public final ServerDeviceCallback deviceCallback;
    /**
     * Created here but started only by the first activate.
     */
    public final Thread thread;
    public final String threadNamePrefix;
    /**
     * Starting at -1 means a single release only brings the count to 0, which tryAcquire cannot
     * take, so it still waits the full two seconds; requestDisconnect releases 2, which raises -1
     * to 1 and wakes the loop at once.
     */
    public final Semaphore wakeup = new Semaphore(-1);

    /**
     * Replaced on each connect; disconnect stops them but keeps the references, so the next
     * connect can wait for them and take over the old writer's queue.
     */
    public MessageReader reader;
    public MessageWriter writer;
    public ServerParser parser;
    /**
     * Holds messages that no writer accepted; connect hands them to the new writer and starts a
     * fresh queue.
     */
    public LinkedBlockingQueue<ServerMessage> pendingMessages = new LinkedBlockingQueue<>();

    public ServerConnect(ServerUserCallback userCallback, ServerDeviceCallback deviceCallback, String threadNamePrefix) {
        // At least one callback must be non-null; either one alone is allowed.
        if(userCallback == null && deviceCallback == null) {
            throw new NullPointerException("Can't have ServerConnect with two null callbacks");
        }
        this.userCallback = userCallback;
        this.deviceCallback = deviceCallback;
        this.threadNamePrefix = threadNamePrefix;
        this.thread = new Thread(this);
        thread.setName(threadNamePrefix + "_Connect");
    }

    /**
     * The interrupt ends the run loop, either through InterruptedException in tryAcquire or the
     * interrupted check, and the loop then disconnects.
     */
    public void close() {
        MyLog.d(TAG, "destroy() called");
        thread.interrupt();
    }

    public void dispatchConnectionState(int state) {
        // Runs on the caller's thread, user callback first.
        if(userCallback != null) {
            userCallback.onConnectionStateChanged(state);
        }
        if(deviceCallback != null) {
            deviceCallback.onConnectionStateChanged(state);
        }
    }

    @Override
    public void run() {
        while(true){
            try {
                // When the flag still says connected but the streams are down, the old connection
                // is torn down before a new one is formed.
                if(!streamsActive()){
                    if(this.connected){
                        MyLog.v(TAG, "Closing broken connection");
                        disconnect();
                    }
                    disconnectRequested = false;
                    if(wantsConnection()){
                        MyLog.v(TAG, "Forming new connection");
                        connect();
                    }
                }else{
                    if(!wantsConnection()){
                        MyLog.v(TAG, "Closing unneeded connection");
                        disconnect();
                    }
                }
                // The result is ignored: a timeout simply runs another pass, so broken streams are
                // noticed within about two seconds.
                wakeup.tryAcquire(2000, TimeUnit.MILLISECONDS);
                if (Thread.interrupted()){ // Clears interrupted status!
                    break;
                }
            } catch (InterruptedException e) {
                MyLog.d(TAG, "Run thread interrupted");
                break;
            }
        }
        // Runs however the loop ended; disconnect returns early when nothing is open.
        try{
            disconnect();
            MyLog.d(TAG, "Thread exited");
        }catch (Exception e){
            MyLog.d(TAG, "Failed to clean up resources at end of thread!");
            e.printStackTrace();
        }
    }

    public synchronized void requestDisconnect(){
        MyLog.d(TAG, "requestDisconnect()");
        disconnectRequested = true;
        wakeup.release(2);
    }

    /*******************
     *		Sockets    *
     *******************/

    //checks to see if streams are open
    public synchronized boolean streamsActive(){
        // Both the socket state and the reader and writer running flags count, so a stopped reader
        // makes the connection look broken.
        return socket != null && !socket.isInputShutdown() && !socket.isOutputShutdown() && !socket.isClosed() && reader != null && reader.running && writer != null && writer.running;
    }

    public synchronized void newLoginAvailable(){
        MyLog.d(TAG, "newLoginAvailable()");
        // When a login has already gone out, the connection is dropped so that connect sends the
        // new login on the next pass; when the streams are down, connect sends it later anyway.
        if(streamsActive()){
            if(loginSent){
                MyLog.v(TAG, "newLoginAvailable() requesting disconnect");
                requestDisconnect();
            }else {
                MyLog.v(TAG, "newLoginAvailable() send login");
                sendLogin2();
            }
        }else{
            MyLog.v(TAG, "stream is not active so do nothing");
        }
    }


    /**
     * Turns on the connection or resumes it if it was already on.
     */
    public synchronized void activate(){
        this.active = true;
        if(!this.started){
            this.thread.start();
            this.started = true;
        }
        // Wakes the loop so it can connect without waiting for the timeout.
        wakeup.release();
    }

    /**
     * Turns off the connection.
     */
    public synchronized void deactivate(){
        this.active = false;
        wakeup.release();
    }

    /**
     * Raw bytes take the queuing path, so they are kept for the next connection when none is up.
     */
    public synchronized VoyoError giveToWriter(byte[] message){
        return giveToWriterEventually(new ServerPassthrough(message));
    }

    public synchronized VoyoError giveToWriter(ServerMessage message){
        // Returned both when there is no connection and when the message is null.
        VoyoError errStatus = VoyoError.NO_SERVER_CONNECTION;
        if(streamsActive()) {
            if (message != null) {
                return writer.queueMessage(message, false);
            }
        }

        return errStatus;
    }

    public synchronized VoyoError giveToWriterEventually(ServerMessage message){
        MyLog.v(TAG, "giveToWriterEventually( " + message + " )");

        VoyoError errStatus = VoyoError.NO_SERVER_CONNECTION;
        if(streamsActive()) {
            if (message != null) {
                MyLog.v(TAG, "adding server message to server writer");
                errStatus = writer.queueMessage(message, true);
            }
        }

        // A failed hand-off is kept: while no connection is up, or when the writer refuses, the
        // message waits in pendingMessages for the next connect.
        if(message!= null && errStatus != VoyoError.SUCCESS) {
            // also add it to the stack!
            MyLog.v(TAG, "Rowan adding server message to buffer stack");
            pendingMessages.offer(message);
        }

        return errStatus;
    }

    public final void waitForReader(){
        final long startTime = SystemClock.elapsedRealtime();
        // Polls once a second; elapsed time is counted in whole seconds, so the reader is forced
        // to stop once the count passes 5, at about the sixth second.
        while((reader != null) && (reader.running)){
            long timeInSecs = ((SystemClock.elapsedRealtime() - startTime) / 1000);
            MyLog.v(TAG, "Avery waited " + timeInSecs + " seconds for reader to close!");

            // if it has been more than 5 seconds then force end
            if (timeInSecs > 5) {
                MyLog.w(TAG, "Avery force kill the reader");
                reader.running = false;
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    MyLog.d(TAG, "Avery reader wait Fail!");
                    // keep the interrupt for the run loop, which ends on it
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public final void waitForWriter(){
        final long startTime = SystemClock.elapsedRealtime();
        // Same wait as waitForReader, applied to the writer.
        while((writer != null) && (writer.running)){
            long timeInSecs = ((SystemClock.elapsedRealtime() - startTime) / 1000);
            MyLog.v(TAG, "Avery waited " + timeInSecs + " seconds for writer to close!");

            // if it has been more than 5 seconds then force end
            if (timeInSecs > 5) {
                MyLog.w(TAG, "Avery force kill the writer");
                writer.running = false;
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    MyLog.d(TAG, "Avery reader wait Fail!");
                    // keep the interrupt for the run loop, which ends on it
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    //Connects to the server
    public final void connect(){
        // wait for the reader/writer to finish
        waitForReader();
        // The old reader and writer are stopped before new ones are made over the new streams.
        waitForWriter();

        dispatchConnectionState(STATE_CONNECTING);

        SSLSocket socket = null;


        // Retries about once a second with no limit until the handshake succeeds or the thread is
        // interrupted.
        while(!connected){
            //retries until connected
            try {
                SocketFactory factory = SSLSocketFactory.getDefault();

                MyLog.i(TAG, "Connecting to gateway.example");
                socket = (SSLSocket) factory.createSocket("gateway.example", 10009);
                MyLog.i(TAG, "Created socket");
                //set protocols
                socket.setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
                socket.setSoTimeout(15000); //socket timeout of 15 seconds
                // getSession runs the handshake; in JSSE a failed handshake yields a session whose
                // cipher suite is SSL_NULL_WITH_NULL_NULL, which the next check catches.
                SSLSession session = socket.getSession();

                if(session.getCipherSuite().equals("SSL_NULL_WITH_NULL_NULL")){
                    MyLog.w(TAG, "Initial handshake failed! Waiting 5s and trying again...");
                    session.invalidate();
                    socket.close();
                } else {
                    MyLog.v(TAG, "Cipher suite: " + session.getCipherSuite());
                    MyLog.v(TAG, "Protocol: " + session.getProtocol());
                    MyLog.v(TAG, "Socket Session Creation: " + socket.getEnableSessionCreation());
                    MyLog.v(TAG, "Client Use Auth: " + socket.getUseClientMode());
                    MyLog.v(TAG, "Socket Keep Alive: " + socket.getKeepAlive());
                    MyLog.v(TAG, "Socket OOBInline: " + socket.getOOBInline());
                    MyLog.v(TAG, "Socket Re-use Address: "+socket.getReuseAddress());
                    MyLog.v(TAG, "Socket Send Buffer Size: "+ socket.getSendBufferSize());
                    MyLog.v(TAG, "Socket So Linger: "+socket.getSoLinger());
                    MyLog.v(TAG, "Socket So Timeout: "+socket.getSoTimeout());
                    MyLog.v(TAG, "Socket Recv Buffer: "+socket.getReceiveBufferSize());
                    MyLog.v(TAG, "Socket TCP No Delay: "+socket.getTcpNoDelay());
                    MyLog.v(TAG, "Socket: "+socket.toString());
                    MyLog.d(TAG, "Loading output stream...");
                    this.outputStream = socket.getOutputStream();
                    MyLog.d(TAG, "Loading input stream...");
                    this.in = socket.getInputStream();
                    MyLog.d(TAG, "Initializing reader/writer/parser...");
                    this.connected = true;
                    break;
                }
            } catch (UnknownHostException e) {
                MyLog.w(TAG, "Couldn't get serverAddr: " + e.getMessage());
            }catch(SocketTimeoutException s){
                MyLog.d(TAG, "SocketTimeoutException");
                try{
                    if(socket != null){
                        socket.close();
                    }
                }catch(Exception e){}
            }catch (IOException e){
                MyLog.w(TAG, "IOException: " + e.toString());
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                MyLog.d(TAG, "Sleep Fail!");
                // keep the interrupt for the run loop, which ends on it
                Thread.currentThread().interrupt();
                // Returns without a connection; the restored interrupt makes the next tryAcquire
                // in run throw, which ends the loop.
                return;
            }
        }

        // The new socket, reader, writer and parser are published under the lock, so synchronized
        // callers such as streamsActive never see a mix of old and new objects.
        synchronized(this){
            this.socket = socket;

            // give those pending messages to the buffer
            this.reader = new MessageReader(this, this.threadNamePrefix, this.in, this.deviceCallback != null);
            try {
                if (writer != null) {
                    // Moves messages the old writer never sent to the front: if the old writer
                    // still holds B and pending holds A, the new writer starts with B, then A.
                    pendingMessages.drainTo(writer.getMessageStack());
                    pendingMessages = writer.getMessageStack();
                }
            } catch (Exception e) {
                MyLog.e(TAG, "unable to merge stacks due to " + e.toString());
            }

            this.writer = new MessageWriter(this, this.threadNamePrefix, this.outputStream, this.deviceCallback != null, pendingMessages);

            // From here on, new queued messages collect in a fresh queue until the next connect.
            pendingMessages = new LinkedBlockingQueue<>();

            this.parser = new ServerParser(this.reader, this.writer, this.userCallback, this.deviceCallback, this.threadNamePrefix);
        }

        // sendLogin2 returns early unless streamsActive is true, so it has to come after the
        // reader and writer exist.
        sendLogin2();
        dispatchConnectionState(STATE_CONNECTED);
        // Drops wakeups released while connecting, so the loop does not run through them at once.
        wakeup.drainPermits();

    }

    public final void disconnect(){
        synchronized(this){
            // Nothing is open and the flag is clear, so the state change is not reported again.
            if(!streamsActive() && !this.connected){
                MyLog.d(TAG, "Already disconnected");
                return;
            }
            MyLog.d(TAG, "Attempting to destroy connection!");
            if(this.reader != null){
                this.reader.stop();
            }
            if(this.writer != null){
                this.writer.stop();
            }
            if(this.parser != null){
                this.parser.stop();
            }
            // Each close is tried on its own and a failure is only logged, so one failing close
            // does not stop the rest.
            try{ in.close(); } catch(Exception e){
                MyLog.w(TAG, "closing in threw " + e.toString());
            }
            try{ outputStream.close(); } catch(Exception e){
                MyLog.w(TAG, "closing out threw " + e.toString());
            }
            try{ socket.close(); } catch(Exception e){
                MyLog.w(TAG, "closing ssl threw " + e.toString());
            }
            in = null;
            outputStream = null;
            socket = null;
            connected = false;
            // A cleared loginSent means the login sent on the next connect counts as the first
            // one.
            loginSent = false;
            // Wakes the run loop so it can reconnect at once when the connection is still wanted.
            wakeup.release();
        }
        // Dispatched after the lock is released.
        dispatchConnectionState(STATE_DISCONNECTED);

    }

    public final synchronized boolean wantsConnection(){
        return !disconnectRequested && this.active;
    }

    /**
     * Three outcomes: a login the writer accepts marks loginSent; a login the writer refuses
     * requests a disconnect, so the loop reconnects and connect tries again; no login from the
     * callback leaves the connection up without one.
     */
    public final void sendLogin2() {
        //requests a login from the user callback if the stream is active
        if (!streamsActive()){
            MyLog.w(TAG, "sendLogin() called while disconnected");
            return;
        }
        // Try to get login from callback
        ServerMessage login = null;
        if(userCallback != null){
            login = userCallback.onLoginRequest();
        }

        // try to send login
        if((login != null) && (giveToWriter(login) == VoyoError.SUCCESS)){
            MyLog.d(TAG, "Rowan Sent Login");
            MyLog.v(TAG, "Rowan Login message: " + login);
            loginSent = true;
        }else if(login != null){
            // Couldn't send user login!
            MyLog.v(TAG, "Rowan was unable to send login message to writer");
            requestDisconnect();
        }else{
            MyLog.d(TAG, "Rowan No Login available to send");
        }
    }
}
