/*
 * Adapts the QR365 printer library's PrintPP_CPCL object to ILabelPrinter, holding one instance
 * for the wrapper's whole life and passing each call straight to it.
 */
package com.zenrato.wyqr.printer;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;

import com.qr.print.PrintPP_CPCL;

public class QrLabelPrinter implements ILabelPrinter {

    private final PrintPP_CPCL qr = new PrintPP_CPCL();

    @Override public String kind() { return "QR365"; }

    @Override
    public void connect(BluetoothDevice device) throws Exception {
        String name = device.getName();
        String address = device.getAddress();
        // Connecting first tries with both name and address and falls back to the address alone;
        // even a reported success fails unless isConnected agrees afterwards.
        boolean ok = qr.connectEX(name, address);
        if (!ok) ok = qr.connect(address);
        if (!ok || !qr.isConnected()) {
            throw new Exception("QR365 \u8fde\u63a5\u5931\u8d25");
        }
    }

    @Override public boolean isConnected() { return qr.isConnected(); }
    @Override public void disconnect() { qr.disconnect(); }

    @Override
    public void pageSetup(int widthDots, int heightDots) {
        qr.pageSetup(widthDots, heightDots);
    }

    @Override
    public void text(int x, int y, String content, int fontType, int widthMul, int heightMul, boolean bold, boolean inverse) {
        qr.drawText(x, y, content, fontType, widthMul, heightMul, bold, inverse);
    }

    @Override
    public void barCode(int x, int y, String content, int codeType, int heightMul, int rsv1, int rsv2) {
        qr.drawBarCode(x, y, content, codeType, heightMul, rsv1, rsv2);
    }

    @Override
    public void graphic(int x, int y, int width, int height, Bitmap bitmap) {
        qr.drawGraphic(x, y, width, height, bitmap);
    }

    @Override
    public String commit() throws Exception {
        // The library's result string is returned as given, with null turned into an empty string.
        String result = qr.print(0, 5);
        return result == null ? "" : result;
    }
}
