/*
 * Shows the about screen, whose version line is the version string resource, a space, then the
 * name AppUtils.getVersionName returns.
 */
package com.gallazo.band.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.gallazo.band.R;
import com.gallazo.band.utils.AppUtils;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs the base onCreate first, so the saved theme is set before the layout is inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.version) + " "
                + AppUtils.getVersionName(this));
    }
}
