/*
 * Finishes itself as soon as it is created, so starting it shows no screen.
 */
package com.gallazo.band.dfu;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }
}
