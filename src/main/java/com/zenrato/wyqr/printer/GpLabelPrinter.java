/*
 * Drives a Bluetooth label printer through the imported printer SDK, building one CPCL page at a
 * time. connect blocks until the SDK's asynchronous callback delivers a Printer, and keeps that
 * Printer. pageSetup, or the first drawing call, opens a page buffer in cpcl. Text, barcodes and
 * images are then appended to it, and commit sends the bytes and discards the buffer. Text is
 * never sent as printer fonts: each string is rasterised with Android's Paint into a bitmap and
 * added as a graphic.
 */
package com.zenrato.wyqr.printer;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.prideza.sdk2.ConnectionListener;
import com.prideza.sdk2.Printer;
import com.prideza.sdk2.command.Cpcl;
import com.prideza.sdk2.model.BluetoothPrinterDevice;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GpLabelPrinter implements ILabelPrinter {

    private static final String TAG          = "GpLabelPrinter";
    private static final int     DENSITY      = 200;
    private static final boolean USE_BITMAP_TEXT = true;

    /**
     * Buffer for the page being built; null means no page is open, and each drawing call then
     * opens one at lastW by lastH.
     */
    private Cpcl         cpcl;
    /**
     * Set by the connection callback and cleared by disconnect; isConnected and commit both depend
     * on it.
     */
    private Printer      printerInstance;
    /**
     * Page size from the latest pageSetup call, reused when a drawing call has to open a page
     * itself; starts at 320 by 240 dots.
     */
    private int          lastW = 320, lastH = 240;

    @Override public String kind() { return "GPRINTER"; }

    @Override
    public void connect(BluetoothDevice device) throws Exception {
        // The SDK reports the outcome through a callback, so the latch blocks this thread for up
        // to 10 seconds; ok is a one-element array because the anonymous listener can only write
        // through an effectively final local.
        CountDownLatch latch = new CountDownLatch(1);
        boolean[] ok = {false};
        ConnectionListener listener = new ConnectionListener() {
            @Override public void onPrinterConnected(Printer p) { printerInstance = p; ok[0] = true; latch.countDown(); }
            @Override public void onPrinterConnectFail(Printer p) { latch.countDown(); }
            @Override public void onPrinterDisconnect(Printer p) { printerInstance = null; }
        };
        Printer.addConnectionListener(listener);
        try {
            Printer.connect(new BluetoothPrinterDevice(device, 0));
            if (!latch.await(10, TimeUnit.SECONDS) || !ok[0]) {
                throw new IOException("\u4f73\u535a\u6253\u5370\u673a\u8fde\u63a5\u5931\u8d25\u6216\u8d85\u65f6");
            }
            // Besides the callback, the delivered Printer must still report itself connected,
            // otherwise the same error is thrown.
            if (printerInstance == null || !printerInstance.isConnected()) {
                throw new IOException("\u4f73\u535a\u6253\u5370\u673a\u8fde\u63a5\u5931\u8d25\u6216\u8d85\u65f6");
            }
        } finally {
            // The listener is registered statically, so it is removed on every path, timeout and
            // failure included, to keep listeners from piling up across connect calls.
            Printer.removeConnectionListener(listener);
        }
    }

    @Override
    public boolean isConnected() {
        return printerInstance != null && printerInstance.isConnected();
    }

    @Override
    public void disconnect() {
        if (printerInstance != null) printerInstance.disconnect();
        printerInstance = null;
    }

    @Override
    public void pageSetup(int w, int h) {
        // The header is written only when a page starts, so a second call before commit only
        // updates lastW and lastH. With w=384, h=240 the header is "! 0 200 200 240 1" (height,
        // then one copy), followed by "PAGE-WIDTH 384".
        lastW = w; lastH = h;
        if (cpcl == null) {
            cpcl = new Cpcl();
            cpcl.addData("! 0 " + DENSITY + " " + DENSITY + " " + h + " 1\r\nPAGE-WIDTH " + w + "\r\n");
        }
    }

    @Override
    public void text(int x, int y, String content, int size, int xMul, int yMul, boolean bold, boolean inverse) {
        // Drawing without pageSetup opens a page at the remembered size; null or empty text still
        // opens the page but draws nothing.
        if (cpcl == null) pageSetup(lastW, lastH);
        if (content == null || content.isEmpty()) return;
        drawTextAsBitmap(x, y, content, size, xMul, yMul, bold, inverse);
    }

    // Renders the text into a bitmap and sends it as a CPCL graphic.
    private void drawTextAsBitmap(int x, int y, String text,
                                  int size, int xMul, int yMul,
                                  boolean bold, boolean inverse) {
        // Multipliers count from zero, so the larger one plus one scales the base height: size 3
        // with yMul 1 gives 28 * 2 = 56 px text size.
        int h = fontHeight(size) * (Math.max(xMul, yMul) + 1);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(h);
        paint.setAntiAlias(false);
        paint.setFakeBoldText(bold);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setStyle(Paint.Style.FILL);
        int w = (int) Math.ceil(paint.measureText(text));
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Adds 1 px of horizontal margin on each side and 2 px above and below the font's full
        // extent, which is taller than the text size, so glyphs are not clipped.
        int bw = Math.max(w + 2, 1), bh = Math.max((int) Math.ceil(fm.bottom - fm.top) + 4, 1);
        Bitmap bm = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);
        // fm.top is negative, so the baseline sits exactly far enough down that the font's topmost
        // extent meets the 2 px top margin.
        float baseline = 2 - fm.top;
        canvas.drawText(text, 1, baseline, paint);
        // With inverse set, a line is drawn across the text width one pixel above the font's
        // bottom extent.
        if (inverse) {
            float lineY = baseline + fm.bottom - 1;
            canvas.drawLine(1, lineY, w + 1, lineY, paint);
        }
        cpcl.addBitmap(x, y, bm, false, true);
        bm.recycle();
    }

    @Override
    public void barCode(int x, int y, String content, int type, int heightMul, int rsv1, int rsv2) {
        if (cpcl == null) pageSetup(lastW, lastH);
        // type 1 to 4 maps to CODE128, CODE39, EAN_13 and EAN_8, and any other value falls back to
        // CODE128; the remaining arguments pass straight through.
        cpcl.addBarcode(Cpcl.COMMAND.BARCODE, mapBarcodeType(type), x, y, heightMul, rsv1, rsv2, content);
    }

    @Override
    public void graphic(int x, int y, int w, int h, Bitmap bitmap) {
        if (cpcl == null) pageSetup(lastW, lastH);
        // createScaledBitmap returns the caller's bitmap itself when it already measures w by h,
        // so only a new copy is recycled and the caller's image stays usable.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        cpcl.addBitmap(x, y, scaled, false, true);
        if (scaled != bitmap) scaled.recycle();
    }

    @Override
    public String commit() throws Exception {
        // With no page open, nothing is sent and the call still reports ok.
        if (cpcl == null) return "ok";
        cpcl.addPrint();
        byte[] data = cpcl.getBytes();
        try {
            if (printerInstance == null) {
                throw new IOException("\u4f73\u535a\u6253\u5370\u673a\u672a\u8fde\u63a5");
            }
            printerInstance.print(data);
        } finally {
            cpcl.clear();
            cpcl = null;
        }
        return "ok";
    }

    private static Cpcl.TEXT_FONT mapFont(int s) {
        switch (s) {
            case 1:  return Cpcl.TEXT_FONT.FONT_1;
            case 2:  return Cpcl.TEXT_FONT.FONT_2;
            case 3:  return Cpcl.TEXT_FONT.FONT_3;
            case 4:  return Cpcl.TEXT_FONT.FONT_4;
            case 5:  return Cpcl.TEXT_FONT.FONT_5;
            default: return Cpcl.TEXT_FONT.FONT_2;
        }
    }

    private static Cpcl.CPCLBARCODETYPE mapBarcodeType(int t) {
        switch (t) {
            case 1:  return Cpcl.CPCLBARCODETYPE.CODE128;
            case 2:  return Cpcl.CPCLBARCODETYPE.CODE39;
            case 3:  return Cpcl.CPCLBARCODETYPE.EAN_13;
            case 4:  return Cpcl.CPCLBARCODETYPE.EAN_8;
            default: return Cpcl.CPCLBARCODETYPE.CODE128;
        }
    }

    /**
     * Base pixel height per size, later scaled by the multipliers; sizes above 4 fall back to 24,
     * smaller than size 4's 36.
     */
    private static int fontHeight(int size) {
        if (size <= 1) return 18;
        switch (size) {
            case 2:  return 22;
            case 3:  return 28;
            case 4:  return 36;
            default: return 24;
        }
    }
}
