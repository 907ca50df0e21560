/*
 * Defines what each connection kind must supply: a name and a unique address for lists, plus open,
 * a blocking read, write and close, which Printer calls in that order.
 */
package com.prideza.sdk2.model;

import java.io.IOException;

/**
 * 打印机设备：每种连接方式自己打开、读写和关闭
 */
public abstract class PrinterDevice {

    /**
     * 显示在打印机列表中的名称
     */
    public abstract String getName();

    /**
     * 设备地址，每台设备唯一
     */
    public abstract String getAddress();

    public abstract void open() throws IOException;

    /**
     * 阻塞读取，连接结束时返回 -1
     */
    public abstract int read(byte[] buffer) throws IOException;

    public abstract void write(byte[] data) throws IOException;

    public abstract void close();
}
