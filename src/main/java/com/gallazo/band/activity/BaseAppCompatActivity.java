package com.gallazo.band.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.gallazo.band.R;
import com.gallazo.band.utils.SPUtils;

/**
 * Base of the app's screens: each one opens in the theme saved under "theme", with the codes
 * MainActivity maps (1 light, 2 night, 3 pink, 4 gold, anything else light).
 */
public class BaseAppCompatActivity extends AppCompatActivity {
    private static final int[] THEMES = {R.style.AppThemeLight, R.style.AppThemeNight,
            R.style.AppThemePink, R.style.AppThemeGold};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, which builds the window with it.
        int theme = SPUtils.Instance(this).getData(SPUtils.KEY_THEME, SPUtils.THEME_TYPE_LIGHT);
        if (theme >= SPUtils.THEME_TYPE_LIGHT && theme <= SPUtils.THEME_TYPE_GOLD) {
            setTheme(THEMES[theme - 1]);
        } else {
            setTheme(R.style.AppThemeLight);
        }
        super.onCreate(savedInstanceState);
    }
}
