/*
 * Each tap of the one button sends BleUtils.findDevice again. This screen itself makes no check
 * that a band is connected.
 */
package com.gallazo.band.activity;

import android.os.Bundle;
import android.view.View;

import com.gallazo.band.R;
import com.gallazo.band.utils.BleUtils;

/**
 * Makes the band vibrate, so that it can be found.
 */
public class FindWatchActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_watch);

        findViewById(R.id.btn_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BleUtils.findDevice();
            }
        });
    }
}
