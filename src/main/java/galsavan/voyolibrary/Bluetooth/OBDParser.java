/*
 * Splits a byte stream into framed packets and reports them through a callback. A frame runs from
 * 0x5B to 0x5D, and 0x5C escapes the byte after it. receiveByte collects each frame, escapes
 * included, in a 256-byte buffer while holding the object's lock. Outside the lock it passes the
 * raw frame to onPacketReceived and then to dispatchPacket. dispatchPacket strips the framing and
 * escapes, then tries the group parser before the single-parameter parser, so at most one parsed
 * result is reported per frame.
 */
package galsavan.voyolibrary.Bluetooth;

import androidx.annotation.Nullable;

import app.store.vehicle.ParamGroupParser;
import app.store.vehicle.VehicleParser;

import java.util.Arrays;

import galsavan.voyolibrary.VehicleParameter;
import galsavan.voyolibrary.VehicleParameterGroup;
import galsavan.voyolibrary.VoyoDevice;

public class OBDParser {

    // Receive buffer for the current packet
    public final byte[] buffer;

    // Next write position in the buffer
    // -1 - no packet is being received
    public int bufferIndex;

    // Set after an escape byte
    public boolean escaped;

    // On message receiving callback
    public final OBDParserCallback callback;

    public final ParamGroupParser groupParser;

    public OBDParser(VoyoDevice voyoDevice, OBDParserCallback callback) {
        buffer = new byte[256];
        bufferIndex = -1;
        escaped = false;
        groupParser = new ParamGroupParser();
        // A null callback throws NullPointerException, so callback is never null when frames
        // arrive.
        if (callback != null)
            this.callback = callback;
        else
            throw new NullPointerException("Can't initialize OBDParser with null callback");
    }

    public void parse_bytes(byte[] new_data) {
        for (byte b : new_data)
            receiveByte(b);
    }

    public synchronized void flush() {
        resetPacket();
    }

    public void receiveByte(byte data) {
        byte[] rx_packet = null;

        synchronized (this) {
            // A byte after 0x5C only clears the flag, so an escaped 0x5B, 0x5C or 0x5D is stored
            // as data; the 0x5C itself is also stored, so rx_packet still holds the escapes.
            if (escaped)
                escaped = false;
            else if (data == 0x5C)
                // Escaped char
                escaped = true;
            else if (data == 0x5B)
                startPacket();
            else if (data == 0x5D) {
                // bufferIndex is -1 outside a frame and at least 1 inside one, because the 0x5B is
                // stored at index 0; an end byte with no open frame, or with a full buffer, is
                // dropped.
                if (bufferIndex > 0 && bufferIndex < buffer.length) {
                    buffer[bufferIndex++] = data;
                    rx_packet = Arrays.copyOfRange(buffer, 0, bufferIndex);
                }
                // Resetting here, before the save step below, keeps the 0x5D from being written
                // twice.
                resetPacket();
            }
            // Save to buffer; a packet that does not fit is dropped
            if (bufferIndex >= 0) {
                if (bufferIndex < buffer.length)
                    buffer[bufferIndex++] = data;
                else
                    resetPacket();
            }
        }

        // Callbacks run outside the lock
        if (rx_packet != null) {
            callback.onPacketReceived(this, rx_packet);
            dispatchPacket(rx_packet);
        }
    }

    public final void startPacket() {
        Arrays.fill(buffer, (byte) 0);
        bufferIndex = 0;
    }

    public final void resetPacket() {
        bufferIndex = -1;
    }

    /**
     * Removes escape characters and checks for framing errors.
     *
     * @param packet raw packet
     * @return unescaped packet
     */
    @Nullable
    public final byte[] unescape(byte[] packet) {
        if (packet.length < 5 || packet[0] != 0x5B)
            return null;

        boolean escape = false;
        byte[] out = new byte[packet.length];
        int out_index = 0;
        // The first and last bytes are skipped as framing; for example, 5B 01 5C 5D 02 5D
        // unescapes to 01 5D 02.
        for (int i = 1; i < packet.length - 1; i++) {
            byte b = packet[i];

            if (escape) {
                escape = false;
                out[out_index++] = b;
            } else if (b == 0x5C)
                escape = true;
            else
                out[out_index++] = b;
        }

        return Arrays.copyOfRange(out, 0, out_index);
    }

    public final void dispatchPacket(byte[] packet) {
        byte[] out = unescape(packet);
        if (out == null)
            return;

        VehicleParameterGroup paramGroup = groupParser.parseParamGroup(out);
        if (paramGroup != null) {
            callback.onParamGroupReceived(this, paramGroup);
            return;
        }

        VehicleParameter param = VehicleParser.parse(out);
        if (param != null) {
            callback.onLocalParameterReceived(this, param);
        }
    }

}
