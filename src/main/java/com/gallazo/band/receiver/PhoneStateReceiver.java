package com.gallazo.band.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.gallazo.band.utils.BleUtils;
import com.gallazo.band.utils.SPUtils;

/**
 * Forwards incoming calls, SMS and notifications from listed apps to the band as reminders, each
 * gated by its own preference switch.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    private static final String TAG = "PhoneStateReceiver";

    private static final String PACKAGE_QQ = "com.tencent.mobileqq"; //QQ
    private static final String PACKAGE_EMAIL = "com.android.email"; //Email
    private static final String PACKAGE_WEICHAT = "com.tencent.mm"; //WeChat
    private static final String PACKAGE_FACEBOOK = "com.facebook.katana"; //Facebook
    private static final String PACKAGE_WHATSAPP = "com.whatsapp"; //Whatsapp
    private static final String PACKAGE_LINE = "jp.naver.line.android"; //LINE
    private static final String PACKAGE_EMAILMASTER = "com.netease.mail"; //电子邮箱
    private static final String PACKAGE_TWITTER = "com.twitter.android"; //推特

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "onReceive, [Broadcast]: " + action);

        if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            // The number can be null when the extra is absent; it is passed on unchanged.
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only the ringing state sends a call reminder; off-hook and idle changes are ignored.
            int state = tm.getCallState();
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                // Every remind_ switch defaults to true, so a reminder stays on until the user
                // turns it off.
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_CALL, true))
                    BleUtils.remindCall(context, number);
            }
        } else if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
            if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_SMS, true))
                BleUtils.remind((byte) 4);
        } else if (action.equals("com.gallazo.band.action.NOTIFICATION_POSTED")) {
            String pkg = intent.getExtras().getString("package_name");
            Log.i(TAG, "onReceive, ACTION_NOTIFICATION_POSTED package: " + pkg);
            // Each app has its own byte code, 2 to 10, with SMS taking 4; packages not listed here
            // send nothing.
            if (pkg.equals(PACKAGE_QQ)) {
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_QQ, true))
                    BleUtils.remind((byte) 2);
            } else if (pkg.equals(PACKAGE_WEICHAT)) {
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_WEICHAT, true))
                    BleUtils.remind((byte) 3);
            } else if (pkg.equals(PACKAGE_EMAIL)) {
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_EMAIL, true))
                    BleUtils.remind((byte) 5);
            } else if (pkg.equals(PACKAGE_FACEBOOK)) {
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_FACEBOOK, true))
                    BleUtils.remind((byte) 6);
            } else if (pkg.equals(PACKAGE_WHATSAPP)) {
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_WHATSAPP, true))
                    BleUtils.remind((byte) 7);
            } else if (pkg.equals(PACKAGE_LINE)) {
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_LINE, true))
                    BleUtils.remind((byte) 8);
            }else if (pkg.equals(PACKAGE_EMAILMASTER)) {
                // The two mail apps have separate switches and codes, so one can be muted alone.
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_EMAILMASTER, true))
                      BleUtils.remind((byte) 9);
            }else if (pkg.equals(PACKAGE_TWITTER)) {
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_TWITTER, true))
                    BleUtils.remind((byte) 10);
            }
        }
    }
}
