package com.gallazo.band;

import android.app.Application;
import android.graphics.Typeface;

import com.gallazo.band.utils.AppUtils;

/**
 * Loads what every screen reads from the start: the stored bind flag and the bold font of the
 * number views.
 */
public class BandApplication extends Application {
    private static final String FONT_BOLD = "fonts/DINCond-Bold.ttf";

    /**
     * Read by DincondFontTextView; it keeps the view's own typeface while this is null.
     */
    public static Typeface sMIUIBoldTextType = null;

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.init(this);
        sMIUIBoldTextType = Typeface.createFromAsset(getAssets(), FONT_BOLD);
    }
}
