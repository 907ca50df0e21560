package com.prideza.sdk2.model;

import java.io.IOException;
import java.net.Socket;

/**
 * 网络打印机（TCP 连接 ip:port）
 */
public class WifiPrinterDevice extends StreamPrinterDevice {

    private String ip;
    private int port;
    private String name;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAddress() {
        return ip + ":" + port;
    }

    @Override
    public void open() throws IOException {
        Socket socket = new Socket(ip, port);
        setStreams(socket.getInputStream(), socket.getOutputStream(), socket);
    }
}
