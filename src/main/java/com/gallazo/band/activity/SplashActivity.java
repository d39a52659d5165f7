/*
 * Shows a splash layout and, on devices that report Bluetooth LE, starts BluetoothLeService and
 * disables and then re-enables the NotifyService component. It then posts a delayed task that
 * opens MainActivity and finishes itself. Without BLE it shows a dialog that cannot be cancelled,
 * and its OK button finishes the activity. On Lollipop and later the window is drawn edge to edge
 * behind transparent system bars.
 */
package com.gallazo.band.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.gallazo.band.R;
import com.gallazo.band.service.BluetoothLeService;
import com.gallazo.band.service.NotifyService;

public class SplashActivity extends BaseAppCompatActivity {

    private final static String TAG = "SplashActivity";

    private Handler mHandler = new Handler();

    /**
     * postDelayed takes milliseconds, so 1 means MainActivity opens almost at once, after the
     * current main-thread work finishes.
     */
    private static final int SPLASH_DISPLAY_LENGTH = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must be called before setContentView, which is why all window setup comes
        // first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // These layout flags let the content extend under the status and navigation bars,
            // which the transparent colours below then reveal.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // This flag is what lets the window paint its own bar colours, so setStatusBarColor
            // and setNavigationBarColor take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_splash);

        if (isSupportBle()) {
            // A started service runs independently of this activity, which finishes right after
            // MainActivity is launched.
            Intent intent = new Intent(this, BluetoothLeService.class);// 启动服务
            startService(intent);
        } else {
            showDialogNotSupportBle();
            // The dialog's OK is the only way out, so MainActivity is not opened behind it.
            return;
        }

        toggleNotificationListenerService();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                go();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    /**
     * finish removes the splash from the back stack, so Back from MainActivity does not return
     * here.
     */
    private void go() {
        Log.i(TAG, "go...");
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 是否支持ble
     */
    private boolean isSupportBle() {
        // Checks only the system feature flag; it does not tell whether Bluetooth is switched on.
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 显示当前设备不支持BlE对话框
     */
    private void showDialogNotSupportBle() {
        new AlertDialog
                .Builder(this)
                .setTitle("")
                .setMessage(R.string.not_support_ble)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 先禁用再启用通知监听服务
     */
    private void toggleNotificationListenerService() {
        /*设置状态  PackageManager.COMPONENT_ENABLED_STATE_ENABLED 为可用
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED 为不可用*/
        PackageManager pm = getPackageManager();
        // The component is disabled and then immediately enabled again. DONT_KILL_APP keeps the
        // app process running while its component state changes.
        pm.setComponentEnabledSetting(new ComponentName(this, NotifyService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);  //不可用
        pm.setComponentEnabledSetting(new ComponentName(this, NotifyService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);  //可用
    }
}
