/*
 * Converts between primitive integers, byte arrays and hex text, with the most significant byte
 * first everywhere except toHexStringROrder. The toInt, toLong, Bytes2Int and Bytes2Long readers
 * expect 4 or 8 bytes from the given offset and throw ArrayIndexOutOfBoundsException when fewer
 * remain. The writers either fill a new array or write into a caller's array at an offset. Hex
 * output uses upper-case digits, and AESCryptS relies on toHexString and toBytesFromHexString to
 * carry ciphertext as text.
 */
package com.melrenia.util;

public class ByteUtils {

    public static Byte DEFAULT_BYTE = new Byte((byte) 0x00);

    public static int toInt(byte[] src, int srcPos) {
        int dword = 0;

        // Shifts the running value left one byte per step and adds the next unsigned byte; for
        // example {0x00, 0x00, 0x01, 0x02} gives 258. The & 0xff keeps negative bytes from
        // sign-extending over earlier bytes.
        for (int i = 0; i < 4; i++) {
            dword <<= 8;
            dword += (src[i + srcPos] & 0xff);
        }

        return dword;
    }

    public static int toInt(byte[] src) {
        return toInt(src, 0);
    }

    public static long toLong(byte[] src, int srcPos) {
        long qword = 0;

        // Same accumulation over eight bytes, so the first byte ends up in bits 56 to 63.
        for (int i = 0; i < 8; i++) {
            qword <<= 8;
            qword += (src[i + srcPos] & 0xff);
        }

        return qword;
    }

    public static void toBytes(int value, byte[] dest, int destPos) {
        for (int i = 0; i < 4; i++) {

            // Shift distances on an int use only their low five bits, so (7 - i) * 8 = 56, 48, 40,
            // 32 acts as 24, 16, 8, 0, giving most-significant-byte-first output; 0x01020304
            // becomes 01 02 03 04.
            dest[i + destPos] = (byte) (value >> (7 - i) * 8);
        }
    }

    public static byte[] toBytes(int value) {
        byte[] dest = new byte[4];
        toBytes(value, dest, 0);
        return dest;
    }

    public static void toBytes(long value, byte[] dest, int destPos) {
        for (int i = 0; i < 8; i++) {
            dest[i + destPos] = (byte) (int) (value >> (7 - i) * 8);
        }
    }

    public static byte[] toBytes(long value) {
        byte[] dest = new byte[8];
        toBytes(value, dest, 0);

        return dest;
    }

    public static byte[] toBytesFromHexString(String digits) throws IllegalArgumentException, NumberFormatException {
        byte[] bytes;
        // A null string yields an empty array instead of an exception.
        if (digits == null) {
            bytes = new byte[0];
        } else {
            int length = digits.length();
            // An odd-length string is padded on the left, so "ABC" is read as "0ABC" and yields
            // {0x0A, 0xBC}.
            if (length % 2 == 1) {
                digits = "0" + digits;
                length = digits.length();
            }

            bytes = new byte[length / 2];
            for (int i = 0; i < length; i += 2) {

                bytes[i / 2] = (byte) ((Character.digit(digits.charAt(i), 16) << 4) + Character.digit(digits.charAt(i + 1), 16));
            }
        }
        return bytes;
    }

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String toHexString(byte b) {
        char buf[] = new char[2];

        // b >>> 4 first widens b to a sign-extended int, so the & 0x0f is what isolates the high
        // nibble; (byte) 0xAB gives "AB".
        buf[0] = HEX_DIGITS[(b >>> 4) & 0x0f];
        buf[1] = HEX_DIGITS[b & 0x0f];

        return new String(buf);
    }

    public static String toHexString(byte[] bytes) {
        return bytes == null ? "" : toHexString(bytes, 0, bytes.length);
    }

    public static String toHexString(byte[] bytes, int offset, int length) {
        // Unlike toHexString(byte[]), a null array returns null here.
        String s = null;
        if (bytes != null) {
            char buf[] = new char[length * 2];
            int bufIndex = 0;

            for (int i = offset; i < (offset + length) && i < bytes.length; ++i) {
                byte b = bytes[i];
                buf[bufIndex++] = HEX_DIGITS[(b >>> 4) & 0x0f];
                buf[bufIndex++] = HEX_DIGITS[b & 0x0f];
            }

            s = new String(buf);
        }

        return s;
    }

    public static String toHexStringROrder(byte[] bytes) {
        String s = "";
        if (bytes != null) {
            char buf[] = new char[bytes.length * 2];
            int bufIndex = 0;
            // Walks from the last byte back to the first, so {0x01, 0x02} becomes "0201".
            for (int i = bytes.length - 1 ; i >= 0 ; i--) {
                byte b = bytes[i];
                buf[bufIndex++] = HEX_DIGITS[(b >>> 4) & 0x0f];
                buf[bufIndex++] = HEX_DIGITS[b & 0x0f];
            }
            s = new String(buf);
        }
        return s;
    }

    public static int Bytes2Int(byte b0, byte b1, byte b2, byte b3) {
        int output = 0;
        output |= ((b0 & 0xFF) << 24);
        output |= ((b1 & 0xFF) << 16);
        output |= ((b2 & 0xFF) << 8);
        output |= (b3 & 0xFF);
        return output;
    }

    /**
     * Same result as toInt(input); the & 0xFF on each byte before shifting keeps sign extension
     * from setting higher bits.
     */
    public static int Bytes2Int(byte[] input) {

        int output = 0;
        output |= ((input[0] & 0xFF) << 24);
        output |= ((input[1] & 0xFF) << 16);
        output |= ((input[2] & 0xFF) << 8);
        output |= (input[3] & 0xFF);
        return output;
    }

    public static int Bytes2Int(byte[] input, int start) {
        int output = 0;
        output |= ((input[start + 0] & 0xFF) << 24);
        output |= ((input[start + 1] & 0xFF) << 16);
        output |= ((input[start + 2] & 0xFF) << 8);
        output |= (input[start + 3] & 0xFF);

        return output;
    }


    public static long Bytes2Long(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7) {
        long output = 0;
        // 0xFFL makes each shift happen in long arithmetic; with an int mask, a shift by 56 would
        // wrap to 24.
        output |= ((b0 & 0xFFL) << 56);
        output |= ((b1 & 0xFFL) << 48);
        output |= ((b2 & 0xFFL) << 40);
        output |= ((b3 & 0xFFL) << 32);
        output |= ((b4 & 0xFFL) << 24);
        output |= ((b5 & 0xFFL) << 16);
        output |= ((b6 & 0xFFL) << 8);
        output |= (b7 & 0xFFL);
        return output;
    }

    public static long Bytes2Long(byte[] input) {

        return Bytes2Long(input, 0);

    }

    public static long Bytes2Long(byte[] input, int start) {
        long output = 0;
        output |= ((input[start + 0] & 0xFFL) << 56);
        output |= ((input[start + 1] & 0xFFL) << 48);
        output |= ((input[start + 2] & 0xFFL) << 40);
        output |= ((input[start + 3] & 0xFFL) << 32);
        output |= ((input[start + 4] & 0xFFL) << 24);
        output |= ((input[start + 5] & 0xFFL) << 16);
        output |= ((input[start + 6] & 0xFFL) << 8);
        output |= (input[start + 7] & 0xFFL);

        return output;
    }


    public static byte[] Short2Bytes(short num) {
        byte[] ret = new byte[2];
        // Big-endian two bytes: 0x1234 gives {0x12, 0x34}; the cast keeps only the low eight bits
        // of each shift.
        ret[0] = (byte) (num >> 8);
        ret[1] = (byte) (num >> 0);
        return ret;
    }

    public static byte[] Int2Bytes4(int num) {
        byte[] ret = new byte[4];
        ret[0] = (byte) (num >> 24);
        ret[1] = (byte) (num >> 16);
        ret[2] = (byte) (num >> 8);
        ret[3] = (byte) (num >> 0);
        return ret;
    }

    public static byte[] LongToByte(long input) {
        byte[] output = new byte[8];
        output[0] = (byte) ((input >>> 56) & 0xFF);
        output[1] = (byte) ((input >>> 48) & 0xFF);
        output[2] = (byte) ((input >>> 40) & 0xFF);
        output[3] = (byte) ((input >>> 32) & 0xFF);
        output[4] = (byte) ((input >>> 24) & 0xFF);
        output[5] = (byte) ((input >>> 16) & 0xFF);
        output[6] = (byte) ((input >>> 8) & 0xFF);
        output[7] = (byte) ((input >>> 0) & 0xFF);
        return output;
    }

    public static void setIntToByte(int input, byte[] output, int offset) {
        // The arithmetic >> on the top byte sign-extends, but the byte cast keeps only the low
        // eight bits, so the stored value is unaffected.
        output[offset + 0] = (byte) ((input & 0xFF000000) >> 24);
        output[offset + 1] = (byte) ((input & 0x00FF0000) >> 16);
        output[offset + 2] = (byte) ((input & 0x0000FF00) >> 8);
        output[offset + 3] = (byte) (input & 0x000000FF);
    }

    public static void setLongToByte(long input, byte[] output, int offset) {
        output[offset + 0] = (byte) ((input >> 56) & 0x00000000000000FFL);
        output[offset + 1] = (byte) ((input >> 48) & 0x00000000000000FFL);
        output[offset + 2] = (byte) ((input >> 40) & 0x00000000000000FFL);
        output[offset + 3] = (byte) ((input >> 32) & 0x00000000000000FFL);
        output[offset + 4] = (byte) ((input >> 24) & 0x00000000000000FFL);
        output[offset + 5] = (byte) ((input >> 16) & 0x00000000000000FFL);
        output[offset + 6] = (byte) ((input >> 8) & 0x00000000000000FFL);
        output[offset + 7] = (byte) (input & 0x00000000000000FFL);
    }

    public static boolean equalsBytes(byte[] b1, byte[] b2) {
        // Two null arrays count as equal; a single null or a length difference does not.
        if (b1 == null && b2 == null)
            return true;
        if (b1 == null || b2 == null || b1.length != b2.length)
            return false;
        for (int i = 0; i < b1.length; i++) {
            if (b1[i] != b2[i])
                return false;
        }
        return true;
    }
}
