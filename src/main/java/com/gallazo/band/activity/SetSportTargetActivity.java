/*
 * Lets the user pick a daily step target on a ruler, starting from the stored value or 8000 if
 * none is stored. The ruler listener keeps mSportTarget and the label in step. The finish button
 * reads mSportTarget, sends it to the band and closes the screen.
 */
package com.gallazo.band.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gallazo.band.R;
import com.gallazo.band.utils.BleUtils;
import com.gallazo.band.utils.SPUtils;
import com.qindachang.widget.RulerView;

public class SetSportTargetActivity extends BleBaseAppCompatActivity {

    private RulerView mTargetRulerView = null;
    private TextView mTargetTv = null;
    private Button mFinishBtn = null;

    /**
     * 8000 matches the fallback used when KEY_SPORT_TARGET is read here and in ShareActivity.
     */
    private int mSportTarget = 8000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_sport_target);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTargetTv = (TextView) findViewById(R.id.tv_target);

        mTargetRulerView = (RulerView) findViewById(R.id.rulerView_target);
        mTargetRulerView.setOnValueChangeListener(new RulerView.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                // The ruler reports floats and the cast truncates, so 8500.7 becomes 8500.
                mSportTarget = (int) value;
                mTargetTv.setText("" + mSportTarget);
            }
        });
        mSportTarget = SPUtils.Instance(this).getData(SPUtils.KEY_SPORT_TARGET, 8000);
        mTargetTv.setText("" + mSportTarget);
        // The listener is already attached, so if the ruler reports this value back through it,
        // the field and label get the same number.
        mTargetRulerView.setValue(mSportTarget);

        mFinishBtn = (Button) findViewById(R.id.btn_finish);
        mFinishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is stored locally only while connected, but BleUtils.setSportTarget
                // is called in either case.
                if (isConnected()) {
                    SPUtils.Instance(SetSportTargetActivity.this).saveData(SPUtils.KEY_SPORT_TARGET, mSportTarget);
                }
                BleUtils.setSportTarget(mSportTarget);

                finish();
            }
        });
    }

}
