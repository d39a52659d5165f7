/*
 * Scans for bands and binds the one the user taps. onCreate starts the LE scan and posts its stop.
 * Matching devices fill mDevices, which the list adapter reads. A tap stops the scan, keeps the
 * address in mAddress and asks the bound service to connect. When the service reports discovered
 * services, the bind request is written. The bind reply then arrives through the base class's
 * response. mAddress ties these steps together: without a pick, neither the services broadcast nor
 * a bind reply does anything.
 */
package com.gallazo.band.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallazo.band.R;
import com.gallazo.band.service.BluetoothLeService;
import com.gallazo.band.utils.AppUtils;
import com.gallazo.band.utils.BleUtils;
import com.gallazo.band.utils.SPUtils;

import java.util.ArrayList;

/**
 * Lists the bands in reach. A picked band is connected through the service and asked to bind;
 * once it agrees, its address is saved, the bond is set and RESULT_OK goes back.
 */
public class DeviceScanActivity extends BleBaseAppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "DeviceScanActivity";

    /**
     * Time in milliseconds, so ten seconds; the scan then stops by itself unless a tap or
     * onDestroy stops it first.
     */
    private static final long SCAN_PERIOD = 10000;

    private BluetoothAdapter mBluetoothAdapter = null;
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    private DeviceListAdapter mDeviceListAdapter = null;
    private final Handler mHandler = new Handler();

    /**
     * The picked band's address; null until one is picked.
     */
    private String mAddress = null;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results are moved to the UI thread, so mDevices and the adapter are only changed
            // there, where getView reads them.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The same device can be reported many times while the scan runs, so contains
                    // keeps one row per device; a device with another name, or none, is skipped.
                    if (BleUtils.DEVICE_NAME.equals(device.getName()) && !mDevices.contains(device)) {
                        mDevices.add(device);
                        mDeviceListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    };

    /**
     * The bind request can only be written once the band's services are known.
     */
    private final BroadcastReceiver mServicesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A discovery broadcast that comes before any tap writes nothing.
            if (mAddress != null) {
                Log.i(TAG, "services discovered, bind " + mAddress);
                BleUtils.bind(getApplicationContext());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);

        mDeviceListAdapter = new DeviceListAdapter();
        ListView deviceLv = (ListView) findViewById(R.id.lv_device);
        deviceLv.setAdapter(mDeviceListAdapter);
        deviceLv.setOnItemClickListener(this);

        // This receiver is in addition to the base class's GATT receiver, which handles connect,
        // disconnect and data.
        registerAppReceiver(mServicesReceiver, new IntentFilter(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED));

        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The stop is posted before the scan starts, so removing it in onItemClick or onDestroy
        // covers the whole scan.
        mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    protected void onDestroy() {
        // Clears the timer and the scan even when the screen closes before the ten seconds are up.
        // This receiver is unregistered here, and super then unregisters the base receiver and
        // unbinds the service.
        mHandler.removeCallbacks(mStopScanRunnable);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        unregisterReceiver(mServicesReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The scan is stopped at once, so the pending stop is no longer needed.
        mHandler.removeCallbacks(mStopScanRunnable);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mAddress = mDevices.get(position).getAddress();
        // If the service is not bound yet, the tap only stores the address and no connect is made;
        // tapping again tries again.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.connect(mAddress);
        }
    }

    @Override
    public void response(byte cmd, byte key, byte[] data) {
        // Called first, so that fragments still get every frame, the bind reply included.
        super.response(cmd, key, data);
        // Bind reply: one status byte, 0 when the band agreed.
        if (BleUtils.CMD_BIND == cmd && BleUtils.KEY_BIND_RESP == key && data.length == 1 && mAddress != null) {
            // Any nonzero status keeps the screen open with mAddress still set, so a later reply
            // can still succeed.
            if (data[0] == 0) {
                SPUtils.Instance(this).saveData(SPUtils.KEY_DEVICE_MAC, mAddress);
                AppUtils.setBond(getApplicationContext(), true);
                // The login reply makes the service write time, alarms, profile and settings.
                BleUtils.login(getApplicationContext());
                // The result is set before finish, so the caller receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, R.string.bind_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads mDevices directly; an item's id is its position.
     */
    private class DeviceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused, and only its two texts are set again.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.device_item, viewGroup, false);
            }
            ((TextView) view.findViewById(R.id.tv_name)).setText(mDevices.get(i).getName());
            ((TextView) view.findViewById(R.id.tv_address)).setText(mDevices.get(i).getAddress());
            return view;
        }
    }
}
