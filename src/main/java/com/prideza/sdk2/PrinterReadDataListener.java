/*
 * Receives each chunk that Printer's reader reads, together with its device.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.model.PrinterDevice;

/**
 * 打印机上报数据回调（在读取线程中回调）
 */
public interface PrinterReadDataListener {
    void onPrinterReadData(PrinterDevice device, byte[] data);
}
