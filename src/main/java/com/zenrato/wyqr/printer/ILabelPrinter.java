/*
 * Common contract for label printer drivers: connect over Bluetooth, lay out a page of text,
 * barcodes and graphics in dot coordinates, then commit it, with kind naming the driver.
 */
package com.zenrato.wyqr.printer;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;

public interface ILabelPrinter {

    String kind();

    void connect(BluetoothDevice device) throws Exception;

    boolean isConnected();

    void disconnect();

    void pageSetup(int widthDots, int heightDots);

    void text(int x, int y, String content, int fontType, int widthMul, int heightMul, boolean bold, boolean inverse);

    void barCode(int x, int y, String content, int codeType, int heightMul, int rsv1, int rsv2);

    void graphic(int x, int y, int width, int height, Bitmap bitmap);

    String commit() throws Exception;
}
