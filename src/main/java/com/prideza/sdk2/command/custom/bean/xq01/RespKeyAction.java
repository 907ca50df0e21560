/*
 * Decodes a key-action reply from a fixed 4-byte block that sits just before the reply's last two
 * bytes. The block gives a key index and time unit packed into one byte, a 16-bit time and a
 * repeat-print count. Every field starts at -1, and it stays -1 when the reply is too short or its
 * hex won't parse.
 */
package com.prideza.sdk2.command.custom.bean.xq01;

import android.util.Log;

import com.prideza.sdk2.util.HexUtil;

/**
 * 按键动作
 */
public class RespKeyAction {
    public final String TAG = "RespKeyAction";

    //按键
    private int keyIndex = -1;
    //时间单位
    private int timeUint = -1;
    //时间
    private int time = -1;
    //连续打印
    private int continuePrintNum = -1;

    public RespKeyAction(byte[] resultBytes) {
        // The offsets count two hex characters per byte. For a 10-byte reply, byteSize is 8, index
        // is 16 and startIndex is 8, so data covers bytes 4 to 7. Any reply shorter than 6 bytes
        // makes startIndex negative and leaves every field at -1.
        int byteSize = resultBytes.length - 2;
        int index = byteSize * 2;
        int dataSize = 4;
        int startIndex = index - (dataSize * 2);
        if (startIndex < 0) {
            return;
        }
        String hex = HexUtil.hex(resultBytes);
        String data = hex.substring(startIndex, index);
        try {
            String byteIndex0 = data.substring(0, 2);
            int d = Integer.parseInt(byteIndex0, 16);
            // The high nibble is the key and the low nibble the time unit: 0x23 gives key 2 and
            // unit 3.
            keyIndex = (d & 0xff) >> 4;
            timeUint = d & 0xf;
            String byteIndex1 = data.substring(2, 6);
            // Bytes 1 and 2 are read big-endian, so "012C" gives 300.
            time = Integer.parseInt(byteIndex1, 16);
            String byteIndex3 = data.substring(6, 8);
            continuePrintNum = Integer.parseInt(byteIndex3, 16);
        } catch (Exception e) {
            Log.e(TAG, "RespKeyAction: " + e.getMessage());
        }

    }

    public int getContinuePrintNum() {
        return continuePrintNum;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public int getTime() {
        return time;
    }

    public int getTimeUint() {
        return timeUint;
    }

    @Override
    public String toString() {
        return "RespKeyAction{" +
                "keyIndex=" + keyIndex +
                ", timeUint=" + timeUint +
                ", time=" + time +
                ", continuePrintNum=" + continuePrintNum +
                '}';
    }
}
