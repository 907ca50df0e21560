/*
 * Holds the streams that a subclass sets up in open and passes read and write through to them;
 * close acts only on the connection object.
 */
package com.prideza.sdk2.model;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 通过输入输出流读写的打印机设备，open() 中调用 setStreams
 */
abstract class StreamPrinterDevice extends PrinterDevice {

    private InputStream in;
    private OutputStream out;
    private Closeable connection;

    /**
     * @param connection 关闭连接时关闭的对象（同时关闭两个流）
     */
    protected void setStreams(InputStream in, OutputStream out, Closeable connection) {
        this.in = in;
        this.out = out;
        this.connection = connection;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Returns what InputStream.read returns, so -1 at end of stream makes Printer's read loop
        // stop.
        return in.read(buffer);
    }

    @Override
    public void write(byte[] data) throws IOException {
        out.write(data);
        // Flushed after each write, so the data reaches the device before print returns.
        out.flush();
    }

    @Override
    public void close() {
        try {
            // A close error is dropped, so Printer's close goes on to notify listeners.
            if (connection != null) connection.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
