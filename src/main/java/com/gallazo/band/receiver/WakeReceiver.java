/*
 * Starts BluetoothLeService when it gets the gray-wake broadcast and ignores every other action.
 */
package com.gallazo.band.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gallazo.band.service.BluetoothLeService;

public class WakeReceiver extends BroadcastReceiver {
    private static final String TAG = "WakeReceiver";
    /**
     * A sender must use exactly this string, because onReceive compares it with equals.
     */
    public static final String GRAY_WAKE_ACTION = "com.gallazo.band.ACTION_GRAY_WAKE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The constant is on the left, so an intent with no action gives false instead of
        // throwing.
        if(GRAY_WAKE_ACTION.equals(action)){
            Log.i(TAG, "wake !! wake !! ");
            Intent i = new Intent(context, BluetoothLeService.class);
            context.startService(i);
        }
    }
}
