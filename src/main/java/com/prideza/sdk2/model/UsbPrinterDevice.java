/*
 * Talks to a USB host-mode device through bulk transfers. open picks an interface with a bulk
 * endpoint in each direction, opens the device and claims that interface. read, write and close
 * then use the connection and the endpoints that open stored.
 */
package com.prideza.sdk2.model;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.prideza.sdk2.PrinterContentProvider;

import java.io.IOException;

/**
 * USB 主板设备打印机（UsbManager.openDevice，批量端点读写）
 */
public class UsbPrinterDevice extends PrinterDevice {

    private final UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;

    public UsbPrinterDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    @Override
    public String getName() {
        return usbDevice.getProductName();
    }

    @Override
    public String getAddress() {
        return usbDevice.getDeviceName();
    }

    @Override
    public void open() throws IOException {
        // 取第一个同时有批量输入和输出端点的接口
        for (int i = 0; i < usbDevice.getInterfaceCount() && endpointOut == null; i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint endpoint = intf.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                // Any direction other than IN is treated as OUT; when an interface has several
                // bulk endpoints in one direction, the last one listed wins.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null) {
                usbInterface = intf;
                endpointIn = in;
                endpointOut = out;
            }
        }
        if (usbInterface == null) {
            throw new IOException("USB设备没有批量端点");
        }
        UsbManager usbManager = (UsbManager) PrinterContentProvider.context.getSystemService(Context.USB_SERVICE);
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            throw new IOException("无法打开USB设备");
        }
        // The true argument forces the kernel driver off the interface; on failure the connection
        // is closed before throwing, so the opened device is not left open.
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            throw new IOException("无法占用USB接口");
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // 超时为 0 时一直等待，连接关闭后返回 -1
        return connection.bulkTransfer(endpointIn, buffer, buffer.length, 0);
    }

    @Override
    public void write(byte[] data) throws IOException {
        int offset = 0;
        while (offset < data.length) {
            // Sends the rest from the current offset, with a 5-second limit on each transfer; a
            // 10000-byte job whose first transfer moves 4096 bytes continues at offset 4096 with
            // 5904 bytes left.
            int n = connection.bulkTransfer(endpointOut, data, offset, data.length - offset, 5000);
            if (n < 0) {
                throw new IOException("USB写入失败");
            }
            offset += n;
        }
    }

    @Override
    public void close() {
        if (connection != null) {
            // The interface is released before the connection closes; with no connection open
            // there is nothing to release.
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }
}
