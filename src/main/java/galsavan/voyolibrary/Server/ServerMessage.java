package galsavan.voyolibrary.Server;

import java.util.ArrayList;
import java.util.List;

import galsavan.voyolibrary.Helpers.MyLog;

/**
 * Holds a message that is being sent between a client and the Server
 */
public class ServerMessage {
    /**
     * Tag used for every log line written by this class.
     */
    public static final String TAG = ServerMessage.class.getSimpleName();

    // Public Attributes of Server Message
    public int mBus =    0;
    public int mLength = 0;
    public int mId =     0;
    
    // Message values
    public final ArrayList<Integer> mMessage;

    /**
     * Constructs and defaults ServerMessage
     */
    public ServerMessage() {
        mLength = 0;
        mBus = 0;
        mMessage = new ArrayList<>();
    }

    /**
     * Converts ArrayList of Integers into byte array
     * 
     * @param list The list to transform into bytes
     * 
     * @return The byte array
     */
    static public byte[] toBytes(List<Integer> list) {
        // Each Integer is narrowed with byteValue, which keeps only its low 8 bits, so 0x1FF
        // becomes the byte 0xFF (-1).
        byte[] bArray = new byte[list.size()];
        
        for (int i = 0; i < list.size(); ++i) {
            bArray[i] = list.get(i).byteValue();
        }
        
        return bArray;
    }
    
    /**
     * Converts byte array into List of Integers
     * 
     * @param bArray The byte array to transform into an integer list
     * 
     * @return The integer list
     */
    static public List<Integer> toIntegers(byte[] bArray) {        
        List<Integer> iArray = new ArrayList<>(bArray.length);
        
        // Bytes are sign-extended, so 0xFF comes back as -1, not 255. toBytes still turns it back
        // into the same byte.
        for (Byte b : bArray) {
            iArray.add((int) b);
        }
        
        return iArray;
    }
    
    /**
     * Adds to the message's Length
     * 
     * @param n The value to add to the length
     */
    public void addLength(int n) {
        mLength += n;
    }
    
    /**
     * Adds to the object's ID
     * 
     * @param n The value to add to the ID
     */
    public void addId(int n) {
        mId += n;
    }

    /**
     * Prepends the bus, length and id header, then wraps the message in brackets (0x5B ... 0x5D),
     * escaping every bracket or escape character inside it with 0x5C
     * 
     * @param bus The bus for this message
     * @param id The ID for this message
     */
    public void addEscapeValue(int bus, int id) {
        // Holding the list's lock keeps appends from other threads from interleaving with the
        // header insertion and escaping below.
        synchronized (mMessage) {
            mBus = bus;
            mId = id;

            // bus 128 uses one byte each for length and id, other buses use two
            ArrayList<Integer> newMessage = new ArrayList<>();
            // For example, bus 128 with a 3-value payload and id 7 gives the header 128, 3, 7
            // ahead of the payload. The length is read before the header goes in, so it counts
            // only the payload.
            if (bus == 128) {
                int len = mMessage.size();
                mMessage.add(0, bus);
                mMessage.add(1, len);
                mMessage.add(2, id);
            } else {
                // The length and id are written high byte first. A payload of 300 values gives the
                // length pair 0x01, 0x2C.
                ArrayList<Integer> lengthBytes = intToTwoIntegers(mMessage.size());
                mMessage.add(0, bus);
                MyLog.v(TAG, lengthBytes.get(0).toString());
                MyLog.v(TAG, lengthBytes.get(1).toString());
                mMessage.add(1, lengthBytes.get(0));
                mMessage.add(2, lengthBytes.get(1));
                ArrayList<Integer> idBytes = intToTwoIntegers(id);
                mMessage.add(3, idBytes.get(0));
                mMessage.add(4, idBytes.get(1));
            }

            // add opening bracket
            newMessage.add(0x5B);

            for (Integer integer : mMessage) {
                // Masking maps negative, sign-extended byte values to 0..255, so they are compared
                // and written as unsigned bytes.
                Integer current = 0xFF & integer;

                //if within escape control
                if (0x5B <= current && current <= 0x5D) {
                    newMessage.add(0x5C);   // add escape character
                }

                newMessage.add(current);
            }

            //add closing bracket
            newMessage.add(0x5D);

            //switch out message to escaped message
            mMessage.clear();

            mMessage.addAll(newMessage);
        }
    }

    /**
     * Sets the message bus
     * 
     * @param bus The bus for this message
     */
    public void setBus(int bus) {
        mBus = bus;
    }

    /**
     * Sets the length for this message
     * 
     * @param length The length for this message
     */
    public void setLength(int length) {
        mLength = length;
    }

    /**
     * Sets the ID for this message
     * 
     * @param id The ID for this message
     */
    public void setId(int id) {
        mId = id;
    }

    /**
     * Appends one byte value into MessageArray
     * 
     * @param n The value to append
     */
    public void appendMessageArray(int n) {
        synchronized (mMessage) {
            mMessage.add(n);
        }
    }

    /**
     * Appends the upper part (above 16 bits) and the lower 16 bits of the value into MessageArray
     * 
     * @param n The value to append
     */
    public void appendMessageArray(long n) {
        synchronized (mMessage) {
            // Each 16-bit half goes in as two byte values, high byte first. For example,
            // 0x12345678 appends 0x12, 0x34 and then 0x56, 0x78.
            Integer half = (int) (n >> 16);
            mMessage.addAll(intToTwoIntegers(half));

            half = (int) (n & 0xFFFF);
            mMessage.addAll(intToTwoIntegers(half));
        }
    }

    /**
     * Translates boolean value into bit and appends into mMessage
     * 
     * @param value The value to append
     */
    public void appendMessageArray(boolean value) {
        synchronized (mMessage) {
            Integer n = value ? 1 : 0;
            mMessage.add(n);
        }
    }
    
    /**
     * Sets Message based on an integer array
     *
     * @param newMessage The new message to set
     * 
     */
    public void setMessage(int[] newMessage) {
        synchronized (mMessage) {
            mMessage.clear();
            for (int i=0;i<newMessage.length;i++) {
                mMessage.add(newMessage[i]);
            }
        }
    }

    /**
     * Appends multiple byte values into MessageArray
     * 
     * @param values The values to append to mMessage
     */
    public void appendMultiple(ArrayList<Integer> values) {
        synchronized (mMessage) {
            mMessage.addAll(values);
        }
    }

    /**
     * Appends multiple byte values into MessageArray
     * 
     * @param values The values to append to mMessage
     */
    public void appendMultiple(byte[] values) {
        synchronized (mMessage) {
            for (byte value : values) {
                mMessage.add((int) value);
            }
        }
    }
    
    /**
     * Appends string value into MessageArray
     * 
     * @param value The value to append
     */
    public void appendMultiple(String value) {
        // String.getBytes uses the platform default charset.
        appendMultiple(value.getBytes());
    }
    
    /**
     * Appends one byte to MessageArray
     * 
     * @param n The value to append
     */
    public void appendOne(int n) {
        synchronized (mMessage) {
            mMessage.add(n);
        }
    }

    /**
     * Appends two byte to MessageArray
     * 
     * @param n The value to append
     */
    public void appendTwo(int n) {
        appendMultiple(intToTwoIntegers(n));
    }
    
    /**
     * Appends four byte to MessageArray
     * 
     * @param n The value to append
     */
    public void appendFour(long n) {
        appendMultiple(longToFourIntegers(n));
    }

    /**
     * Appends eight byte to MessageArray
     * 
     * @param n The value to append
     */
    public void appendEight(long n) {
        appendMultiple(longToEightIntegers(n));
    }

    /**
     * Gets bus
     * 
     * @return The message's bus
     */
    public int getBus() {
        return mBus;
    }

    /**
     * Gets length
     * 
     * @return The message's length
     */
    public int getLength() {
        return mLength;
    }
    
    /**
     * Gets id
     * 
     * @return The ID of the message
     */
    public int getId() {
        return mId;
    }

    /**
     * Gets MessageArray
     * 
     * @return The message as a List of Integers
     */
    public ArrayList<Integer> getMessageList() {
        // This returns the live list, not a copy. The lock is released on return, so later reads
        // by the caller are not guarded by it.
        synchronized (mMessage) {
            return mMessage;
        }
    }
    
    /**
     * Gets MessageArray
     * 
     * @return The message as a byte array
     */
    public byte[] getMessage() {
        // The byte copy is taken under the lock, and each value is narrowed to its low byte.
        synchronized (mMessage) {
            byte[] array = new byte[mMessage.size()];
            
            for (int i = 0; i < array.length; ++i)
                array[i] = mMessage.get(i).byteValue();
            
            return array;
        }
    }
    
    /**
     * Converts twoByte value into array
     * 
     * @param n The integer to transform into an integer Array
     * 
     * @return TwoByte help array
     */
    public ArrayList<Integer> intToTwoIntegers(int n) {
        ArrayList<Integer> array = new ArrayList<>(2);
        
        // The high byte comes first: 0x1234 gives 0x12, 0x34. Bits above the low 16 are dropped.
        array.add((n >> 8) & 0xFF);
        array.add(n & 0xFF);
        
        return  array;
    }

    /**
     * Converts fourByte value into array
     * 
     * @param n The integer to transform into an integer Array
     * 
     * @return FourByte help array
     */
    public ArrayList<Integer> longToFourIntegers(long n) {
        ArrayList<Integer> array = new ArrayList<>(4);
        
        // Only the low 32 bits are written, high byte first: 0x0102030405 gives 2, 3, 4, 5.
        array.add((int)((n >> 24) & 0xFF));
        array.add((int)((n >> 16) & 0xFF));
        array.add((int)((n >> 8) & 0xFF));
        array.add((int)(n & 0xFF));
        
        return  array;
    }
    
    /**
     * Converts eightByte value into array
     * 
     * @param n The long to transform into an integer Array
     * 
     * @return EightByte help array
     */
    public ArrayList<Integer> longToEightIntegers(long n) {
        // All 8 bytes are written, high byte first. Sign bits are included, so -1 gives eight
        // values of 0xFF.
        ArrayList<Integer> array = new ArrayList<>(8);
        
        array.add((int)((n >> 56) & 0xFF));
        array.add((int)((n >> 48) & 0xFF));
        array.add((int)((n >> 40) & 0xFF));
        array.add((int)((n >> 32) & 0xFF));
        array.add((int)((n >> 24) & 0xFF));
        array.add((int)((n >> 16) & 0xFF));
        array.add((int)((n >> 8) & 0xFF));
        array.add((int)(n & 0xFF));
        
        return  array;
    }
    
    @Override
    public String toString() {
        // Values are printed as plain ints, so a negative value shows as ffffffxx.
        String message_string = "";
        for (int current : mMessage) {
            message_string += Integer.toHexString(current) + " ";
        }
        
        return "Bus=" + Integer.toHexString(mBus) + ", ID=" + Integer.toHexString(mId) + ", Length=" + mLength + ", Message=" + message_string;
    }
}
