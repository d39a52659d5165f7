/*
 * Hosts the app's three tabs (sport, reminders, self) as embedded activities inside a TabHost,
 * with a row of radio buttons acting as the tab bar. onCreate applies the saved theme and builds
 * the tabs. It then checks whether this package is an enabled notification listener and shows a
 * blocking dialog if not. Last, it asks PermissionGen for the Bluetooth, location, storage, phone,
 * SMS, contacts and call-log runtime permissions. onCheckedChanged keeps the buttons and the
 * TabHost in step by unchecking all three buttons, then re-checking the tapped one and selecting
 * its tab. A static reference to the live instance is kept for getInstant.
 */
package com.gallazo.band.activity;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.gallazo.band.R;
import com.gallazo.band.utils.SPUtils;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

public class MainActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "MainActivity";

    private static final int DESCRIPTION_DIALOG = 1;

    /**
     * Set in onCreate and never reset to null in this class; other code reaches it only through
     * getInstant.
     */
    private static MainActivity mInstance;
    private TextView mIntroTv;
    private TextView mVersionTv;

    // 定义TabHost对象
    private TabHost mHost;

    /**
     * The three buttons are grouped by hand rather than by a RadioGroup: onCheckedChanged unchecks
     * them all before checking one.
     */
    private RadioButton mSportRdoBtn, mRemindRdoBtn, mMySelfRdoBtn;

    private String[] permissions = new String[]{
            "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE"
    };

    private Handler mHandler = null;

    /**
     * 构建TabSpec
     *
     * @param tag       标签
     * @param resLabel  标签内容
     * @param resIcon   图标
     * @param intentObj Intent
     * @return TabSpec
     */
    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent intentObj) {
        // The tag is the key that onCheckedChanged later passes to setCurrentTabByTag, so the
        // strings must match exactly. The intent becomes the tab's content and is started as an
        // embedded activity when the tab is shown.
        final TabHost.TabSpec tabSpec = mHost.newTabSpec(tag);
        tabSpec.setIndicator(getString(resLabel),
                getResources().getDrawable(resIcon)).setContent(intentObj);
        return tabSpec;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing value defaults to light, and any other code falls back to light. The theme is
        // set before setContentView so the layout inflates with it.
        int theme = SPUtils.Instance(this).getData(SPUtils.KEY_THEME, SPUtils.THEME_TYPE_LIGHT);
        if (SPUtils.THEME_TYPE_LIGHT == theme) {
            setTheme(R.style.AppThemeLight);
        } else if (SPUtils.THEME_TYPE_NIGHT == theme) {
            setTheme(R.style.AppThemeNight);
        } else if (SPUtils.THEME_TYPE_PINK == theme) {
            setTheme(R.style.AppThemePink);
        } else if (SPUtils.THEME_TYPE_GOLD == theme) {
            setTheme(R.style.AppThemeGold);
        } else {
            setTheme(R.style.AppThemeLight);
        }
        setContentView(R.layout.activity_main);
        // Assigned only after the layout is set, so getInstant keeps throwing until this point of
        // the first onCreate.
        mInstance = this;

        mHandler = new Handler(getMainLooper());

        initView();

        // The listener check runs only here at creation; onResume does not repeat it, so coming
        // back from the settings screen triggers no new check.
        if (!isNotificationListenerEnabled()) {
            showDialogTipUserRequestPermission();
        }

        // Request code 100 ties this call to doSomething and doFailSomething below. PermissionGen
        // calls the method annotated with that code once onRequestPermissionsResult passes it the
        // system's answer.
        PermissionGen.needPermission(MainActivity.this, 100,
                new String[]{"android.permission.BLUETOOTH",
                        "android.permission.BLUETOOTH_ADMIN",
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_PHONE_STATE",
                        "android.permission.RECEIVE_SMS",
                        "android.permission.READ_SMS",
                        "android.permission.READ_CONTACTS",
                        "android.permission.READ_CALL_LOG",
                        "android.permission.READ_PHONE_NUMBERS",
                });
    }

    /**
     * Reads the system's list of enabled notification listeners and returns true as soon as one
     * entry belongs to this package. It returns false when the setting is empty or missing, or
     * when no entry matches.
     */
    private boolean isNotificationListenerEnabled() {
        String pkgName = getPackageName();
        String flat = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            // Entries are flattened component names joined by colons. For example, "a.b/.S:c.d/.T"
            // splits into two names. Only the package part is compared, so any listener service of
            // this package counts.
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                // An entry that cannot be parsed gives null and is skipped, so it does not end the
                // search.
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Throws instead of returning null, so a call made before onCreate fails at once rather than
     * later at the first use.
     */
    public static MainActivity getInstant() {
        if (null == mInstance) {
            throw new RuntimeException("MainActivity not instantiated yet");
        }
        return mInstance;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    /**
     * 初始化组件
     */
    private void initView() {
        // 通过布局XML文件实例化view
        mSportRdoBtn = (RadioButton) findViewById(R.id.main_tab_sport);
        mSportRdoBtn.setOnCheckedChangeListener(this);
        mRemindRdoBtn = (RadioButton) findViewById(R.id.main_tab_remind);
        mRemindRdoBtn.setOnCheckedChangeListener(this);
        mMySelfRdoBtn = (RadioButton) findViewById(R.id.main_tab_myself);
        mMySelfRdoBtn.setOnCheckedChangeListener(this);

        mHost = getTabHost();

        // Tabs are indexed in the order of these addTab calls, and each tag here is the one used
        // by onCheckedChanged.
        mHost.addTab(buildTabSpec("tab_sport", R.string.main_tab_sport, R.drawable.sel_tab_sport, new Intent(this, SportActivity.class)));
        mHost.addTab(buildTabSpec("tab_remind", R.string.main_tab_remind, R.drawable.sel_tab_remind, new Intent(this, RemindActivity.class)));
        mHost.addTab(buildTabSpec("tab_myself", R.string.main_tab_myself, R.drawable.sel_tab_myself, new Intent(this, MyselfActivity.class)));

        mHost.setCurrentTabByTag("tab_device");
        // Checking the sport button fires onCheckedChanged, which is what selects the tab_sport
        // tab on start.
        mSportRdoBtn.setChecked(true);
    }

    /**
     * Each button that was on fires the listener with isChecked false, and onCheckedChanged
     * ignores those calls.
     */
    private void setRadioButtonCheckedToFalse() {
        mSportRdoBtn.setChecked(false);
        mRemindRdoBtn.setChecked(false);
        mMySelfRdoBtn.setChecked(false);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // This clears every button, including the tapped one, so each case below checks its
            // own button again. An id that is not in the switch leaves all three unchecked.
            setRadioButtonCheckedToFalse();
            switch (buttonView.getId()) {
                case R.id.main_tab_myself:
                    mHost.setCurrentTabByTag("tab_myself");
                    mMySelfRdoBtn.setChecked(true);
                    break;
                case R.id.main_tab_remind:
                    mHost.setCurrentTabByTag("tab_remind");
                    mRemindRdoBtn.setChecked(true);
                    break;
                case R.id.main_tab_sport:
                    mHost.setCurrentTabByTag("tab_sport");
                    mSportRdoBtn.setChecked(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Because the dialog is not cancelable, the user must either open the system
     * notification-listener settings or close this activity with Cancel.
     */
    private void showDialogTipUserRequestPermission() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.notify_permission_invalid)
                .setMessage(R.string.notify_permission_invalid_msg)
                .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding here is what lets PermissionGen find the annotated method for requestCode
        // 100. Without it neither doSomething nor doFailSomething would run.
        PermissionGen.onRequestPermissionsResult(MainActivity.this, requestCode, permissions, grantResults);
    }

    @PermissionSuccess(requestCode = 100)
    public void doSomething() {
        Log.i(TAG, "permission is granted");
    }

    @PermissionFail(requestCode = 100)
    public void doFailSomething() {
        Log.i(TAG, "permission is not granted");
    }
}
