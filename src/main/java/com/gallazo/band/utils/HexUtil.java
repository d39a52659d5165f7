package com.gallazo.band.utils;

/**
 * Hex text of the frames written to and read from the band, for the log.
 */
public class HexUtil {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case digits a byte, high nibble first: {0x1F, 0x40} gives "1F40". Null gives an
     * empty array.
     */
    public static char[] encodeHex(byte[] data) {
        if (data == null) {
            return new char[0];
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = DIGITS[data[i] & 0x0F];
        }
        return out;
    }
}
