package galsavan.voyolibrary.Bluetooth;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import galsavan.voyolibrary.Helpers.MyLog;

/**
 * Reads big-endian fields from a message. Each getter returns null when the field runs past the
 * end of the data or holds its all-ones "not available" value.
 */
public class OBDParseHelper {
    public static final String TAG = "OBDParseHelper";

    /**
     * Parsing reads this array in place; maskByte writes into it.
     */
    public final byte[] data;

    public OBDParseHelper(byte[] data) {
        this.data = data;
    }

    /**
     * Each Integer is narrowed to its low 8 bits, so 0x1FF is stored as 0xFF.
     */
    public OBDParseHelper(ArrayList<Integer> message) {
        data = new byte[message.size()];
        for (int i = 0; i < message.size(); i++)
            data[i] = message.get(i).byteValue();
    }

    @Nullable
    public Long u64(int offset) {
        if (data.length < offset + 8)
            return null;

        // ByteBuffer defaults to big-endian, so bytes 01 00 00 00 00 00 00 00 read as 2^56.
        long val = ByteBuffer.wrap(data, offset, 8).getLong();
        if (val == 0xFFFFFFFF)
            return null;
        else
            return val;
    }

    @Nullable
    public Integer s32(int offset) {
        if (data.length < offset + 4)
            return null;

        int val = ByteBuffer.wrap(data, offset, 4).getInt();
        // The signed sentinel is 0x7FFFFFFF, not -1, so negative values stay valid.
        if (val == Integer.MAX_VALUE)
            return null;
        else
            return val;
    }

    @Nullable
    public Long u32(int offset) {
        if (data.length < offset + 4)
            return null;

        // The mask keeps the unsigned value: FF FF FF FE reads as 4294967294, not -2.
        long val = ByteBuffer.wrap(data, offset, 4).getInt() & 0xFFFFFFFFL;
        if (val == 0xFFFFFFFFL)
            return null;
        else
            return val;
    }

    @Nullable
    public Float float32(int offset, double scale) {
        if (data.length < offset + 4)
            return null;

        // Example: raw 250 with scale 0.1 gives 25.0f.
        Integer val = ByteBuffer.wrap(data, offset, 4).getInt();
        if (val == Integer.MAX_VALUE)
            return null;
        else
            return (float) (val * scale);
    }

    @Nullable
    public Float ufloat32(int offset, double scale) {
        if (data.length < offset + 4)
            return null;

        // Masking before the scale keeps the top bit from making the result negative.
        Long val = ByteBuffer.wrap(data, offset, 4).getInt() & 0xFFFFFFFFL;
        if (val == 0xFFFFFFFFL)
            return null;
        else
            return (float) (val * scale);
    }

    public Double double32(int offset, double scale) {
        if (data.length < offset + 4)
            return null;

        Integer val = ByteBuffer.wrap(data, offset, 4).getInt();
        if (val == Integer.MAX_VALUE)
            return null;
        else
            return val * scale;
    }

    @Nullable
    public Double udouble32(int offset, double scale) {
        if (data.length < offset + 4)
            return null;

        Long val = ByteBuffer.wrap(data, offset, 4).getInt() & 0xFFFFFFFFL;
        if (val == 0xFFFFFFFFL)
            return null;
        else
            return val * scale;
    }

    @Nullable
    public Float float16(int offset, double scale) {
        if (data.length < offset + 2)
            return null;

        // The signed 16-bit sentinel is 0x7FFF; -32768 is still a valid reading.
        Short val = ByteBuffer.wrap(data, offset, 2).getShort();
        if (val == Short.MAX_VALUE)
            return null;
        else
            return (float) (val * scale);
    }

    @Nullable
    public Float ufloat16(int offset, double scale) {
        if (data.length < offset + 2)
            return null;

        // Example: bytes 01 F4 give 500; with scale 0.1 that is 50.0f.
        Integer val = ByteBuffer.wrap(data, offset, 2).getShort() & 0xFFFF;
        if (val == 0xFFFF)
            return null;
        else
            return (float) (val * scale);
    }

    public Double double16(int offset, double scale) {
        if (data.length < offset + 2)
            return null;

        Short val = ByteBuffer.wrap(data, offset, 2).getShort();
        if (val == Short.MAX_VALUE)
            return null;
        else
            return val * scale;
    }

    @Nullable
    public Double udouble16(int offset, double scale) {
        if (data.length < offset + 2)
            return null;

        Integer val = ByteBuffer.wrap(data, offset, 2).getShort() & 0xFFFF;
        if (val == 0xFFFF)
            return null;
        else
            return val * scale;
    }

    @Nullable
    public Short s16(int offset) {
        if (data.length < offset + 2)
            return null;

        Short val = ByteBuffer.wrap(data, offset, 2).getShort();
        if (val == Short.MAX_VALUE)
            return null;
        else
            return val;
    }

    @Nullable
    public Integer u16(int offset) {
        if (data.length < offset + 2)
            return null;

        // Bytes FF FF read as 65535, which is the sentinel, so the result is null.
        Integer val = ByteBuffer.wrap(data, offset, 2).getShort() & 0x0FFFF;
        if (val == 0xFFFF)
            return null;
        else
            return val;
    }

    @Nullable
    public Integer u8(int offset) {
        if (data.length < offset + 1)
            return null;

        int val;
        // The byte is sign-extended, so 0xFF becomes -1 and matches (byte) 0xFF below.
        val = data[offset];
        if (val == (byte) 0xFF)
            return null;
        else
            return val & 0xFF;
    }

    @Nullable
    public Float ufloat8(int offset, double scale) {
        // Null from u8 (out of range or 0xFF) passes through without scaling.
        Integer u8 = u8(offset);
        return u8 == null ? null : (float) (u8 * scale);
    }

    /**
     * Returns an instance of enum type if parsed value matches one of the enum constant, or null
     * if no enum constant matches parsed value.
     *
     * <p>The parsed integer value is derived from:</p>
     * <pre>byte[offset] &#62;&#62; bitShift &amp; mask</pre>
     *
     * @param offset   Byte offset in the data.
     * @param bitShift Bit offset.
     * @param mask     Mask value.
     * @param <T>      Enum type.
     * @return Enum instance or null if parsed value not found or if offset is out of bounds.
     */
    @Nullable
    public <T extends Enum<T>> T getEnum(int offset, int bitShift, int mask, Class<T> enumType) {
        // The shift is arithmetic; the mask must clear any sign bits shifted in from a byte of
        // 0x80 or above.
        if (data.length < offset + 1)
            return null;
        else
            return getEnum((data[offset] >> bitShift) & mask, enumType);
    }

    /**
     * Returns an instance of enum type if parsed value matches one of the enum constant, or null
     * if no enum constant matches parsed value.
     *
     * <p>The parsed integer value is derived from:</p>
     * <pre>(byte[offset] &#62;&#62; bitShift &amp; mask) - valueOffset</pre>
     *
     * @param offset      Byte offset in the data.
     * @param bitShift    Bit offset.
     * @param mask        Mask value.
     * @param valueOffset Enum custom value offset.
     * @param <T>         Enum type.
     * @return Enum instance or null if parsed value not found or if offset is out of bounds.
     */
    @Nullable
    public <T extends Enum<T>> T getEnum(int offset, int bitShift, int mask, int valueOffset, Class<T> enumType) {
        if (data.length < offset + 1)
            return null;
        else
            return getEnum(((data[offset] >> bitShift) & mask) - valueOffset, enumType);
    }

    @Nullable
    public <T extends Enum<T>> T getEnum(int ordinal, Class<T> enumType) {
        // Matches on declaration order (ordinal), so reordering the enum constants changes what is
        // parsed.
        for (T i : enumType.getEnumConstants())
            if (i.ordinal() == ordinal)
                return i;
        return null;
    }

    @Nullable
    public Boolean flag(int offset, int bitShift) {
        if (data.length < offset + 1)
            return null;

        // A two-bit field: 0 is false, 1 is true, and 2 or 3 mean not available.
        int flag = (data[offset] >> bitShift) & 0x03;
        if (flag > 1)
            return null;
        else
            return flag == 1;
    }

    @Nullable
    public Boolean bit(int offset, int bit, boolean negation) {
        if (data.length < offset + 1)
            return null;

        // Single bit with no sentinel; null only when the offset is out of range.
        int flag = (data[offset] >> bit) & 1;
        return negation ? flag == 0 : flag != 0;
    }

    @Nullable
    public GregorianCalendar timestamp(int o) {
        int offset;
        // A negative offset counts from the end: -4 reads the last four bytes.
        if (o >= 0)
            offset = o;
        else
            offset = data.length + o;

        // All four bytes set to FF mean no timestamp.
        if (data.length < offset + 4 || u32(offset) == null)
            return null;
        // Packed fields, high bits first: day 5, month 4, year-2000 6, hour 5, minute 6, second 6.
        int day = (data[offset] >> 3) & 0x1F;
        int month = ((data[offset] & 0x07) << 1) | ((data[offset + 1] >> 7) & 0x01);
        int year = 2000 + ((data[offset + 1] >> 1) & 0x3F);
        int hour = ((data[offset + 1] & 0x01) << 4) | ((data[offset + 2] >> 4) & 0x0F);
        int minute = ((data[offset + 2] & 0x0F) << 2) | ((data[offset + 3] >> 6) & 0x03);
        int second = data[offset + 3] & 0x3F;

        // Rejects fields that cannot form a date before handing them to the calendar.
        if (month > 12 || hour > 24 || minute > 60 || second > 60
                || month < 1 || day < 1
                || month == 2 && day > 29
                || (month == 4 || month == 6 || month == 9 || month == 11) && day > 30) {
            MyLog.v(TAG, "Invalid timestamp " + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second);
            return null;
        } else {
            // Fields are taken as UTC.
            GregorianCalendar res = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            // Nothing of the current time is kept, so the milliseconds are 0
            res.clear();
            // Calendar months are zero-based
            res.set(year, month - 1, day, hour, minute, second);
            return res;
        }
    }

    public void maskByte(int offset, int mask) {
        // Changes the shared data array, so later reads see the masked byte.
        data[offset] = (byte) (data[offset] & mask);
    }
}
