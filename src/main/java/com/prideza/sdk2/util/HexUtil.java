package com.prideza.sdk2.util;

public class HexUtil {

    /**
     * 每个字节两位十六进制，无分隔符，例如 {0x1D, 0x0B} 为 "1D0B"
     */
    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
