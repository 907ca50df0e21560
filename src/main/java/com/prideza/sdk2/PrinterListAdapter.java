/*
 * Keeps every device found in one list and derives the shown list from it each time
 * notifyDataSetChanged runs. add, setFilter and outside changes all go through that rebuild.
 * getCount, getItem and getView read only the shown list, so positions refer to filtered rows.
 */
package com.prideza.sdk2;

import android.bluetooth.BluetoothClass;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.PrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The printer list: one row per address. With the filter on, USB devices that are not known
 * printers and Bluetooth devices that are not of the imaging class are hidden.
 */
public class PrinterListAdapter extends BaseAdapter {

    private final List<PrinterDevice> devices = new ArrayList<>();
    private final List<PrinterDevice> shownDevices = new ArrayList<>();
    private boolean filter = false;

    public void add(PrinterDevice device) {
        // A linear scan by address; TextUtils.equals treats two null addresses as equal, so only
        // the first device without an address is kept.
        for (PrinterDevice d : devices) {
            if (TextUtils.equals(d.getAddress(), device.getAddress())) {
                return;
            }
        }
        devices.add(device);
        // Runs the override below, which rebuilds the shown list before the view refreshes.
        notifyDataSetChanged();
    }

    /**
     * All devices found, filtered or not; a change shows after notifyDataSetChanged.
     */
    public List<PrinterDevice> getDevices() {
        return devices;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
        notifyDataSetChanged();
    }

    private static boolean isPrinter(PrinterDevice device) {
        if (device instanceof UsbPrinterDevice) {
            return PrinterFinder.checkUsbDevicePidVid(((UsbPrinterDevice) device).getUsbDevice());
        }
        if (device instanceof BluetoothPrinterDevice) {
            BluetoothClass bluetoothClass = ((BluetoothPrinterDevice) device).getBluetoothDevice().getBluetoothClass();
            // A Bluetooth device that reports no class counts as not a printer and is hidden while
            // the filter is on.
            return bluetoothClass != null && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING;
        }
        // Every other kind, such as network, serial and USB accessory devices, passes the filter.
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilt from scratch, so turning the filter off brings hidden devices back in the order
        // they were found.
        shownDevices.clear();
        for (PrinterDevice device : devices) {
            if (!filter || isPrinter(device)) {
                shownDevices.add(device);
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownDevices.size();
    }

    @Override
    public PrinterDevice getItem(int position) {
        return shownDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the shown list, so they shift when the filter changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when none is recycled; a recycled row just gets new text.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.psdk_widget_text_item, parent, false);
        }
        PrinterDevice device = getItem(position);
        ((TextView) convertView.findViewById(R.id.text)).setText(device.getName());
        ((TextView) convertView.findViewById(R.id.text2)).setText(device.getAddress());
        return convertView;
    }
}
