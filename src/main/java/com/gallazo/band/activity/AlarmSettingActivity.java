/*
 * Edits one alarm's time and repeat days and hands the result back to the list screen. Launched
 * with a bundle it edits the passed alarm at the passed index and shows a delete button; launched
 * without one it starts from a new AlarmItem with index 0 and hides that button. Tapping the
 * repeat row starts AlarmRepeatSelectActivity with request code 100 and applies the mask it
 * returns, and tapping the time row opens a time picker whose onDateSet writes hour and minute.
 * The confirm and delete buttons each finish with a bundle holding action, index and the alarm.
 */
package com.gallazo.band.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallazo.band.R;
import com.gallazo.band.data.AlarmItem;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 闹钟设置
 */
public class AlarmSettingActivity extends BaseAppCompatActivity implements View.OnClickListener, OnDateSetListener {
    private TextView mTimeTv = null;
    private TextView mMondayTv = null;
    private TextView mTuesDayTv = null;
    private TextView mWednesdayTv = null;
    private TextView mThursdayTv = null;
    private TextView mFridayTv = null;
    private TextView mSaturdayTv = null;
    private TextView mSundayTv = null;
    private RelativeLayout mRepeatLayout = null;
    private RelativeLayout mTimeLayout = null;
    private Button mDeleteBtn = null;

    private ImageButton mFinishBtn = null;

    /**
     * Changed in place by onDateSet and onActivityResult, then sent back whole on confirm or
     * delete.
     */
    private AlarmItem mAlarmItem = new AlarmItem();
    /**
     * Position in the list screen's data, set only when launched with a bundle and returned
     * unchanged so the caller knows which entry to replace or remove.
     */
    private int mIndex = 0;

    /**
     * Built on the first tap of the time row and reused on later taps.
     */
    private TimePickerDialog mDialogDate = null;

    private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Bundle bundle = getIntent().getBundleExtra("bundle");
        if (bundle != null) {
            mAlarmItem = (AlarmItem) bundle.getSerializable("alarm_item");
            mIndex = bundle.getInt("index");
        }

        mTimeTv = findViewById(R.id.tv_time);
        mMondayTv = findViewById(R.id.tv_monday);
        mTuesDayTv = findViewById(R.id.tv_tuesday);
        mWednesdayTv = findViewById(R.id.tv_wednesday);
        mThursdayTv = findViewById(R.id.tv_thursday);
        mFridayTv = findViewById(R.id.tv_friday);
        mSaturdayTv = findViewById(R.id.tv_saturday);
        mSundayTv = findViewById(R.id.tv_sunday);

        mRepeatLayout = findViewById(R.id.layout_repeat);
        mTimeLayout = findViewById(R.id.layout_time);

        mFinishBtn = findViewById(R.id.btn_title_ok);
        mDeleteBtn = findViewById(R.id.btn_delete);

        mRepeatLayout.setOnClickListener(this);
        mTimeLayout.setOnClickListener(this);
        mFinishBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);

        // Zero-padding shows hour 9 and minute 0 as 09:00.
        mTimeTv.setText(String.format("%02d", mAlarmItem.hour) + ":" + String.format("%02d", mAlarmItem.min));
        // repeat bits: Monday = 0x01 ... Sunday = 0x40
        mMondayTv.setVisibility((mAlarmItem.repeat & 0x01) > 0 ? View.VISIBLE : View.GONE);
        mTuesDayTv.setVisibility((mAlarmItem.repeat & 0x02) > 0 ? View.VISIBLE : View.GONE);
        mWednesdayTv.setVisibility((mAlarmItem.repeat & 0x04) > 0 ? View.VISIBLE : View.GONE);
        mThursdayTv.setVisibility((mAlarmItem.repeat & 0x08) > 0 ? View.VISIBLE : View.GONE);
        mFridayTv.setVisibility((mAlarmItem.repeat & 0x10) > 0 ? View.VISIBLE : View.GONE);
        mSaturdayTv.setVisibility((mAlarmItem.repeat & 0x20) > 0 ? View.VISIBLE : View.GONE);
        mSundayTv.setVisibility((mAlarmItem.repeat & 0x40) > 0 ? View.VISIBLE : View.GONE);

        // The delete button is offered only when an alarm was passed in; a new alarm has nothing
        // to delete.
        if (bundle != null) {
            mDeleteBtn.setVisibility(View.VISIBLE);
        } else {
            mDeleteBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_repeat:
                Intent intent = new Intent(AlarmSettingActivity.this, AlarmRepeatSelectActivity.class);
                Bundle bundle = new Bundle();
                // The current repeat bits go along so the selection screen opens with those days
                // already checked.
                bundle.putSerializable("alarm_item", mAlarmItem);
                intent.putExtra("bundle", bundle);
                // This request code belongs to this activity and is matched in onActivityResult
                // below, apart from the list screen's own codes.
                startActivityForResult(intent, 100);
                break;
            case R.id.layout_time:
                // The picker's start time is the current time at the moment it is first built;
                // later taps show that same dialog.
                if (mDialogDate == null) {
                    mDialogDate = new TimePickerDialog.Builder()
                            .setType(Type.HOURS_MINS)
                            .setThemeColor(getResources().getColor(R.color.blue))
                            .setTitleStringId(getString(R.string.time_picker))
                            .setSureStringId(getString(R.string.picker_sure))
                            .setCancelStringId(getString(R.string.picker_cancel))
                            .setHourText("")
                            .setMinuteText("")
                            .setCurrentMillseconds(System.currentTimeMillis())
                            .setCallBack(this)
                            .build();
                }
                mDialogDate.show(getSupportFragmentManager(), getString(R.string.time_picker));
                break;
            case R.id.btn_delete: {
                Intent resultIntent = new Intent();
                Bundle bundleResult = new Bundle();
                // "del" makes the list screen remove entry mIndex and delete this alarm from its
                // database.
                bundleResult.putString("action", "del");
                bundleResult.putInt("index", mIndex);
                bundleResult.putSerializable("alarm_item", mAlarmItem);
                resultIntent.putExtra("bundle", bundleResult);
                setResult(RESULT_OK, resultIntent);
                finish();
                break;
            }
            case R.id.btn_title_ok: {
                Intent resultIntent = new Intent();
                Bundle bundleResult = new Bundle();
                // "modify" makes the list screen replace entry mIndex on an edit; on an add it
                // ignores action and index and appends the alarm.
                bundleResult.putString("action", "modify");
                bundleResult.putInt("index", mIndex);
                bundleResult.putSerializable("alarm_item", mAlarmItem);
                resultIntent.putExtra("bundle", bundleResult);
                setResult(RESULT_OK, resultIntent);
                finish();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A selection that ends without RESULT_OK leaves repeat unchanged.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data != null) {
                // If the extra is absent the default 0 is used, which hides every day label.
                mAlarmItem.repeat = data.getByteExtra("repeat", (byte)0);
                // The labels are redrawn here because onCreate drew them only once.
                mMondayTv.setVisibility((mAlarmItem.repeat & 0x01) > 0 ? View.VISIBLE : View.GONE);
                mTuesDayTv.setVisibility((mAlarmItem.repeat & 0x02) > 0 ? View.VISIBLE : View.GONE);
                mWednesdayTv.setVisibility((mAlarmItem.repeat & 0x04) > 0 ? View.VISIBLE : View.GONE);
                mThursdayTv.setVisibility((mAlarmItem.repeat & 0x08) > 0 ? View.VISIBLE : View.GONE);
                mFridayTv.setVisibility((mAlarmItem.repeat & 0x10) > 0 ? View.VISIBLE : View.GONE);
                mSaturdayTv.setVisibility((mAlarmItem.repeat & 0x20) > 0 ? View.VISIBLE : View.GONE);
                mSundayTv.setVisibility((mAlarmItem.repeat & 0x40) > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
        // Only the hour and minute of the picked instant are kept, read in the default time zone;
        // both fit a byte, since hours run 0 to 23 and minutes 0 to 59.
        Date time = new Date(millseconds);
        mAlarmItem.hour = (byte)time.getHours();
        mAlarmItem.min = (byte)time.getMinutes();
        mTimeTv.setText(String.format("%02d", mAlarmItem.hour) + ":" + String.format("%02d", mAlarmItem.min));
    }
}
