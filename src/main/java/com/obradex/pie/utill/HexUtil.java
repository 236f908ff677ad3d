/*
 * Converts a hex string into bytes, pairing characters left to right.
 */
package com.obradex.pie.utill;

/**
 * 十六进制工具
 */
public class HexUtil {

    /**
     * 十六进制字符串转字节数组，每两个字符一个字节，如 "0200" 为 {0x02, 0x00}
     *
     * @param hexString 十六进制字符串（大小写均可）
     * @return 字节数组；空串或 null 返回 null
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.length() == 0) {
            return null;
        }
        hexString = hexString.toUpperCase();
        // Length is halved with integer division, so a trailing odd character is never read: "ABC"
        // yields one byte, 0xAB.
        int length = hexString.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int high = Character.digit(hexString.charAt(2 * i), 16);
            int low = Character.digit(hexString.charAt(2 * i + 1), 16);
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }
}
