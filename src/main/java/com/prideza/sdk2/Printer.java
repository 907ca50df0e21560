/*
 * Wraps one PrinterDevice in a connection that moves from open, to reading, to close. connect
 * hands open to the thread pool. If open succeeds it sets the connected flag, starts readLoop and
 * tells every registered listener; if it fails it closes the device and reports the failure
 * instead. readLoop passes each received chunk first to a waiting one-shot response, then to the
 * read-data listener, and calls close when reading stops. close can be reached from disconnect or
 * from the reader, but its body runs at most once per connection.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.model.PrinterDevice;
import com.prideza.sdk2.util.KLog;
import com.prideza.sdk2.util.ThreadPool;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 打印机连接：connect 在工作线程中打开设备并通知所有 ConnectionListener，
 * 连接期间由一个读取线程接收打印机上报的数据。
 */
public class Printer {

    private static final String TAG = "Printer";

    /**
     * Static and shared by every Printer, so each listener hears about all connections; the
     * copy-on-write list lets callbacks iterate while other threads add or remove listeners.
     */
    private static final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

    private final PrinterDevice printerDevice;
    private volatile boolean connected;
    private volatile PrinterReadDataListener readDataListener;

    /**
     * 等待回复的回调及其截止时间，只接收 print(data, timeout, response) 之后的第一条回复
     */
    private PrinterResponse<byte[]> pendingResponse;
    private long responseDeadline;

    private Printer(PrinterDevice printerDevice) {
        this.printerDevice = printerDevice;
    }

    /**
     * 立即返回，连接结果通过 ConnectionListener 回调
     */
    public static Printer connect(PrinterDevice device) {
        Printer printer = new Printer(device);
        ThreadPool.submit(printer::open);
        return printer;
    }

    public static void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public static void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public PrinterDevice getPrinterDevice() {
        return printerDevice;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        close();
    }

    public void print(byte[] data) throws IOException {
        if (!connected) {
            throw new IOException("打印机未连接");
        }
        printerDevice.write(data);
    }

    /**
     * 发送数据，timeoutMs 内收到的第一条回复交给 response；超时则不回调
     */
    public void print(byte[] data, int timeoutMs, PrinterResponse<byte[]> response) throws IOException {
        synchronized (this) {
            pendingResponse = response;
            // The deadline is set before sending, so the timeout also covers the write; a newer
            // call replaces an older waiting response.
            responseDeadline = System.currentTimeMillis() + timeoutMs;
        }
        print(data);
    }

    /**
     * 每条上报数据都交给 listener，传 null 移除
     */
    public void setPrinterReadDataListener(PrinterReadDataListener listener) {
        readDataListener = listener;
    }

    private void open() {
        try {
            printerDevice.open();
        } catch (Exception e) {
            KLog.e(TAG, "连接失败: " + e.getMessage());
            printerDevice.close();
            for (ConnectionListener listener : connectionListeners) {
                listener.onPrinterConnectFail(this);
            }
            return;
        }
        // Set before the reader starts, because readLoop exits at once while connected is false,
        // and before listeners run, so a print from their callback is accepted.
        connected = true;
        KLog.i(TAG, "已连接: " + printerDevice.getAddress());
        ThreadPool.submit(this::readLoop);
        for (ConnectionListener listener : connectionListeners) {
            listener.onPrinterConnected(this);
        }
    }

    private void readLoop() {
        byte[] buffer = new byte[1024];
        try {
            while (connected) {
                int n = printerDevice.read(buffer);
                if (n < 0) {
                    break;
                }
                if (n == 0) {
                    continue;
                }
                // Copied so a callback keeps its bytes after the next read reuses the buffer.
                byte[] data = Arrays.copyOf(buffer, n);
                // The waiting response sees a chunk before the read-data listener does, and both
                // get the same array.
                PrinterResponse<byte[]> response = takePendingResponse();
                if (response != null) {
                    response.onPrinterResponse(data);
                }
                PrinterReadDataListener listener = readDataListener;
                if (listener != null) {
                    listener.onPrinterReadData(printerDevice, data);
                }
            }
        } catch (IOException e) {
            KLog.e(TAG, "读取中断: " + e.getMessage());
        }
        // Reached on end of stream or a read error; after a caller's disconnect, this call finds
        // connected already false and returns without a second notice.
        close();
    }

    private synchronized PrinterResponse<byte[]> takePendingResponse() {
        PrinterResponse<byte[]> response = pendingResponse;
        pendingResponse = null;
        // Cleared whether or not it is returned, so a late reply is never handed to the response.
        // Example: a timeout of 500 at time 1000 gives deadline 1500; a chunk at 1400 goes to the
        // response, and one at 1600 is dropped.
        return System.currentTimeMillis() <= responseDeadline ? response : null;
    }

    private void close() {
        // The check and the flag change happen under one lock, so whichever of a caller's
        // disconnect and the reader's own close comes first is the one that closes the device and
        // notifies listeners.
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        printerDevice.close();
        KLog.i(TAG, "已断开: " + printerDevice.getAddress());
        for (ConnectionListener listener : connectionListeners) {
            listener.onPrinterDisconnect(this);
        }
    }
}
