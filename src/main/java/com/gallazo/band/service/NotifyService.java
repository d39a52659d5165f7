/*
 * Listens for status bar notifications and, for each one posted, logs it and sends a broadcast
 * with action ACTION_NOTIFICATION_POSTED. The broadcast carries the posting app's package name
 * under "package_name". Removed notifications are ignored.
 */
package com.gallazo.band.service;

import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class NotifyService extends NotificationListenerService {
    private static final String TAG = "NotifyService";

    public static final String ACTION_NOTIFICATION_POSTED = "com.gallazo.band.action.NOTIFICATION_POSTED";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        sendBroadcast(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    private void sendBroadcast(StatusBarNotification sbn) {
        String pkgName = sbn.getPackageName();

        Log.i(TAG, "onNotificationPosted, "
                + "ID: " + sbn.getId() + "\t"
                + sbn.getNotification().tickerText + "\t"
                + sbn.getPackageName());

        Intent intent = new Intent();
        // Limits delivery to receivers inside this app's own package.
        intent.setPackage(getPackageName());
        intent.setAction(ACTION_NOTIFICATION_POSTED);
        Bundle bundle = new Bundle();
        bundle.putString("package_name", pkgName);

        intent.putExtras(bundle);
        sendBroadcast(intent);    //发送广播
    }

}
