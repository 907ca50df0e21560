/*
 * Screen that searches for printers and connects to the one the user taps. PrinterController runs
 * the search and reports Bluetooth, serial, network and USB devices through the callbacks here,
 * and each one is added to PrinterListAdapter. A permission and location check comes before every
 * search. The progress bar's visibility serves as the "searching" flag for the search button.
 * Tapping a device shows the connecting dialog and starts a connection, and a successful result
 * closes the screen. Wi-Fi printers can also be added by hand, and the last address is kept in
 * SharedPreferences.
 */
package com.prideza.sdk2.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.prideza.sdk2.ConnectingDialog;
import com.prideza.sdk2.PrinterController;
import com.prideza.sdk2.PrinterFinder;
import com.prideza.sdk2.PrinterListAdapter;
import com.prideza.sdk2.R;
import com.prideza.sdk2.SearchCallback;
import com.prideza.sdk2.WifiAddressDialog;
import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.DeviceFilter;
import com.prideza.sdk2.model.PrinterDevice;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;

import java.util.ArrayList;
import java.util.List;

public class PrinterConnectActivity extends Activity implements AdapterView.OnItemClickListener, SearchCallback, PrinterFinder.SearchPrinterResultListener {

    private DeviceFilter deviceFilter = new DeviceFilter();//搜索过滤器
    public ListView listView;
    public PrinterListAdapter adapter;
    public PrinterController controller;
    public ConnectingDialog connectingDialog;
    public ProgressBar progressBar;
    public TextView searchText;
    public ImageView searchImage;
    private List<PrinterDevice> devices = new ArrayList<>();
    public Switch filterSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.psdk_activity_printer_connect);
        listView = findViewById(R.id.list_view);
        progressBar = findViewById(R.id.progress_search);
        searchImage = findViewById(R.id.img_search);
        searchText = findViewById(R.id.text_search);
        adapter = new PrinterListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        connectingDialog = new ConnectingDialog(this, getString(R.string.connecting));
        // The controller has to exist before checkPermissions runs below, because that method may
        // call startSearch on it at once.
        controller = new PrinterController(this, this);

        filterSwitch = findViewById(R.id.sw_filter);
        // Toggling only changes the adapter's filter. It does not restart the search.
        filterSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            adapter.setFilter(isChecked);
        });

        // When every permission is already granted, the first search starts here with no user
        // action.
        checkPermissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        connectingDialog.dismiss();
        controller.release();
    }

    public final void checkPermissions() {
        int requestCode = 100;
        // Below Android 6 no runtime check is done and the search starts straight away.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions;
            // From Android 12 the location service is not checked, so only the permissions are
            // requested.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {//android 12以上新增了蓝牙权限
                permissions = new String[] {
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
            } else {
                permissions = new String[] {
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };

                //检测定位功能是否打开
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean gps = lm == null ? false : lm.isProviderEnabled(LocationManager.GPS_PROVIDER);//GPS定位功能
                boolean network = lm == null ? false : lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);//网络定位功能
                // When neither provider is on, the method returns without searching. The user must
                // come back and tap search, which runs this check again.
                if(!gps && !network) {
                    //未打开，弹出Dialog提示
                    new AlertDialog.Builder(this)
                            .setTitle("请打开定位功能")
                            .setMessage("安卓6以上需要启用定位功能后才能连接蓝牙")
                            .setPositiveButton("去打开", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            })
                            .show();
                    return;
                }
            }

            //检测权限是否已经允许，没有则申请
            for(String permission : permissions) {
                if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    // The whole array is requested as soon as one missing permission is found, so
                    // there is at most one request per call. The answer arrives in
                    // onRequestPermissionsResult, which does not look at the request code.
                    requestPermissions(permissions, requestCode);
                    return;
                }
            }
        }

        //开始搜索
        controller.startSearch(this);
    }

    public void clickSearch(View v) {
        // A visible progress bar means a search is running, so this branch stops it and the else
        // branch starts a new one.
        if(progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            searchImage.setVisibility(View.VISIBLE);
            searchText.setText(R.string.search);
            controller.stopSearch();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            searchImage.setVisibility(View.GONE);
            searchText.setText(R.string.searching);
            List<PrinterDevice> mDevices = adapter.getDevices();
            if (mDevices != null) {
                // Clears the adapter's own list in place before searching again. If the adapter
                // returns null, no new search is started.
                mDevices.clear();
                this.adapter.notifyDataSetChanged();
                checkPermissions();
            }
        }
    }

    public void clickBack(View v) {
        controller.stopSearch();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result decides, which is BLUETOOTH_SCAN on Android 12 and up and
        // BLUETOOTH before that. An empty array, as when the request is cancelled, takes the
        // failure branch.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //已经允许权限，开始搜索
            controller.startSearch(this);
        } else {
            Toast.makeText(this, R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            searchImage.setVisibility(View.VISIBLE);
            searchText.setText(R.string.search);
        }
    }

    @Override
    public void onSearchStarted() {
        progressBar.setVisibility(View.VISIBLE);
        searchImage.setVisibility(View.GONE);
        searchText.setText(R.string.searching);

    }

    @Override
    public void onSearchStopped() {
        progressBar.setVisibility(View.GONE);
        searchImage.setVisibility(View.VISIBLE);
        searchText.setText(R.string.search);
    }

    @Override
    public void onSearchBluetoothPrinter(BluetoothPrinterDevice device) {
        // Bluetooth devices with a null or empty name are dropped. The other device kinds below
        // are always added.
        if (!TextUtils.isEmpty(device.getBluetoothDevice().getName())) {
            adapter.add(device);
        }
    }

    @Override
    public void onSearchSerialPortPrinter(SerialPortPrinterDevice device) {
        adapter.add(device);
    }

    @Override
    public void onSearchNetworkPrinter(WifiPrinterDevice device) {
        adapter.add(device);
    }

    @Override
    public void onSearchCompleted() {
        // Resets the button the same way onSearchStopped does and also shows a toast.
        Toast.makeText(this, R.string.search_completed, Toast.LENGTH_SHORT).show();
        progressBar.setVisibility(View.GONE);
        searchImage.setVisibility(View.VISIBLE);
        searchText.setText(R.string.search);
        System.out.println("onSearchCompleted");
    }

    @Override
    public void onSearchUsbPrinter(UsbAccessoryPrinterDevice device) {
        adapter.add(device);
    }

    @Override
    public void onSearchUsbPrinter(UsbPrinterDevice device) {
        adapter.add(device);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The outcome arrives in onConnectResult, which dismisses the dialog; onDestroy does too.
        connectingDialog.show();
        controller.connect(adapter.getItem(i));
    }

    public void clickAdd(View v) {
        SharedPreferences sp = getSharedPreferences("printersdk", Context.MODE_PRIVATE);
        // These defaults are used until saveWifiPrinter has stored an address, and after that the
        // last saved values are prefilled.
        String lastIp = sp.getString("wifi_device_ip", "192.168.123.100");
        int lastPort = sp.getInt("wifi_device_port", 9100);
        new WifiAddressDialog(this, lastIp, lastPort).setListener(new WifiAddressDialog.WifiAddressListener() {
            @Override
            public void onAddressConfirmed(String ip, int port) {
                saveWifiPrinter(ip, port);
            }
        }).show();
    }

    public void saveWifiPrinter(String ip, int port) {
        WifiPrinterDevice device = new WifiPrinterDevice();
        device.setIp(ip);
        device.setPort(port);
        device.setName(ip + ":" + port);

        SharedPreferences sp = getSharedPreferences("printersdk", Context.MODE_PRIVATE);
        // The two settings are written in separate apply calls, each saved in the background.
        sp.edit().putString("wifi_device_ip", ip).apply();
        sp.edit().putInt("wifi_device_port", port).apply();
        // The printer is added with no duplicate check here, and notifyDataSetChanged refreshes
        // the list.
        adapter.add(device);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onConnectResult(boolean success) {
        connectingDialog.dismiss();
        if(success) {
            // Finishing triggers onDestroy, which releases the controller. On failure the list
            // stays so the user can tap again.
            finish();
        } else {
            Toast.makeText(this, R.string.connect_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
