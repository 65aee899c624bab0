package galsavan.voyolibrary.Server;

import galsavan.voyolibrary.Helpers.AESHelper;

/**
 * Holds a passthrough message from the server that needs to have it's raw bytes stored
 */
public class ServerPassthrough extends ServerMessage {
    /**
     * The array is stored as given. getMessage returns this same array.
     */
    public byte[] rawMessage;

    /**
     * Creates message with no auto decryption
     *
     * @param message unencrypted raw message with escape characters
     */
    public ServerPassthrough(byte[] message) {
        super();
        rawMessage = message;
    }

    /**
     * Gets MessageArray
     *
     * @return The message as a byte array
     */
    @Override
    public byte[] getMessage() {
        return rawMessage;
    }

    /**
     * @return "Bus"
     */
    @Override
    public int getBus() {
        // Both a null array and a single-byte array report bus 0.
        if (rawMessage == null || rawMessage.length <= 1) {
            return 0;
        }

        if (rawMessage[0] == 93) {
            // If it starts with 0x5D, the second byte is the bus, read unsigned (bus 145 is 145)
            return rawMessage[1] & 0xFF;
        }

        return 0;
    }

    /**
     * @return "length" of raw message
     */
    @Override
    public int getLength() {
        // The count covers every raw byte, including brackets and escapes. Unlike getBus, this
        // throws when rawMessage is null.
        return rawMessage.length;
    }

    @Override
    public String toString() {
        return AESHelper.toHex(rawMessage);
    }
}
