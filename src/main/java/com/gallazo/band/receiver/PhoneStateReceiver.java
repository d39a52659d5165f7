/*
 * Turns phone events into reminders sent through BleUtils: a ringing call, an arriving SMS, or a
 * posted-notification broadcast naming a known package. Each reminder goes out only when its own
 * SPUtils switch reads true, and SPUtils is called with true as the second argument. A call passes
 * the caller number to BleUtils.remindCall, while SMS and app notifications send a fixed event
 * code through BleUtils.remind. No state is kept between broadcasts, so every onReceive reads the
 * settings again.
 */
package com.gallazo.band.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.gallazo.band.service.NotifyService;
import com.gallazo.band.utils.BleUtils;
import com.gallazo.band.utils.SPUtils;

public class PhoneStateReceiver extends BroadcastReceiver {
    private static final String TAG = "PhoneStateReceiver";

    /**
     * Matched exactly, by equals, against the package_name extra of a posted-notification
     * broadcast.
     */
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
            // Android can leave this extra out, so number may be null when it is passed to
            // remindCall.
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // The state is read from TelephonyManager at the moment of the broadcast, not from the
            // intent's state extra.
            int state = tm.getCallState();
            // Only the ringing state sends a reminder, so answering or hanging up sends nothing.
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_CALL, true))
                    BleUtils.remindCall(context, number);
            }
        } else if (action.equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            // An SMS sends just an event code, with neither the sender nor the text.
            if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_SMS, true))
                BleUtils.remind(BleUtils.KEY_REMIND_EVENT_SMS);
        } else if (action.equals(NotifyService.ACTION_NOTIFICATION_POSTED)) {
            // This extra is read from the NotifyService.ACTION_NOTIFICATION_POSTED broadcast and
            // logged before matching.
            String pkg = intent.getExtras().getString("package_name");
            Log.i(TAG, "onReceive, ACTION_NOTIFICATION_POSTED package: " + pkg);
            // Each app has its own event code; packages not listed here send nothing.
            if (pkg.equals(PACKAGE_QQ)) {
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_QQ, true))
                    BleUtils.remind(BleUtils.KEY_REMIND_EVENT_QQ);
            } else if (pkg.equals(PACKAGE_WEICHAT)) {
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_WEICHAT, true))
                    BleUtils.remind(BleUtils.KEY_REMIND_EVENT_WEICHAT);
            } else if (pkg.equals(PACKAGE_EMAIL)) {
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_EMAIL, true))
                    BleUtils.remind(BleUtils.KEY_REMIND_EVENT_EMAIL);
            } else if (pkg.equals(PACKAGE_FACEBOOK)) {
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_FACEBOOK, true))
                    BleUtils.remind(BleUtils.KEY_REMIND_EVENT_FACEBOOK);
            } else if (pkg.equals(PACKAGE_WHATSAPP)) {
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_WHATSAPP, true))
                    BleUtils.remind(BleUtils.KEY_REMIND_EVENT_WHATSAPP);
            } else if (pkg.equals(PACKAGE_LINE)) {
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_LINE, true))
                    BleUtils.remind(BleUtils.KEY_REMIND_EVENT_LINE);
            }else if (pkg.equals(PACKAGE_EMAILMASTER)) {
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_EMAILMASTER, true))
                      BleUtils.remind(BleUtils.KEY_REMIND_EVENT_EMAIL_MASTER);
            }else if (pkg.equals(PACKAGE_TWITTER)) {
                if (SPUtils.Instance(context).getData(SPUtils.KEY_REMIND_TWITTER, true))
                    BleUtils.remind(BleUtils.KEY_REMIND_EVENT_TWITTER);
            }
        }
    }
}
