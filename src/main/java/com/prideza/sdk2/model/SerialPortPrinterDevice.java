package com.prideza.sdk2.model;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 串口打印机：直接读写串口设备文件（如 /dev/ttyS1），波特率由系统设置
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
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        setStreams(new FileInputStream(file.getFD()), new FileOutputStream(file.getFD()), file);
    }
}
