/*
 * Lets the user pick boy or girl with two image buttons, where exactly one is selected at a time.
 * The starting choice comes from KEY_PROFILE_SEX, where 1 means boy and is also the default. Next
 * passes the choice as the "sex" extra (1 or 0) to HeightWeightSettingActivity, started for a
 * result. This screen closes only when that screen returns RESULT_OK.
 */
package com.gallazo.band.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.gallazo.band.R;
import com.gallazo.band.utils.SPUtils;

public class SexSettingActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private Button mNextBtn = null;
    private ImageButton mBoyBtn = null;
    private ImageButton mGirlBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sex_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.you_sex);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mNextBtn = (Button) findViewById(R.id.btn_next);
        mNextBtn.setOnClickListener(this);
        mBoyBtn = (ImageButton) findViewById(R.id.btn_boy);
        mBoyBtn.setOnClickListener(this);
        mGirlBtn = (ImageButton) findViewById(R.id.btn_girl);
        mGirlBtn.setOnClickListener(this);

        // Any stored value other than 1 selects girl; with nothing stored the default 1 selects
        // boy.
        if (SPUtils.Instance(this).getData(SPUtils.KEY_PROFILE_SEX, 1) == 1) {
            mBoyBtn.setSelected(true);
            mGirlBtn.setSelected(false);
        } else {
            mBoyBtn.setSelected(false);
            mGirlBtn.setSelected(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_boy:
                // The selected state of the two buttons is the only record of the choice, and both
                // are set each time so exactly one stays selected.
                mBoyBtn.setSelected(true);
                mGirlBtn.setSelected(false);
                break;

            case R.id.btn_girl:
                mBoyBtn.setSelected(false);
                mGirlBtn.setSelected(true);
                break;

            case R.id.btn_next:
                Intent intent = new Intent(this, HeightWeightSettingActivity.class);
                // Nothing is saved here; the choice travels as an int extra, 1 for boy and 0 for
                // girl, the same encoding that onCreate reads from KEY_PROFILE_SEX.
                intent.putExtra("sex", mBoyBtn.isSelected() ? 1 : 0);
                startActivityForResult(intent, 0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one used for the height and weight screen. Only an OK result
        // closes this screen too, so backing out of the next step returns the user here.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


}
