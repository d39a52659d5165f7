/*
 * Settings screen for the band. It shows whether a band is bound and connected, and it opens
 * sub-screens for theme, user info, sport target, finding the band, firmware upgrade, help and
 * about. It also sends bright-screen, power-off and unbind commands through BleUtils. The
 * Bluetooth service and its callbacks (onBindService, onConnectChange, response) come from
 * BleBaseAppCompatActivity. onResume, onBindService and onConnectChange each end in updateView,
 * which enables the two switches only while connected and loads their saved states from SPUtils.
 * onResume also asks FirmwareUpgradeManager whether newer firmware exists and marks the upgrade
 * item with a red dot to match.
 */
package com.gallazo.band.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallazo.band.R;
import com.gallazo.band.dfu.DfuActivity;
import com.gallazo.band.upgrade.BaseUpgradeManager;
import com.gallazo.band.upgrade.FirmwareUpgradeManager;
import com.gallazo.band.utils.AppUtils;
import com.gallazo.band.utils.BleUtils;
import com.gallazo.band.utils.SPUtils;
import com.gallazo.band.view.SettingItemView;
import com.kyleduo.switchbutton.SwitchButton;

public class MyselfActivity extends BleBaseAppCompatActivity implements View.OnClickListener,
        SettingItemView.OnClickListener {
    private static final String TAG = "MyselfActivity";

    private SettingItemView mThemeItem = null;  // 主题相关.
    private SettingItemView mUserInfoItem = null;   // 个人信息.
    private SettingItemView mSportTargetItem = null;    // 设置运动目标.
    private SettingItemView mFindWatchItem = null;  // 查找手环.
    private SettingItemView mBrightScreenItem = null; // 亮屏.
    private SettingItemView mPowerOffItem = null; // 关机.
    private SettingItemView mUnbindItem = null;  // 解绑设备.
    private SettingItemView mFirmwareUpgradeItem = null; // 固件升级.
    private SettingItemView mHelperItem = null; // 帮助.
    private SettingItemView mAboutItem = null;  // 关于.

    private RelativeLayout mAddWatchLayout = null;  // 添加设备
    /**
     * These two views swap with the bind state: the icon shows when a band is bound and the text
     * shows when none is. onCreate, onActivityResult and unbind each set the pair.
     */
    private ImageView mAddWatchIv = null;
    private TextView mAddWatchTv = null;
    private TextView mConnectStatusTv = null;

    private FirmwareUpgradeManager mUpgradeManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myself);

        mAddWatchIv = (ImageView) findViewById(R.id.iv_add_watch);
        mAddWatchTv = (TextView) findViewById(R.id.tv_add_watch);
        // The initial bind state is taken from AppUtils once here; after that, onActivityResult
        // and unbind update it directly.
        if (AppUtils.isBond()) {
            mAddWatchIv.setVisibility(View.VISIBLE);
            mAddWatchTv.setVisibility(View.GONE);
        } else {
            mAddWatchIv.setVisibility(View.GONE);
            mAddWatchTv.setVisibility(View.VISIBLE);
        }

        mConnectStatusTv = (TextView) findViewById(R.id.tv_connect_status);

        mThemeItem = (SettingItemView) findViewById(R.id.item_theme);
        mUserInfoItem = (SettingItemView) findViewById(R.id.item_userinfo);
        mSportTargetItem = (SettingItemView) findViewById(R.id.item_sport_target);
        mFindWatchItem = (SettingItemView) findViewById(R.id.item_find_watch);
        mBrightScreenItem = (SettingItemView) findViewById(R.id.item_bright_screen);
        mPowerOffItem = (SettingItemView) findViewById(R.id.item_power_off);
        mUnbindItem = (SettingItemView) findViewById(R.id.item_unbind);
        mFirmwareUpgradeItem = (SettingItemView) findViewById(R.id.item_firmware_upgrade);
        mHelperItem = (SettingItemView) findViewById(R.id.item_helper);
        mAboutItem = (SettingItemView) findViewById(R.id.item_about);

        mThemeItem.setOnClickListener(this);
        mUserInfoItem.setOnClickListener(this);
        mSportTargetItem.setOnClickListener(this);
        mFindWatchItem.setOnClickListener(this);
        mBrightScreenItem.setOnClickListener(this);
        mPowerOffItem.setOnClickListener(this);
        mUnbindItem.setOnClickListener(this);
        mFirmwareUpgradeItem.setOnClickListener(this);
        mHelperItem.setOnClickListener(this);
        mAboutItem.setOnClickListener(this);

        mAddWatchLayout = (RelativeLayout) findViewById(R.id.layout_add_watch);

        mAddWatchLayout.setOnClickListener(this);

        // Taps on these two switches go to the two-argument onClick, separately from taps on the
        // item rows, which go to onClick(View).
        mBrightScreenItem.setSwitchButtonOnClickListener(this);
        mPowerOffItem.setSwitchButtonOnClickListener(this);

        mUpgradeManager = new FirmwareUpgradeManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the red dot is refreshed each time the screen returns and
        // cleared when no newer version is found.
        mUpgradeManager.check(new BaseUpgradeManager.OnFoundNewVersionInterface() {
            @Override
            public void onFoundNewVersion(String firmwareUrl, String firmwareName, String firmwareVersion) {
                mFirmwareUpgradeItem.showRed(true);
            }

            @Override
            public void onNotFoundNewVersion() {
                mFirmwareUpgradeItem.showRed(false);
            }
        });

        // The service can still be unbound on the first resume. In that case the switches are
        // disabled, and onBindService calls updateView again once the service arrives.
        updateView(mBluetoothLeService != null && mBluetoothLeService.isConnected());
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick");
        switch (v.getId()) {
            case R.id.layout_add_watch:
                // Request code 0 matches the check in onActivityResult. If a band is already
                // bound, the user gets a notice instead of a second scan.
                if (!AppUtils.isBond()) {
                    startActivityForResult(new Intent(this, DeviceScanActivity.class), 0);
                } else {
                    showDialogRepeatBind();
                }
                break;
            case R.id.item_theme:
                startActivity(new Intent(this, ThemeActivity.class));
                break;
            case R.id.item_userinfo:
                startActivity(new Intent(this, SexSettingActivity.class));
                break;
            case R.id.item_sport_target:
                startActivity(new Intent(this, SetSportTargetActivity.class));
                break;
            case R.id.item_find_watch:
                startActivity(new Intent(this, FindWatchActivity.class));
                break;
            case R.id.item_power_off:
                showDialogPowerOff();
                break;
            case R.id.item_firmware_upgrade:
                startActivity(new Intent(this, DfuActivity.class));
                break;
            case R.id.item_helper:
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                // The help page follows the device language: "zh" and "de" have their own pages,
                // and every other language falls back to the English file.
                if ("zh".equals(AppUtils.getLanguage())) {
                    intent.putExtra("url", "file:///android_asset/help/help.html");
                } else if ("de".equals(AppUtils.getLanguage())) {
                    intent.putExtra("url", "file:///android_asset/help/help-de.html");
                } else {
                    intent.putExtra("url", "file:///android_asset/help/help-en.html");
                }
                intent.putExtra("title", getString(R.string.more_item_help));
                startActivity(intent);
                break;
            case R.id.item_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.item_unbind:
                showDialogUnbind();
                break;
        }
    }

    @Override
    public void onClick(View itemView, View switchView) {
        // The switch state is read after the tap. It is sent to the band and saved under "bright",
        // and updateView reads that key back. The power-off switch asks first, as its item does.
        boolean isChecked = ((SwitchButton) switchView).isChecked();
        switch (itemView.getId()) {
            case R.id.item_bright_screen:
                BleUtils.setBright(isChecked);
                SPUtils.Instance(this).saveData(SPUtils.KEY_BRIGHT, isChecked);
                break;
            case R.id.item_power_off:
                showDialogPowerOff();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the scan screen (request 0) switches the add-watch area to
        // its bound look. A cancelled scan leaves it unchanged.
        if (0 == requestCode && resultCode == RESULT_OK) {
            mAddWatchIv.setVisibility(View.VISIBLE);
            mAddWatchTv.setVisibility(View.GONE);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onBindService() {
        super.onBindService();
        // By this callback the service is bound, so it is used without the null check that
        // onResume needs.
        updateView(mBluetoothLeService.isConnected());
    }

    private void updateView(boolean isConnected) {
        // Both switches follow the connection, so no bright-screen or power-off command can be
        // toggled without a link.
        mBrightScreenItem.setSwitchButtonEnable(isConnected);
        mPowerOffItem.setSwitchButtonEnable(isConnected);

        if (isConnected) {
            mConnectStatusTv.setText(R.string.device_connected);
            // Saved switch states are applied only while connected. When disconnected, the
            // switches keep whatever they last showed and are just disabled.
            mBrightScreenItem.setSwitch(SPUtils.Instance(this).getData(SPUtils.KEY_BRIGHT, false));
            mPowerOffItem.setSwitch(SPUtils.Instance(this).getData(SPUtils.KEY_POWER_OFF, false));
        } else {
            mConnectStatusTv.setText(R.string.device_disconnect);
        }

        // With no saved target the default 8000 is used, so the subtext reads "8000" followed by
        // the step label.
        mSportTargetItem.setSubText(SPUtils.Instance(this).getData(SPUtils.KEY_SPORT_TARGET, 8000) + getString(R.string.sport_step));
    }

    private void unbind() {
        // Does nothing when no band is bound, so a repeated confirm cannot send a second unbind
        // command.
        if (AppUtils.isBond()) {
            BleUtils.unbind();
            // Disconnecting, clearing the bond flag and updating the views wait 1000 ms after
            // BleUtils.unbind() instead of following it at once. The Handler is created on the
            // thread handling the dialog click, so the runnable runs there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The service is checked again inside the delayed runnable, since it may be
                    // null by the time it runs.
                    if (null != mBluetoothLeService) {
                        mBluetoothLeService.disconnect();
                    }
                    // Clearing the bond flag is what lets the next tap on the add-watch area start
                    // a scan instead of showing the repeat-bind notice.
                    AppUtils.setBond(getApplicationContext(), false);
                    mAddWatchIv.setVisibility(View.GONE);
                    mAddWatchTv.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), R.string.unbind_success_tips, Toast.LENGTH_SHORT).show();
                }
            }, 1000);
        }
    }

    @Override
    public void onConnectChange(boolean isConnected) {
        super.onConnectChange(isConnected);

        updateView(isConnected);
    }

    @Override
    public void response(byte cmd, byte key, final byte[] data) {
        super.response(cmd, key, data);
    }

    private void showDialogRepeatBind() {
        // Informational only: OK dismisses the dialog and the existing bond is kept.
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(R.string.more_repeat_bind_msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void showDialogUnbind() {
        // The bond is removed only through the Unbind button; Cancel and the non-cancelable
        // setting leave the bond untouched.
        new AlertDialog.Builder(this)
                .setTitle(R.string.unbind_dialog_title)
                .setMessage(R.string.unbind_dialog_msg)
                .setPositiveButton(R.string.unbind, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unbind();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void showDialogPowerOff() {
        // Shared by the power-off row and its switch. Confirming sends the command and leaves the
        // switch as it is.
        new AlertDialog.Builder(this)
                .setTitle(R.string.more_item_device_poweroff)
                .setMessage(R.string.power_off_dialog_msg)
                .setPositiveButton(R.string.power_off, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BleUtils.setPowerOff();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The band stays on: its switch goes back to off.
                        mPowerOffItem.setSwitch(false);
                    }
                })
                .setCancelable(false)
                .show();
    }
}
