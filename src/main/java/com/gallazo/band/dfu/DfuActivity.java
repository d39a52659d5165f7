/*
 * Updates the band's firmware over Bluetooth LE in a fixed chain of steps. A version check through
 * FirmwareUpgradeManager opens a description dialog, and its upgrade button downloads the file and
 * calls startUpgrade. That method switches the band into upgrade mode, waits, and then scans for
 * the DFU target by name. A matching device is connected over GATT, and the callback's message to
 * BleHandler on the main thread calls upload, which hands the file to DfuService. The DFU progress
 * listener then drives the status text, progress ring and version row, and it shares mResumed,
 * mDfuCompleted and mDfuError with onResume so the service notification is canceled once the
 * screen is visible.
 */
package com.gallazo.band.dfu;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallazo.band.R;
import com.gallazo.band.activity.BleBaseAppCompatActivity;
import com.gallazo.band.upgrade.BaseUpgradeManager;
import com.gallazo.band.upgrade.FirmwareUpgradeManager;
import com.gallazo.band.utils.BleUtils;
import com.gallazo.band.view.CustomDialog;
import com.gallazo.band.view.SettingItemView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.ybq.android.spinkit.SpinKitView;

import java.io.File;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuActivity extends BleBaseAppCompatActivity {
    private static final String TAG = "DfuActivity";

    /**
     * Name the band advertises once it is in upgrade mode; onLeScan matches it case-insensitively,
     * and a device with no name never matches because equalsIgnoreCase returns false for null.
     */
    private static final String DFU_DEVICE_NAME = "DfuTarg";
    /**
     * Scan window in milliseconds: scanLeDevice stops scanning 10000 ms after it starts and
     * reports not found if no connection attempt has begun by then.
     */
    private static final long SCAN_PERIOD = 10000;
    private static final int TIME_OUT = 30000;
    /**
     * Connection state written by connect and the GATT callback; the scan timeout and upload read
     * it to decide whether the DFU target was reached.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * What codes posted to BleHandler; success starts the upload, while fail and not-found share
     * one reset path.
     */
    private static final int MSG_CONNECT_SUCCESS = 1;
    private static final int MSG_CONNECT_FAIL = 2;
    private static final int MSG_NOT_FOUND_DEVICE = 3;

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DESCRIPTION_DIALOG = 1;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState = STATE_DISCONNECTED;

    private LinearLayout mUpgradeStatusLayout = null;
    private SpinKitView mLoadingView = null;
    private SettingItemView mAutoUpgradeItem = null;
    private SettingItemView mVersionItem = null;
    private TextView mVersionTv;
    private TextView mIntroTv;
    private TextView mUpgradeStatusTv;
    private DonutProgress mProgressBar;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * activity, the main thread; the GATT callback posts here to reach the UI.
     */
    private Handler mHandler = new BleHandler();
    private FirmwareUpgradeManager mUpgradeManager = null;

    /**
     * Device reached by a successful GATT connection; upload uses its address and name for the DFU
     * service.
     */
    private BluetoothDevice mDevice = null;

    private String mDfuAddress = "";
    /**
     * Local path of the downloaded firmware, set when the download finishes and read by upload
     * once the DFU target connects.
     */
    private String mFirmwarePath = "";
    /**
     * Version shown after a completed update; it keeps this starting value until a check reports a
     * new version.
     */
    private String mFirmwareVersion = "2.0";

    /**
     * True between onResume and onPause; DFU callbacks that arrive while it is false set
     * mDfuCompleted or mDfuError instead, and onResume cancels the notification later.
     */
    private boolean mResumed;
    private boolean mDfuCompleted;
    private String mDfuError;

    /**
     * Service DFU progress listener.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            mUpgradeStatusTv.setText(R.string.dfu_status_connecting);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            mUpgradeStatusTv.setText(R.string.dfu_status_starting);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            mUpgradeStatusTv.setText(R.string.dfu_status_switching_to_dfu);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            mUpgradeStatusTv.setText(R.string.dfu_status_validating);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            mUpgradeStatusTv.setText(R.string.dfu_status_disconnecting);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            mLoadingView.setVisibility(View.GONE);
            mUpgradeStatusTv.setText(R.string.dfu_status_completed);

            // The row now shows the flashed version as current, drops the red marker set by
            // onFoundNewVersion and accepts taps again.
            mVersionItem.setMainText(R.string.dfu_cur_version);
            mVersionItem.setSubText(mFirmwareVersion);
            mVersionItem.showRed(false);
            mVersionItem.setEnabled(true);

            if (mResumed) {
                // let's wait a bit until we cancel the notification. When canceled immediately it will be recreated by service again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(DfuService.NOTIFICATION_ID);
                    }
                }, 200);
            } else {
                // the notification is canceled in onResume
                mDfuCompleted = true;
            }
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            // Unlike completion and error, an abort cancels the notification after the delay
            // whether or not the activity is resumed.
            mLoadingView.setVisibility(View.GONE);
            mUpgradeStatusTv.setText(R.string.dfu_status_aborted);
            mVersionItem.setEnabled(true);

            // let's wait a bit until we cancel the notification. When canceled immediately it will be recreated by service again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuService.NOTIFICATION_ID);
                }
            }, 200);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.i(TAG, "onProgressChanged, percent=" + percent + "%");
            // percent drives the ring directly.
            mProgressBar.setProgress(percent);
            // Multi-part uploads name the part, so currentPart 1 with partsTotal 2 shows part 1 of
            // 2; a single-part file gets the plain uploading text.
            if (partsTotal > 1) {
                mUpgradeStatusTv.setText(getString(R.string.dfu_status_uploading_part, currentPart, partsTotal));
            } else {
                mUpgradeStatusTv.setText(R.string.dfu_status_uploading);
            }
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            mLoadingView.setVisibility(View.GONE);
            // The library's message is appended to the error prefix so the status line shows the
            // cause.
            mUpgradeStatusTv.setText(getString(R.string.dfu_status_error) + message);
            mVersionItem.setEnabled(true);

            if (mResumed) {
                // let's wait a bit until we cancel the notification. When canceled immediately it will be recreated by service again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(DfuService.NOTIFICATION_ID);
                    }
                }, 200);
            } else {
                // save the error here; the notification is canceled in onResume
                mDfuError = message;
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // This callback runs off the main thread, so it only records state and posts a
            // message, and BleHandler does the UI work; only connected and disconnected states are
            // acted on.
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "onConnectionStateChange, Connected to GATT server.");
                mConnectionState = STATE_CONNECTED;
                // Kept for upload, which needs the DFU target's address and name.
                mDevice = gatt.getDevice();
                mHandler.sendEmptyMessage(MSG_CONNECT_SUCCESS);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "onConnectionStateChange, Disconnected from GATT server.");
                mConnectionState = STATE_DISCONNECTED;
                // Any disconnect is reported as a connection failure, which resets the status row.
                mHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
            }
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results are moved to the main thread, so stopping the scan and connecting
            // happen there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String name = device.getName();
                    Log.i(TAG, "onLeScan, found: " + name);
                    if (DFU_DEVICE_NAME.equalsIgnoreCase(name)) {
                        // Scanning stops before connecting, so later matches do not start a second
                        // connection.
                        scanLeDevice(false);
                        connect(device.getAddress());
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_upgrade);

        initView();

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Without an adapter none of the steps can run, so the activity closes before it creates
        // the upgrade manager or registers the listener.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mUpgradeManager = new FirmwareUpgradeManager(this);
        // The version check starts as soon as the screen opens.
        checkUpgrade();

        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Progress callbacks stop reaching this activity before the GATT client is released.
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);

        // Disconnect and then close free the client opened in connect; the field is cleared so it
        // is not closed twice.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    private void initView() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mUpgradeStatusLayout = findViewById(R.id.layout_upgrade_status);
        mLoadingView = findViewById(R.id.spin_kit);
        mUpgradeStatusTv = findViewById(R.id.tv_upgrade_status);
        mProgressBar = findViewById(R.id.donut_progress);

        mAutoUpgradeItem = findViewById(R.id.item_auto_upgrade);
        mVersionItem = findViewById(R.id.item_version);

        mAutoUpgradeItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        // A tap re-runs the check; checkUpgrade disables the row first, so taps are ignored until
        // the check or the dialog ends.
        mVersionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpgrade();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;

        // A completion or error that arrived while paused left its notification up; it is canceled
        // here and both flags are cleared so it is not canceled again.
        if (mDfuCompleted || mDfuError != null) {
            final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(DfuService.NOTIFICATION_ID);
            mDfuCompleted = false;
            mDfuError = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
    }

    private void checkUpgrade() {
        // The row stays disabled during the check; the not-found branch, the dialog's cancel
        // button or the end of the DFU flow enable it again.
        mVersionItem.setEnabled(false);

        mLoadingView.setVisibility(View.VISIBLE);
        mUpgradeStatusLayout.setVisibility(View.VISIBLE);
        mUpgradeStatusTv.setText(R.string.dfu_status_check_upgrade);

        mUpgradeManager.check(new BaseUpgradeManager.OnFoundNewVersionInterface() {
            @Override
            public void onFoundNewVersion(String version, String intro, String url) {
                // showDialog must come first: on its first call it runs onCreateDialog, which
                // assigns mVersionTv and mIntroTv, so the setText calls below would hit null
                // without it; later calls reuse the cached dialog and the same views.
                showDialog(DESCRIPTION_DIALOG);
                mVersionTv.setText(version);
                mFirmwareVersion = version;
                mIntroTv.setText(intro);

                // The row now invites an upgrade and stays marked red with the new version until a
                // DFU completes.
                mVersionItem.setMainText(R.string.dfu_click_upgrade);
                mVersionItem.setSubText(getString(R.string.dfu_new_version) + mFirmwareVersion);
                mVersionItem.showRed(true);
            }

            @Override
            public void onNotFoundNewVersion() {
                mVersionItem.setEnabled(true);

                mLoadingView.setVisibility(View.GONE);
                mUpgradeStatusTv.setText(R.string.newest);

                Toast.makeText(DfuActivity.this,
                        R.string.newest, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void startUpgrade() {
        // The upgrade-mode command is sent only when isConnected reports true; otherwise a toast
        // is shown and nothing else happens.
        if (isConnected()) {
            mUpgradeStatusTv.setText(R.string.dfu_status_switching_to_dfu);

            // Switch the device into DFU mode
            BleUtils.enterUpgradeMode();

            // Scan Dfu device
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(true);
                }
            }, 5000);
        } else {
            Toast.makeText(this, R.string.device_not_connect, Toast.LENGTH_SHORT).show();
        }
    }

    public void upload(String path) {
        // An empty path skips the existence check; a non-empty path that names no file re-enables
        // the row and stops here.
        if (!TextUtils.isEmpty(path)) {
            final File file = new File(path);
            final boolean exists = file.exists();
            if (!exists) {
                mVersionItem.setEnabled(true);
                Toast.makeText(DfuActivity.this, R.string.dfu_file_not_exist, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // If a DFU service is already running, a pause action is broadcast to it and this upload
        // does not start.
        if (isDfuServiceRunning()) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            Intent localIntent = new Intent(DfuService.BROADCAST_ACTION);
            localIntent.putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_PAUSE);
            manager.sendBroadcast(localIntent);

            mVersionItem.setEnabled(true);
            Toast.makeText(DfuActivity.this, R.string.dfu_service_not_runing, Toast.LENGTH_SHORT).show();
            return;
        }

        // The upload needs the GATT connection made by connect and the device recorded by its
        // callback; without them the status area is hidden and the row enabled again.
        if (mConnectionState == STATE_CONNECTED) {
            if (mDevice != null) {
                mUpgradeStatusTv.setText(R.string.dfu_status_starting);

                // The target's own address and name identify the device; keep bond is off, DFU is
                // not forced, packet receipt notifications come every 12 packets, and the
                // experimental buttonless service in secure DFU is allowed.
                final DfuServiceInitiator starter = new DfuServiceInitiator(mDevice.getAddress())
                        .setDeviceName(mDevice.getName())
                        .setKeepBond(false)
                        .setForceDfu(false)
                        .setPacketsReceiptNotificationsEnabled(true)
                        .setPacketsReceiptNotificationsValue(12)
                        .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                // The downloaded file is passed as a zip, by both its file Uri and its path.
                starter.setZip(Uri.fromFile(new File(path)), path);

                // The service runs the transfer and reports back through mDfuProgressListener.
                starter.start(this, DfuService.class);
            } else {
                Toast.makeText(DfuActivity.this, R.string.dfu_not_connect_dfu, Toast.LENGTH_SHORT).show();
                mUpgradeStatusLayout.setVisibility(View.GONE);
                mVersionItem.setEnabled(true);
            }
        } else {
            Toast.makeText(DfuActivity.this, R.string.dfu_not_connect_dfu, Toast.LENGTH_SHORT).show();
            mUpgradeStatusLayout.setVisibility(View.GONE);
            mVersionItem.setEnabled(true);
        }
    }

    /**
     * Check whether the DFU Service is running
     *
     * @return true if the service is running, otherwise false
     */
    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report, so the
        // class-name match covers all of them.
        final List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    @Override
    public void response(byte cmd, byte key, byte[] data) {
        super.response(cmd, key, data);

        // Only a one-byte upgrade response is handled: a zero byte means the band accepted upgrade
        // mode, and any other value means it refused; either way the result is only logged.
        if (BleUtils.CMD_UPGRADE == cmd && BleUtils.KEY_UPGRADE_RESP == key && data.length == 1) {
            if (data[0] == 0) {
                // receive enter OTA mode success
                Log.i(TAG, "response, enter OTA mode success");
            } else {
                // receive enter OTA mode fail
                Log.i(TAG, "response, enter OTA mode fail");
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater = getLayoutInflater();

        switch (id) {
            case DESCRIPTION_DIALOG:
                // The layout is inflated when the dialog is built, and its version and intro views
                // are kept in fields for onFoundNewVersion to fill.
                View descriptionDialog = inflater.inflate(R.layout.description_dialog,
                        (ViewGroup) findViewById(R.id.dialog_description));
                mVersionTv = descriptionDialog.findViewById(R.id.tv_version);
                mIntroTv = descriptionDialog.findViewById(R.id.tv_intro);

                CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this);
                dialogBuilder.setTitle(R.string.firmware_upgrade_title);
                dialogBuilder.setContentView(descriptionDialog);
                dialogBuilder.setPositiveButton(R.string.upgrade,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming starts the download, and its completion stores the
                                // path and continues into startUpgrade.
                                mUpgradeStatusTv.setText(R.string.dfu_status_downloading);
                                mUpgradeManager
                                        .download(new BaseUpgradeManager.OnDownloadCompleteInterface() {
                                            @Override
                                            public void onDownloadComplete(String path) {
                                                mFirmwarePath = path;
                                                startUpgrade();
                                            }
                                        });

                                dialog.dismiss();
                            }
                        });
                dialogBuilder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel undoes checkUpgrade's state: the row is enabled again and
                                // the status area hidden.
                                mVersionItem.setEnabled(true);
                                mUpgradeStatusLayout.setVisibility(View.GONE);
                                dialog.dismiss();
                            }
                        });

                dialog = dialogBuilder.create();
                // Not cancelable, so it can only be closed through upgrade or cancel, which
                // continue or undo the flow.
                dialog.setCancelable(false);
                break;
        }

        // Ids other than DESCRIPTION_DIALOG return null.
        return dialog;
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period, and tells if no DFU device was found.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    if (mConnectionState == STATE_DISCONNECTED) {
                        mHandler.sendEmptyMessage(MSG_NOT_FOUND_DEVICE);
                    }
                }
            }, SCAN_PERIOD);

            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            // Reached with false when onLeScan finds a match.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    private boolean connect(final String address) {
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // A missing device returns false, and no connection attempt or state change happens.
        if (device == null) {
            Log.w(TAG, "connect, Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        Log.d(TAG, "connect, Trying to create a new connection.");
        // A client from an earlier result or attempt is let go first.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // The state becomes connecting at once, so a scan timeout that fires during the attempt
        // does not report not found.
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    class BleHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Runs on the main thread; MSG_CONNECT_SUCCESS continues into upload with the
            // downloaded path.
            switch (msg.what) {
                case MSG_CONNECT_SUCCESS:
                    upload(mFirmwarePath);
                    break;
                case MSG_CONNECT_FAIL:
                case MSG_NOT_FOUND_DEVICE:
                    // Failure and not-found both stop the spinner, free the row and show the error
                    // prefix with the not-connected text.
                    mLoadingView.setVisibility(View.GONE);
                    mVersionItem.setEnabled(true);
                    mUpgradeStatusTv.setText(getString(R.string.dfu_status_error) + getString(R.string.dfu_not_connect_dfu));
                    break;
                default:
                    break;
            }
        }

    }
}
