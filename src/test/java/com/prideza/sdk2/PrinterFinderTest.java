package com.prideza.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.prideza.sdk2.model.BluetoothPrinterDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterFinderTest {

    private Application app;
    private BluetoothAdapter adapter;
    private PrinterFinder finder;
    private final List<String> found = new ArrayList<>();
    private int completed;

    private final PrinterFinder.SearchPrinterResultListener listener = new PrinterFinder.SimpleSearchPrinterResultListener() {
        @Override
        public void onSearchBluetoothPrinter(BluetoothPrinterDevice device) {
            found.add(device.getAddress());
        }

        @Override
        public void onSearchCompleted() {
            completed++;
        }
    };

    public static UsbDevice usbDevice(String name, int vendorId, int productId, UsbConfiguration... configurations) {
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "product " + productId, "1.0",
                configurations, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PrinterContentProvider.class, "com.zenrato.wyqr.printersdk");
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        finder = new PrinterFinder();
    }

    private void send(String action, String mac) {
        Intent intent = new Intent(action);
        if (mac != null) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(mac));
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothDiscoveryReportsDevicesAndCompletesWhenFinished() {
        finder.searchPrinters(ConnectType.BLUETOOTH, listener);
        assertTrue(adapter.isDiscovering());
        // a FINISHED before this discovery's STARTED belongs to an earlier one
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals(0, completed);

        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        send(BluetoothDevice.ACTION_FOUND, "00:11:22:33:44:55");
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        send(BluetoothDevice.ACTION_FOUND, "00:11:22:33:44:66");
        assertEquals(List.of("00:11:22:33:44:55"), found);
        assertEquals(1, completed);
    }

    @Test
    public void bluetoothOffAsksToEnableAndSearchesWhenOn() {
        shadowOf(adapter).setEnabled(false);
        finder.searchPrinters(ConnectType.BLUETOOTH, listener);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(adapter.isDiscovering());

        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        send(BluetoothDevice.ACTION_FOUND, "00:11:22:33:44:55");
        assertEquals(List.of("00:11:22:33:44:55"), found);
    }

    /** An adapter whose discovery does not start, as without the scan permission. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingBluetoothAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            return false;
        }
    }

    @Test
    @Config(shadows = RefusingBluetoothAdapter.class)
    public void bluetoothSearchCompletesWhenDiscoveryDoesNotStart() {
        finder.searchPrinters(ConnectType.BLUETOOTH, listener);
        assertEquals(1, completed);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void stopSearchDeviceEndsTheSearch() {
        finder.searchPrinters(ConnectType.BLUETOOTH, listener);
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        finder.stopSearchDevice();
        send(BluetoothDevice.ACTION_FOUND, "00:11:22:33:44:55");
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertTrue(found.isEmpty());
        assertEquals(0, completed);
    }

    @Test
    public void checkUsbDevicePidVidTakesVendor1298From4224To4351() {
        assertFalse(PrinterFinder.checkUsbDevicePidVid(usbDevice("/dev/bus/usb/001/001", 1298, 4223)));
        assertTrue(PrinterFinder.checkUsbDevicePidVid(usbDevice("/dev/bus/usb/001/002", 1298, 4224)));
        assertTrue(PrinterFinder.checkUsbDevicePidVid(usbDevice("/dev/bus/usb/001/003", 1298, 4351)));
        assertFalse(PrinterFinder.checkUsbDevicePidVid(usbDevice("/dev/bus/usb/001/004", 1298, 4352)));
    }
}
