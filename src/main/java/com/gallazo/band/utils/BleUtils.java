/*
 * Builds command packets for the wristband and hands them to the shared message queue. Each
 * request method packs a command byte, a key byte and an optional payload into WriteData, wraps it
 * as a write MsgItem and posts it to MsgQueue, so requests enter that queue in call order. Key
 * values only have meaning within their command, which is why the same byte, such as 0x01, appears
 * under several commands. bind and login identify the phone with a 10-byte uid from genUid, which
 * is derived once from the Wi-Fi MAC and kept in SPUtils.
 */
package com.gallazo.band.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.gallazo.band.data.AlarmItem;
import com.gallazo.band.service.MsgItem;
import com.gallazo.band.service.MsgQueue;
import com.gallazo.band.service.WriteData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

public class BleUtils {
    private static final String TAG = "BleUtils";

    public static final String DEVICE_NAME = "Daily";

    /**
     * Command ids go in the first byte of each WriteData; the key constants below select an
     * operation within one command.
     */
    public final static byte CMD_UPGRADE = 0x01;
    public final static byte CMD_SETTING = 0x02;
    public final static byte CMD_BIND = 0x03;
    public final static byte CMD_REMIND = 0x04;
    public final static byte CMD_SPORT_DATA = 0x05;
    public final static byte CMD_FACTORY = 0x06;
    public final static byte CMD_CONTROL = 0x07;
    public final static byte CMD_DUMP_STACK = 0x08;
    public final static byte CMD_TEST_FLASH = 0x09;
    /**
     * 0xD8 does not fit a signed byte, so the cast stores it as a negative value with the same bit
     * pattern; KEY_POWER_OFF at 0x88 works the same way.
     */
    public final static byte CMD_POWER_OFF = (byte)0xD8;
    public final static byte CMD_LOG = 0x10;
    public final static byte CMD_GET_MAC = 0x11;

    public final static byte KEY_FACTORY_ECHO_REQ = 0x01;

    /**
     * Keys used with CMD_BIND: the bind and login requests each carry the uid, and the resp values
     * are the band's replies.
     */
    public final static byte KEY_BIND_RESP = 0x02;
    public final static byte KEY_UNBIND = 0x05;
    public final static byte KEY_BIND_REQ = 0x11;
    public final static byte KEY_LOGIN_RESP = 0x04;
    public final static byte KEY_LOGIN_REQ = 0x13;

    /**
     * Keys used with CMD_SPORT_DATA; sport and sleep records are requested separately.
     */
    public final static byte KEY_SPORT_REQ = 0x01;
    public final static byte KEY_SPORT_RESP = 0x02;
    public final static byte KEY_SLEEP_RESP = 0x03;
    public final static byte KEY_SLEEP_REQ = 0x04;
    public final static byte KEY_SLEEP_SET = 0x05;

    public final static byte KEY_UPGRADE_REQ = 0x01;
    public final static byte KEY_UPGRADE_RESP = 0x02;

    /**
     * Event types placed in the first payload byte of a KEY_REMIND_TRIGGER request, as remind and
     * remindCall do.
     */
    public final static byte KEY_REMIND_EVENT_CALL = 0x01;
    public final static byte KEY_REMIND_EVENT_QQ = 0x02;
    public final static byte KEY_REMIND_EVENT_WEICHAT = 0x03;
    public final static byte KEY_REMIND_EVENT_SMS = 0x04;
    public final static byte KEY_REMIND_EVENT_EMAIL = 0x05;
    public static final byte KEY_REMIND_EVENT_FACEBOOK = 0x06;
    public static final byte KEY_REMIND_EVENT_WHATSAPP = 0x07;
    public static final byte KEY_REMIND_EVENT_LINE = 0x08;
    public static final byte KEY_REMIND_EVENT_EMAIL_MASTER = 0x09;
    public static final byte KEY_REMIND_EVENT_TWITTER = 0x0A;

    /**
     * Keys used with CMD_REMIND. FIND_WATCH shares 0x04 with the SMS event type, but it sits in
     * the key byte rather than the payload.
     */
    public final static byte KEY_REMIND_FIND_WATCH = 0x04;
    public final static byte KEY_REMIND_FIND_PHONE = 0x05;
    public final static byte KEY_REMIND_SET = 0x06;
    public final static byte KEY_REMIND_TRIGGER = 0x07;

    public final static byte KEY_SETTING_TIME = 0x01;
    public final static byte KEY_SETTING_ALARM = 0x02;
    public final static byte KEY_SETTING_ALARM_LIST_REQ = 0x03;
    public final static byte KEY_SETTING_ALARM_LIST_RESP = 0x04;
    public final static byte KEY_SETTING_TARGET = 0x05;
    public final static byte KEY_SETTING_PROFILE = 0x10;
    public final static byte KEY_SETTING_BRIGHT = 0x22;
    public final static byte KEY_SETTING_POWER_OFF_RESP = 0x28;
    public final static byte KEY_SETTING_LOSE = 0x20;
    public final static byte KEY_SETTING_OUTSIT = 0x21;
    public final static byte KEY_SETTING_SYSTEM = 0x23;
    public final static byte KEY_SETTING_CALL_LIST = 0x24;
    public final static byte KEY_SETTING_CALL = 0x25;
    public static final byte KEY_SETTING_MAC_REQ = 0x26;
    public static final byte KEY_SETTING_MAC_RESP = 0x27;

    /**
     * Caps how many alarms setAlarm packs; its 9-byte payload holds this many three-byte slots.
     */
    public final static int ALARM_LIST_MAX = 3;

    public final static byte KEY_POWER_OFF = (byte)0x88;

    /**
     * Cached uid text, loaded from or saved to the KEY_UID preference so the same value is reused
     * across restarts.
     */
    public static String sUid = "";

    /**
     * Always returns ten bytes: the first ten bytes at most of the uid text in the default
     * charset, with any remaining bytes left zero. The uid comes from the cache, then the
     * preference, then an MD5 of the Wi-Fi MAC. When the MAC is empty nothing is saved, the array
     * stays zero and the lookup runs again on the next call.
     */
    public static byte[] genUid(Context context) {
        byte[] uid = new byte[10];

        if (TextUtils.isEmpty(sUid)) {
            sUid = SPUtils.Instance(context).getData(SPUtils.KEY_UID, "");
            if (TextUtils.isEmpty(sUid)) {
                String mac = AppUtils.getWifiMacAddr(context);
                if (!TextUtils.isEmpty(mac)) {
                    sUid = MD5.md5ForString(mac);
                    SPUtils.Instance(context).saveData(SPUtils.KEY_UID, sUid);
                }
            }
        }
        Log.i(TAG, "genUid, sUid=" + sUid);

        if (!TextUtils.isEmpty(sUid)) {
            byte src[] = sUid.getBytes();
            int length = uid.length < src.length ? uid.length : src.length;
            for (int i = 0; i < length; i++) {
                uid[i] = src[i];
            }
        }

        return uid;
    }

    public static void bind(Context context) {
        byte[] uid = genUid(context);
        WriteData data = new WriteData(CMD_BIND, KEY_BIND_REQ, uid);
        // Every request goes through the shared MsgQueue as a write event; nothing is written to
        // the device here directly.
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }

    public static void unbind() {
        // Unbinding sends a single zero byte instead of the uid.
        byte[] uid = new byte[1];
        WriteData data = new WriteData(CMD_BIND, KEY_UNBIND, uid);
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }

    /**
     * Login sends the same uid as bind under KEY_LOGIN_REQ, so it depends on genUid returning the
     * stored value.
     */
    public static void login(Context context) {
        byte[] uid = genUid(context);
        WriteData data = new WriteData(CMD_BIND, KEY_LOGIN_REQ, uid);
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }

    /**
     * Sends six bytes of local time: year modulo 100, month, day, hour, minute and second.
     */
    public static void syncTime() {
        byte[] param = new byte[6];

        Calendar calendar = Calendar.getInstance();
        param[0] = (byte) (calendar.get(Calendar.YEAR) % 100 & 0xFF);
        // Calendar months start at 0, so January is sent as 1.
        param[1] = (byte) ((calendar.get(Calendar.MONTH) + 1) & 0xFF);
        param[2] = (byte) (calendar.get(Calendar.DAY_OF_MONTH) & 0xFF);
        param[3] = (byte) (calendar.get(Calendar.HOUR_OF_DAY) & 0xFF);
        param[4] = (byte) (calendar.get(Calendar.MINUTE) & 0xFF);
        param[5] = (byte) (calendar.get(Calendar.SECOND) & 0xFF);

        Log.i(TAG, "syncTime, YEAR=" + param[0] + ", MONTH=" + param[1]
                + ", DAY_OF_MONTH=" + param[2] + ", HOUR_OF_DAY=" + param[3]
                + ", MINUTE=" + param[4] + ", SECOND=" + param[5]);

        WriteData data = new WriteData(CMD_SETTING, KEY_SETTING_TIME, param);
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }

    /**
     * Packs up to ALARM_LIST_MAX alarms as hour, minute and repeat bytes; extra items are dropped
     * and unused slots stay zero. For example, two alarms fill bytes 0 to 5 and leave bytes 6 to 8
     * at 0.
     */
    public static void setAlarm(ArrayList<AlarmItem> list) {
        byte[] param = new byte[9];
        int size = list.size();
        if (size > BleUtils.ALARM_LIST_MAX) {
            size = BleUtils.ALARM_LIST_MAX;
        }
        for (int i = 0; i < size; i++) {
            param[i * 3 + 0] = (byte) (list.get(i).hour);
            param[i * 3 + 1] = (byte) (list.get(i).min);
            param[i * 3 + 2] = (byte) (list.get(i).repeat);
        }

        WriteData data = new WriteData(CMD_SETTING,
                KEY_SETTING_ALARM, param);
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }

    public static void getAlarmList() {
        WriteData data = new WriteData(CMD_SETTING,
                KEY_SETTING_ALARM_LIST_REQ, null);
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }

    public static void findDevice() {
        WriteData data = new WriteData(CMD_REMIND,
                KEY_REMIND_FIND_WATCH, null);
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }

    /**
     * Height and weight are truncated to whole numbers and only their low eight bits are sent, so
     * 175.9 becomes 175 while 300 would become 44.
     */
    public static void setProfile(int sex, float height, float weight) {
        byte[] param = new byte[4];
        param[0] = (byte) (sex & 0xFF);
        // second byte is always sent as a fixed value
        param[1] = 20;
        param[2] = (byte) ((int) height & 0xFF);
        param[3] = (byte) ((int) weight & 0xFF);

        WriteData data = new WriteData(CMD_SETTING,
                KEY_SETTING_PROFILE, param);
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }

    public static void setBright(boolean bright) {
        byte[] param = new byte[1];
        param[0] = (byte) (bright ? 0x01 : 0x00);

        WriteData data = new WriteData(CMD_SETTING,
                KEY_SETTING_BRIGHT, param);
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }

    public static void setPowerOff() {
        WriteData data = new WriteData(CMD_POWER_OFF, KEY_POWER_OFF, null);
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }

    public static void setLoseRemind(boolean remind) {
        byte[] param = new byte[1];
        param[0] = (byte) (remind ? 0x01 : 0x00);

        WriteData data = new WriteData(CMD_SETTING,
                KEY_SETTING_LOSE, param);
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }

    public static void setOutsitRemind(boolean remind) {
        byte[] param = new byte[1];
        // Unlike the other switches, off is sent here as 0x02 rather than 0x00.
        param[0] = (byte) (remind ? 0x01 : 0x02);

        WriteData data = new WriteData(CMD_SETTING,
                KEY_SETTING_OUTSIT, param);
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }

    /**
     * Sends the target as a big-endian 16-bit value: 10000 is 0x2710, giving 0x27 then 0x10. Bits
     * above 16 are dropped.
     */
    public static void setSportTarget(int target) {
        byte[] param = new byte[2];
        param[1] = (byte) (target & 0xFF);
        param[0] = (byte) (target >> 8 & 0xFF);

        WriteData data = new WriteData(CMD_SETTING,
                KEY_SETTING_TARGET, param);
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }

    public static void syncSportData() {
        WriteData data = new WriteData(CMD_SPORT_DATA, KEY_SPORT_REQ, null);
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }

    /**
     * Sleep data is requested under the sport-data command and is told apart only by the key.
     */
    public static void syncSleepData() {
        WriteData data = new WriteData(CMD_SPORT_DATA, KEY_SLEEP_REQ, null);
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }

    /**
     * Triggers a notification on the band with a single event-type byte such as
     * KEY_REMIND_EVENT_SMS.
     */
    public static void remind(byte key) {
        byte[] param = {key};
        WriteData data = new WriteData(CMD_REMIND, KEY_REMIND_TRIGGER, param);
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }

    /**
     * Prefers the contact name in UTF-8 and falls back to the number's default-charset bytes when
     * no name is found or UTF-8 is refused.
     */
    public static void remindCall(Context context, String number) {
        if (!TextUtils.isEmpty(number)) {
            String name = AppUtils.getDisplayNameByNumber(context, number);
            byte[] src;

            if (!TextUtils.isEmpty(name)) {
                try {
                    src = name.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    src = number.getBytes();
                }
            } else {
                src = number.getBytes();
            }

            // The text is cut to 14 bytes, so the payload is at most 15 bytes with the event type
            // first. An 11-digit number with no contact gives a 12-byte payload.
            int length = src.length > 14 ? 14 : src.length;
            byte[] param = new byte[1 + length];
            param[0] = KEY_REMIND_EVENT_CALL;
            System.arraycopy(src, 0, param, 1, length);

            WriteData data = new WriteData(CMD_REMIND, KEY_REMIND_TRIGGER, param);
            MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
            MsgQueue.getInstance().postEvent(item);
        } else {
            Log.w(TAG, "remindCall, phoneNumber is null");
        }
    }

    /**
     * Asks the band to enter firmware upgrade mode; no payload is sent.
     */
    public static void enterUpgradeMode() {
        WriteData data = new WriteData(CMD_UPGRADE, KEY_UPGRADE_REQ, null);
        MsgItem item = new MsgItem(MsgItem.TYPE_WRITE, data);
        MsgQueue.getInstance().postEvent(item);
    }
}
