/*
 * Keeps one GATT client connection to a band and sends it commands one at a time, running as a
 * sticky foreground service. Callers post MsgItem events to the shared MsgQueue. A single consumer
 * thread takes each event, sets mLock, dispatches it to enableNotify() or write(), and waits until
 * a GATT write callback, a disconnect or close() clears mLock. The GATT callbacks track the
 * connection state and relay connection changes and received data as broadcast intents. After
 * service discovery they queue the notification subscription and, for a bonded band, a delayed
 * login whose success reply pushes the stored settings to the band.
 */
package com.gallazo.band.service;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.gallazo.band.R;
import com.gallazo.band.db.DBManager;
import com.gallazo.band.utils.AppUtils;
import com.gallazo.band.utils.BleUtils;
import com.gallazo.band.utils.HexUtil;
import com.gallazo.band.utils.SPUtils;

import java.util.List;
import java.util.UUID;

/**
 * The warning suppression covers the deprecated Bluetooth calls used here, such as startLeScan.
 * onCreate sets up the handler, the database and the state receiver. Each onStartCommand
 * re-initialises the adapter, rescans for a bonded band and makes sure the queue thread runs.
 * onDestroy releases the GATT client and stops the thread. Bound clients in the same process reach
 * this instance through LocalBinder.
 */
@SuppressWarnings("deprecation")
public class BluetoothLeService extends Service {
    /**
     * Broadcast actions sent by broadcastUpdate. Only ACTION_DATA_AVAILABLE can carry EXTRA_DATA,
     * and only for the notify characteristic with a non-empty value.
     */
    public static final String ACTION_DATA_AVAILABLE = "com.gallazo.band.ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_CONNECTED = "com.gallazo.band.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.gallazo.band.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.gallazo.band.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String EXTRA_DATA = "com.gallazo.band.EXTRA_DATA";
    /**
     * The same notification id is used by this service and by GrayInnerService when each calls
     * startForeground.
     */
    private static final int GRAY_SERVICE_ID = -1001;
    /**
     * Message code that the queue thread sends to BleHandler so it shows the not-connected toast.
     */
    private static final int MSG_DISCONNECT = 1;
    /**
     * A scan started by scanMacAndConnect is stopped after 10000 ms, that is 10 s, whether or not
     * the device was found.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * These values are only compared with mConnectionState. The GATT callback tests newState
     * against BluetoothProfile's constants instead.
     */
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_DISCONNECTED = 0;
    private static final String TAG = BluetoothLeService.class.getSimpleName();
    private static final String UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String UUID_NOTIFY_STR = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * The service that holds both UUID_WRITE, used by write(), and UUID_NOTIFY, subscribed by
     * enableNotify().
     */
    private static final String UUID_SERVICE_STR = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String UUID_WRITE_STR = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final UUID UUID_NOTIFY = UUID.fromString(UUID_NOTIFY_STR);
    public static final UUID UUID_SERVICE = UUID.fromString(UUID_SERVICE_STR);
    public static final UUID UUID_WRITE = UUID.fromString(UUID_WRITE_STR);
    /**
     * Stays null until initialize() succeeds. Most public methods return early while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address of the last connect() attempt. A later connect() to the same address reuses the
     * existing GATT object.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Null whenever no client exists. close() is the one place that releases it and sets it back
     * to null.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothManager mBluetoothManager;
    /**
     * Set to STATE_CONNECTING by connect(), and to connected or disconnected by the GATT callback
     * and by disconnect().
     */
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Created in onCreate. After a successful login, its alarm list is sent to the band.
     */
    private DBManager mDbManager = null;
    /**
     * Declared volatile so that the queue thread's polling loop sees a clear made on a GATT
     * callback thread or another caller's thread.
     */
    private volatile boolean mLock = false;
    /**
     * Events posted to this shared instance are consumed by the thread that startMsgQueue()
     * starts.
     */
    private MsgQueue mMsgQueue = MsgQueue.getInstance();
    /**
     * Null until the first onStartCommand. startMsgQueue() never replaces it once it is set.
     */
    private Thread mMsgQueueThread = null;
    private BluetoothStateReceiver mBluetoothStateReceiver = new BluetoothStateReceiver();
    /**
     * Created in onCreate, which runs on the main thread. Delayed runnables and the toast message
     * therefore run there.
     */
    private Handler mHandler = null;
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // The status argument is ignored; only newState decides the branch.
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states leave mConnectionState unchanged.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(BluetoothLeService.TAG, "onConnectionStateChange, Connected to GATT server.");
                BluetoothLeService.this.mConnectionState = STATE_CONNECTED;
                BluetoothLeService.this.broadcastUpdate(BluetoothLeService.ACTION_GATT_CONNECTED);
                // discoverServices() is requested as soon as the link is up. Its boolean result is
                // only logged, and discovery completes in onServicesDiscovered.
                Log.i(BluetoothLeService.TAG, "onConnectionStateChange, Attempting to start service discovery:"
                        + BluetoothLeService.this.mBluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(BluetoothLeService.TAG, "onConnectionStateChange, Disconnected from GATT server.");
                BluetoothLeService.this.mConnectionState = STATE_DISCONNECTED;
                // A write still pending gets no callback now, so the queue thread is let go.
                BluetoothLeService.this.mLock = false;
                BluetoothLeService.this.broadcastUpdate(BluetoothLeService.ACTION_GATT_DISCONNECTED);
            }
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The stack takes one write at a time: the queue thread sends the next one only now.
            BluetoothLeService.this.mLock = false;
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothLeService.this.mLock = false;
        }

        // The enable-notify event is queued at once. The login, for a bonded band only, follows
        // 1000 ms later on the handler thread. The discovery broadcast is sent straight away and
        // waits for neither.
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(BluetoothLeService.TAG, "onServicesDiscovered received: " + status);
            // On failure nothing is queued and nothing is broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothLeService.this.mMsgQueue.postEvent(new MsgItem(MsgItem.TYPE_ENABLE_NOTIFY, null));
                BluetoothLeService.this.mHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (AppUtils.isBond()) {
                            BleUtils.login(BluetoothLeService.this.getApplicationContext());
                        }
                    }
                }, 1000);
                BluetoothLeService.this.broadcastUpdate(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        // Reads started by readCharacteristic() end here. A failed read is neither broadcast nor
        // logged.
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothLeService.this.broadcastUpdate(BluetoothLeService.ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        // Every notification is logged as hex and broadcast at the end, including the login reply
        // handled in between.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(BluetoothLeService.TAG, "onCharacteristicChanged, notify: " + String.valueOf(HexUtil.encodeHex(characteristic.getValue())));
            byte[] data = characteristic.getValue();
            // This matches a login reply with a one-byte payload, in the same layout that write()
            // builds: 5 header bytes plus 1 status byte gives 6. A status of 0 means login
            // succeeded; any other value is logged as a failure.
            if (data.length == 6 && BleUtils.CMD_BIND == data[0] && BleUtils.KEY_LOGIN_RESP == data[2]) {
                if (data[5] == 0) {
                    Log.i(BluetoothLeService.TAG, "onCharacteristicChanged, login success");
                    // After a successful login, time, alarms, profile, step target, reminders and
                    // brightness are pushed in this order, each read from SPUtils with a default.
                    BleUtils.syncTime();
                    BleUtils.setAlarm(BluetoothLeService.this.mDbManager.getAlarmList());
                    // Defaults are used when nothing is stored: sex 1, height 170.0, weight 60.0;
                    // the step target on the next line defaults to 8000, and the reminders and
                    // brightness default to true.
                    BleUtils.setProfile(SPUtils.Instance(BluetoothLeService.this.getApplicationContext()).getData(SPUtils.KEY_PROFILE_SEX, 1), SPUtils.Instance(BluetoothLeService.this.getApplicationContext()).getData(SPUtils.KEY_PROFILE_HEIGHT, 170.0f), SPUtils.Instance(BluetoothLeService.this.getApplicationContext()).getData(SPUtils.KEY_PROFILE_WEIGHT, 60.0f));
                    BleUtils.setSportTarget(SPUtils.Instance(BluetoothLeService.this.getApplicationContext()).getData(SPUtils.KEY_SPORT_TARGET, 8000));
                    BleUtils.setLoseRemind(SPUtils.Instance(BluetoothLeService.this.getApplicationContext()).getData(SPUtils.KEY_REMIND_LOSE, true));
                    BleUtils.setOutsitRemind(SPUtils.Instance(BluetoothLeService.this.getApplicationContext()).getData(SPUtils.KEY_REMIND_OUTSIT, true));
                    BleUtils.setBright(SPUtils.Instance(BluetoothLeService.this.getApplicationContext()).getData(SPUtils.KEY_BRIGHT, true));
                } else {
                    Log.i(BluetoothLeService.TAG, "response, login fail");
                }
            }
            BluetoothLeService.this.broadcastUpdate(BluetoothLeService.ACTION_DATA_AVAILABLE, characteristic);
        }
    };
    private final IBinder mBinder = new LocalBinder();

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * For example, a 6-byte notification on UUID_NOTIFY is broadcast with those 6 bytes as
     * EXTRA_DATA. A read of any other characteristic, or an empty value, is broadcast with the
     * action alone.
     */
    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        if (UUID_NOTIFY.equals(characteristic.getUuid())) {
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                intent.putExtra(EXTRA_DATA, data);
            }
        }
        sendBroadcast(intent);
    }

    /**
     * Lets a bound component in the same process call connect(), write() and the other public
     * methods directly on this instance.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * The receiver registered here is unregistered in onDestroy, so the two calls must stay
     * paired.
     */
    public void onCreate() {
        super.onCreate();
        this.mHandler = new BleHandler();
        this.mDbManager = new DBManager(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(this.mBluetoothStateReceiver, filter);
    }

    /**
     * On API levels below JELLY_BEAN_MR2, only this service calls startForeground. From that level
     * on, GrayInnerService is also started and calls startForeground with the same id before
     * stopping itself. initialize() keeps a manager and adapter it already holds, and
     * startMsgQueue() creates the thread only once, so repeated starts reuse them. START_STICKY
     * asks the system to restart the service after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(GRAY_SERVICE_ID, new Notification());
        } else {
            Log.i(TAG, "onStartCommand, start GrayInnerService");
            startService(new Intent(this, GrayInnerService.class));
            startForeground(GRAY_SERVICE_ID, new Notification());
        }
        initialize();
        if (AppUtils.isBond()) {
            // Runs only after initialize(). If initialize() failed, the adapter is null and
            // scanMacAndConnect() returns false without scanning.
            scanMacAndConnect(SPUtils.Instance(this).getData(SPUtils.KEY_DEVICE_MAC, ""));
        }
        startMsgQueue();
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.mBluetoothStateReceiver);
        // The GATT client and the queue thread end with this instance; a new one makes its own.
        close();
        if (this.mMsgQueueThread != null) {
            // An interrupt while the thread sleeps in its mLock wait makes it return, abandoning
            // the event it was waiting on.
            this.mMsgQueueThread.interrupt();
        }
    }

    /**
     * The same binder object is returned to every client.
     */
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return this.mBinder;
    }

    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        // Returns the default result, so onRebind is not requested for later binds.
        return super.onUnbind(intent);
    }

    /**
     * Fetches the manager and then the adapter lazily and keeps each one once obtained. It returns
     * false as soon as either is unavailable and true otherwise, so calling it again costs
     * nothing.
     */
    public boolean initialize() {
        Log.i(TAG, "initialize");
        if (this.mBluetoothManager == null) {
            this.mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (this.mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        if (this.mBluetoothAdapter == null) {
            this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();
            if (this.mBluetoothAdapter == null) {
                Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when an attempt is under way, not when the link is up; the outcome arrives in
     * onConnectionStateChange. With the same address and an existing GATT object, it returns at
     * once if already connected. Otherwise it tries gatt.connect(), and if that is refused it
     * closes and builds a new client. With any other address, or no GATT object, it builds a new
     * client. It returns false only without an adapter, with a null address, or when
     * getRemoteDevice gives null.
     */
    public boolean connect(String address) {
        Log.i(TAG, "connect: address: " + address);
        if (this.mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "connect, BluetoothAdapter not initialized or unspecified address.");
            return false;
        } else if (address.equals(this.mBluetoothDeviceAddress) && this.mBluetoothGatt != null) {
            if (isConnected()) {
                Log.w(TAG, "connect, " + address + " already connected");
                return true;
            }
            Log.d(TAG, "connect, Trying to use an existing mBluetoothGatt for connection.");
            if (this.mBluetoothGatt.connect()) {
                this.mConnectionState = STATE_CONNECTING;
                return true;
            }
            Log.w(TAG, "connect, Connect failed");
            close();
            BluetoothDevice device = this.mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.w(TAG, "connect, Device not found.  Unable to connect.");
                return false;
            }
            Log.d(TAG, "connect, Trying to create a new connection.");
            // autoConnect is true, so the stack keeps trying in the background instead of failing
            // after a timeout. mConnectionState stays STATE_CONNECTING until the callback reports
            // STATE_CONNECTED.
            this.mBluetoothGatt = device.connectGatt(this, true, this.mGattCallback);
            this.mBluetoothDeviceAddress = address;
            this.mConnectionState = STATE_CONNECTING;
            return true;
        } else {
            // Reached for a new address, or for the same address after close() has released the
            // GATT object.
            BluetoothDevice device = this.mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.w(TAG, "connect, Device not found.  Unable to connect.");
                return false;
            }
            Log.d(TAG, "connect, Trying to create a new connection.");
            // A client kept for another address is let go first.
            close();
            this.mBluetoothGatt = device.connectGatt(this, true, this.mGattCallback);
            this.mBluetoothDeviceAddress = address;
            this.mConnectionState = STATE_CONNECTING;
            return true;
        }
    }

    /**
     * Scans only when not connected, or when connected to a different address. It connects when an
     * advertisement's address equals the given string exactly, compared case-sensitively with
     * String.equals. It returns true even if the scan ends after SCAN_PERIOD without a match. It
     * returns false only without an adapter or address.
     */
    public boolean scanMacAndConnect(final String address) {
        if (this.mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "scanMacAndConnect, BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        if (!isConnected() || !address.equals(this.mBluetoothDeviceAddress)) {
            final BluetoothAdapter.LeScanCallback callBack = new BluetoothAdapter.LeScanCallback() {
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    String name = device.getName();
                    String deviceMac = device.getAddress();
                    Log.i(BluetoothLeService.TAG, "onLeScan, found: " + name + ", " + deviceMac);
                    // If the device advertises again before stopLeScan takes effect, connect()
                    // runs again and takes its same-address path.
                    if (address.equals(deviceMac)) {
                        BluetoothLeService.this.connect(address);
                        BluetoothLeService.this.mBluetoothAdapter.stopLeScan(this);
                    }
                }
            };
            // The timed stop is posted in every case. After a match it stops a scan that has
            // already ended.
            this.mHandler.postDelayed(new Runnable() {
                public void run() {
                    BluetoothLeService.this.mBluetoothAdapter.stopLeScan(callBack);
                }
            }, SCAN_PERIOD);
            Log.i(TAG, "scanMacAndConnect, startLeScan...");
            this.mBluetoothAdapter.startLeScan(callBack);
        } else {
            Log.w(TAG, "scanMacAndConnect, " + address + " already connected");
        }
        return true;
    }

    /**
     * Connected means both that a GATT object exists and that the last callback reported
     * STATE_CONNECTED. STATE_CONNECTING counts as not connected.
     */
    public boolean isConnected() {
        return this.mBluetoothGatt != null && this.mConnectionState == STATE_CONNECTED;
    }

    /**
     * Closes and releases the GATT object, so the next connect() always builds a new one. The
     * state is reset and the disconnect broadcast here directly, as close() stops the callback.
     */
    public void disconnect() {
        // Returns silently when there is no GATT object. In that case no broadcast is sent and
        // mConnectionState is left as it is.
        if (this.mBluetoothAdapter == null || this.mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        this.mBluetoothGatt.disconnect();
        close();
        this.mConnectionState = STATE_DISCONNECTED;
        broadcastUpdate(ACTION_GATT_DISCONNECTED);
    }

    /**
     * Calls BluetoothDevice's removeBond through reflection on the connected device and returns
     * that method's boolean. It returns false when there is no GATT object or when any exception
     * is thrown. The GATT client itself is left open.
     */
    public boolean removeBond() {
        if (this.mBluetoothGatt != null) {
            try {
                return (Boolean) this.mBluetoothGatt.getDevice().getClass().getMethod("removeBond").invoke(this.mBluetoothGatt.getDevice());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Releases the GATT object without touching mConnectionState. isConnected() is false
     * afterwards anyway, because the object is null. A write pending on it gets no callback, so
     * mLock is cleared.
     */
    public void close() {
        if (this.mBluetoothGatt != null) {
            this.mBluetoothGatt.close();
            this.mBluetoothGatt = null;
            this.mLock = false;
        }
    }

    /**
     * Called directly rather than through the queue, and it does not touch mLock. The result
     * arrives in onCharacteristicRead.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (this.mBluetoothAdapter == null || this.mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.i(TAG, "readCharacteristic");
        this.mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Notifications need both the local subscription and a write to the Client Characteristic
     * Configuration descriptor (0x2902) on the peripheral. Without the descriptor only the local
     * part is done. Returns whether the descriptor write was sent.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Returns false with no GATT object, a null characteristic or a missing descriptor.
        // Otherwise it returns whether the stack accepted the descriptor write. For example,
        // enabled=true writes ENABLE_NOTIFICATION_VALUE, and completion arrives in
        // onDescriptorWrite, which clears mLock.
        if (this.mBluetoothAdapter == null || this.mBluetoothGatt == null) {
            Log.w(TAG, "setCharacteristicNotification, BluetoothAdapter not initialized");
        } else if (characteristic == null) {
            Log.w(TAG, "setCharacteristicNotification, setCharacteristicNotification, characteristic is null");
        } else {
            Log.i(TAG, "setCharacteristicNotification, enabled=" + enabled);
            this.mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR));
            if (descriptor != null) {
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return this.mBluetoothGatt.writeDescriptor(descriptor);
            }
        }
        return false;
    }

    /**
     * Looks up the service and then the characteristic by UUID. A null UUID or a missing service
     * or characteristic gives false, and no subscription is made.
     */
    public boolean setCharacteristicNotification(UUID uuidService, UUID uuidCharacteristic, boolean enabled) {
        if (this.mBluetoothAdapter == null || this.mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
        } else if (uuidService != null && this.mBluetoothGatt != null) {
            BluetoothGattService gattService = this.mBluetoothGatt.getService(uuidService);
            if (gattService != null && uuidCharacteristic != null) {
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(uuidCharacteristic);
                if (characteristic != null) {
                    if ((characteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        return setCharacteristicNotification(characteristic, enabled);
                    }
                }
            }
        }
        return false;
    }

    /**
     * mLock is cleared by onDescriptorWrite once the descriptor is written, and here when no write
     * was sent, even when not connected, so the queue thread does not wait on this event for ever.
     */
    public void enableNotify() {
        if (!isConnected() || !setCharacteristicNotification(UUID_SERVICE, UUID_NOTIFY, true)) {
            this.mLock = false;
        }
    }

    /**
     * Rejects a missing client, a null characteristic and null or empty data. Otherwise it stores
     * the data in the characteristic and returns whether the stack accepted the write. Completion
     * arrives later in onCharacteristicWrite.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (this.mBluetoothAdapter == null || this.mBluetoothGatt == null) {
            Log.w(TAG, "writeCharacteristic, BluetoothAdapter not initialized");
            return false;
        } else if (characteristic == null) {
            Log.w(TAG, "writeCharacteristic, characteristic is null");
            return false;
        } else if (data == null || data.length == 0) {
            Log.w(TAG, "writeCharacteristic, data is null");
            return false;
        } else {
            Log.i(TAG, "writeCharacteristic, data: " + String.valueOf(HexUtil.encodeHex(data)));
            characteristic.setValue(data);
            return this.mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Resolves the characteristic from the two UUIDs as the notification variant does. A missing
     * service or characteristic gives false, so write() clears mLock itself.
     */
    public boolean writeCharacteristic(UUID uuidService, UUID uuidCharacteristic, byte[] data) {
        if (this.mBluetoothAdapter == null || this.mBluetoothGatt == null) {
            Log.w(TAG, "writeCharacteristic, BluetoothAdapter not initialized");
        } else if (uuidService != null && this.mBluetoothGatt != null) {
            BluetoothGattService gattService = this.mBluetoothGatt.getService(uuidService);
            if (gattService != null && uuidCharacteristic != null) {
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(uuidCharacteristic);
                if (characteristic != null && ((characteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (characteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                    return writeCharacteristic(characteristic, data);
                }
            }
        }
        return false;
    }

    /**
     * Writes are only framed and sent while connected. mLock is cleared by onCharacteristicWrite
     * once a sent frame is written, and here when none was sent, so the queue thread can move on.
     */
    public void write(WriteData writeData) {
        // For example, a 3-byte value gives an 8-byte frame: cmd, 16, key, 0, 3, then the three
        // value bytes. A 300-byte value puts 1 in byte 3 and 44 in byte 4, since 300 = 256 + 44. A
        // null value sends a 5-byte frame with length 0. Only the low 16 bits of the length fit in
        // the header.
        if (isConnected() && writeData != null) {
            int length = writeData.value != null ? writeData.value.length : 0;
            // Frame: cmd, 0x10, key, length (big-endian, 2 bytes), payload
            byte[] array = new byte[(length + 5)];
            array[0] = writeData.cmd;
            array[1] = 16;
            array[2] = writeData.key;
            array[4] = (byte) (length & 0xff);
            array[3] = (byte) ((length >> 8) & 0xff);
            if (length > 0) {
                System.arraycopy(writeData.value, 0, array, 5, length);
            }
            // On success, mLock stays set until onCharacteristicWrite, a disconnect or close()
            // clears it.
            if (writeCharacteristic(UUID_SERVICE, UUID_WRITE, array)) {
                return;
            }
        }
        this.mLock = false;
    }

    /**
     * Returns null when there is no GATT object. The list holds the services found by the last
     * discovery.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (this.mBluetoothGatt == null) {
            return null;
        }
        return this.mBluetoothGatt.getServices();
    }

    /**
     * Starts a single consumer thread once per service instance. Later calls are no-ops, and the
     * thread leaves its loop only when onDestroy interrupts it.
     */
    private void startMsgQueue() {
        Log.i(TAG, "startMsgQueue");
        if (this.mMsgQueueThread == null) {
            this.mMsgQueueThread = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        // A null event ends the thread for good. startMsgQueue() will not start
                        // another one for this instance.
                        MsgItem event = BluetoothLeService.this.mMsgQueue.getEvent();
                        if (event == null) {
                            return;
                        }
                        int type = event.getType();
                        // An event taken while disconnected is dropped, not re-queued. The user
                        // only sees a toast posted through the handler as MSG_DISCONNECT.
                        if (!BluetoothLeService.this.isConnected()) {
                            BluetoothLeService.this.mHandler.sendEmptyMessage(MSG_DISCONNECT);
                        } else {
                            // A write taken while not bonded that is not the bind request is
                            // skipped. No toast is shown and mLock is not set.
                            boolean isBindRequest = false;
                            if (MsgItem.TYPE_WRITE == type) {
                                WriteData writeData = (WriteData) event.getSource();
                                // The bind request is let through before bonding.
                                if (BleUtils.CMD_BIND == writeData.cmd && BleUtils.KEY_BIND_REQ == writeData.key) {
                                    isBindRequest = true;
                                }
                            }
                            // Until bonded, only the bind request is allowed through
                            if (AppUtils.isBond() || isBindRequest || MsgItem.TYPE_WRITE != type) {
                                // The queue thread sets mLock before dispatching and waits below
                                // until it is cleared. Every branch must clear it, either directly
                                // or through enableNotify() or write() and the GATT callback of
                                // the write they send, or the thread waits forever and no later
                                // event is handled.
                                BluetoothLeService.this.mLock = true;
                                Log.i(BluetoothLeService.TAG, "MsgQueue, event type = " + type);
                                switch (type) {
                                    case MsgItem.TYPE_ENABLE_NOTIFY:
                                        BluetoothLeService.this.enableNotify();
                                        break;
                                    // Indicate and read events are accepted, but no GATT request
                                    // is sent. Clearing the lock at once lets the next event run.
                                    case MsgItem.TYPE_ENABLE_INDICATE:
                                        BluetoothLeService.this.mLock = false;
                                        break;
                                    case MsgItem.TYPE_WRITE:
                                        WriteData data = (WriteData) event.getSource();
                                        BluetoothLeService.this.write(data);
                                        break;
                                    case MsgItem.TYPE_READ:
                                        BluetoothLeService.this.mLock = false;
                                        break;
                                    default:
                                        BluetoothLeService.this.mLock = false;
                                        break;
                                }
                                // A write that enableNotify() or write() sent keeps mLock set until
                                // its GATT callback or a disconnect clears it, as the stack takes
                                // one write at a time. It polls every 500 ms.
                                while (BluetoothLeService.this.mLock) {
                                    try {
                                        Log.i(BluetoothLeService.TAG, "MsgQueue, sleep 500ms");
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }, "mMsgQueueThread");
            this.mMsgQueueThread.start();
        }
    }

    /**
     * Goes foreground with BluetoothLeService's notification id and then stops itself in the same
     * start call. onBind throws, so it can only be started, never bound.
     */
    public static class GrayInnerService extends Service {
        public void onCreate() {
            Log.i(BluetoothLeService.TAG, "InnerService -> onCreate");
            super.onCreate();
        }

        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.i(BluetoothLeService.TAG, "InnerService -> onStartCommand");
            startForeground(BluetoothLeService.GRAY_SERVICE_ID, new Notification());
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        public void onDestroy() {
            Log.i(BluetoothLeService.TAG, "InnerService -> onDestroy");
            super.onDestroy();
        }
    }

    /**
     * Runs on the main looper, so the toast for an event dropped while disconnected is shown from
     * the main thread.
     */
    class BleHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Sent by the queue thread when an event arrives while disconnected.
            if (msg.what == MSG_DISCONNECT) {
                Toast.makeText(BluetoothLeService.this.getApplicationContext(), R.string.device_not_connect, Toast.LENGTH_SHORT).show();
            }
        }
    }

    class BluetoothStateReceiver extends BroadcastReceiver {
        /**
         * Only two actions are registered in onCreate. Of the adapter states, only STATE_ON leads
         * to any action.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(BluetoothLeService.TAG, "onReceive, ACTION: " + action);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The default of 0 matches no case.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(BluetoothLeService.TAG, "onReceive, ACTION_STATE_CHANGED---->STATE_OFF");
                        return;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i(BluetoothLeService.TAG, "onReceive, ACTION_STATE_CHANGED---->STATE_TURNING_ON");
                        return;
                    case BluetoothAdapter.STATE_ON:
                        Log.i(BluetoothLeService.TAG, "onReceive, ACTION_STATE_CHANGED---->STATE_ON");
                        // Waits 2000 ms after the adapter reports on, then rescans for the stored
                        // address if the band is bonded.
                        BluetoothLeService.this.mHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppUtils.isBond()) {
                                    BluetoothLeService.this.scanMacAndConnect(SPUtils.Instance(BluetoothLeService.this.getApplicationContext()).getData(SPUtils.KEY_DEVICE_MAC, ""));
                                }
                            }
                        }, 2000);
                        return;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i(BluetoothLeService.TAG, "onReceive, ACTION_STATE_CHANGED---->STATE_TURNING_OFF");
                        return;
                    default:
                        return;
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // Bond state changes are only logged. Integer.MIN_VALUE is logged when the extra
                // is missing.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                Log.i(BluetoothLeService.TAG, "onReceive, ACTION_BOND_STATE_CHANGED: " + bondState);
            }
        }
    }
}
