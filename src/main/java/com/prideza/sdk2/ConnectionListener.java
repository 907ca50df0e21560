package com.prideza.sdk2;

/**
 * 打印机连接状态回调：连接结果和打印机断开在工作线程中回调，
 * 调用 disconnect() 时 onPrinterDisconnect 在调用者的线程中回调
 */
public interface ConnectionListener {
    void onPrinterConnected(Printer printer);

    void onPrinterConnectFail(Printer printer);

    void onPrinterDisconnect(Printer printer);
}
