package com.prideza.sdk2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * One UDP socket that receives on a port and sends from it, so replies to a search come back to
 * the same port.
 */
public class UdpClient {

    private DatagramSocket socket;

    /**
     * Binds the port on all addresses, with address reuse so that a printer on this machine can
     * bind the same port on another address, and hands every datagram to the response from its own
     * thread until close.
     */
    public void startReceive(int port, PrinterResponse<byte[]> response) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        socket.bind(new InetSocketAddress(port));
        this.socket = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        return;
                    }
                    response.onPrinterResponse(Arrays.copyOf(packet.getData(), packet.getLength()));
                }
            }
        }).start();
    }

    public void send(String host, int port, byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
    }

    public void close() {
        if (socket != null) {
            socket.close();
        }
    }
}
