package com.gallazo.band;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gallazo.band.activity.AlarmListActivity;
import com.gallazo.band.activity.AlarmRepeatSelectActivity;
import com.gallazo.band.activity.AlarmSettingActivity;
import com.gallazo.band.activity.RemindActivity;
import com.gallazo.band.data.AlarmItem;
import com.gallazo.band.db.DBManager;
import com.gallazo.band.service.BluetoothLeService;
import com.gallazo.band.service.NotifyService;
import com.gallazo.band.utils.BleUtils;
import com.gallazo.band.utils.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reminder switches, forwarding calls, SMS and app notices, and alarms.
 */
public class RemindTest extends AppTest {

    private NotifyService notices;

    private void post(String pkg) {
        if (notices == null) {
            notices = Robolectric.buildService(NotifyService.class).create().get();
        }
        notices.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, new Notification(),
                Process.myUserHandle(), null, 0));
        phone.settle();
    }

    private byte[] lastReminder() {
        return phone.band.reminders.get(phone.band.reminders.size() - 1);
    }

    @Test
    public void eachSwitchSavesItsKeyAndLoseAndOutsitReachTheBand() {
        RemindActivity remind = tab(startBonded(), "tab_remind", RemindActivity.class);
        int[] items = {R.id.item_call, R.id.item_qq, R.id.item_weichat, R.id.item_sms, R.id.item_email,
                R.id.item_lose, R.id.item_outsit, R.id.item_facebook, R.id.item_whatsapp, R.id.item_line,
                R.id.item_email_master, R.id.item_twitter};
        String[] keys = {SPUtils.KEY_REMIND_CALL, SPUtils.KEY_REMIND_QQ, SPUtils.KEY_REMIND_WEICHAT,
                SPUtils.KEY_REMIND_SMS, SPUtils.KEY_REMIND_EMAIL, SPUtils.KEY_REMIND_LOSE, SPUtils.KEY_REMIND_OUTSIT,
                SPUtils.KEY_REMIND_FACEBOOK, SPUtils.KEY_REMIND_WHATSAPP, SPUtils.KEY_REMIND_LINE,
                SPUtils.KEY_REMIND_EMAILMASTER, SPUtils.KEY_REMIND_TWITTER};
        for (int i = 0; i < items.length; i++) {
            click(remind.findViewById(items[i]).findViewById(R.id.btn_switch));
            assertFalse(keys[i], SPUtils.Instance(phone.app).getData(keys[i], true));
        }
        assertFalse(phone.band.lose);
        assertArrayEquals(new byte[]{2}, phone.band.payloads(0x02, 0x21).get(1));
    }

    @Test
    public void callsSmsAndNoticesReachTheBandWhileTheirSwitchIsOn() {
        startBonded();
        shadowOf(phone.app).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "13800138000123456");
        Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "13800138000123456");
        phone.app.sendBroadcast(call);
        phone.settle();
        // The event byte, then the number cut at 14 bytes.
        assertArrayEquals(("\u0001" + "13800138000123").getBytes(), lastReminder());

        phone.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        phone.settle();
        assertArrayEquals(new byte[]{4}, lastReminder());

        post("com.tencent.mm");
        assertArrayEquals(new byte[]{3}, lastReminder());

        SPUtils.Instance(phone.app).saveData(SPUtils.KEY_REMIND_CALL, false);
        SPUtils.Instance(phone.app).saveData(SPUtils.KEY_REMIND_SMS, false);
        SPUtils.Instance(phone.app).saveData(SPUtils.KEY_REMIND_WEICHAT, false);
        phone.app.sendBroadcast(call);
        phone.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        post("com.tencent.mm");
        assertEquals(3, phone.band.reminders.size());
    }

    @Test
    public void eachListedAppHasItsCodeAndOthersNone() {
        startBonded();
        String[] packages = {"com.tencent.mobileqq", "com.tencent.mm", "com.android.email", "com.facebook.katana",
                "com.whatsapp", "jp.naver.line.android", "com.netease.mail", "com.twitter.android", "org.example.game"};
        for (String pkg : packages) {
            post(pkg);
        }
        byte[] codes = new byte[phone.band.reminders.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = phone.band.reminders.get(i)[0];
        }
        assertArrayEquals(new byte[]{2, 3, 5, 6, 7, 8, 9, 10}, codes);
    }

    /**
     * Fills an AlarmSettingActivity the way a user does, and returns its result.
     */
    private Intent setAlarm(Intent intent, int hour, int minute, int... days) {
        AlarmSettingActivity setting = Robolectric.buildActivity(AlarmSettingActivity.class, intent).setup().get();
        click(setting, R.id.layout_time);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker time = find(picker.getWindow().getDecorView(), TimePicker.class);
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));

        click(setting, R.id.layout_repeat);
        ShadowActivity.IntentForResult repeat = shadowOf(setting).getNextStartedActivityForResult();
        AlarmRepeatSelectActivity select = Robolectric.buildActivity(AlarmRepeatSelectActivity.class,
                repeat.intent).setup().get();
        ListView list = select.findViewById(R.id.lv_alarm_repeat);
        for (int day : days) {
            list.performItemClick(list.getChildAt(day), day, 0);
        }
        click(select, R.id.btn_title_finish);
        shadowOf(setting).receiveResult(repeat.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        click(setting, R.id.btn_title_ok);
        return shadowOf(setting).getResultIntent();
    }

    private ShadowActivity.IntentForResult next(AlarmListActivity alarms) {
        return shadowOf(alarms).getNextStartedActivityForResult();
    }

    @Test
    public void alarmsAreAddedEditedDeletedAndSentWhole() throws InterruptedException {
        RemindActivity remind = tab(startBonded(), "tab_remind", RemindActivity.class);
        click(remind, R.id.item_alarm);
        AlarmListActivity alarms = phone.open(AlarmListActivity.class);
        ListView list = alarms.findViewById(R.id.lv_alarm);

        int[][] added = {{7, 5, 0, 4}, {21, 30, 5}, {6, 0}};
        for (int[] alarm : added) {
            click(alarms, R.id.btn_title_add);
            ShadowActivity.IntentForResult add = next(alarms);
            assertEquals(101, add.requestCode);
            Intent result = setAlarm(add.intent, alarm[0], alarm[1], Arrays.copyOfRange(alarm, 2, alarm.length));
            shadowOf(alarms).receiveResult(add.intent, android.app.Activity.RESULT_OK, result);
            phone.settle();
            // A new alarm's id is the second it was added in.
            long second = System.currentTimeMillis() / 1000;
            while (System.currentTimeMillis() / 1000 == second) {
                Thread.sleep(10);
            }
        }
        assertEquals("07:05", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_time)).getText());
        assertArrayEquals(new byte[]{7, 5, 0x11, 21, 30, 0x20, 6, 0, 0}, phone.band.alarms);
        click(alarms, R.id.btn_title_add);
        assertEquals(alarms.getString(R.string.alarm_max_tips), ShadowToast.getTextOfLatestToast());

        // Edit the first: its days come pre-checked.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowActivity.IntentForResult edit = next(alarms);
        assertEquals(100, edit.requestCode);
        Intent result = setAlarm(edit.intent, 8, 15, 0);
        shadowOf(alarms).receiveResult(edit.intent, android.app.Activity.RESULT_OK, result);
        phone.settle();
        assertArrayEquals(new byte[]{8, 15, 0x10, 21, 30, 0x20, 6, 0, 0}, phone.band.alarms);

        // Delete the second.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        ShadowActivity.IntentForResult delete = next(alarms);
        AlarmSettingActivity setting = Robolectric.buildActivity(AlarmSettingActivity.class, delete.intent).setup().get();
        click(setting, R.id.btn_delete);
        shadowOf(alarms).receiveResult(delete.intent, android.app.Activity.RESULT_OK, shadowOf(setting).getResultIntent());
        phone.settle();
        assertArrayEquals(new byte[]{8, 15, 0x10, 6, 0, 0, 0, 0, 0}, phone.band.alarms);
        ArrayList<AlarmItem> stored = new DBManager(phone.app).getAlarmList();
        assertEquals(2, stored.size());
        assertEquals(8, stored.get(0).hour);
    }

    @Test
    public void theBandsAlarmReportReplacesTheList() {
        startBonded();
        AlarmListActivity alarms = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        phone.settle();
        phone.band.alarms = new byte[]{6, 30, 0x1F, 0, 0, 0, 0, 0, 0};
        // A frame too short for a header is passed over.
        phone.app.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE).putExtra(BluetoothLeService.EXTRA_DATA, new byte[]{2, 16, 4}));
        phone.band.reportAlarms();
        phone.settle();

        ListView list = alarms.findViewById(R.id.lv_alarm);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("06:30", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_time)).getText());
    }

    @Test
    public void threeAlarmSlotsAreSentAtMost() {
        startBonded();
        ArrayList<AlarmItem> list = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            AlarmItem item = new AlarmItem();
            item.hour = (byte) i;
            item.repeat = (byte) (1 << i);
            list.add(item);
        }
        BleUtils.setAlarm(list);
        phone.settle();
        assertArrayEquals(new byte[]{1, 0, 2, 2, 0, 4, 3, 0, 8}, phone.band.alarms);
    }
}
