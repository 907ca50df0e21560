/*
 * A one-method callback; Printer and UdpClient pass received byte arrays to it.
 */
package com.prideza.sdk2;

/**
 * 打印机回复回调
 */
public interface PrinterResponse<T> {
    void onPrinterResponse(T t);
}
