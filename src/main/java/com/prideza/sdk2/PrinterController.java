package com.prideza.sdk2;

import android.app.Activity;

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

    private final Activity activity;
    private final SearchCallback callback;
    private final PrinterFinder printerFinder = new PrinterFinder();
    private Search search;
    private PrinterDevice connectingDevice;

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
        Printer.addConnectionListener(connectionListener);
    }

    /**
     * Searches all kinds and, beside them, Bluetooth; the search ends when both have completed.
     */
    public void startSearch(PrinterFinder.SearchPrinterResultListener listener) {
        search = new Search(listener);
        callback.onSearchStarted();
        printerFinder.searchPrinters(search);
        printerFinder.searchPrinters(ConnectType.BLUETOOTH, search);
    }

    /**
     * Results that still arrive from a stopped search are dropped.
     */
    public void stopSearch() {
        printerFinder.stopSearchDevice();
        if (search != null) {
            search = null;
            callback.onSearchStopped();
        }
    }

    public void connect(PrinterDevice device) {
        connectingDevice = device;
        Printer.connect(device);
    }

    public void release() {
        search = null;
        printerFinder.stopSearchDevice();
        Printer.removeConnectionListener(connectionListener);
    }

    private void onConnectResult(Printer printer, boolean success) {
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
                if (--running == 0) {
                    search = null;
                    listener.onSearchCompleted();
                    callback.onSearchStopped();
                }
            });
        }
    }
}
