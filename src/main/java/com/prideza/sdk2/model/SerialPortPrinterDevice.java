/*
 * Opens a serial device file for printing. It first runs stty on the path, then opens the same
 * file once for reading and writing and wraps its single descriptor in both streams.
 */
package com.prideza.sdk2.model;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 串口打印机：直接读写串口设备文件（如 /dev/ttyS1），打开前用系统的 stty 设为给定波特率的原始模式
 */
public class SerialPortPrinterDevice extends StreamPrinterDevice {

    private final String path;
    private final int baudRate;

    public SerialPortPrinterDevice(String path, int baudRate) {
        this.path = path;
        this.baudRate = baudRate;
    }

    @Override
    public String getName() {
        return path + " " + baudRate;
    }

    @Override
    public String getAddress() {
        return path;
    }

    @Override
    public void open() throws IOException {
        // 原始模式：不回显、不转换换行，读取时返回已到达的数据
        Process stty = new ProcessBuilder("stty", "-F", path, String.valueOf(baudRate), "raw", "-echo")
                .redirectErrorStream(true).start();
        try {
            // A nonzero exit from stty fails the open before the device file is opened.
            if (stty.waitFor() != 0) {
                throw new IOException("无法设置串口: " + path);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        // Both streams share the RandomAccessFile's descriptor, and the file is passed as the
        // connection, so closing it ends both streams.
        setStreams(new FileInputStream(file.getFD()), new FileOutputStream(file.getFD()), file);
    }
}
