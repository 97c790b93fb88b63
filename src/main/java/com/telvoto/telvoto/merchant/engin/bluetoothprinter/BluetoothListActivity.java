/*
 * Lets the user pick a Bluetooth printer by listing bonded and newly discovered devices, bonding
 * an unbonded device when tapped, and opening a printer port on a bonded one through the bound
 * GpService. On API 23 and up, onCreate first secures coarse location permission, then
 * createRootLayout sets up views, registers the receiver and binds the print service. Once bound,
 * the activity either shows the connected panel or starts scanDevices. The receiver then edits the
 * shared deviceItems list as devices are found and bonded, and follows connection status
 * broadcasts until the printer reports ready and the activity finishes.
 */
package com.telvoto.telvoto.merchant.engin.bluetoothprinter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.service.GpPrintService;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.base.LoadingController;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.base.PrinterNameProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothListActivity extends NavigationBarActivity implements ActivityCompat.OnRequestPermissionsResultCallback, AdapterView.OnItemClickListener {

    /**
     * Backs the adapter, laid out as a paired-devices header, bonded devices, an unpaired header,
     * then discovered devices; header rows have a null device, which is why every loop over this
     * list checks for null.
     */
    private List<BluetoothDeviceItem> deviceItems = new ArrayList<>();
    private ListView deviceList;
    private GpService printerService;
    private PrinterServiceConnection serviceConnection = new PrinterServiceConnection();
    private BluetoothAdapter bluetoothAdapter;
    private DeviceListAdapter deviceAdapter;
    /**
     * Position of the last tapped row; read again when status 3 arrives to name the printer, so it
     * relies on the list not shifting between the tap and the connection.
     */
    private int selectedIndex;
    /**
     * Handles discovery, bond changes and the print service's status broadcasts; registered in
     * registerReceivers and unregistered in onDestroy.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices were already listed from getBondedDevices, so discovery only adds
                // unbonded ones.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    if (!TextUtils.isEmpty(device.getAddress())) {

                        // skip devices that are already listed
                        for (BluetoothDeviceItem deviceItem : deviceItems) {
                            if (deviceItem.getDevice() == null) {
                                continue;
                            } else if (deviceItem.getDevice().getAddress()
                                    .equals(device.getAddress())) {
                                // Returning ends handling of this broadcast, so a device announced
                                // twice in one scan is listed once.
                                return;
                            }
                        }
                        BluetoothDeviceItem item = new BluetoothDeviceItem();
                        item.setPaired(false);
                        item.setDevice(device);
                        deviceItems.add(item);
                        deviceAdapter.notifyDataSetChanged();
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                ((LoadingController) getNavigationBar()).stopLoading();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    dismissProgressDialog();
                    // The row of the device that bonded is dropped before the bonded copy is re-added.
                    for (int i = deviceItems.size() - 1; i >= 0; i--) {
                        if (deviceItems.get(i).getDevice() != null && device.getAddress().equals(deviceItems.get(i).getDevice().getAddress())) deviceItems.remove(i);
                    }
                    BluetoothDeviceItem item = new BluetoothDeviceItem();
                    item.setPaired(true);
                    item.setDevice(device);
                    // insert right below the "paired devices" header
                    deviceItems.add(1,item);
                    deviceAdapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), device.getName() + "配对成功",
                            Toast.LENGTH_SHORT).show();
                } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    // The dialog stays up while bonding; any other state, such as bonding ending
                    // without success, reaches the else branch and dismisses it.
                    showProgressDialog(false,"配对中...");
                }else{
                    dismissProgressDialog();
                }
            } else if ("action.connect.status".equals(intent.getAction())){
                // A broadcast without this extra reads as 0 and is handled like a disconnect.
                int status = intent
                        .getIntExtra("connect.status", 0);
                switch (status)
                {
                    // disconnected
                    case 0:
                        dismissProgressDialog();
                        Toast.makeText(getActivity(),"打印机连接中断!",Toast.LENGTH_SHORT).show();
                        try {
                            printerService.printeTestPage(0);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                    // connected
                    case 3:
                        // The name goes into the shared PrinterNameProvider, which
                        // onServiceConnected reads later to show the connected printer when this
                        // screen is reopened.
                        PrinterNameProvider.INSTANCE.setPrinterName( deviceItems.get(selectedIndex).getDevice().getName());
                        Toast.makeText(getActivity(),"已连接打印机,正在检测打印机状态！",Toast.LENGTH_SHORT).show();
                        ((LoadingController) getNavigationBar()).stopLoading();
                        findViewById(R.id.layout_connected).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.txt_content)).setText(PrinterNameProvider.INSTANCE.getPrinterName());
                        deviceList.setVisibility(View.GONE);
                        break;
                    // connecting
                    case 2:
                        showProgressDialog(false, "打印机连接中...");
                        break;
                    // printer ready
                    case 5:
                        dismissProgressDialog();
                        ((TextView) findViewById(R.id.txt_statue)).setText("打印机可使用");
                        ((TextView) findViewById(R.id.txt_statue)).setTextColor(getResources().getColor(R.color.green));
                        // Reaching ready status closes the screen, returning the user once the
                        // printer can be used.
                        finish();
                        break;
                    // invalid printer
                    case 4:
                        dismissProgressDialog();
                        ((TextView) findViewById(R.id.txt_statue)).setText("无效的打印机");
                        ((TextView) findViewById(R.id.txt_statue)).setTextColor(getResources().getColor(R.color.red));
                        break;
                }
            }
        }

    };

    /**
     * Discovery is cancelled first because an ongoing scan interferes with bonding. Above API 18
     * the public createBond is used; older versions go through BluetoothBondUtils. Its checked
     * exceptions reach onItemClick, which only prints them. The result arrives later as
     * ACTION_BOND_STATE_CHANGED.
     */
    private void createBond(BluetoothDevice btDev) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2){
            btDev.createBond();
        }else {
            BluetoothBondUtils.createBond(BluetoothDevice.class, btDev);
        }
    }

    /**
     * initViews must run first because scanDevices, reached from onServiceConnected, uses
     * bluetoothAdapter and deviceAdapter; the receiver is registered before binding so no
     * ACTION_FOUND from the scan is missed.
     */
    private void createRootLayout() {
        initViews();
        registerReceivers();
        setTitle("蓝牙连接");
        Intent intent = new Intent(this, GpPrintService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initViews() {
        deviceList = (ListView) findViewById(R.id.listView);
        deviceList.setOnItemClickListener(this);
        deviceAdapter = new DeviceListAdapter();
        deviceList.setAdapter(deviceAdapter);
        bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();

    }

    /**
     * Appends headers and devices to deviceItems without clearing it, so callers start from an
     * empty list. With Bluetooth off it shows a toast and finishes rather than enabling the
     * adapter.
     */
    private void scanDevices() {
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(getActivity(), "蓝牙功能未开启，请打开蓝牙设置！",
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            ((LoadingController) getNavigationBar()).startLoading();
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter
                    .getBondedDevices();
            BluetoothDeviceItem titleItem = new BluetoothDeviceItem();
            titleItem.setPaired(true);
            titleItem.setTitle("已配对设备");
            deviceItems.add(titleItem);
            for (BluetoothDevice device : pairedDevices) {
                BluetoothDeviceItem item = new BluetoothDeviceItem();
                item.setPaired(true);
                item.setDevice(device);
                deviceItems.add(item);
            }
            titleItem = new BluetoothDeviceItem();
            titleItem.setPaired(true);
            titleItem.setTitle("扫描未配对设备");
            deviceItems.add(titleItem);
            deviceAdapter.notifyDataSetChanged();
            // Discovery runs asynchronously; results come back as ACTION_FOUND, and
            // ACTION_DISCOVERY_FINISHED stops the loading indicator started above.
            bluetoothAdapter.startDiscovery();

        }
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("action.connect.status");
        registerReceiver(receiver, filter);
    }


    /**
     * The cancel button closes printer port 0, hides the connected panel and rebuilds the list
     * with a fresh scan.
     */
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cancel:
                try {
                    printerService.closePort(0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // scanDevices appends, so without this clear both headers and every bonded device
                // would appear twice.
                deviceItems.clear();
                findViewById(R.id.layout_connected).setVisibility(View.GONE);
                deviceList.setVisibility(View.VISIBLE);
                scanDevices();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ativity_bluetoothprinter);
        // From API 23 discovery needs coarse location at run time; request code 0 is answered in
        // onRequestPermissionsResult, which then builds the screen or finishes.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            int hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},0);
            }else{
                createRootLayout();
            }
        }else{
            createRootLayout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            unregisterReceiver(receiver);
            unbindService(serviceConnection);
        }catch (Exception e){
            // receiver and service are not registered when permission was denied
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Stored before any check, so a tap on a header row also overwrites it.
        selectedIndex = position;
        BluetoothDeviceItem item = deviceAdapter.getEntry(position);
        // Header rows carry no device, so taps on them do nothing.
        if(item.getDevice()!=null){
            // An unbonded device is bonded first; the bond broadcast then moves it into the paired
            // section, and a second tap connects.
            if (!item.getPaired()) {
                try {
                    createBond(item.getDevice());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    // Skips the call while the service is unbound and when port 0 already reports
                    // status 3; progress after openPort arrives through action.connect.status
                    // broadcasts.
                    if(printerService!=null&&printerService.getPrinterConnectStatus(0)!=3){
                        ((TextView) findViewById(R.id.txt_statue)).setText("");
                        printerService.openPort(0, 4, item.getDevice().getAddress(), 0);
                    }
                } catch (RemoteException e) {
                    Toast.makeText(getActivity(),"打印机连接出错，请重新尝试！",Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads deviceItems directly, so every change to that list must be followed by
     * notifyDataSetChanged, as each caller does.
     */
    class DeviceListAdapter extends BaseAdapter {

        public BluetoothDeviceItem getEntry(int position) {
            return deviceItems.get(position);
        }

        @Override
        public int getCount() {
            return deviceItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so visibility of both text views is set on every call; a reused
            // header row would otherwise keep its title.
            if(convertView==null){
                convertView = getLayoutInflater().inflate(R.layout.itemview_bluetoothlist,null);
            }
            TextView txt_title = (TextView) convertView.findViewById(R.id.txt_title);
            TextView txt_content = (TextView) convertView.findViewById(R.id.txt_content);
            BluetoothDeviceItem item = getEntry(position);
            if(TextUtils.isEmpty(item.getTitle())){
                txt_title.setVisibility(View.GONE);
            }else{
                txt_title.setVisibility(View.VISIBLE);
                txt_title.setText(item.getTitle());
            }
            if(item.getDevice()!=null){
                txt_content.setVisibility(View.VISIBLE);
                // Concatenating with "" turns a null device name into the text "null" instead of a
                // blank row.
                txt_content.setText("" + item.getDevice().getName());
            }else{
                txt_content.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
    /**
     * A row is either a header, with a title and no device, or a device row, with a device and no
     * title; headers are marked paired too.
     */
    class BluetoothDeviceItem{
        BluetoothDevice device;
        String title;
        boolean paired;

        public BluetoothDevice getDevice() {
            return device;
        }

        public void setDevice(BluetoothDevice device) {
            this.device = device;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setPaired(boolean isPaired) {
            this.paired = isPaired;
        }

        public String getTitle() {
            return title;
        }

        public boolean getPaired() {
            return paired;
        }
    }

    class PrinterServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference lets onItemClick's null check skip calls on a dead service.
            printerService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            printerService = GpService.Stub.asInterface(service);
            try {
                // All printer calls in this activity use port 0; status 3 is the connected state
                // handled in the receiver.
                int connectStatus = printerService.getPrinterConnectStatus(0);
                // 3: printer already connected
                if(connectStatus==3){
                    ((LoadingController) getNavigationBar()).stopLoading();
                    findViewById(R.id.layout_connected).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.txt_content)).setText(PrinterNameProvider.INSTANCE.getPrinterName());
                    ((TextView) findViewById(R.id.txt_statue)).setText("打印机可使用");
                    ((TextView) findViewById(R.id.txt_statue)).setTextColor(getResources().getColor(R.color.green));
                    deviceList.setVisibility(View.GONE);
                }else{
                    findViewById(R.id.layout_connected).setVisibility(View.GONE);
                    deviceList.setVisibility(View.VISIBLE);
                    // Scanning only starts here, after the service binds, so a printer already
                    // connected skips discovery altogether.
                    scanDevices();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One permission was requested, so exactly one granted result is needed; on denial
        // createRootLayout never runs, which is why onDestroy catches the failed unregister.
        if(grantResults.length==1&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
            createRootLayout();
        }else{
            Toast.makeText(getActivity(),"连接蓝牙打印机需要授权定位权限！",Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
