/*
 * Shows one day's sleep totals from the local database and lets the user step between days, pick a
 * date, share the figures or pull to refresh from the band. The selected date is kept both as a
 * Date and as a yyyy-MM-dd string; the string is the database key and the value compared against
 * incoming records, so each path that changes the date updates both, reloads mSleepData and calls
 * update() to redraw. A pull-to-refresh sends a sync request over BLE and arms a ten-second
 * timeout; a matching reply in response() stops the spinner, cancels the timeout, stores the
 * record and redraws only if it is for the shown day.
 */
package com.gallazo.band.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallazo.band.R;
import com.gallazo.band.activity.ShareActivity;
import com.gallazo.band.data.SleepData;
import com.gallazo.band.db.DBManager;
import com.gallazo.band.utils.BleUtils;
import com.gallazo.band.utils.DateUtils;
import com.gallazo.band.view.DincondFontTextView;
import com.gallazo.band.view.HealthItemView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SleepFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SleepFragment extends BleBaseFragment implements OnDateSetListener,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "StepFragment";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * 3,650 days in milliseconds (3650 × 86,400,000), ignoring leap days; it sets how far back the
     * date picker reaches from the current time.
     */
    private static final long TEN_YEARS = 315360000000L;

    private String mParam1;
    private String mParam2;
    private SwipeRefreshLayout mRefreshLayout;
    private LinearLayout mProgressLayout = null;
    private HealthItemView mDeepSleepItem = null;
    private HealthItemView mShallowSleepItem = null;
    private HealthItemView mWakeupItem = null;
    private HealthItemView mSleepQualityItem = null;
    private DincondFontTextView mHourTv = null;
    private DincondFontTextView mMinTv = null;
    private DonutProgress mDonutProgress = null;
    private Button mShareBtn = null;
    private LinearLayout mDateLayout = null;
    private TextView mDateTv = null;
    private ImageButton mPreBtn = null;
    private ImageButton mNextBtn = null;
    /**
     * Only ever schedules closeRefreshRunnable, so removeCallbacks and postDelayed in this class
     * all act on one shared timeout.
     */
    private Handler mHandler;

    private Date mSelectedDate = null;
    /**
     * Kept in step with mSelectedDate; this formatted string is the database key and is compared
     * with the date built from a band reply.
     */
    private String mSelectedDateStr = "";
    /**
     * Replaced rather than changed in place whenever the day changes; update() and the share
     * button both read from it.
     */
    private SleepData mSleepData = new SleepData();
    /**
     * Built on the first date tap and reused afterwards, so its min, max and current bounds stay
     * those of the moment it was first built.
     */
    private TimePickerDialog mDialogDate = null;
    /**
     * The database lookups and the date built from a band reply share this pattern, so the two
     * strings can be compared with equals.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private DBManager mDBManager = null;

    /**
     * Fallback for pull-to-refresh: if no sleep reply arrives within ten seconds of onRefresh,
     * this hides the spinner anyway.
     */
    Runnable closeRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            mRefreshLayout.setRefreshing(false);
        }
    };

    public SleepFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SleepFragment.
     */
    public static SleepFragment newInstance(String param1, String param2) {
        SleepFragment fragment = new SleepFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Main-looper handler, so closeRefreshRunnable changes the spinner on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mDBManager = new DBManager(getActivity());
        // Starts on today; the record itself is loaded in onCreateView once the views exist.
        mSelectedDate = new Date();
        mSelectedDateStr = formatter.format(mSelectedDate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sleep, container, false);

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.graphRefresh);
        mRefreshLayout.setOnRefreshListener(SleepFragment.this);
        mDeepSleepItem = (HealthItemView) view.findViewById(R.id.item_deep_sleep);
        mShallowSleepItem = (HealthItemView) view.findViewById(R.id.item_shallow_sleep);
        mWakeupItem = (HealthItemView) view.findViewById(R.id.item_wakeup);
        mSleepQualityItem = (HealthItemView) view.findViewById(R.id.item_sleep_quality);
        mDonutProgress = (DonutProgress) view.findViewById(R.id.donut_progress);
        mHourTv = (DincondFontTextView) view.findViewById(R.id.tv_hour);
        mMinTv = (DincondFontTextView) view.findViewById(R.id.tv_min);
        mProgressLayout = (LinearLayout) view.findViewById(R.id.layout_progress);
        mProgressLayout.setOnClickListener(this);
        mDateTv = (TextView) view.findViewById(R.id.tv_date);
        mDateLayout = (LinearLayout) view.findViewById(R.id.layout_date);
        mDateLayout.setOnClickListener(this);
        mShareBtn = (Button) view.findViewById(R.id.btn_share);
        mShareBtn.setOnClickListener(this);
        mPreBtn = (ImageButton) view.findViewById(R.id.btn_pre);
        mPreBtn.setOnClickListener(this);
        mNextBtn = (ImageButton) view.findViewById(R.id.btn_next);
        mNextBtn.setOnClickListener(this);

        // Loading here means a rebuilt view shows the date kept since onCreate rather than
        // resetting to today.
        mSleepData = mDBManager.getSleepData(mSelectedDateStr);
        update();

        return view;
    }

    /**
     * Copies mSleepData into the views. Sleep time is deep plus shallow minutes; wakeup is shown
     * but not counted. Example: deep 150 and shallow 270 give 420, shown as 7 h 0 min, and
     * progress 420 × 100 / 480 = 87 after integer division.
     */
    private void update() {
        mDateTv.setText(mSelectedDateStr);

        mDeepSleepItem.setValueText("" + mSleepData.mDeepSleep);
        mWakeupItem.setValueText("" + mSleepData.mWakeup);
        mShallowSleepItem.setValueText("" + mSleepData.mShallowSleep);

        int sleepDuration = mSleepData.mDeepSleep + mSleepData.mShallowSleep;
        mHourTv.setText(sleepDuration / 60 + "");
        mMinTv.setText(sleepDuration % 60 + "");

        // Progress is relative to 480 minutes of sleep.
        int value = 100;
        // Caps progress at 100 for 480 minutes or more, so a long night never draws past a full
        // ring.
        if (sleepDuration < 480) {
            value = sleepDuration * 100 / 480;
        }

        mDonutProgress.setProgress(value);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_share:
                Intent intent = new Intent(getActivity(), ShareActivity.class);
                intent.putExtra("type", "sleep");
                // Uses the record's own date field rather than mSelectedDateStr, together with the
                // three figures currently on screen.
                intent.putExtra("date", mSleepData.mDate);
                intent.putExtra("deep_sleep", mSleepData.mDeepSleep);
                intent.putExtra("shallow_sleep", mSleepData.mShallowSleep);
                intent.putExtra("wakeup", mSleepData.mWakeup);
                startActivity(intent);
                break;
            // Tapping the ring and tapping the date row open the same picker.
            case R.id.layout_progress:
            case R.id.layout_date:
                if (mDialogDate == null) {
                    // Range runs from ten years before the first build up to that moment, with it
                    // preselected; because the dialog is cached, these bounds do not move forward
                    // on later taps.
                    mDialogDate = new TimePickerDialog.Builder()
                            .setType(Type.YEAR_MONTH_DAY)
                            .setThemeColor(getResources().getColor(R.color.blue))
                            .setTitleStringId(getString(R.string.date_picker))
                            .setSureStringId(getString(R.string.picker_sure))
                            .setCancelStringId(getString(R.string.picker_cancel))
                            .setYearText("")
                            .setMonthText("")
                            .setDayText("")
                            .setMinMillseconds(System.currentTimeMillis() - TEN_YEARS)
                            .setMaxMillseconds(System.currentTimeMillis())
                            .setCurrentMillseconds(System.currentTimeMillis())
                            .setCallBack(this)
                            .build();
                }
                mDialogDate.show(getActivity().getSupportFragmentManager(),
                        getString(R.string.date_picker));
                break;
            case R.id.btn_pre:
                // Moves back a day only when the database holds a record for it; an empty mDate in
                // the returned SleepData means none, and then the selection stays put and a toast
                // is shown.
                Date preDay = DateUtils.getPreDay(mSelectedDate);
                String preDayStr = formatter.format(preDay);
                SleepData data = mDBManager.getSleepData(preDayStr);
                if (!data.mDate.isEmpty()) {
                    mSelectedDate = preDay;
                    mSelectedDateStr = preDayStr;
                    mSleepData = data;
                    update();
                } else {
                    Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_next:
                // Same rule going forward: the only limit is whether a record exists for the next
                // day.
                Date nextDay = DateUtils.getNextDay(mSelectedDate);
                String nextDayStr = formatter.format(nextDay);
                data = mDBManager.getSleepData(nextDayStr);
                if (!data.mDate.isEmpty()) {
                    mSelectedDate = nextDay;
                    mSelectedDateStr = nextDayStr;
                    mSleepData = data;
                    update();
                } else {
                    Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConnectChange(boolean bConnected) {
        super.onConnectChange(bConnected);
    }

    @Override
    public void response(byte cmd, byte key, byte[] data) {
        // Handling is posted to the UI thread because it touches views; replies for other command
        // and key pairs are ignored.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BleUtils.CMD_SPORT_DATA == cmd && BleUtils.KEY_SLEEP_RESP == key) {
                    mRefreshLayout.setRefreshing(false);
                    mHandler.removeCallbacks(closeRefreshRunnable);
                    // A sleep reply is 9 bytes: year within the century, month, day, then three
                    // big-endian 16-bit counts for deep, shallow and wakeup, which update() treats
                    // as minutes. Any other length is logged and dropped.
                    if (data.length == 9) {
                        SleepData sleepData = new SleepData();
                        // Each byte is padded to two digits and "20" is prefixed to the year,
                        // giving the same yyyy-MM-dd shape as the database keys.
                        sleepData.mDate = "20" + String.format("%02d", data[0]) + "-"
                                + String.format("%02d", data[1]) + "-"
                                + String.format("%02d", data[2]);
                        int count = 3;
                        // Masking with 0xff stops sign extension of bytes above 127; example: 0x01
                        // and 0x2C give (1 << 8) | 44 = 300. Java evaluates left to right, so
                        // count++ reads the high byte first.
                        sleepData.mDeepSleep = ((data[count++] & 0xff) << 8) | (data[count++] & 0xff);
                        sleepData.mShallowSleep = ((data[count++] & 0xff) << 8) | (data[count++] & 0xff);
                        sleepData.mWakeup = ((data[count++] & 0xff) << 8) | (data[count++] & 0xff);
                        Log.i(TAG, "response, date=" + sleepData.mDate
                                + ", deepSleep=" + sleepData.mDeepSleep
                                + ", shallowSleep=" + sleepData.mShallowSleep
                                + ", wakeup=" + sleepData.mWakeup);

                        // Save to database.
                        mDBManager.saveSleepData(sleepData);

                        // Update showing data.
                        if (sleepData.mDate.equals(mSelectedDateStr)) {
                            mSleepData = sleepData;
                            update();
                        }
                    } else {
                        Log.w(TAG, "response, get sport data fail");
                    }
                }
            }
        });
    }

    @Override
    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
        // A picked date is always selected and its lookup result shown as returned, unlike the
        // previous and next buttons, which refuse days without a record.
        mSelectedDate = new Date(millseconds);
        mSelectedDateStr = formatter.format(mSelectedDate);

        mSleepData = mDBManager.getSleepData(mSelectedDateStr);
        update();
    }

    @Override
    public void onRefresh() {
        Log.i(TAG, "onRefresh");
        // Only sends the request; the data comes back later through response().
        BleUtils.syncSleepData();
        // Cancels any earlier timeout so repeated pulls restart the ten-second window instead of
        // stacking.
        mHandler.removeCallbacks(closeRefreshRunnable);
        mHandler.postDelayed(closeRefreshRunnable, 10 * 1000);
    }
}
