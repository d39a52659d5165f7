package com.gallazo.band;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallazo.band.activity.DeviceScanActivity;
import com.gallazo.band.activity.MainActivity;
import com.gallazo.band.activity.MyselfActivity;
import com.gallazo.band.activity.RemindActivity;
import com.gallazo.band.receiver.WakeReceiver;
import com.gallazo.band.service.MsgItem;
import com.gallazo.band.service.MsgQueue;
import com.gallazo.band.service.WriteData;
import com.gallazo.band.utils.AppUtils;
import com.gallazo.band.utils.BleUtils;
import com.gallazo.band.utils.SPUtils;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.Band;

/**
 * Binding a band, the link and its sync, the connection state, the wake-up;
 * and the frame and queue rules under them.
 */
public class LinkTest extends AppTest {

    /**
     * Each key is the frame's command byte and key byte in signed decimal, joined by a slash; the
     * command 0x03 with key 0x13 becomes "3/19", and a byte above 127 would show as a negative
     * number.
     */
    private List<String> frameKeys() {
        List<String> keys = new ArrayList<>();
        for (byte[] frame : phone.band.frames) {
            keys.add(frame[0] + "/" + frame[2]);
        }
        return keys;
    }

    /**
     * The scan screen comes from the result request MyselfActivity started, so the result can be
     * handed back at the end.
     */
    @Test
    public void bindABandFromMyself() {
        phone.allowNotificationAccess();
        MyselfActivity myself = tab(startApp(), "tab_myself", MyselfActivity.class);
        click(myself, R.id.layout_add_watch);
        ShadowActivity.IntentForResult started = shadowOf(myself).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, started.intent).setup().get();
        phone.settle();

        // Only bands are listed.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(other).setName("Headset");
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(other, -40, new byte[0]);
        }
        phone.band.advertise();
        ListView devices = scan.findViewById(R.id.lv_device);
        // The headset reported to every scan callback is not listed, so the single row is the
        // band's advertisement.
        assertEquals(1, devices.getAdapter().getCount());
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        phone.settle();

        // Picking the row binds the band with the phone's own uid, saves the bond and the band's
        // address, and closes the scan with RESULT_OK.
        assertArrayEquals(BleUtils.genUid(phone.app), phone.band.boundUid);
        assertTrue(AppUtils.isBond());
        assertEquals(Band.ADDRESS, SPUtils.Instance(phone.app).getData(SPUtils.KEY_DEVICE_MAC, ""));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The login after binding brought the band the phone's settings.
        assertEquals(1, phone.band.payloads(0x03, 0x13).size());
        assertArrayEquals(new byte[]{0x1F, 0x40}, phone.band.target);

        // The result is handed back by hand, and only then does MyselfActivity swap the add label
        // for the band icon.
        shadowOf(myself).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, myself.findViewById(R.id.iv_add_watch).getVisibility());
        assertEquals(View.GONE, myself.findViewById(R.id.tv_add_watch).getVisibility());
    }

    @Test
    public void aRefusedBindStaysOnTheList() {
        phone.allowNotificationAccess();
        startApp();
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        phone.band.advertise();
        ListView devices = scan.findViewById(R.id.lv_device);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        // The bind response is fed straight to the activity with the status byte 1, which it
        // treats as a refusal: the scan stays open, no bond is saved and a bind_fail toast shows.
        scan.response(BleUtils.CMD_BIND, BleUtils.KEY_BIND_RESP, new byte[]{1});

        assertFalse(scan.isFinishing());
        assertFalse(AppUtils.isBond());
        assertEquals(scan.getString(R.string.bind_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBondedBandGetsTheRepeatBindNotice() {
        MyselfActivity myself = tab(startBonded(), "tab_myself", MyselfActivity.class);
        click(myself, R.id.layout_add_watch);
        assertNull(shadowOf(myself).getNextStartedActivity());
        assertEquals(myself.getString(R.string.more_repeat_bind_msg),
                dialogMessage());
    }

    @Test
    public void aBondedBandIsLinkedAtStartAndSyncedInOrder() {
        startBonded();

        assertTrue(phone.service.isConnected());
        // The login frame goes first; the sync frames, all with command 2, follow only after it,
        // in this fixed order of keys.
        assertEquals(List.of("3/19", "2/1", "2/2", "2/16", "2/5", "2/32", "2/33", "2/34"), frameKeys());
        assertEquals(6, phone.band.time.length);
        // Nine zero bytes: three alarm slots of three bytes each, all empty because no alarm is
        // stored.
        assertArrayEquals(new byte[9], phone.band.alarms);
        // Sex 1, height 170 and weight 60 sit in bytes 0, 2 and 3; MyselfTest changes them to 0,
        // 175 and 58 while byte 1 stays 20. 170 is above 127, so it needs the byte cast.
        assertArrayEquals(new byte[]{1, 20, (byte) 170, 60}, phone.band.profile);
        assertTrue(phone.band.lose && phone.band.outsit && phone.band.bright);
    }

    @Test
    public void aRefusedLoginSyncsNothing() {
        SPUtils.Instance(phone.app).saveData(SPUtils.KEY_DEVICE_MAC, Band.ADDRESS);
        AppUtils.setBond(phone.app, true);
        // Bond and address are stored as in startBonded, but the band holds a different ten-byte
        // uid, so the link comes up while the login is refused and the sync never starts.
        phone.band.boundUid = new byte[10];
        startApp();
        phone.band.advertise();
        phone.later(1000);

        assertTrue(phone.service.isConnected());
        assertEquals(List.of("3/19"), frameKeys());
    }

    /**
     * Without a bond the link is up, but of the two requests only the bind frame, 3/17 (0x03 and
     * 0x11), reaches the band.
     */
    @Test
    public void beforeBondingOnlyTheBindRequestGoesOut() {
        startApp();
        phone.service.connect(Band.ADDRESS);
        phone.settle();
        BleUtils.findDevice();
        BleUtils.bind(phone.app);
        phone.settle();

        assertEquals(List.of("3/17"), frameKeys());
    }

    /**
     * A request made with no link is not kept for later: a toast shows, and after connecting the
     * band has still received nothing.
     */
    @Test
    public void anEventWhileNotConnectedIsDroppedWithANotice() {
        startApp();
        BleUtils.findDevice();
        phone.settle();

        assertEquals(phone.app.getString(R.string.device_not_connect), ShadowToast.getTextOfLatestToast());
        phone.service.connect(Band.ADDRESS);
        phone.settle();
        assertEquals(0, phone.band.frames.size());
    }

    @Test
    public void aFrameIsCmdMarkerKeyBigEndianLengthAndPayload() {
        startBonded();
        byte[] value = new byte[300];
        value[299] = 7;
        MsgQueue.getInstance().postEvent(new MsgItem(3, new WriteData((byte) 9, (byte) 1, value)));
        MsgQueue.getInstance().postEvent(new MsgItem(3, new WriteData((byte) 9, (byte) 2, null)));
        phone.settle();

        byte[] frame = phone.band.frames.get(phone.band.frames.size() - 2);
        assertEquals(305, frame.length);
        assertArrayEquals(new byte[]{9, 0x10, 1, 0x01, 0x2C}, java.util.Arrays.copyOf(frame, 5));
        assertEquals(7, frame[304]);
        assertArrayEquals(new byte[]{9, 0x10, 2, 0, 0}, phone.band.frames.get(phone.band.frames.size() - 1));
    }

    @Test
    public void theServiceLetsGoOfAClientForAnotherBandAndOfAllWhenDestroyed() throws InterruptedException {
        // Threads that exist before the test are recorded, so only queue threads started by this
        // test are waited on below.
        Set<Thread> queues = new HashSet<>(Thread.getAllStackTraces().keySet());
        startBonded();
        // Asking for a different address drops the band's link, and asking for the band again
        // brings it back.
        phone.service.connect(Band.DFU_ADDRESS);
        assertFalse(phone.band.isLinked());
        phone.service.connect(Band.ADDRESS);
        phone.settle();
        assertTrue(phone.band.isLinked());

        // Destroying the service unlinks the band and ends the queue threads it started, each of
        // which must end within 2 s.
        phone.service.onDestroy();
        assertFalse(phone.band.isLinked());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("mMsgQueueThread") && !queues.contains(thread)) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void connectionStateShowsOnMyselfAndRemind() {
        MainActivity main = startBonded();
        MyselfActivity myself = tab(main, "tab_myself", MyselfActivity.class);
        RemindActivity remind = tab(main, "tab_remind", RemindActivity.class);
        TextView status = myself.findViewById(R.id.tv_connect_status);
        assertEquals(myself.getString(R.string.device_connected), status.getText().toString());
        assertTrue(myself.findViewById(R.id.item_bright_screen).findViewById(R.id.btn_switch).isEnabled());
        assertTrue(remind.findViewById(R.id.item_call).findViewById(R.id.btn_switch).isEnabled());

        // One dropped link turns the Myself status to disconnected and disables the switches on
        // both tabs.
        phone.band.dropLink();
        phone.settle();
        assertEquals(myself.getString(R.string.device_disconnect), status.getText().toString());
        assertFalse(myself.findViewById(R.id.item_bright_screen).findViewById(R.id.btn_switch).isEnabled());
        assertFalse(((SwitchButton) remind.findViewById(R.id.item_call).findViewById(R.id.btn_switch)).isEnabled());
    }

    @Test
    public void theWakeBroadcastStartsTheService() {
        // The broadcast is limited to the app's own package, and the wake receiver answering it is
        // what starts the service.
        phone.app.sendBroadcast(new Intent(WakeReceiver.GRAY_WAKE_ACTION).setPackage(phone.app.getPackageName()));
        phone.settle();
        assertTrue(phone.service != null);
    }
}
