/*
 * Builds one settings row from XML attributes: a main text, an optional icon, and either a sub
 * text area or a SwitchButton, never both. The constructor reads the attributes into fields,
 * inflates the row layout into itself, and hooks forwarding listeners onto the switch. initView
 * then applies the fields to the child views once. The public setters change the children at any
 * time after construction, and the listener setters only swap the targets that the forwarding
 * listeners call.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallazo.band.R;
import com.kyleduo.switchbutton.SwitchButton;

/**
 * 设置项UI
 */
public class SettingItemView extends RelativeLayout {
    private static final String TAG = "SettingItemView";

    private Context mContext = null;

    private String mMainText = "";
    private String mSubText = "";
    private Drawable mIcon = null;
    /**
     * Set by the setting_show_switch attribute, default false; true hides the sub text layout and
     * shows the switch.
     */
    private Boolean mShowSwitch = false;

    private TextView mMainTv = null;
    private TextView mSubTv = null;
    private ImageView mIconIv = null;
    private ImageView mRedIv = null;
    private LinearLayout mSubLayout = null;
    private SwitchButton mSwitchButton = null;

    /**
     * Stored targets read on each event by the listeners attached in the constructor, so they can
     * be set or cleared later; null means the event is ignored.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = null;
    private OnClickListener mSwitchButtonOnClickListener = null;

    public SettingItemView(Context context) {
        this(context, null);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
        // Absent strings come back null and are skipped in initView.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView);
        mMainText = ta.getString(R.styleable.SettingItemView_setting_main_text);
        mSubText = ta.getString(R.styleable.SettingItemView_setting_sub_text);
        mIcon = ta.getDrawable(R.styleable.SettingItemView_setting_icon);
        mShowSwitch = ta.getBoolean(R.styleable.SettingItemView_setting_show_switch, false);

        // With attachToRoot true the inflater returns this view itself, so the lookups below
        // search the inflated children.
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.setting_item, this, true);
        mMainTv = (TextView) layout.findViewById(R.id.tv_main);
        mSubTv = (TextView) layout.findViewById(R.id.tv_sub);
        mIconIv = (ImageView) layout.findViewById(R.id.iv_icon);
        mRedIv = (ImageView) layout.findViewById(R.id.iv_red);
        mSubLayout = (LinearLayout) layout.findViewById(R.id.layout_sub);
        mSwitchButton = (SwitchButton) layout.findViewById(R.id.btn_switch);

        mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if (mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });
        mSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSwitchButtonOnClickListener != null) {
                    // Passes this row as the parent and the switch as the clicked view.
                    mSwitchButtonOnClickListener.onClick(SettingItemView.this, v);
                }
            }
        });

        initView();
        // Recycled only after every attribute has been copied into fields; the array must not be
        // read afterwards.
        ta.recycle();
    }

    private void initView() {
        Log.i(TAG, "initView");
        if (!TextUtils.isEmpty(mMainText)) {
            mMainTv.setText(mMainText);
        }

        if (mIcon != null) {
            mIconIv.setImageDrawable(mIcon);
            mIconIv.setVisibility(View.VISIBLE);
        } else {
            // Uses GONE rather than INVISIBLE, so the missing icon takes no space.
            mIconIv.setVisibility(View.GONE);
        }

        if (mShowSwitch) {
            mSubLayout.setVisibility(View.GONE);
            mSwitchButton.setVisibility(View.VISIBLE);
        } else {
            mSubLayout.setVisibility(View.VISIBLE);
            mSwitchButton.setVisibility(View.GONE);
            // Sub text is applied only in non-switch mode; in switch mode the attribute value goes
            // unused.
            if (!TextUtils.isEmpty(mSubText)) {
                mSubTv.setText(mSubText);
            }
        }
    }

    /**
     * 设置主文字
     *
     * @param text
     */
    public void setMainText(CharSequence text) {
        mMainTv.setText(text);
    }

    /**
     * 设置主文字
     *
     * @param textId
     */
    public void setMainText(int textId) {
        mMainTv.setText(textId);
    }

    /**
     * 设置辅文字
     *
     * @param text
     */
    public void setSubText(CharSequence text) {
        // Sets the text even in switch mode, where the sub layout is hidden and the text stays
        // invisible.
        mSubTv.setText(text);
    }

    /**
     * 设置辅文字
     *
     * @param textId
     */
    public void setSubText(int textId) {
        mSubTv.setText(textId);
    }

    /**
     * 设置开关状态
     *
     * @param on
     */
    public void setSwitch(boolean on) {
        mSwitchButton.setChecked(on);
    }

    /**
     * 设置开关是否有效
     *
     * @param enable
     */
    public void setSwitchButtonEnable(boolean enable) {
        mSwitchButton.setEnabled(enable);
    }

    /**
     * 监听开关的选中改变
     *
     * @param listener
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Passing null stops forwarding of checked changes.
        mOnCheckedChangeListener = listener;
    }

    /**
     * 监听开关点击
     *
     * @param listener
     */
    public void setSwitchButtonOnClickListener(OnClickListener listener) {
        // Passing null stops click forwarding; the checked-change listener is unaffected.
        mSwitchButtonOnClickListener = listener;
    }

    /**
     * 显示红点图标
     *
     * @param show
     */
    public void showRed(boolean show) {
        // Uses GONE, so the dot takes no space when off.
        if (show) {
            mRedIv.setVisibility(View.VISIBLE);
        } else {
            mRedIv.setVisibility(View.GONE);
        }
    }

    /**
     * 设置项点击事件
     */
    public interface OnClickListener {
        /**
         * 点击事件
         *
         * @param parent
         * @param view
         */
        abstract void onClick(View parent, View view);
    }

}
