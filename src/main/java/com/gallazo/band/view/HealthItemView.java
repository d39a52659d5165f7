/*
 * A compound view that inflates a title, value and unit row into itself and fills it from XML
 * attributes. All constructors lead into the three-argument one, and the three setters later
 * replace any of the texts directly.
 */
package com.gallazo.band.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallazo.band.R;

public class HealthItemView extends RelativeLayout {
    private static final String TAG = "HealthItemView";
    private Context mContext = null;
    private String mTitle = "";
    private String mValue = "";
    private String mUnit = "";
    private TextView mTitleTv = null;
    private TextView mValueTv = null;
    private TextView mUnitTv = null;

    public HealthItemView(Context context) {
        this(context, null);
    }

    public HealthItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HealthItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // Attributes left out of the XML come back as null, which initView treats as empty.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.HealthItemView);
        mTitle = typedArray.getString(R.styleable.HealthItemView_health_title);
        mUnit = typedArray.getString(R.styleable.HealthItemView_health_unit);
        mValue = typedArray.getString(R.styleable.HealthItemView_health_value);
        // With attachToRoot true, the row is added to this view and the call returns this view
        // itself, so the cast is to this RelativeLayout.
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.health_item, this, true);
        mTitleTv = layout.findViewById(R.id.tv_title);
        mUnitTv = layout.findViewById(R.id.tv_unit);
        mValueTv = layout.findViewById(R.id.tv_value);
        // This must run after the three text views are looked up, since it writes to them.
        initView();
        typedArray.recycle();
    }

    private void initView() {
        Log.i(TAG, "initView");
        if (!TextUtils.isEmpty(mTitle)) {
            mTitleTv.setText(mTitle);
        }
        if (!TextUtils.isEmpty(mValue)) {
            mValueTv.setText(mValue);
        }
        if (!TextUtils.isEmpty(mUnit)) {
            mUnitTv.setText(mUnit);
        } else {
            mUnitTv.setText("");
            mValueTv.setTextSize(20);
        }
    }

    public void setTitleText(CharSequence text) {
        mTitleTv.setText(text);
    }

    public void setUnitText(CharSequence text) {
        mUnitTv.setText(text);
    }

    public void setValueText(CharSequence text) {
        mValueTv.setText(text);
    }


}
