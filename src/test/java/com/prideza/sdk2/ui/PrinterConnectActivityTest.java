package com.prideza.sdk2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

import com.prideza.sdk2.PrinterContentProvider;
import com.prideza.sdk2.PrinterFinderTest;
import com.prideza.sdk2.R;
import com.prideza.sdk2.WifiAddressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import stubs.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterConnectActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private NetworkPrinter printer;
    private ActivityController<PrinterConnectActivity> screen;
    private PrinterConnectActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PrinterContentProvider.class, "com.zenrato.wyqr.printersdk");
        prefs().edit().putString("search_address", "127.0.0.2").commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the serial tty drivers file: none unless a test writes it
        System.setProperty("serialport.drivers", folder.getRoot() + "/drivers");
        printer = NetworkPrinter.start("127.0.0.2", 3000, 0);
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
        printer.stop();
        System.clearProperty("serialport.drivers");
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("printersdk", Context.MODE_PRIVATE);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Opens the screen and lets its search run to the end with these Bluetooth devices found. */
    private void openAndSearch(BluetoothDevice... found) throws InterruptedException {
        screen = Robolectric.buildActivity(PrinterConnectActivity.class).setup();
        activity = screen.get();
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        // the list stays usable while the search runs
        assertFalse(activity.connectingDialog.isShowing());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice device : found) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor(() -> activity.progressBar.getVisibility() == View.GONE);
    }

    private Set<String> listed() {
        Set<String> addresses = new TreeSet<>();
        for (int i = 0; i < activity.listView.getCount(); i++) {
            addresses.add(activity.adapter.getItem(i).getAddress());
        }
        return addresses;
    }

    private int position(String address) {
        for (int i = 0; i < activity.listView.getCount(); i++) {
            if (activity.adapter.getItem(i).getAddress().equals(address)) {
                return i;
            }
        }
        throw new AssertionError(address + " not listed");
    }

    @Test
    public void searchListsEveryKindAndFilterHidesUsbDeviceThatIsNoPrinter() throws Exception {
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(PrinterFinderTest.usbDevice("/dev/bus/usb/001/002", 1298, 4224), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(PrinterFinderTest.usbDevice("/dev/bus/usb/001/003", 1, 2), true);
        String serial = folder.getRoot() + "/ttyT0";
        Files.writeString(new File(folder.getRoot(), "drivers").toPath(), "test_serial  " + folder.getRoot() + "/ttyT  4 64-65 serial\n");
        new File(serial).createNewFile();
        BluetoothDevice named = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(named).setName("BT printer");
        shadowOf(named).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
        BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");

        openAndSearch(named, unnamed);
        String network = "127.0.0.2:" + printer.tcpPort();
        assertEquals(new TreeSet<>(Set.of(network, "/dev/bus/usb/001/002", "/dev/bus/usb/001/003", serial, "00:11:22:33:44:55")), listed());
        assertEquals(app.getString(R.string.search_completed), ShadowToast.getTextOfLatestToast());

        activity.filterSwitch.setChecked(true);
        assertEquals(new TreeSet<>(Set.of(network, "/dev/bus/usb/001/002", serial, "00:11:22:33:44:55")), listed());
    }

    @Test
    public void addNetworkPrinterListsAndSavesAValidAddressOnly() throws Exception {
        openAndSearch();
        Set<String> before = listed();
        activity.findViewById(R.id.add).performClick();
        WifiAddressDialog dialog = (WifiAddressDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_ip)).setText("127.0.0.256");
        ((EditText) dialog.findViewById(R.id.et_port)).setText("9101");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(app.getString(R.string.prompt_invalid_ip_port), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(before, listed());

        ((EditText) dialog.findViewById(R.id.et_ip)).setText("127.0.0.3");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(listed().contains("127.0.0.3:9101"));
        assertEquals("127.0.0.3", prefs().getString("wifi_device_ip", null));
        assertEquals(9101, prefs().getInt("wifi_device_port", 0));

        activity.findViewById(R.id.add).performClick();
        WifiAddressDialog next = (WifiAddressDialog) ShadowDialog.getLatestDialog();
        assertEquals("127.0.0.3", ((EditText) next.findViewById(R.id.et_ip)).getText().toString());
        assertEquals("9101", ((EditText) next.findViewById(R.id.et_port)).getText().toString());
    }

    @Test
    public void tapConnectsAndFinishesOrShowsConnectFail() throws Exception {
        openAndSearch();
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int refusingPort = closed.getLocalPort();
        closed.close();
        activity.saveWifiPrinter("127.0.0.1", refusingPort);

        int refusing = position("127.0.0.1:" + refusingPort);
        activity.listView.performItemClick(null, refusing, refusing);
        assertTrue(activity.connectingDialog.isShowing());
        waitFor(() -> app.getString(R.string.connect_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.connectingDialog.isShowing());
        assertFalse(activity.isFinishing());

        int network = position("127.0.0.2:" + printer.tcpPort());
        activity.listView.performItemClick(null, network, network);
        waitFor(activity::isFinishing);
    }

    @Test
    public void usbPrinterWithoutPermissionConnectsOnlyAfterTheUserGrantsIt() throws Exception {
        UsbInterface bulk = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        bulk.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new Parcelable[]{bulk});
        UsbDevice usb = PrinterFinderTest.usbDevice("/dev/bus/usb/001/002", 1298, 4224, configuration);
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(usb, false);
        openAndSearch();
        int position = position("/dev/bus/usb/001/002");

        activity.listView.performItemClick(null, position, position);
        answerUsbPermission(false);
        waitFor(() -> app.getString(R.string.connect_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        activity.listView.performItemClick(null, position, position);
        shadowOf(usbManager).addOrUpdateUsbDevice(usb, true);
        answerUsbPermission(true);
        waitFor(activity::isFinishing);
    }

    /** Sends the system's answer to the screen's USB permission request. */
    private void answerUsbPermission(boolean granted) {
        app.sendBroadcast(new Intent("com.prideza.sdk2.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }
}
