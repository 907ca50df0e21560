package com.prideza.sdk2;

import static org.junit.Assert.assertTrue;

import com.prideza.sdk2.model.PrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a printer on a loopback TCP socket. The SDK connects to it as a network printer and
 * the test reads what was sent and answers as the printer.
 */
class LoopbackPrinter implements Closeable {
    final Printer printer;
    private final ServerSocket server;
    private final Socket peer;

    LoopbackPrinter() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        WifiPrinterDevice device = new WifiPrinterDevice();
        device.setIp("127.0.0.1");
        device.setPort(server.getLocalPort());
        printer = connect(device);
        peer = server.accept();
        peer.setTcpNoDelay(true);
    }

    /** Connects the device as a caller does and waits until it is connected. */
    static Printer connect(PrinterDevice device) throws InterruptedException {
        CountDownLatch connected = new CountDownLatch(1);
        ConnectionListener listener = new ConnectionListener() {
            @Override public void onPrinterConnected(Printer p) { connected.countDown(); }
            @Override public void onPrinterConnectFail(Printer p) { }
            @Override public void onPrinterDisconnect(Printer p) { }
        };
        Printer.addConnectionListener(listener);
        try {
            Printer printer = Printer.connect(device);
            assertTrue(connected.await(5, TimeUnit.SECONDS));
            return printer;
        } finally {
            Printer.removeConnectionListener(listener);
        }
    }

    byte[] receive(int length) throws IOException {
        byte[] data = new byte[length];
        new DataInputStream(peer.getInputStream()).readFully(data);
        return data;
    }

    void reply(String text) throws IOException {
        reply(text.getBytes("UTF-8"));
    }

    void reply(byte[] data) throws IOException {
        peer.getOutputStream().write(data);
        peer.getOutputStream().flush();
    }

    /** Closes the printer's end, as when a printer goes away. */
    void hangUp() throws IOException {
        peer.close();
    }

    @Override
    public void close() throws IOException {
        printer.disconnect();
        peer.close();
        server.close();
    }
}
