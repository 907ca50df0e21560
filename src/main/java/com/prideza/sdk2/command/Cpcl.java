/*
 * Collects CPCL command bytes in one buffer. Each add method appends text or bitmap rows, addPrint
 * appends the print line, and getBytes returns everything written since creation or the last
 * clear.
 */
package com.prideza.sdk2.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prideza.sdk2.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * CPCL 指令拼装：文本按 GB18030 编码，图片按原始位图字节写入
 */
public class Cpcl {

    private static final Charset CHARSET = Charset.forName("GB18030");

    public enum COMMAND {
        BARCODE
    }

    public enum TEXT_FONT {
        FONT_1, FONT_2, FONT_3, FONT_4, FONT_5
    }

    public enum CPCLBARCODETYPE {
        CODE128("128"),
        CODE39("39"),
        EAN_13("EAN13"),
        EAN_8("EAN8");

        private final String value;

        CPCLBARCODETYPE(String value) {
            this.value = value;
        }
    }

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public void addData(String text) {
        byte[] bytes = text.getBytes(CHARSET);
        data.write(bytes, 0, bytes.length);
    }

    /**
     * 图片指令：EG/CG 每行字节数 高度 x y 点阵数据，深色像素为 1
     *
     * @param reverse  为 true 时浅色像素为 1
     * @param compress 为 true 时用 CG 写二进制数据，否则用 EG 写十六进制文本
     */
    public void addBitmap(int x, int y, Bitmap bitmap, boolean reverse, boolean compress) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows are padded to whole bytes: a width of 100 gives (100 + 7) / 8 = 13 bytes, with the
        // last 4 bits left 0.
        int widthBytes = (width + 7) / 8;
        byte[] rows = new byte[widthBytes * height];
        int[] pixels = new int[width];
        for (int row = 0; row < height; row++) {
            bitmap.getPixels(pixels, 0, width, 0, row, width, 1);
            for (int col = 0; col < width; col++) {
                int c = pixels[col];
                // The weights sum to 1000, so gray stays within 0 to 255; pure red gives 255 * 299
                // / 1000 = 76, which counts as dark.
                int gray = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                // A pixel below half opacity counts as light, whatever its color.
                boolean dark = Color.alpha(c) >= 128 && gray < 128;
                if (dark != reverse) {
                    // The most significant bit is the leftmost pixel: column 9 sets 0x40 in byte 1
                    // of its row.
                    rows[row * widthBytes + col / 8] |= (byte) (0x80 >> (col % 8));
                }
            }
        }
        // For a 13-byte-wide, 50-row image at 10, 20, this gives " 13 50 10 20 ".
        String head = " " + widthBytes + " " + height + " " + x + " " + y + " ";
        if (compress) {
            addData("CG" + head);
            // Written raw, without the GB18030 text encoding, because these bytes are pixel data.
            data.write(rows, 0, rows.length);
        } else {
            addData("EG" + head + HexUtil.hex(rows));
        }
        addData("\r\n");
    }

    /**
     * BARCODE 类型 窄条宽度 宽窄比 高度 x y 内容
     */
    public void addBarcode(COMMAND command, CPCLBARCODETYPE type, int x, int y,
                           int ratio, int width, int height, String content) {
        // Width is written before ratio, although the parameters take ratio first: ratio 2 and
        // width 1 produce "BARCODE 128 1 2 ...".
        addData(command.name() + " " + type.value + " " + width + " " + ratio + " " + height
                + " " + x + " " + y + " " + content + "\r\n");
    }

    public void addPrint() {
        addData("PRINT\r\n");
    }

    public byte[] getBytes() {
        return data.toByteArray();
    }

    public void clear() {
        data.reset();
    }
}
