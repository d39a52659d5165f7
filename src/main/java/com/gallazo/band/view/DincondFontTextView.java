/*
 * A text view that, in each constructor, switches to the app-wide typeface in
 * BandApplication.sMIUIBoldTextType when it is set, and otherwise reapplies its own current
 * typeface.
 */
package com.gallazo.band.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.gallazo.band.BandApplication;

public class DincondFontTextView extends TextView {

    public DincondFontTextView(Context context) {
        super(context);
        setTypeface();
    }

    public DincondFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface();
    }

    public DincondFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface();
    }

    private void setTypeface() {
        if (BandApplication.sMIUIBoldTextType == null) {
            setTypeface(this.getTypeface());
        } else {
            setTypeface(BandApplication.sMIUIBoldTextType);
        }
    }
}
