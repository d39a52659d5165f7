package com.gallazo.band.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gallazo.band.R;
import com.gallazo.band.utils.SPUtils;
import com.gallazo.band.view.ThemeItemView;

/**
 * Picks the app's theme. The pick is saved under "theme" and MainActivity is started anew, so
 * that it and its tabs come back in it.
 */
public class ThemeActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * In the order of the theme codes: item i stands for code i + 1.
     */
    private ThemeItemView[] mThemeItems = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);

        mThemeItems = new ThemeItemView[]{
                (ThemeItemView) findViewById(R.id.theme_light),
                (ThemeItemView) findViewById(R.id.theme_night),
                (ThemeItemView) findViewById(R.id.theme_pink),
                (ThemeItemView) findViewById(R.id.theme_gold)};
        int theme = SPUtils.Instance(this).getData(SPUtils.KEY_THEME, SPUtils.THEME_TYPE_LIGHT);
        for (int i = 0; i < mThemeItems.length; i++) {
            mThemeItems[i].setSelect(theme == i + 1);
            mThemeItems[i].setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < mThemeItems.length; i++) {
            mThemeItems[i].setSelect(mThemeItems[i] == v);
            if (mThemeItems[i] == v) {
                SPUtils.Instance(this).saveData(SPUtils.KEY_THEME, i + 1);
            }
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
