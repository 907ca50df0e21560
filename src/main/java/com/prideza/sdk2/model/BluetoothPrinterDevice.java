/*
 * Connects to a Bluetooth device through an RFCOMM socket for the Serial Port Profile and gives
 * the socket's streams to the stream base class; the name and address come from the
 * BluetoothDevice.
 */
package com.prideza.sdk2.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * 蓝牙打印机（RFCOMM 串口协议）
 */
public class BluetoothPrinterDevice extends StreamPrinterDevice {

    /**
     * The standard Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice bluetoothDevice;
    /**
     * 搜索时的信号强度
     */
    private final int rssi;

    public BluetoothPrinterDevice(BluetoothDevice device, int rssi) {
        this.bluetoothDevice = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Override
    public String getName() {
        return bluetoothDevice.getName();
    }

    @Override
    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    @Override
    public void open() throws IOException {
        BluetoothSocket socket = bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        // Blocks until the link is up or throws, which is why Printer runs open on a worker
        // thread.
        socket.connect();
        setStreams(socket.getInputStream(), socket.getOutputStream(), socket);
    }
}
