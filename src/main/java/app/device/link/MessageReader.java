package app.device.link;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ServerConnect;
import galsavan.voyolibrary.Server.ServerMessage;

public class MessageReader implements Runnable {
    /**
     * Time of the last successfully polled message.
     */
    public long lastReadTime = 0;

    /**
     * Whether this reader handles device messages; only used for logging.
     */
    public boolean fromDevice = false;

    public static final String TAG = MessageReader.class.getSimpleName();

    public boolean running = true;

    /**
     * The stream messages are read from
     */
    public InputStream input;

    /**
     * The connection that owns this reader
     */
    public ServerConnect connection;

    /**
     * The read thread
     */
    public Thread thread;

    /**
     * Complete messages are inserted at the rear and polled off the front.
     */
    public final LinkedBlockingQueue<ServerMessage> messageQueue
            = new LinkedBlockingQueue<>();


    // The current message state
    public int state;
    // The message currently being parsed
    public ServerMessage message;


    /**
     * Starts reading from the given stream on a new thread
     */
    public MessageReader (ServerConnect connection, String threadNamePrefix, InputStream in, boolean fromDevice) {
        // The reader thread is started at the end of the constructor, so every field it uses must
        // be assigned before it starts.
        MyLog.v(TAG, "Constructor");

        this.input = in;
        this.connection = connection;
        this.fromDevice = fromDevice;

        this.thread = new Thread(this);
        this.thread.setName(threadNamePrefix + "_Read");
        this.thread.start();
    }

    /**
     * Interrupts the read thread.
     */
    public void stop () {
        try {
            thread.interrupt();
        } catch (Exception ex) {
            MyLog.w(TAG, "stop threw " + ex.toString());
        }
    }

    @Override
    public void run () {
        // This starts at 0 rather than -1 so that the loop runs at least once. read() returning -1
        // (end of stream) ends the loop.
        int data = 0;
        boolean escaped = false;
        // State 0 means that bytes arriving before the first 0x5B are dropped by parseByte.
        startMessage(0);

        MyLog.v(TAG, "Reading from input stream...");

        // Polling times out relative to this value, so the 15 second window starts when the thread
        // starts.
        lastReadTime = SystemClock.elapsedRealtime();
        while (running && data > -1) {
            try {
                data = this.input.read();
                if (data > -1) {
                    if (escaped) {
                        // The byte after 0x5C is taken as data
                        escaped = false;
                        parseByte(data);
                    } else {
                        // 0x5B starts a message, 0x5D ends it, 0x5C escapes the next byte
                        if (data == 0x5B) {
                            // A new 0x5B drops any half-parsed message and starts over at the bus
                            // byte.
                            startMessage(1);
                        } else if (data == 0x5D) {
                            // The message is queued whatever state parsing reached. A 0x5D outside
                            // a frame queues an empty ServerMessage.
                            this.messageQueue.add(message);
                            startMessage(0);
                        } else {
                            if (data != '\\') {
                                parseByte(data);
                            } else {
                                escaped = true;
                            }
                        }
                    }
                }
            } catch (SocketTimeoutException ste) {
                MyLog.w(TAG, "Read timeout!");
                break;
            } catch (IOException ex) {
                MyLog.d(TAG, ex.toString());
                // A stream failure reports connection state 3. A socket timeout exits without
                // reporting any state.
                connection.dispatchConnectionState(ServerConnect.STATE_DISCONNECTED);
                break;
            } catch (IllegalStateException ex) {
                MyLog.d(TAG, ex.toString());
                startMessage(0);
                break;
            }
        }
        MyLog.v(TAG, "Exiting. Data = " + data);
        // This is also cleared on every exit path, so it tells callers that the thread has ended.
        running = false;
    }


    /**
     * This returns null on timeout. Each null result checks how long it has been since the last
     * message was delivered. After more than 15000 ms it asks the connection to disconnect. Each
     * later empty poll asks again.
     */
    public ServerMessage pollMessage(long timeout) throws InterruptedException {
        ServerMessage poll = null;
        if ((poll = messageQueue.poll(timeout, TimeUnit.MILLISECONDS)) != null) {
            this.lastReadTime = SystemClock.elapsedRealtime();
        } else {
            long timeSinceMessage = SystemClock.elapsedRealtime()-lastReadTime;
            MyLog.v(TAG, "time in ms since last polled " + (fromDevice ? "device" : "user") + " msg: " + timeSinceMessage);
            // Disconnect after more than 15 seconds without a message
            if (timeSinceMessage > 15000) {
                this.connection.requestDisconnect();
            }
        }

        return poll;
    }

    /**
     * Frame layout after 0x5B: bus, length high, length low, id high, id low, payload. Bus 0x8F
     * has one length byte and one id byte, so states 2 and 4 are skipped. Bus 0x83 also skips the
     * id high byte. All of its bytes go into the message array, which is then the device's own
     * frame (83, length high, length low, id, payload). For other buses only the payload does.
     */
    public final void parseByte (int data) {
        if (this.state == 0) {
            // Not inside a message
            return;
        }

        if (this.state == 1) {
            // This byte is the message bus
            if (data == 0x83) {
                message.appendMessageArray(data);
            }

            if (data == 0x8F) {
                this.state = 3;
            } else {
                this.state = 2;
            }
            this.message.setBus(data);
        } else if (this.state == 2) {
            if (message.getBus() == 0x83) {
                message.appendMessageArray(data);
            }
            this.state = 3;

            // Length arrives most significant byte first. For example, 0x01 then 0x2C adds 256 +
            // 44 = 300.
            this.message.addLength(data << 8);
        } else if (this.state == 3) {
            if (message.getBus() == 0x83) {
                message.appendMessageArray(data);
                this.state = 5;
            } else if (message.getBus() == 0x8F) {
                this.state = 5;
            } else {
                this.state = 4;
            }

            this.message.addLength(data);
        } else if (this.state == 4) {
            this.state = 5;

            this.message.addId(data << 8);
        } else if (this.state == 5) {
            if (message.getBus() == 0x83) {
                message.appendMessageArray(data);
            }
            this.state = 6;

            this.message.addId(data);
        } else {
            // State 6 stays in place, so every byte until 0x5D is payload.
            message.appendMessageArray(data);
        }
    }


    /**
     * The previous message object is replaced rather than reset, so a message already queued is
     * never changed afterwards.
     */
    public final void startMessage (int newState) {
        this.state = newState;
        this.message = new ServerMessage();
    }
}
