/*
 * Little-endian and unsigned conversions between bytes and numbers.
 */
package com.cn.aldario.walkbank.util;

/**
 * 字节与数字之间的转换
 */
public class FormatTransfer {

    /**
     * 字节转小写十六进制字符串, 不补零: 0x06 为 "6", 0xaa 为 "aa"
     */
    public static String toHexString(byte b) {
        // Masking first makes (byte) -1 give "ff" rather than a sign-extended value.
        return Integer.toHexString(b & 0xff);
    }

    /**
     * 低字节在前的字节数组转 short
     */
    public static short lBytesToShort(byte[] b) {
        // Reads only b[0] and b[1]: {0x34, 0x12} gives 0x1234, and {0xFF, 0xFF} gives -1 after the
        // cast.
        return (short) ((b[0] & 0xff) | ((b[1] & 0xff) << 8));
    }

    /**
     * 低字节在前的字节数组转 int
     */
    public static int lBytesToInt(byte[] b) {
        return (b[0] & 0xff) | ((b[1] & 0xff) << 8) | ((b[2] & 0xff) << 16) | ((b[3] & 0xff) << 24);
    }

    /**
     * 字节的无符号值 0..255
     */
    public static short byteToShort(byte b) {
        return (short) (b & 0xff);
    }

    /**
     * 字节的 8 位, 高位在前
     */
    public static String byte2bits(byte b) {
        StringBuilder bits = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            // Bits 0 to 7 are unchanged by the sign-extending shift, so (byte) 0x80 gives
            // "10000000".
            bits.append((b >> i) & 1);
        }
        return bits.toString();
    }
}
