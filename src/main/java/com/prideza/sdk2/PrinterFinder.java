/*
 * Finds printers over USB accessory, USB host device, serial port, UDP network query and classic
 * Bluetooth discovery, and reports each one found to a SearchPrinterResultListener, then calls
 * onSearchCompleted. The one-argument searchPrinters runs every transport except Bluetooth in a
 * fixed order on a ThreadPool worker. The overload that takes a ConnectType handles a single
 * transport: USB and serial run synchronously on the caller's thread, WIFI runs on a worker, and
 * Bluetooth is driven by broadcasts. The Bluetooth path shares isSearchingBluetooth and
 * bluetoothListener between startScanBluetooth, the receiver, mHandler and stopSearchDevice, and
 * stopSearchDevice resets them. All system access goes through the static
 * PrinterContentProvider.context, so that field must be set before any method here runs.
 */
package com.prideza.sdk2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.serialport.SerialPortFinder;

import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;
import com.prideza.sdk2.util.KLog;
import com.prideza.sdk2.util.ThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PrinterFinder {

    private static final String TAG = "PrinterFinder";

    /**
     * Gives every callback an empty body, so a caller overrides only the events it needs.
     */
    public static class SimpleSearchPrinterResultListener implements SearchPrinterResultListener {

        @Override
        public void onSearchBluetoothPrinter(BluetoothPrinterDevice bluetoothPrinterDevice) {

        }

        @Override
        public void onSearchUsbPrinter(UsbAccessoryPrinterDevice usbPrinterDevice) {

        }

        @Override
        public void onSearchUsbPrinter(UsbPrinterDevice usbDevice) {

        }

        @Override
        public void onSearchNetworkPrinter(WifiPrinterDevice wifiPrinterDevice) {

        }

        @Override
        public void onSearchSerialPortPrinter(SerialPortPrinterDevice serialPortDevices) {

        }

        @Override
        public void onSearchCompleted() {

        }
    }


    /***
     *
     *  USB 外接设备
     *  USB 设备
     *  蓝牙设备
     *
     ***/
    public interface SearchPrinterResultListener {

        /***
         * 搜索到的过程中回调,每搜索到一台蓝牙打印机回调一次
         */
        void onSearchBluetoothPrinter(BluetoothPrinterDevice bluetoothPrinterDevice);

        /***
         * 搜索到的过程中回调,每搜索到一台USB 外接设备回调一次
         */
        void onSearchUsbPrinter(UsbAccessoryPrinterDevice usbPrinterDevice);


        /***
         * 搜索到的过程中回调,每搜索到一台USB 主板设备打印机回调一次
         */
        void onSearchUsbPrinter(UsbPrinterDevice usbDevice);

        /***
         * 搜索到的过程中回调,每搜索到一台网络打印机回调一次
         *
         */
        void onSearchNetworkPrinter(WifiPrinterDevice wifiPrinterDevice);

        /***
         * 搜索到的过程中回调,每搜索到一台串口打印机回调一次
         *
         */
        void onSearchSerialPortPrinter(SerialPortPrinterDevice serialPortDevices);

        /***
         * 搜索完成
         */
        void onSearchCompleted();
    }

    /**
     * Built lazily by getScanCallback. stopSearchDevice passes it to stopScan and then drops it,
     * so the next call builds a new instance.
     */
    private ScanCallback scanCallback;

    /**
     * True only from a successful startDiscovery until the next stopSearchDevice. It gates
     * ACTION_FOUND reports, the completion in mHandler and the cancelDiscovery call in
     * stopSearchDevice.
     */
    private boolean isSearchingBluetooth = false;

    /**
     * Also set while the adapter is being switched on, so that the STATE_ON broadcast can restart
     * the scan with the same listener.
     */
    private SearchPrinterResultListener bluetoothListener;

    /**
     * Handler(Callback) binds to the Looper of the thread that constructs this finder, which must
     * therefore have one. Because the flag is cleared before stopSearchDevice runs, a repeated
     * completion message finds it false and does nothing.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == MSG_SEARCH_COMPLETE) {
                if (isSearchingBluetooth) {
                    isSearchingBluetooth = false;
                    stopSearchDevice();
                    if (null != bluetoothListener) {
                        bluetoothListener.onSearchCompleted();
                    }
                }

            }
            // Returning true marks every message as handled, including ones with other what
            // values.
            return true;
        }
    });

    /**
     * stopSearchDevice removes any pending message with this value, so a stopped search cannot
     * complete a second time through mHandler.
     */
    private final int MSG_SEARCH_COMPLETE = 1020;

    private ScanCallback getScanCallback() {

        if (scanCallback == null) {
            scanCallback = new ScanCallback() {

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Every LE result is reported with its device and RSSI. Nothing here filters
                    // by device type or drops repeated reports of the same device.
                    super.onScanResult(callbackType, result);
                    if (null != bluetoothListener)
                        bluetoothListener.onSearchBluetoothPrinter(
                                new BluetoothPrinterDevice(result.getDevice(), result.getRssi()));
                }
            };
        }

        return scanCallback;
    }

    /***
     *
     * 搜索 USB 打印机
     *
     ***/
    private List<UsbDevice> getUsbDeviceList() {
        // Copies the values of UsbManager.getDeviceList. HashMap order is unspecified, so devices
        // can come back in any order, and an empty map gives an empty list.
        List<UsbDevice> usbDevices = new ArrayList<>();
        UsbManager usbManager = (UsbManager) PrinterContentProvider.context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> hashMap = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = hashMap.values().iterator();
        if (hashMap.size() > 0) {
            while (deviceIterator.hasNext()) {
                usbDevices.add(deviceIterator.next());
            }
        }

        return usbDevices;
    }

    private List<UsbAccessory> getUsbAccessoryList() {
        List<UsbAccessory> usbAccessoryList = new ArrayList<>();
        UsbManager mUsbManager = (UsbManager) PrinterContentProvider.context.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = mUsbManager.getAccessoryList();
        // A null or empty accessory array gives an empty list, so callers can iterate without
        // checking.
        if (accessories != null && accessories.length > 0) {
            for (UsbAccessory usbAccessory : accessories) {
                usbAccessoryList.add(usbAccessory);
            }
        }

        return usbAccessoryList;
    }

    /** The network search's target: search_address in the preferences file printersdk. */
    private static String searchAddress() {
        // Read again on every search, so a changed preference takes effect on the next search.
        return PrinterContentProvider.context.getSharedPreferences("printersdk", Context.MODE_PRIVATE)
                .getString("search_address", "255.255.255.255");
    }

    private List<String> getSerialPathList() {
        List<String> serialPathList = new ArrayList<>();

        // Any exception from SerialPortFinder leaves the list empty, so the serial step reports
        // nothing instead of aborting the search.
        try {
            SerialPortFinder serialPortFinder = new SerialPortFinder();
            String[] serialPaths = serialPortFinder.getAllDevicesPath();
            if (serialPaths != null) {
                Collections.addAll(serialPathList, serialPaths);
            }
        } catch (Exception e) {
            // ignore
        }

        return serialPathList;
    }

    /**
     * The listener is used without a null check here. USB and serial callbacks and
     * onSearchCompleted run on the worker thread, while network callbacks are posted to the main
     * thread. Completion can therefore be delivered before some posted network results have run.
     */
    public void searchPrinters(SearchPrinterResultListener listener) {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // 搜索 Usb 外接设备
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    // Accessory search runs only below API 33 (TIRAMISU) in this method.
                    for (UsbAccessory usbAccessory : getUsbAccessoryList()) {
                        listener.onSearchUsbPrinter(new UsbAccessoryPrinterDevice(usbAccessory));

                    }
                }

                // 搜索 Usb Device
                for (UsbDevice usbDevice : getUsbDeviceList()) {
                    listener.onSearchUsbPrinter(new UsbPrinterDevice(usbDevice));
                }

                // 串口
                List<String> pathNames = getSerialPathList();
                for (String pathName : pathNames) {
                    // Every serial path is reported at a fixed 9600 baud. Nothing checks whether a
                    // printer is actually attached to it.
                    listener.onSearchSerialPortPrinter(new SerialPortPrinterDevice(pathName, 9600));
                }

                // 搜索网络打印机
                UdpClient udpClient = new UdpClient();
                try {
                    // The receiver listens on port 3000 before the request is sent. parseResponse
                    // returns null for datagrams it does not accept, and those are dropped.
                    udpClient.startReceive(3000, new PrinterResponse<byte[]>() {
                        @Override
                        public void onPrinterResponse(byte[] bytes) {
                            WifiPrinterDevice wifiPrinter = NetworkSearchCommand.parseResponse(bytes);
                            if (wifiPrinter != null) {
                                ThreadPool.onMainScheduler(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSearchNetworkPrinter(wifiPrinter);
                                    }
                                });
                            }
                        }
                    });

                    // A 100 ms pause lies between starting the receiver and sending the request.
                    TimeUnit.MILLISECONDS.sleep(100);

                    // Sends the search command to the search address (by default the limited
                    // broadcast address) on port 3000, the same port that listens for replies.
                    udpClient.send(searchAddress(), 3000, new NetworkSearchCommand().getBytes());

                    // Replies are collected only during this one-second window, because close in
                    // the finally block ends reception. The network phase therefore takes about
                    // 1.1 s plus send time.
                    TimeUnit.SECONDS.sleep(1);
                } catch (Exception e) {
                    KLog.e(TAG, e);
                    KLog.e(TAG, "Exception on search printer by udp.");
                } finally {
                    // close also runs after a failed send, and onSearchCompleted is still reported
                    // after an exception.
                    udpClient.close();
                }

                listener.onSearchCompleted();

            }
        });
    }

    /**
     * A null listener is ignored. USB_ACCESSORY, USB_DEVICE and SERIAL_PORT break out to the
     * completion call at the end. BLUETOOTH and WIFI return early because they report completion
     * later on their own. Any other type returns with no completion at all. Unlike the
     * one-argument overload, the accessory search here has no API-level check.
     */
    public void searchPrinters(ConnectType connectType, SearchPrinterResultListener listener) {
        if (null == listener) {
            return;
        }

        switch (connectType) {
            case USB_ACCESSORY:
                // 搜索 Usb 外接设备
                for (UsbAccessory usbAccessory : getUsbAccessoryList()) {
                    listener.onSearchUsbPrinter(new UsbAccessoryPrinterDevice(usbAccessory));
                }

                break;

            case USB_DEVICE:
                // 搜索 Usb Device
                for (UsbDevice usbDevice : getUsbDeviceList()) {
                    listener.onSearchUsbPrinter(new UsbPrinterDevice(usbDevice));
                }
                break;
            case BLUETOOTH:

                startScanBluetooth(listener);
                // Completion for Bluetooth comes from the receiver, from mHandler, or from
                // startScanBluetooth itself.
                return;

            case SERIAL_PORT:
                // 串口
                List<String> pathNames = getSerialPathList();
                for (String pathName : pathNames) {
                    listener.onSearchSerialPortPrinter(new SerialPortPrinterDevice(pathName, 9600));
                }

                break;
            case WIFI:

                // Runs the same UDP sequence as the one-argument overload, including the 100 ms
                // and one-second waits.
                ThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        // 搜索网络打印机
                        UdpClient udpClient = new UdpClient();

                        try {
                            udpClient.startReceive(3000, new PrinterResponse<byte[]>() {
                                @Override
                                public void onPrinterResponse(byte[] bytes) {
                                    WifiPrinterDevice wifiPrinter = NetworkSearchCommand.parseResponse(bytes);
                                    if (wifiPrinter != null) {
                                        ThreadPool.onMainScheduler(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onSearchNetworkPrinter(wifiPrinter);
                                            }
                                        });
                                    }
                                }
                            });

                            TimeUnit.MILLISECONDS.sleep(100);

                            udpClient.send(searchAddress(), 3000, new NetworkSearchCommand().getBytes());

                            TimeUnit.SECONDS.sleep(1);
                        } catch (Exception e) {
                            KLog.e(TAG, e);
                            KLog.e(TAG, "Exception on search printer by udp.");
                        } finally {
                            udpClient.close();
                        }


                        listener.onSearchCompleted();

                    }
                });
                return;
            default:
                return;
        }

        // Reached only through a break, which means only after the synchronous USB and serial
        // searches.
        listener.onSearchCompleted();

    }

    /**
     * Below API 23 (M) there are no runtime permissions, so the check passes. It returns false at
     * the first permission not granted; for example, on API 30 with BLUETOOTH granted but
     * ACCESS_FINE_LOCATION missing, it returns false.
     */
    private boolean checkBluetoothPermission() {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.M) {
            return true;
        }

        String[] permissions;
        if (sdkVersion >= Build.VERSION_CODES.S) {
            permissions = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }

        Context context = PrinterContentProvider.context;

        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * When the adapter is off, the listener is kept and the enable prompt is shown. The STATE_ON
     * broadcast then calls this method again to start discovery.
     */
    private void startScanBluetooth(SearchPrinterResultListener listener) {

        Context context = PrinterContentProvider.context;
        if (listener == null) {
            return;
        }


        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        //设备不支持蓝牙
        if (adapter == null) {
            KLog.i(TAG, "This device does not support bluetooth");
            listener.onSearchCompleted();
            return;
        }

        if (!adapter.isEnabled()) {
            // 蓝牙打开后需要用该监听重新开始扫描
            bluetoothListener = listener;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // FLAG_ACTIVITY_NEW_TASK is needed because the context used here is not an Activity.
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(enableBtIntent);
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(receiver, filter);
        } else {
            KLog.i(TAG, "start scan bluetooth.");
            if (adapter.isDiscovering()) {
                // Cancels a discovery that is already running, so startDiscovery begins a fresh
                // one.
                adapter.cancelDiscovery();
            }
            if (!adapter.startDiscovery()) {
                // Discovery did not start, e.g. without the scan permission, so no broadcast will
                // end the search; it ends here.
                listener.onSearchCompleted();
                // isSearchingBluetooth is still false at this point, so stopSearchDevice
                // unregisters the receiver and clears the listener without cancelling discovery.
                stopSearchDevice();
                return;
            }

            // The flag and listener are set only after discovery has started. Until then,
            // ACTION_FOUND reports are not forwarded.
            isSearchingBluetooth = true;
            bluetoothListener = listener;
            IntentFilter filter = new IntentFilter();
            //发现设备
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            //蓝牙搜索开始
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            //蓝牙搜索结束
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * One receiver handles both the discovery broadcasts and the adapter-state broadcasts.
     * stopSearchDevice unregisters it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        // A DISCOVERY_FINISHED broadcast ends the search only if DISCOVERY_STARTED was received
        // first.
        private boolean discoveryStarted = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The RSSI becomes 0 when the broadcast carries no RSSI extra.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);

                KLog.i("bluetooth found " + device.getName() + device.getAddress());

                // Every found device is passed on while a search is flagged, whether or not it is
                // a printer.
                if (bluetoothListener != null && isSearchingBluetooth) {
                    bluetoothListener.onSearchBluetoothPrinter(new BluetoothPrinterDevice(device, rssi));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (!discoveryStarted) {
                    return;
                }
                // Reset here so that the next search starts from false.
                discoveryStarted = false;

                if (bluetoothListener != null) {
                    bluetoothListener.onSearchCompleted();
                }
                stopSearchDevice();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                discoveryStarted = true;
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                KLog.i("bluetooth state " + state);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        //蓝牙已打开,重新开始扫描
                        if (BluetoothAdapter.getDefaultAdapter() != null) {
                            // Returns without calling stopSearchDevice, so the restarted scan
                            // keeps the stored listener. If that listener is null,
                            // startScanBluetooth returns at once.
                            startScanBluetooth(bluetoothListener);
                        }
                        return;
                    case BluetoothAdapter.STATE_OFF:
                        // When the adapter turns off, the search completes and stopSearchDevice
                        // then clears all state. Intermediate states such as turning on or turning
                        // off are ignored.
                        if (bluetoothListener != null) bluetoothListener.onSearchCompleted();
                        break;
                    default:
                        return;
                }
                stopSearchDevice();
            }
        }
    };

    public void stopSearchDevice() {
        KLog.i(TAG, "stop scan bluetooth.");
        try {
            // unregisterReceiver throws when the receiver is not registered. That exception is
            // swallowed, so repeated or early calls are harmless.
            PrinterContentProvider.context.unregisterReceiver(receiver);
        } catch (Exception e) {
            //ignore
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // Only a discovery that this finder started is cancelled.
            if (isSearchingBluetooth) adapter.cancelDiscovery();
            BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                // getScanCallback creates a callback if none exists, so stopScan always receives a
                // non-null callback.
                bluetoothLeScanner.stopScan(getScanCallback());
            }
        }
        // Clearing these fields stops later broadcasts or handler messages from reaching the
        // listener of a finished search.
        isSearchingBluetooth = false;
        bluetoothListener = null;
        scanCallback = null;
        mHandler.removeMessages(MSG_SEARCH_COMPLETE);
    }

    /**
     * Matches a fixed list of vendor and product id pairs, plus vendor 1298 with any product id
     * from 4224 to 4351 inclusive. For example, vid 1298 with pid 4300 gives true, and pid 4352
     * gives false.
     */
    public static boolean checkUsbDevicePidVid(UsbDevice device) {
        int pid = device.getProductId();
        int vid = device.getVendorId();
        return (vid == 34918 && pid == 256) || (vid == 1137 && pid == 85)
                || (vid == 6790 && pid == 30084) || (vid == 26728 && pid == 256)
                || (vid == 26728 && pid == 512) || (vid == 26728 && pid == 768)
                || (vid == 26728 && pid == 1024) || (vid == 26728 && pid == 1280)
                || (vid == 26728 && pid == 1536) || (vid == 7358 && pid == 2) || (vid == 1298 && pid >= 4224 && pid <= 4351);
    }

}
