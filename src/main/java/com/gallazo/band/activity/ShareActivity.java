/*
 * Builds a summary card for either a sport day or a sleep day from Intent extras, places it in a
 * frame and shares a screenshot of that frame. The "type" extra picks the layout: "sport" gives
 * the step card and any other value gives the sleep card. The share button captures mContentLayout
 * with ScreenShott and saves the bitmap to the pictures folder. It then offers the file through an
 * ACTION_SEND chooser.
 */
package com.gallazo.band.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gallazo.band.R;
import com.gallazo.band.utils.SPUtils;
import com.github.lzyzsd.circleprogress.DonutProgress;

import github.nisrulz.screenshott.ScreenShott;

import java.io.File;

public class ShareActivity extends BaseAppCompatActivity {
    private static final String TAG = "ShareActivity";
    private FrameLayout mContentLayout = null;

    private LayoutInflater mInflater = null;
    private View mContentView = null;
    /**
     * Values copied from the launching Intent; only the ones for the chosen card type are filled
     * in, and the others keep these initial values.
     */
    private String mDate = "";
    private int mDistance = 0;
    private int mSportCount = 0;
    private int mCalory = 0;
    private int mAcitiveTime = 0;
    private int mSportTarget = 8000;
    private int mDeepSleep = 0;
    private int mShallowSleep = 0;
    private int mWakeup = 0;

    private String mType = "sport";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mInflater = LayoutInflater.from(this);

        Intent intent = getIntent();
        // A missing extra yields null, which fails the "sport" test and so shows the sleep card.
        mType = intent.getStringExtra("type");

        if ("sport".equals(mType)) {
            mDate = intent.getStringExtra("date");
            mSportCount = intent.getIntExtra("sport_count", 0);
            mDistance = intent.getIntExtra("distance", 0);
            mCalory = intent.getIntExtra("calory", 0);
            mAcitiveTime = intent.getIntExtra("acitive_time", 0);
            // The target is not passed in; it is read from the same preference that
            // SetSportTargetActivity writes, with the same 8000 default.
            mSportTarget = SPUtils.Instance(this).getData(SPUtils.KEY_SPORT_TARGET, 8000);

            // Inflated without a parent; it is attached to mContentLayout after the branch so that
            // both card types end up in the same frame.
            mContentView = mInflater.inflate(R.layout.content_share_sport, null);

            ((TextView) mContentView.findViewById(R.id.tv_date)).setText(mDate);
            ((TextView) mContentView.findViewById(R.id.tv_sport_count)).setText("" + mSportCount);
            ((TextView) mContentView.findViewById(R.id.tv_distance)).setText("" + mDistance / 1000.0f);
            ((TextView) mContentView.findViewById(R.id.tv_calory)).setText("" + mCalory);
            ((TextView) mContentView.findViewById(R.id.tv_target)).setText(getString(R.string.sport_target) + mSportTarget
                    + getString(R.string.sport_step));
            // Integer math divides by one hundredth of the target: with target 8050 the divisor is
            // 80, so 6000 steps gives 75. The result exceeds 100 once the target is passed.
            int process = mSportCount / (mSportTarget / 100);
            ((DonutProgress) mContentView.findViewById(R.id.donut_progress)).setProgress(process);
            ((TextView) mContentView.findViewById(R.id.tv_process)).setText(getString(R.string.sport_finish) + process + "%");

        } else {
            mDate = intent.getStringExtra("date");
            mDeepSleep = intent.getIntExtra("deep_sleep", 0);
            mShallowSleep = intent.getIntExtra("shallow_sleep", 0);
            mWakeup = intent.getIntExtra("wakeup", 0);
            // The three values are treated as minutes, so a total of 450 is shown as 7 hours and
            // 30 minutes.
            int totalSleep = mDeepSleep + mShallowSleep + mWakeup;

            mContentView = mInflater.inflate(R.layout.content_share_sleep, null);

            ((TextView) mContentView.findViewById(R.id.tv_date)).setText(mDate);
            ((TextView) mContentView.findViewById(R.id.tv_hour)).setText("" + totalSleep / 60);
            ((TextView) mContentView.findViewById(R.id.tv_min)).setText("" + totalSleep % 60);
            ((TextView) mContentView.findViewById(R.id.tv_deep_sleep)).setText("" + mDeepSleep);
            ((TextView) mContentView.findViewById(R.id.tv_shallow_sleep)).setText("" + mShallowSleep);
            ((TextView) mContentView.findViewById(R.id.tv_wakeup)).setText("" + mWakeup);

            // Progress is measured against an 8-hour night of 480 minutes: 450 minutes gives 45000
            // / 480 = 93 after truncation, and more than 8 hours goes past 100.
            int process = totalSleep * 100 / (60 * 8);
            ((DonutProgress) mContentView.findViewById(R.id.donut_progress)).setProgress(process);
        }

        mContentLayout = (FrameLayout) findViewById(R.id.layout_content);
        // Only this frame is captured when sharing, so the image holds the card and not the
        // toolbar or the share button.
        mContentLayout.addView(mContentView);

        Button shareBtn = (Button) findViewById(R.id.btn_share);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The capture is taken at tap time from the frame as it is currently laid out.
                Bitmap bitmap = ScreenShott.getInstance()
                        .takeScreenShotOfView(mContentLayout);
                // If capture fails, only a log line is written; if saving returns no file, the tap
                // does nothing.
                if (bitmap != null) {
                    final File image = ScreenShott.getInstance()
                            .saveScreenshotToPicturesFolder(ShareActivity.this,
                                    bitmap, "share_screenshot");

                    // Share the screenshot
                    if (image != null) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
                        // The saved picture is handed to the chooser as a file Uri with a generic
                        // image type, and the chooser title comes from R.string.share.
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(intent, getString(R.string.share)));
                    }
                } else {
                    Log.e(TAG, "share, bitmap is null");
                }
            }
        });

    }

}
