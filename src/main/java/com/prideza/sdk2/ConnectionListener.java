package com.prideza.sdk2;

/**
 * 打印机连接状态回调（在工作线程中回调）
 */
public interface ConnectionListener {
    void onPrinterConnected(Printer printer);

    void onPrinterConnectFail(Printer printer);

    void onPrinterDisconnect(Printer printer);
}
