/*
 * Stand-in for the smart band, a device that can't be had here. It is no rebuild of its firmware:
 * a plain peer on Robolectric's Bluetooth shadows that advertises under its name and address,
 * offers the 6e400001 service, keeps what the app writes to it as its state, and answers from that
 * state with the frames the app expects (cmd, 0x10, key, length hi, length lo, payload). It does
 * not speak the firmware transfer of an upgrade.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class Band {
    public static final String NAME = "Daily";
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * In upgrade mode the band comes back as its boot loader, under this name and the next address.
     */
    public static final String DFU_NAME = "DfuTarg";
    public static final String DFU_ADDRESS = "C0:FF:EE:00:00:02";

    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Map<String, Band> BANDS = new HashMap<>();

    // The band's state, as the app's frames left it.
    public byte[] boundUid = null;
    public byte[] time = null;
    public byte[] alarms = new byte[9];
    public byte[] profile = null;
    public byte[] target = null;
    public Boolean bright = null;
    public Boolean lose = null;
    public Boolean outsit = null;
    public final List<byte[]> reminders = new ArrayList<>();
    public int finds = 0;
    public boolean poweredOn = true;
    public boolean upgradeMode = false;
    /**
     * Every frame the app wrote, in order.
     */
    public final List<byte[]> frames = new ArrayList<>();

    /**
     * The days the band counted, by yyyy-MM-dd: steps, kcal, distance in m, active minutes.
     */
    private final Map<String, int[]> mSportDays = new TreeMap<>();
    /**
     * Deep, shallow and awake minutes, by yyyy-MM-dd.
     */
    private final Map<String, int[]> mSleepDays = new TreeMap<>();

    private final BluetoothAdapter mAdapter;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private BluetoothGatt mLink = null;
    private BluetoothGattCharacteristic mNotify = null;

    public Band(Context context) {
        mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(mAdapter.getRemoteDevice(ADDRESS)).setName(NAME);
        shadowOf(mAdapter.getRemoteDevice(DFU_ADDRESS)).setName(DFU_NAME);
        shadowOf(mAdapter.getRemoteDevice(ADDRESS)).setGattConnectionInterceptor(this::accept);
        shadowOf(mAdapter.getRemoteDevice(DFU_ADDRESS)).setGattConnectionInterceptor(this::accept);
        BANDS.put(ADDRESS, this);
        BANDS.put(DFU_ADDRESS, this);
    }

    static Band at(String address) {
        return BANDS.get(address);
    }

    public void setSportDay(String date, int steps, int kcal, int distance, int activeMinutes) {
        mSportDays.put(date, new int[]{steps, kcal, distance, activeMinutes});
    }

    public void setSleepDay(String date, int deep, int shallow, int wakeup) {
        mSleepDays.put(date, new int[]{deep, shallow, wakeup});
    }

    public boolean isLinked() {
        return mLink != null;
    }

    /**
     * The payloads of the frames the app wrote with this command and key.
     */
    public List<byte[]> payloads(int cmd, int key) {
        List<byte[]> payloads = new ArrayList<>();
        for (byte[] frame : frames) {
            if (frame[0] == (byte) cmd && frame[2] == (byte) key) {
                payloads.add(Arrays.copyOfRange(frame, 5, frame.length));
            }
        }
        return payloads;
    }

    /**
     * Shows the band to each scan that runs now, as itself or, in upgrade mode, as its boot loader.
     */
    public void advertise() {
        if (!poweredOn) {
            return;
        }
        BluetoothDevice device = mAdapter.getRemoteDevice(upgradeMode ? DFU_ADDRESS : ADDRESS);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(mAdapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /**
     * Sends the three alarm slots it holds, as the band does when they change on it.
     */
    public void reportAlarms() {
        byte[] report = new byte[15];
        System.arraycopy(alarms, 0, report, 2, 9);
        reply(0x02, 0x04, report);
    }

    /**
     * A connection the app opened: the band answers it a moment later, as a radio would.
     */
    private void accept(final BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        mMain.post(new Runnable() {
            @Override
            public void run() {
                String address = gatt.getDevice().getAddress();
                if (!poweredOn || !address.equals(upgradeMode ? DFU_ADDRESS : ADDRESS)) {
                    return;
                }
                if (!upgradeMode) {
                    mLink = gatt;
                    mNotify = notify;
                }
                shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                        BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    /**
     * The band answers a write with its acknowledgement on the main thread, a moment later.
     */
    void acknowledge(Runnable callback) {
        mMain.post(callback);
    }

    /**
     * The app let go of its client: the link is gone.
     */
    void closed(BluetoothGatt gatt) {
        if (gatt == mLink) {
            mLink = null;
        }
    }

    /**
     * Called on the thread that wrote; the band handles the frame on the main thread.
     */
    void receive(final BluetoothGatt gatt, byte[] frame) {
        final byte[] copy = frame.clone();
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == mLink && copy.length >= 5) {
                    handle(copy);
                }
            }
        });
    }

    private void handle(byte[] frame) {
        frames.add(frame);
        int cmd = frame[0] & 0xFF;
        int key = frame[2] & 0xFF;
        byte[] payload = Arrays.copyOfRange(frame, 5, frame.length);
        if (cmd == 0x03 && key == 0x11) {            // bind
            boundUid = payload;
            reply(0x03, 0x02, new byte[]{0});
        } else if (cmd == 0x03 && key == 0x13) {     // login: only the bound phone
            reply(0x03, 0x04, new byte[]{(byte) (Arrays.equals(payload, boundUid) ? 0 : 1)});
        } else if (cmd == 0x03 && key == 0x05) {     // unbind
            boundUid = null;
        } else if (cmd == 0x02) {
            setting(key, payload);
        } else if (cmd == 0x04 && key == 0x04) {     // find the band
            finds++;
        } else if (cmd == 0x04 && key == 0x07) {     // call, SMS or app notice
            reminders.add(payload);
        } else if (cmd == 0x05 && key == 0x01) {     // sport days
            for (Map.Entry<String, int[]> day : mSportDays.entrySet()) {
                reply(0x05, 0x02, dayRecord(day.getKey(), day.getValue()));
            }
        } else if (cmd == 0x05 && key == 0x04) {     // sleep days
            for (Map.Entry<String, int[]> day : mSleepDays.entrySet()) {
                reply(0x05, 0x03, dayRecord(day.getKey(), day.getValue()));
            }
        } else if (cmd == 0x01 && key == 0x01) {     // upgrade mode
            reply(0x01, 0x02, new byte[]{0});
            upgradeMode = true;
            dropLink();
        } else if (cmd == 0xD8 && key == 0x88) {     // power off
            poweredOn = false;
            dropLink();
        }
    }

    private void setting(int key, byte[] payload) {
        switch (key) {
            case 0x01:
                time = payload;
                break;
            case 0x02:
                alarms = payload;
                break;
            case 0x03:
                reportAlarms();
                break;
            case 0x05:
                target = payload;
                break;
            case 0x10:
                profile = payload;
                break;
            case 0x20:
                lose = payload[0] == 1;
                break;
            case 0x21:
                outsit = payload[0] == 1;  // off is 2
                break;
            case 0x22:
                bright = payload[0] == 1;
                break;
            default:
                break;
        }
    }

    /**
     * yy, MM, dd, then each value as 16 bits, high byte first.
     */
    private static byte[] dayRecord(String date, int[] values) {
        String[] parts = date.split("-");
        byte[] record = new byte[3 + values.length * 2];
        record[0] = (byte) (Integer.parseInt(parts[0]) % 100);
        record[1] = (byte) Integer.parseInt(parts[1]);
        record[2] = (byte) Integer.parseInt(parts[2]);
        for (int i = 0; i < values.length; i++) {
            record[3 + i * 2] = (byte) (values[i] >> 8);
            record[4 + i * 2] = (byte) values[i];
        }
        return record;
    }

    /**
     * Notifies a frame, if the app has switched notifications on.
     */
    private void reply(int cmd, int key, byte[] payload) {
        if (mLink == null || !Arrays.equals(mNotify.getDescriptor(CLIENT_CONFIG).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        byte[] frame = new byte[5 + payload.length];
        frame[0] = (byte) cmd;
        frame[1] = 0x10;
        frame[2] = (byte) key;
        frame[3] = (byte) (payload.length >> 8);
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        mNotify.setValue(frame);
        shadowOf(mLink).getGattCallback().onCharacteristicChanged(mLink, mNotify, frame);
    }

    /**
     * The link breaks, as when the band goes out of reach.
     */
    public void dropLink() {
        BluetoothGatt link = mLink;
        mLink = null;
        if (link != null) {
            shadowOf(link).getGattCallback().onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED);
        }
    }
}
