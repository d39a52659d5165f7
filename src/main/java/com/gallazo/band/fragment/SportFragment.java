/*
 * Shows one day's step count, calories, distance and active time, plus progress toward a step
 * target, and lets the user move between days or pick one. Records come from DBManager, keyed by a
 * yyyy-MM-dd string. mSelectedDate, mSelectedDateStr and mSportData change together, and update()
 * copies them into the views. A swipe refresh asks the band for sport data through BleUtils;
 * response() decodes the reply on the UI thread, stores it, and redraws only when it is for the
 * selected day. update() needs the views bound in onCreateView, and onResume reloads the target
 * before each redraw.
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
import com.gallazo.band.data.SportData;
import com.gallazo.band.db.DBManager;
import com.gallazo.band.utils.BleUtils;
import com.gallazo.band.utils.DateUtils;
import com.gallazo.band.utils.SPUtils;
import com.gallazo.band.view.DincondFontTextView;
import com.gallazo.band.view.HealthItemView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SportFragment extends BleBaseFragment implements OnDateSetListener,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "StepFragment";

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * 365 days × 24 h × 3600 s × 1000 ms = 315,360,000,000 ms, leap days not counted; it sets the
     * earliest date the picker offers.
     */
    private static final long TEN_YEARS = 315360000000L;

    /**
     * Bound to the main looper so closeRefreshRunnable runs on the UI thread, where the refresh
     * spinner may be touched.
     */
    private Handler mHandler;
    private SwipeRefreshLayout mRefreshLayout;

    // UI
    private LinearLayout mProgressLayout = null;
    private HealthItemView mSportCountItem = null;
    private HealthItemView mDistanceItem = null;
    private HealthItemView mCaloryItem = null;
    private HealthItemView mAcitiveItem = null;
    private DincondFontTextView mSportCountTv = null;
    private DonutProgress mDonutProgress = null;
    private TextView mTargetTv = null;
    private TextView mProgressTv = null;
    private Button mShareBtn = null;
    private LinearLayout mDateLayout = null;
    private TextView mDateTv = null;
    private ImageButton mPreBtn = null;
    private ImageButton mNextBtn = null;

    // Data
    private String mParam1;
    private String mParam2;
    /**
     * The selected Date, its formatted key and the loaded record describe one day; every path that
     * changes one assigns all three before calling update().
     */
    private Date mSelectedDate = null;
    private String mSelectedDateStr = "";
    private SportData mSportData = new SportData();
    /**
     * Only a default; onResume overwrites it from SPUtils with the same fallback of 8000.
     */
    private int mSportTarget = 8000;

    private TimePickerDialog mDialogDate = null;
    /**
     * This pattern must match the keys DBManager stores and the string response() builds, or the
     * equals check there never matches and lookups miss.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private DBManager mDBManager = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SportFragment.
     */
    public static SportFragment newInstance(String param1, String param2) {
        SportFragment fragment = new SportFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SportFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        mHandler = new Handler(Looper.getMainLooper());
        mDBManager = new DBManager(getActivity());
        // Starts on the current day; onCreateView then loads that day's record before the first
        // update().
        mSelectedDate = new Date();
        mSelectedDateStr = formatter.format(mSelectedDate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sport, container, false);

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.graphRefresh);
        mRefreshLayout.setOnRefreshListener(this);

        mSportCountItem = (HealthItemView) view.findViewById(R.id.item_sport_count);
        mDistanceItem = (HealthItemView) view.findViewById(R.id.item_distance);
        mCaloryItem = (HealthItemView) view.findViewById(R.id.item_calory);
        mAcitiveItem = (HealthItemView) view.findViewById(R.id.item_acitive_time);

        mSportCountTv = (DincondFontTextView) view.findViewById(R.id.tv_sport_count);
        mDonutProgress = (DonutProgress) view.findViewById(R.id.donut_progress);
        mTargetTv = (TextView) view.findViewById(R.id.tv_target);
        mProgressTv = (TextView) view.findViewById(R.id.tv_process);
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

        mSportData = mDBManager.getSportData(mSelectedDateStr);

        return view;
    }

    public void update() {
        mDateTv.setText(mSelectedDateStr);
        mSportCountItem.setValueText("" + mSportData.mSportCount);
        mCaloryItem.setValueText("" + mSportData.mCalory);
        // The distance field is an integer; float division scales it down by 1000, so 2350 shows
        // as 2.35.
        mDistanceItem.setValueText("" + (float) mSportData.mDistance / 1000);
        mAcitiveItem.setValueText("" + mSportData.mAcitiveTime);
        mSportCountTv.setText("" + mSportData.mSportCount);
        mTargetTv.setText(getString(R.string.sport_target) + " " + mSportTarget + " " + getString(R.string.sport_step));
        // Integer math in steps of target/100: with target 8000 the divisor is 80, so 3000 steps
        // give 3000 / 80 = 37. A count at or above the target stays capped at 100.
        int process = 100;
        if (mSportData.mSportCount < mSportTarget) {
            process = mSportData.mSportCount / (mSportTarget / 100);
        }
        mDonutProgress.setProgress(process);
        mProgressTv.setText(getString(R.string.sport_finish) + " " + process + "%");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Moves back only if the database returns a record with a non-empty mDate; otherwise
            // the selection is kept and a no-more-data toast is shown.
            case R.id.btn_pre: {
                Date date = DateUtils.getPreDay(mSelectedDate);
                String dateStr = formatter.format(date);
                SportData sportData = mDBManager.getSportData(dateStr);

                if (!sportData.mDate.isEmpty()) {
                    mSelectedDate = date;
                    mSelectedDateStr = dateStr;
                    mSportData = sportData;
                    update();
                } else {
                    Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
                }
            }
            break;

            // Same rule as the previous-day branch, one day forward.
            case R.id.btn_next: {
                Date date = DateUtils.getNextDay(mSelectedDate);
                String dateStr = formatter.format(date);
                SportData sportData = mDBManager.getSportData(dateStr);

                if (!sportData.mDate.isEmpty()) {
                    mSelectedDate = date;
                    mSelectedDateStr = dateStr;
                    mSportData = sportData;
                    update();
                } else {
                    Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case R.id.btn_share: {
                // Sends the record currently shown, under the string keys ShareActivity reads, not
                // a fresh query.
                Intent intent = new Intent(getActivity(), ShareActivity.class);
                intent.putExtra("type", "sport");
                intent.putExtra("date", mSportData.mDate);
                intent.putExtra("sport_count", mSportData.mSportCount);
                intent.putExtra("distance", mSportData.mDistance);
                intent.putExtra("calory", mSportData.mCalory);
                intent.putExtra("acitive_time", mSportData.mAcitiveTime);
                startActivity(intent);
            }
            break;

            case R.id.layout_date:
            case R.id.layout_progress:
                // The dialog is built once and reused, so its min, max and current times stay
                // fixed at first open; later openings still cap at that first moment.
                if (mDialogDate == null) {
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
                mDialogDate.show(getActivity().getSupportFragmentManager(), getString(R.string.date_picker));
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // Read on every resume so a target changed elsewhere shows when the fragment returns;
        // update() then redraws with it.
        mSportTarget = SPUtils.Instance(getActivity()).getData(SPUtils.KEY_SPORT_TARGET, 8000);

        update();
    }

    @Override
    public void onConnectChange(boolean connected) {
        super.onConnectChange(connected);
    }

    @Override
    public void response(final byte cmd, final byte key, final byte[] value) {
        // The work is moved to the UI thread because it touches views and the fragment's selection
        // state.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BleUtils.CMD_SPORT_DATA == cmd && BleUtils.KEY_SPORT_RESP == key) {
                    // A matching reply ends the refresh at once and cancels the pending 10-second
                    // fallback.
                    mRefreshLayout.setRefreshing(false);
                    mHandler.removeCallbacks(closeRefreshRunnable);

                    // An 11-byte payload holds year, month and day bytes, then four 16-bit
                    // big-endian values; any other length is only logged.
                    if (value.length == 11) {
                        SportData sportData = new SportData();
                        // The year byte gets a "20" prefix and each part is zero-padded to two
                        // digits, giving the same yyyy-MM-dd form the formatter produces.
                        sportData.mDate = "20" + String.format("%02d", value[0]) + "-"
                                + String.format("%02d", value[1]) + "-"
                                + String.format("%02d", value[2]);
                        // Masking with 0xff stops sign extension: bytes 0x1F and 0x40 give 0x1F40
                        // = 8000, while an unmasked 0x90 would come out negative.
                        sportData.mSportCount = ((value[3] & 0xff) << 8) | (value[4] & 0xff);
                        sportData.mCalory = ((value[5] & 0xff) << 8) | (value[6] & 0xff);
                        sportData.mDistance = ((value[7] & 0xff) << 8) | (value[8] & 0xff);
                        sportData.mAcitiveTime = ((value[9] & 0xff) << 8) | (value[10] & 0xff);
                        Log.i(TAG, "response, mDate=" + sportData.mDate
                                + ", mSportCount=" + sportData.mSportCount
                                + ", mCalory=" + sportData.mCalory
                                + ", mDistance=" + sportData.mDistance
                                + ", mAcitiveTime=" + sportData.mAcitiveTime);

                        // Saved whatever day it is for, so browsing to that day later finds it;
                        // the screen changes only if it is the selected day.
                        mDBManager.saveSportData(sportData);
                        if (sportData.mDate.equals(mSelectedDateStr)) {
                            mSportData = sportData;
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
    public void onDateSet(TimePickerDialog timePickerDialog, long millseconds) {
        // The picked time becomes the new selected day; its record is loaded from the database,
        // not from the band.
        mSelectedDate = new Date(millseconds);
        mSelectedDateStr = formatter.format(mSelectedDate);
        mSportData = mDBManager.getSportData(mSelectedDateStr);
        update();
    }

    @Override
    public void onRefresh() {
        Log.i(TAG, "onRefresh");
        // Only sends the request; the data arrives later through response().
        BleUtils.syncSportData();
        // After 10 seconds, close refresh
        mHandler.removeCallbacks(closeRefreshRunnable);
        mHandler.postDelayed(closeRefreshRunnable, 10000);

    }

    /**
     * Fallback that stops the refresh spinner when the band does not answer in time.
     */
    Runnable closeRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            mRefreshLayout.setRefreshing(false);
        }
    };
}
