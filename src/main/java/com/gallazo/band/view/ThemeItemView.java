/*
 * Shows one selectable theme entry: a name, an image and a selection marker taken from XML
 * attributes, with the marker's visibility tracking a selected flag. The constructor reads the
 * attributes, inflates the item layout into this view, then initView applies them once. setSelect
 * and isSelect update and report the flag afterwards.
 */
package com.gallazo.band.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallazo.band.R;

/**
 * 主题项UI
 */
public class ThemeItemView extends LinearLayout {
    private static final String TAG = "ThemeItemView";

    private Context mContext = null;

    private String mName = "";
    private Drawable mImage = null;
    /**
     * Mirrors the marker's visibility: initView and setSelect both set VISIBLE for true and GONE
     * for false.
     */
    private boolean mSelect = false;


    private TextView mNameTv = null;
    private ImageView mImageIv = null;
    private View mSelectView = null;

    public ThemeItemView(Context context) {
        this(context, null);
    }

    public ThemeItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThemeItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ThemeItemView);
        mName = ta.getString(R.styleable.ThemeItemView_theme_name);
        mImage = ta.getDrawable(R.styleable.ThemeItemView_theme_image);
        mSelect = ta.getBoolean(R.styleable.ThemeItemView_theme_selected, false);

        // Inflated with attachToRoot true, so the returned view is this item and the lookups find
        // its children.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.theme_item, this, true);
        mNameTv = (TextView) layout.findViewById(R.id.tv_name);
        mImageIv = (ImageView) layout.findViewById(R.id.iv_image);
        mSelectView = layout.findViewById(R.id.focus);

        initView();
        ta.recycle();
    }

    private void initView() {
        Log.i(TAG, "initView");
        if (!TextUtils.isEmpty(mName)) {
            mNameTv.setText(mName);
        }

        // Without an image attribute the ImageView keeps whatever the layout gives it.
        if (mImage != null) {
            mImageIv.setImageDrawable(mImage);
        }

        if (mSelect) {
            mSelectView.setVisibility(View.VISIBLE);
        } else {
            mSelectView.setVisibility(View.GONE);
        }
    }

    public void setSelect(boolean selected) {
        // Stored before the view is updated, so isSelect reflects the last call.
        mSelect = selected;

        if (mSelect) {
            mSelectView.setVisibility(View.VISIBLE);
        } else {
            mSelectView.setVisibility(View.GONE);
        }
    }

    public boolean isSelect() {
        return mSelect;
    }
}
