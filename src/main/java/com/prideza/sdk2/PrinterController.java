/*
 * Ties a screen to the printer search and to one connection attempt at a time. A Search wrapper
 * relays each finder result to the UI thread and drops it unless that Search is still current; it
 * waits for two completions, one for each search started. connect records the target device, asks
 * for USB permission when needed, and matches results from Printer's static listener list against
 * that device. release must be called when the screen ends, because the listener stays registered
 * until then.
 */
package com.prideza.sdk2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.PrinterDevice;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;

/**
 * Runs the printer search and the connection for a screen and reports both to it on the UI thread.
 * Must be created on the UI thread, as PrinterFinder needs its looper.
 */
public class PrinterController {

    private static final String ACTION_USB_PERMISSION = "com.prideza.sdk2.USB_PERMISSION";

    private final Activity activity;
    private final SearchCallback callback;
    private final PrinterFinder printerFinder = new PrinterFinder();
    private Search search;
    /**
     * Identity of the device whose result the screen waits for; it is cleared once that result is
     * reported, so a repeated result is ignored.
     */
    private PrinterDevice connectingDevice;
    /** Waits for the answer to a USB permission request, while one is open. */
    private BroadcastReceiver usbPermissionReceiver;

    private final ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onPrinterConnected(Printer printer) {
            onConnectResult(printer, true);
        }

        @Override
        public void onPrinterConnectFail(Printer printer) {
            onConnectResult(printer, false);
        }

        @Override
        public void onPrinterDisconnect(Printer printer) {

        }
    };

    public PrinterController(Activity activity, SearchCallback callback) {
        this.activity = activity;
        this.callback = callback;
        // Added to Printer's static list, which keeps this controller and its activity reachable
        // until release removes it.
        Printer.addConnectionListener(connectionListener);
    }

    /**
     * Searches all kinds and, beside them, Bluetooth; the search ends when both have completed.
     */
    public void startSearch(PrinterFinder.SearchPrinterResultListener listener) {
        // A fresh Search replaces the field, so results still queued from an earlier one fail the
        // identity check in post.
        search = new Search(listener);
        callback.onSearchStarted();
        printerFinder.searchPrinters(search);
        // Two searches start here, which is why Search counts down from two.
        printerFinder.searchPrinters(ConnectType.BLUETOOTH, search);
    }

    /**
     * Results that still arrive from a stopped search are dropped.
     */
    public void stopSearch() {
        printerFinder.stopSearchDevice();
        // onSearchStopped is sent only while a search is running, so stopping twice reports once.
        if (search != null) {
            search = null;
            callback.onSearchStopped();
        }
    }

    /**
     * A USB printer that the app has no permission for yet is connected once the user grants it;
     * a refusal is reported as a failed connection.
     */
    public void connect(PrinterDevice device) {
        // Set before any permission request, so both the permission receiver and the connection
        // result can match against it; a later connect replaces it, and results for the earlier
        // device are then ignored.
        connectingDevice = device;
        if (!requestUsbPermission(device)) {
            Printer.connect(device);
        }
    }

    public void release() {
        search = null;
        printerFinder.stopSearchDevice();
        Printer.removeConnectionListener(connectionListener);
        // Non-null only while a permission answer is still pending; otherwise the receiver has
        // already unregistered itself.
        if (usbPermissionReceiver != null) {
            activity.unregisterReceiver(usbPermissionReceiver);
        }
    }

    /**
     * Returns false when the device needs no permission request.
     */
    private boolean requestUsbPermission(PrinterDevice device) {
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        UsbDevice usbDevice = device instanceof UsbPrinterDevice ? ((UsbPrinterDevice) device).getUsbDevice() : null;
        UsbAccessory usbAccessory = device instanceof UsbAccessoryPrinterDevice
                ? ((UsbAccessoryPrinterDevice) device).getUsbAccessory() : null;
        // Devices that are not USB need no request: with no UsbDevice and no accessory the
        // condition holds and false is returned. For a UsbPrinterDevice only the device permission
        // is checked.
        if (usbDevice != null ? usbManager.hasPermission(usbDevice)
                : usbAccessory == null || usbManager.hasPermission(usbAccessory)) {
            return false;
        }
        usbPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistered first, so each request is answered once.
                activity.unregisterReceiver(this);
                usbPermissionReceiver = null;
                // A connect to another device since the request makes this answer stale.
                if (connectingDevice != device) {
                    return;
                }
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Printer.connect(device);
                } else {
                    connectingDevice = null;
                    // A refusal never reaches Printer, so the callback is told here directly.
                    callback.onConnectResult(false);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // On Android 13 and later the receiver is registered as not exported, so other apps cannot
        // deliver this action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(usbPermissionReceiver, filter);
        }
        // The system adds the answer to this intent, so it must be mutable; it names this app only.
        PendingIntent answer = PendingIntent.getBroadcast(activity, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(activity.getPackageName()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        if (usbDevice != null) {
            usbManager.requestPermission(usbDevice, answer);
        } else {
            usbManager.requestPermission(usbAccessory, answer);
        }
        return true;
    }

    private void onConnectResult(Printer printer, boolean success) {
        // Connection results arrive on Printer's worker thread; moving to the UI thread keeps
        // changes to connectingDevice on the same thread as the permission answer.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the printer that this controller connects is reported.
                if (printer.getPrinterDevice() == connectingDevice) {
                    connectingDevice = null;
                    callback.onConnectResult(success);
                }
            }
        });
    }

    private class Search implements PrinterFinder.SearchPrinterResultListener {

        private final PrinterFinder.SearchPrinterResultListener listener;
        // The search of all kinds and the Bluetooth search.
        private int running = 2;

        Search(PrinterFinder.SearchPrinterResultListener listener) {
            this.listener = listener;
        }

        private void post(Runnable runnable) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked when the runnable runs, not when it is posted, so results posted
                    // before stopSearch or a new startSearch are dropped.
                    if (search == Search.this) {
                        runnable.run();
                    }
                }
            });
        }

        @Override
        public void onSearchBluetoothPrinter(BluetoothPrinterDevice device) {
            post(() -> listener.onSearchBluetoothPrinter(device));
        }

        @Override
        public void onSearchUsbPrinter(UsbAccessoryPrinterDevice device) {
            post(() -> listener.onSearchUsbPrinter(device));
        }

        @Override
        public void onSearchUsbPrinter(UsbPrinterDevice device) {
            post(() -> listener.onSearchUsbPrinter(device));
        }

        @Override
        public void onSearchNetworkPrinter(WifiPrinterDevice device) {
            post(() -> listener.onSearchNetworkPrinter(device));
        }

        @Override
        public void onSearchSerialPortPrinter(SerialPortPrinterDevice device) {
            post(() -> listener.onSearchSerialPortPrinter(device));
        }

        @Override
        public void onSearchCompleted() {
            post(() -> {
                // Every decrement runs on the UI thread, so the count needs no lock; the second
                // completion ends the search and fires both callbacks.
                if (--running == 0) {
                    search = null;
                    listener.onSearchCompleted();
                    callback.onSearchStopped();
                }
            });
        }
    }
}
