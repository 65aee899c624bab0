package app.device.link;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ServerConnect;
import galsavan.voyolibrary.Server.ServerMessage;
import galsavan.voyolibrary.VoyoAPI;

public class MessageWriter implements Runnable {

    public static final String TAG = MessageWriter.class.getSimpleName();

    public boolean running = true;

    /**
     * The stream messages are written to
     */
    public OutputStream output;

    /**
     * The connection that owns this writer
     */
    public ServerConnect connection;

    /**
     * The write thread
     */
    public Thread thread;

    /**
     * When set, the gps queue is polled instead of the message stack
     * while gps polling is active.
     */
    public boolean gpsOnly = false;

    /**
     * Buffered gps messages
     */
    public LinkedBlockingQueue<ServerMessage> gpsQueue;

    // Gps messages buffered while gps polling is active
    public LinkedBlockingQueue<ServerMessage> secondaryGpsQueue = new LinkedBlockingQueue<>(1);

    /**
     * New messages are inserted at the rear, and polled off the front
     */
    public LinkedBlockingQueue<ServerMessage> messageStack;

    // Set once a gps poll message was written, cleared when the gps queue runs empty
    public boolean gpsPolling = false;

    /**
     * Starts writing to the given stream on a new thread
     */
    public MessageWriter (ServerConnect connection, String threadNamePrefix, OutputStream out, boolean gpsOnly, LinkedBlockingQueue<ServerMessage> writeQueue) {
        output = out;
        this.connection = connection;
        this.gpsOnly = gpsOnly;

        // This queue is kept by reference, so messages left pending by whoever supplied it are
        // sent first.
        this.messageStack = writeQueue;
        // Larger gps queue when messages are still pending
        this.gpsQueue = new LinkedBlockingQueue<>(writeQueue.size() > 0 ? 200 : 100);
        MyLog.v(TAG, "messagestack has a size of " + messageStack.size());

        this.thread = new Thread(this);
        this.thread.setName(threadNamePrefix + "_Read");
        this.thread.start();
    }

    /**
     * Interrupts the write thread.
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
        ServerMessage poll;
        // MessageReader parses this frame as bus 0x8F, length 0, id 1.
        final byte[] pingBytes = {0x5b, (byte)0x8F, 0x00, 0x01, 0x5d};

        ServerMessage versionMessage = new ServerMessage();
        versionMessage.appendMessageArray(VoyoAPI.version.length());
        versionMessage.appendMultiple(VoyoAPI.version);
        versionMessage.addEscapeValue(0x90, 0x28);
        // The version message goes to the tail of the stack, after any messages that were already
        // pending.
        this.queueMessage(versionMessage, false);

        poll = null;
        boolean fromGps = false;

        while (this.running) {
            // Cleared each round, so a message already written is not re-queued if the next poll
            // is interrupted
            poll = null;
            try {
                // The gps queue has run empty, go back to the message stack
                if (gpsPolling && gpsQueue.size() == 0) {
                    MyLog.v(TAG, "Mito no longer polling from gps");
                    gpsPolling = false;
                    gpsQueue = new LinkedBlockingQueue<>(100);
                }

                // The gps queue is only polled in gps-only mode while gps polling is active
                if (!this.gpsOnly || !this.gpsPolling) {
                    poll = messageStack.poll(5, TimeUnit.SECONDS);
                } else {
                    poll = gpsQueue.poll(5, TimeUnit.SECONDS);
                }

                boolean obdStart = false;

                // If got a valid message...
                if (poll != null) {
                    byte message [] = poll.getMessage();
                    MyLog.v(TAG, "Mito message polled is " + poll.toString());

                    // gps poll message (bus 0x82, id 0)
                    if ((poll.getBus() == 0x82 && poll.getId() == 0) || (message[1] == -126 && message[3] == 0)) {
                        obdStart = true;
                    }
                    // gps data message (bus 0x80, id 1)
                    fromGps = (poll.getBus() == 0x80 && poll.getId() == 1) || (message[1] == -128 && message[3] == 1);

                    if (fromGps) {
                        this.decodeGpsMessage(poll);

                        // While gps polling, buffer into the secondary stack,
                        // else into the primary one
                        if (!gpsPolling) {
                            // Drop the oldest messages until this one fits
                            while (this.gpsQueue.offer(poll) == false) {
                                MyLog.v(TAG, "Miko gps stack full pop it");
                                this.gpsQueue.poll(5, TimeUnit.SECONDS);
                            } if (this.gpsQueue.size() >= 100 && this.secondaryGpsQueue.size() > 0) {
                                MyLog.v(TAG, "Mito clearing sec gps stack since primary gps stack is full");
                                this.secondaryGpsQueue.clear();
                            }
                            MyLog.v(TAG, "Mito added gps message to gps stack");
                        } else {
                            // The offer fails silently when the secondary queue is full. Its
                            // capacity is the gps queue size at the time polling started, with a
                            // minimum of 1.
                            this.secondaryGpsQueue.offer(poll);
                            MyLog.v(TAG, "Mito adding buffered gps message to sec gps stack");
                        }
                    }
                }

                if (poll != null) {
                    MyLog.v(TAG, "Mito trying to write message " + poll.toString() + " to server");
                    // A gps message is written immediately and also kept in a gps queue.
                    output.write(poll.getMessage());

                    // After a gps poll message, start gps polling with a fresh secondary stack
                    if (obdStart) {
                        this.gpsPolling = true;
                        final int size = this.gpsQueue.size();
                        // The capacity can never be 0, because LinkedBlockingQueue rejects a
                        // capacity of 0.
                        this.secondaryGpsQueue = new LinkedBlockingQueue<>(size > 0 ? size : 1);
                        MyLog.v(TAG, "Mito clearing out obd start and creating secondary gps stack of size " + size);
                    }
                } else {
                    // Nothing to send, so send a ping
                    try {
                        output.write(pingBytes);
                        MyLog.v(TAG, "Sending Ping!");
                    } catch (IOException ex) {
                        MyLog.d(TAG, ex.toString());
                        throw ex;
                    }
                }
            } catch (Exception ex) {
                String exStr = ex.toString() == null? "(null)" : ex.toString();
                String exMsg = ex.getMessage() == null? "(null)" : ex.getMessage();
                String exLocalizedMsg = ex.getLocalizedMessage() == null? "(null);" : ex.getLocalizedMessage();
                MyLog.e(TAG, "Uncaught exception: " + exStr + ", message: " + exMsg + ", localized msg: " + exLocalizedMsg);
                // The stack is rebuilt in this order: secondary gps, gps, the unsent non-gps
                // message, then the old stack. A polled gps message is not re-added, because it is
                // already in one of the gps queues.
                LinkedBlockingQueue<ServerMessage> tempQueue = new LinkedBlockingQueue<ServerMessage>();

                final int gpsQueueSize = gpsQueue.size();
                final int messageStackSize = messageStack.size();
                final int secondaryGpsQueueSize = secondaryGpsQueue.size();

                if (secondaryGpsQueueSize > 0) {
                    MyLog.v(TAG, "Mito draining " + secondaryGpsQueueSize + " sec gps stack into temp queue");
                    secondaryGpsQueue.drainTo(tempQueue);
                }
                if (gpsQueueSize > 0) {
                    MyLog.v(TAG, "Mito draining " + gpsQueueSize + " gps stack into temp queue");
                    gpsQueue.drainTo(tempQueue);
                }
                // A polled non-gps message that may not have been sent goes back into the temp queue
                if (fromGps == false && poll != null) {
                    MyLog.v(TAG, "Mito adding msg-nongps-polled message into temp queue");
                    tempQueue.offer(poll);
                }
                if (messageStackSize > 0) {
                    MyLog.v(TAG, "Mito draining " + messageStackSize + " msg stack into temp queue");
                    messageStack.drainTo(tempQueue);
                }
                // and now, pop that temp queue into a new message stack
                messageStack = tempQueue;
                // After any exception the thread reports connection state 3 and ends.
                this.connection.dispatchConnectionState(ServerConnect.STATE_DISCONNECTED);
                ex.printStackTrace();
                break;
            }

        }

        this.running = false;
    }

    /**
     * Queues a message for the server.
     *
     * @return SUCCESS if the message was queued, else NO_SERVER_CONNECTION.
     */
    public VoyoError queueMessage (ServerMessage message, boolean addRegardless) {
        MyLog.v(TAG, "addServerMesage: running is " + this.running + " and addRegardless is " + addRegardless);
        MyLog.v(TAG, "Mito bus is " + message.getBus() + " and id is " + message.getId());
        // When addRegardless is true, the message is queued even after the writer has stopped. The
        // message is refused if the stack is full.
        if ((!this.running && !addRegardless) || !this.messageStack.offer(message)) {
            MyLog.v(TAG, "addServerMesage returns noServerConnection");
            return VoyoError.NO_SERVER_CONNECTION;
        }
        MyLog.v(TAG, "addServerMessage returns success");
        return VoyoError.SUCCESS;
    }

    public LinkedBlockingQueue<ServerMessage> getMessageStack() {
        MyLog.v(TAG, "returning message stack of size " + messageStack.size() + " since writer is being disconnected");
        return this.messageStack;
    }

    /**
     * This only changes negative bytes. For example, -1 becomes 127.
     */
    public final byte clearSignBit(byte b) {
        if (b < 0)
            b += 1 << 7;
        return b;
    }


    /**
     * Example: if byte 4 is 0x4B, the day is 9 and the month is 6 plus the top bit of byte 5. A
     * latitude field of 45000000 gives 45.0, because 10E-7 equals 1e-6. Latitude and longitude
     * keep the sign of their top byte.
     */
    public final void decodeGpsMessage(ServerMessage message) {
        final byte[] gpsMessage = message.getMessage();

        // Bytes 4-7 pack day, month, year, hour, minute and second; byte 8 is the pdop
        // in tenths; bytes 9-12 and 13-16 are latitude and longitude in millionths.
        final int rdd = (this.clearSignBit(gpsMessage[4])>>3),
                  rmm=((this.clearSignBit(gpsMessage[4])&7)<<1)+(this.clearSignBit(gpsMessage[5])>>7),
                  ryy=((this.clearSignBit(gpsMessage[5])&126)>>1),
                  rhh=((this.clearSignBit(gpsMessage[5])&1)<<4)+((this.clearSignBit(gpsMessage[6]))>>4),
                  rmi=((this.clearSignBit(gpsMessage[6])&15)<<2)+(this.clearSignBit(gpsMessage[7])>>6),
                  rss=this.clearSignBit(gpsMessage[7])&63;
        final double rpdop=this.clearSignBit(gpsMessage[8])*.1,
                     rlat=((gpsMessage[9]<<24)+(this.clearSignBit(gpsMessage[10])<<16)+(this.clearSignBit(gpsMessage[11])<<8)+this.clearSignBit(gpsMessage[12]))*10E-7,
                     rlon=((gpsMessage[13]<<24)+(this.clearSignBit(gpsMessage[14])<<16)+(this.clearSignBit(gpsMessage[15])<<8)+this.clearSignBit(gpsMessage[16]))*10E-7;
        String log = String.format("gps message: MM/DD/YY is %s/%s/%s, time is %s:%s:%s, pdop is %s, and lat/long is %s/%s",
                String.valueOf(rmm),String.valueOf(rdd),String.valueOf(ryy),
                String.valueOf(rhh),String.valueOf(rmi),String.valueOf(rss),
                String.valueOf(rpdop),String.valueOf(rlat),String.valueOf(rlon));
        MyLog.s(TAG, log);
        MyLog.v(TAG, log);
    }
}
