/*
 * Shows a screen of reminder switches for the band and stores each switch's on/off choice through
 * SPUtils. onCreate finds the thirteen rows. Switch taps on twelve of them go to onClick(View,
 * View), and a plain click on the alarm row goes to onClick(View). updateView runs from onResume,
 * onBindService and onConnectChange, so the switches are enabled only while a connection is
 * reported, and at that point they are refilled from the stored values. Only the lose and outsit
 * reminders are also sent to the device through BleUtils when toggled; the other toggles only
 * write the preference.
 */
package com.gallazo.band.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.gallazo.band.R;
import com.gallazo.band.utils.BleUtils;
import com.gallazo.band.utils.SPUtils;
import com.gallazo.band.view.SettingItemView;
import com.kyleduo.switchbutton.SwitchButton;

public class RemindActivity extends BleBaseAppCompatActivity implements View.OnClickListener,
        SettingItemView.OnClickListener {
    private final static String TAG = RemindActivity.class.getSimpleName();

    /**
     * One row per reminder type, each looked up in onCreate; every row except mAlarmItem has a
     * switch whose state is mirrored in an SPUtils key.
     */
    private SettingItemView mCallItem = null;
    private SettingItemView mQQItem = null;
    private SettingItemView mWeiChatItem = null;
    private SettingItemView mSmsItem = null;
    private SettingItemView mEmailItem = null;
    private SettingItemView mLoseItem = null;
    private SettingItemView mOutsitItem = null;
    private SettingItemView mFacebookItem = null;
    private SettingItemView mWhatsAppItem = null;
    private SettingItemView mLineItem = null;
    private SettingItemView mEmailMasterItem = null;
    private SettingItemView mTwitterItem = null;
    private SettingItemView mAlarmItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.set_remind);
        setSupportActionBar(toolbar);

        mCallItem = (SettingItemView) findViewById(R.id.item_call);
        mQQItem = (SettingItemView) findViewById(R.id.item_qq);
        mWeiChatItem = (SettingItemView) findViewById(R.id.item_weichat);
        mSmsItem = (SettingItemView) findViewById(R.id.item_sms);
        mEmailItem = (SettingItemView) findViewById(R.id.item_email);
        mLoseItem = (SettingItemView) findViewById(R.id.item_lose);
        mOutsitItem = (SettingItemView) findViewById(R.id.item_outsit);
        mFacebookItem = (SettingItemView) findViewById(R.id.item_facebook);
        mWhatsAppItem = (SettingItemView) findViewById(R.id.item_whatsapp);
        mLineItem = (SettingItemView) findViewById(R.id.item_line);
        mEmailMasterItem = (SettingItemView) findViewById(R.id.item_email_master);
        mTwitterItem = (SettingItemView) findViewById(R.id.item_twitter);
        mAlarmItem = (SettingItemView) findViewById(R.id.item_alarm);

        // A switch tap arrives in onClick(View, View) with the row and its switch, and the row's
        // id picks which preference key is written.
        mCallItem.setSwitchButtonOnClickListener(this);
        mQQItem.setSwitchButtonOnClickListener(this);
        mWeiChatItem.setSwitchButtonOnClickListener(this);
        mSmsItem.setSwitchButtonOnClickListener(this);
        mEmailItem.setSwitchButtonOnClickListener(this);
        mLoseItem.setSwitchButtonOnClickListener(this);
        mOutsitItem.setSwitchButtonOnClickListener(this);
        mFacebookItem.setSwitchButtonOnClickListener(this);
        mWhatsAppItem.setSwitchButtonOnClickListener(this);
        mLineItem.setSwitchButtonOnClickListener(this);
        mEmailMasterItem.setSwitchButtonOnClickListener(this);
        mTwitterItem.setSwitchButtonOnClickListener(this);
        // The alarm row has no stored switch; it uses the ordinary click listener and only opens
        // another screen.
        mAlarmItem.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connection can change while this screen is paused, so the switches are enabled or
        // disabled again each time it comes back to the foreground.
        updateView(isConnected());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_alarm:
                startActivity(new Intent(this, AlarmListActivity.class));
                break;
        }
    }

    /**
     * The row v identifies the setting and sb is cast to SwitchButton, so the item must pass its
     * switch as the second argument; an id with no case is ignored.
     */
    @Override
    public void onClick(View v, View sb) {
        // The switch's checked state at callback time is the value that gets saved.
        boolean check = ((SwitchButton) sb).isChecked();
        switch (v.getId()) {
            case R.id.item_call:
                SPUtils.Instance(this).saveData(SPUtils.KEY_REMIND_CALL, check);
                break;
            case R.id.item_qq:
                SPUtils.Instance(this).saveData(SPUtils.KEY_REMIND_QQ, check);
                break;
            case R.id.item_weichat:
                SPUtils.Instance(this).saveData(SPUtils.KEY_REMIND_WEICHAT, check);
                break;
            case R.id.item_sms:
                SPUtils.Instance(this).saveData(SPUtils.KEY_REMIND_SMS, check);
                break;
            case R.id.item_email:
                SPUtils.Instance(this).saveData(SPUtils.KEY_REMIND_EMAIL, check);
                break;
            case R.id.item_lose:
                // The lose and outsit cases first send the value to the band through BleUtils and
                // then save it; every other case only writes the preference.
                BleUtils.setLoseRemind(check);
                SPUtils.Instance(this).saveData(SPUtils.KEY_REMIND_LOSE, check);
                break;
            case R.id.item_outsit:
                BleUtils.setOutsitRemind(check);
                SPUtils.Instance(this).saveData(SPUtils.KEY_REMIND_OUTSIT, check);
                break;
            case R.id.item_facebook:
                SPUtils.Instance(this).saveData(SPUtils.KEY_REMIND_FACEBOOK, check);
                break;
            case R.id.item_whatsapp:
                SPUtils.Instance(this).saveData(SPUtils.KEY_REMIND_WHATSAPP, check);
                break;
            case R.id.item_line:
                SPUtils.Instance(this).saveData(SPUtils.KEY_REMIND_LINE, check);
                break;
            case R.id.item_email_master:
                SPUtils.Instance(this).saveData(SPUtils.KEY_REMIND_EMAILMASTER, check);
                break;
            case R.id.item_twitter:
                SPUtils.Instance(this).saveData(SPUtils.KEY_REMIND_TWITTER, check);
                break;
        }
    }

    /**
     * Enables or disables the twelve switches to match the connection. Stored values are loaded
     * only in the connected branch, so while disconnected the switches keep whatever position they
     * last showed.
     */
    private void updateView(boolean isConnected) {
        mCallItem.setSwitchButtonEnable(isConnected);
        mQQItem.setSwitchButtonEnable(isConnected);
        mWeiChatItem.setSwitchButtonEnable(isConnected);
        mSmsItem.setSwitchButtonEnable(isConnected);
        mEmailItem.setSwitchButtonEnable(isConnected);
        mLoseItem.setSwitchButtonEnable(isConnected);
        mOutsitItem.setSwitchButtonEnable(isConnected);
        mFacebookItem.setSwitchButtonEnable(isConnected);
        mWhatsAppItem.setSwitchButtonEnable(isConnected);
        mLineItem.setSwitchButtonEnable(isConnected);
        mEmailMasterItem.setSwitchButtonEnable(isConnected);
        mTwitterItem.setSwitchButtonEnable(isConnected);
        if (isConnected) {
            // An unset key reads as true, so before any toggle every reminder shows as on.
            mCallItem.setSwitch(SPUtils.Instance(this).getData(SPUtils.KEY_REMIND_CALL, true));
            mQQItem.setSwitch(SPUtils.Instance(this).getData(SPUtils.KEY_REMIND_QQ, true));
            mWeiChatItem.setSwitch(SPUtils.Instance(this).getData(SPUtils.KEY_REMIND_WEICHAT, true));
            mSmsItem.setSwitch(SPUtils.Instance(this).getData(SPUtils.KEY_REMIND_SMS, true));
            mEmailItem.setSwitch(SPUtils.Instance(this).getData(SPUtils.KEY_REMIND_EMAIL, true));
            mLoseItem.setSwitch(SPUtils.Instance(this).getData(SPUtils.KEY_REMIND_LOSE, true));
            mOutsitItem.setSwitch(SPUtils.Instance(this).getData(SPUtils.KEY_REMIND_OUTSIT, true));
            mFacebookItem.setSwitch(SPUtils.Instance(this).getData(SPUtils.KEY_REMIND_FACEBOOK, true));
            mWhatsAppItem.setSwitch(SPUtils.Instance(this).getData(SPUtils.KEY_REMIND_WHATSAPP, true));
            mLineItem.setSwitch(SPUtils.Instance(this).getData(SPUtils.KEY_REMIND_LINE, true));
            mEmailMasterItem.setSwitch(SPUtils.Instance(this).getData(SPUtils.KEY_REMIND_EMAILMASTER, true));
            mTwitterItem.setSwitch(SPUtils.Instance(this).getData(SPUtils.KEY_REMIND_TWITTER, true));
        }
    }

    /**
     * Refreshes again once the service binding completes, so the switch state follows the
     * connection as known after binding rather than only what onResume saw.
     */
    @Override
    protected void onBindService() {
        super.onBindService();
        updateView(isConnected());
    }

    @Override
    public void onConnectChange(boolean isConnected) {
        super.onConnectChange(isConnected);
        updateView(isConnected);
    }

    @Override
    public void response(byte cmd, byte key, byte[] data) {
        super.response(cmd, key, data);
    }

}
