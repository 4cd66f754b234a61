/*
 * Static helpers for packing and unpacking device messages: little-endian 16-bit reads, a
 * big-endian 32-bit read, byte extraction from ints and longs, and length checks. They also
 * convert between DateTime values and seconds since midnight 1 January 2000, applying the current
 * daylight-saving offset. The 16- and 32-bit reads return 0 on null or short arrays, while
 * requireLength throws.
 */
package com.galrelin.common.bluebuddy.model;

import com.galrelin.common.util.DateTime;

import java.util.Calendar;

public class ByteUtils {


    /**
     * The count is cast to int, and the daylight-saving offset used is the one in effect at the
     * moment of the call, not at the resulting date.
     */
    protected static DateTime dateFromSeconds(long seconds) {
        DateTime date = baseDate2000();

        date.addToField(Calendar.SECOND, (int) seconds);

        // Add the current daylight saving offset
        final int offset = Calendar.getInstance().get(Calendar.DST_OFFSET);
        if (offset != 0)
            date.addToField(Calendar.MILLISECOND, offset);

        return date;
    }

    /**
     * Inverse of dateFromSeconds: subtracts the base and the current DST offset, then divides by
     * 1000, truncating; any date before the base gives 0.
     */
    protected static long secondsSince2000(DateTime date) {
        long dmc = date.toMillis();
        long baseMilliseconds = baseDate2000().toMillis();

        // Remove the current daylight saving offset
        Calendar cal = Calendar.getInstance();
        long timeDiff = cal.get (Calendar.DST_OFFSET);

        // Dates before 2000 are sent as 0 seconds
        if (dmc < baseMilliseconds) {
            return 0;
        }
        else
            return (dmc - baseMilliseconds - timeDiff) / 1000;
    }

    protected static DateTime baseDate2000() {
        return new DateTime(2000, Calendar.JANUARY, 1, 0, 0, 0);
    }

    protected static int readUnsignedShort(byte[] array , int index) {
        int result = 0;
        if (array != null && array.length >= index + 2) {
            // Little-endian: bytes {0x34, 0x12} give 0x1234 = 4660.
            result = array[index] & 0xff | (array[index + 1] & 0xff) << 8;
        }
        return result;
    }

    protected static int readSignedShort(byte[] array , int index) {
        int result = readUnsignedShort(array, index);
        // Two's complement from the unsigned value: 0xFFFF = 65535 becomes -1.
        return (result >= 0x8000)
                ? (result - 0x10000)
                : result;
    }

    protected static long readInt32(byte[] array, int index) {
        long result = 0;
        if (array != null && array.length >= index + 4) {
            // Big-endian, unlike readUnsignedShort: bytes {0, 0, 1, 2} give 258, and the long
            // result keeps values above 2^31 positive.
            result = (long)(array[index] & 0xff) << 24
                         | (long)(array[index + 1] & 0xff) << 16
                         | (long)(array[index + 2] & 0xff) << 8
                         | (long)(array[index + 3] & 0xff);
        }
        return result;
    }

    protected static int readUnsignedByte(byte[] array , int index) {
        // No bounds check; an index past the end throws ArrayIndexOutOfBoundsException.
        return unsignedValue(array[index]);
    }

    protected static int unsignedValue(byte x) {
        return x & 0xFF;
    }

    protected static byte highByte(int value) {
        return (byte)(value >> 8 & 0xFF);
    }
    protected static byte lowByte(int value) {
        return (byte)(value & 0xFF);
    }

    protected static byte byte3(long value) {
        return (byte)(value >> 24 & 0xFF);
    }
    protected static byte byte2(long value) {
        return (byte)(value >> 16 & 0xFF);
    }
    protected static byte byte1(long value) {
        return (byte)(value >> 8 & 0xFF);
    }
    protected static byte byte0(long value) {
        return (byte)(value & 0xFF);
    }

    protected static byte asByte(int value) {
        return (byte)(value & 0xFF);
    }

    protected static void requireLength(byte[] message, int length) {
        if (message == null) throw new IllegalArgumentException("Message cannot be null");
        if (message.length < length)
            throw new IllegalArgumentException(
                    "Invalid message length (" + message.length + " < " + length + ")");
    }

    public static class ScaledReader {
        public static float readHundredths(byte[] message) {
            ByteUtils.requireLength(message, 2);
            // Unsigned little-endian value divided by 100, e.g. bytes {0xE8, 0x03} = 1000 give
            // 10.0.
            return (float)ByteUtils.readUnsignedShort(message, 0) / 100;
        }
    }
}
