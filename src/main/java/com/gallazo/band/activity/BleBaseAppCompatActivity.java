package com.gallazo.band.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;

import com.gallazo.band.fragment.BleBaseFragment;
import com.gallazo.band.service.BluetoothLeService;

import java.util.Arrays;

/**
 * Base of the screens that talk to the band. It binds BluetoothLeService and turns the service's
 * broadcasts into onConnectChange and response calls, for itself and for its BleBaseFragments.
 */
public class BleBaseAppCompatActivity extends BaseAppCompatActivity {
    /**
     * A frame is cmd, 0x10, key, length (2 bytes), payload, as BluetoothLeService.write builds it.
     */
    private static final int FRAME_HEADER_LENGTH = 5;

    /**
     * Null until the service is bound; onBindService is called once it is set.
     */
    protected BluetoothLeService mBluetoothLeService = null;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            onBindService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                onConnectChange(true);
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                onConnectChange(false);
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // The intent carries no frame when the notification was empty.
                byte[] frame = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                if (frame != null && frame.length >= FRAME_HEADER_LENGTH) {
                    response(frame[0], frame[2], Arrays.copyOfRange(frame, FRAME_HEADER_LENGTH, frame.length));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        registerAppReceiver(mGattReceiver, filter);
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mGattReceiver);
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    /**
     * Registers a receiver of the app's own broadcasts; from API 33 such a receiver has to say it
     * is not exported.
     */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Called once the service is bound and mBluetoothLeService is set.
     */
    protected void onBindService() {
    }

    public boolean isConnected() {
        return mBluetoothLeService != null && mBluetoothLeService.isConnected();
    }

    /**
     * Called on each connect and disconnect of the band; passed on to the added fragments.
     */
    public void onConnectChange(boolean isConnected) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BleBaseFragment && fragment.isAdded()) {
                ((BleBaseFragment) fragment).onConnectChange(isConnected);
            }
        }
    }

    /**
     * Called for each frame from the band, data being its payload; passed on to the added
     * fragments.
     */
    public void response(byte cmd, byte key, byte[] data) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BleBaseFragment && fragment.isAdded()) {
                ((BleBaseFragment) fragment).response(cmd, key, data);
            }
        }
    }
}
