/*
 * Collects height and weight on two rulers, starting from the stored profile, and carries along
 * the sex passed in by the first step.
 */
package com.gallazo.band.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gallazo.band.R;
import com.gallazo.band.utils.BleUtils;
import com.gallazo.band.utils.SPUtils;
import com.qindachang.widget.RulerView;

/**
 * Second step of the profile flow, after SexSettingActivity. Done saves sex, height and weight,
 * sends them to the band and returns RESULT_OK, which closes the first step too.
 */
public class HeightWeightSettingActivity extends BaseAppCompatActivity {

    private TextView mHeightTv = null;
    private TextView mWeightTv = null;

    /**
     * 1 for male, 0 for female, as "profile_sex" stores it.
     */
    private int mSex = 1;
    /**
     * In cm and kg; stored as floats, the way BluetoothLeService reads them back.
     */
    private float mHeight = 170.0f;
    private float mWeight = 60.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_height_weight_setting);

        SPUtils sp = SPUtils.Instance(this);
        // The "sex" extra wins; without it the stored sex is used, and failing that 1.
        mSex = getIntent().getIntExtra("sex", sp.getData(SPUtils.KEY_PROFILE_SEX, 1));
        // Falls back to 170 cm and 60 kg when nothing is stored yet.
        mHeight = sp.getData(SPUtils.KEY_PROFILE_HEIGHT, mHeight);
        mWeight = sp.getData(SPUtils.KEY_PROFILE_WEIGHT, mWeight);

        mHeightTv = (TextView) findViewById(R.id.tv_height);
        mWeightTv = (TextView) findViewById(R.id.tv_weight);
        // The cast drops the fraction, so 172.8 shows as 172, while the full float is kept and
        // saved.
        mHeightTv.setText("" + (int) mHeight);
        mWeightTv.setText("" + (int) mWeight);

        RulerView heightRuler = (RulerView) findViewById(R.id.rulerView_height);
        heightRuler.setValue(mHeight);
        heightRuler.setOnValueChangeListener(new RulerView.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                // Only the field changes here; nothing is stored or sent until Done is tapped.
                mHeight = value;
                mHeightTv.setText("" + (int) value);
            }
        });
        RulerView weightRuler = (RulerView) findViewById(R.id.rulerView_weight);
        weightRuler.setValue(mWeight);
        weightRuler.setOnValueChangeListener(new RulerView.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                mWeight = value;
                mWeightTv.setText("" + (int) value);
            }
        });

        findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPUtils sp = SPUtils.Instance(HeightWeightSettingActivity.this);
                // The profile is stored before it is sent, so the stored values match what the
                // band was told.
                sp.saveData(SPUtils.KEY_PROFILE_SEX, mSex);
                sp.saveData(SPUtils.KEY_PROFILE_HEIGHT, mHeight);
                sp.saveData(SPUtils.KEY_PROFILE_WEIGHT, mWeight);
                BleUtils.setProfile(mSex, mHeight, mWeight);
                // The first step waits for this result to close itself as well.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
