/*
 * Opens an Android USB accessory through UsbManager and reads and writes it with streams over the
 * returned file descriptor. PrinterController obtains permission first when it is missing.
 */
package com.prideza.sdk2.model;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.prideza.sdk2.PrinterContentProvider;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * USB 外接设备打印机（UsbManager.openAccessory）
 */
public class UsbAccessoryPrinterDevice extends StreamPrinterDevice {

    private final UsbAccessory usbAccessory;

    public UsbAccessoryPrinterDevice(UsbAccessory usbAccessory) {
        this.usbAccessory = usbAccessory;
    }

    public UsbAccessory getUsbAccessory() {
        return usbAccessory;
    }

    @Override
    public String getName() {
        return usbAccessory.getModel();
    }

    @Override
    public String getAddress() {
        // Joins three accessory fields; a null field appears as the text null, for example
        // "Maker:P1:null".
        return usbAccessory.getManufacturer() + ":" + usbAccessory.getModel() + ":" + usbAccessory.getSerial();
    }

    @Override
    public void open() throws IOException {
        // Uses the application context kept by PrinterContentProvider, so that provider must have
        // been created before open runs.
        UsbManager usbManager = (UsbManager) PrinterContentProvider.context.getSystemService(Context.USB_SERVICE);
        ParcelFileDescriptor fileDescriptor = usbManager.openAccessory(usbAccessory);
        if (fileDescriptor == null) {
            throw new IOException("无法打开USB外接设备");
        }
        // Both streams share one descriptor, and the ParcelFileDescriptor is the object closed on
        // disconnect.
        setStreams(new FileInputStream(fileDescriptor.getFileDescriptor()),
                new FileOutputStream(fileDescriptor.getFileDescriptor()), fileDescriptor);
    }
}
