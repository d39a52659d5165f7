/*
 * Builds a title bar with a centered title and left and right button groups, each made of an
 * optional text and icon read from XML attributes. The constructor inflates the layout into
 * itself. setTextView then shows a group only when it has text or an icon, and routes both group
 * clicks to onClick. onClick hands each click to the matching stored listener, and a left click
 * with no listener finishes the hosting Activity. Setters afterwards change texts, visibility and
 * listeners directly.
 */
package com.gallazo.band.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallazo.band.R;

/**
 * 标题栏UI
 */
public class TitleBar extends RelativeLayout implements View.OnClickListener {

    private Context mContext = null;

    private OnClickListener mLeftOnClickListener = null;    //左按钮点击监听
    private OnClickListener mRightOnClickListener = null;   //右按钮点击监听

    private String mCenterTitle = "";   //标题
    private String mLeftTitle = "";     //左侧文字
    private Drawable mLeftDrawable = null;  //左侧图标
    private LinearLayout mLeftGroup = null; //左侧按钮
    private String mRightTitle = "";    //右侧文字
    private Drawable mRightDrawable = null; //右侧图标
    private LinearLayout mRightGroup = null;    //右侧按钮

    private TextView mLeftTv = null;
    private TextView mRightTv = null;
    private ImageView mLeftIv = null;
    private ImageView mRightIv = null;
    private TextView mCenterTv = null;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
        // Attributes not set in XML come back null, which setTextView treats like empty text.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
        mCenterTitle = ta.getString(R.styleable.TitleBar_titlebar_center_title);
        mLeftTitle = ta.getString(R.styleable.TitleBar_titlebar_left_text);
        mRightTitle = ta.getString(R.styleable.TitleBar_titlebar_right_text);
        mLeftDrawable = ta.getDrawable(R.styleable.TitleBar_titlebar_left_icon);
        mRightDrawable = ta.getDrawable(R.styleable.TitleBar_titlebar_right_icon);

        // attachToRoot true makes the inflater return this bar, so the lookups search its own
        // children.
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.titlebar, this, true);
        mCenterTv = (TextView) layout.findViewById(R.id.tv_title);
        mLeftTv = (TextView) layout.findViewById(R.id.tv_left);
        mLeftIv = (ImageView) layout.findViewById(R.id.iv_left);
        mRightTv = (TextView) layout.findViewById(R.id.tv_right);
        mRightIv = (ImageView) layout.findViewById(R.id.iv_right);
        mLeftGroup = (LinearLayout) layout.findViewById(R.id.group_left);
        mRightGroup = (LinearLayout) layout.findViewById(R.id.group_right);

        setTextView();
        ta.recycle();
    }


    /**
     * 设置文字和按钮
     */
    private void setTextView() {
        // Only null is skipped; an empty string still replaces the layout's text.
        if (mCenterTitle != null) {
            mCenterTv.setText(mCenterTitle);
        }

        // Example: an empty left text with no left icon hides the whole group, while text alone
        // shows the group and leaves the icon view as the layout defines it.
        if (TextUtils.isEmpty(mLeftTitle) && mLeftDrawable == null) {
            mLeftGroup.setVisibility(View.GONE);
        } else {
            mLeftGroup.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mLeftTitle)) {
                mLeftTv.setText(mLeftTitle);
            }
            if (mLeftDrawable != null) {
                mLeftIv.setImageDrawable(mLeftDrawable);
            }
        }

        if (TextUtils.isEmpty(mRightTitle) && mRightDrawable == null) {
            mRightGroup.setVisibility(View.GONE);
        } else {
            mRightGroup.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mRightTitle)) {
                mRightTv.setText(mRightTitle);
            }
            if (mRightDrawable != null) {
                mRightIv.setImageDrawable(mRightDrawable);
            }
        }

        // Listeners are set even on hidden groups, so a later setShowLeft or setShowRight makes
        // them clickable with no extra step.
        mLeftGroup.setOnClickListener(this);
        mRightGroup.setOnClickListener(this);
    }

    /**
     * 点击监听
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_left:
                // Without a listener the context is cast to Activity and finished, so a left
                // listener is required when the bar's context is not an Activity.
                if (mLeftOnClickListener != null) {
                    mLeftOnClickListener.onClick(v);
                } else {
                    ((Activity) mContext).finish();
                }
                break;
            case R.id.group_right:
                // A right click with no listener does nothing.
                if (mRightOnClickListener != null) {
                    mRightOnClickListener.onClick(v);
                }
                break;
        }
    }

    /**
     * 设置右侧自定义View
     *
     * @param view
     */
    public void setCustomRightView(View view) {
        // The group's visibility is left unchanged. If no right text or icon was given, the group
        // is still GONE and the custom view stays hidden until setShowRight(View.VISIBLE).
        mRightTv.setVisibility(View.GONE);
        mRightIv.setVisibility(View.GONE);
        mRightGroup.addView(view);
    }

    /**
     * 设置左按钮监听
     *
     * @param listener
     */
    public void setLeftOnClickListener(OnClickListener listener) {
        // Setting null restores the default of finishing the Activity.
        mLeftOnClickListener = listener;
    }

    /**
     * 设置右按钮监听
     *
     * @param listener
     */
    public void setRightOnClickListener(OnClickListener listener) {
        mRightOnClickListener = listener;
    }

    /**
     * 设置左按钮文字
     *
     * @param text
     */
    public void setLeftText(CharSequence text) {
        // Does not change the group visibility chosen in setTextView.
        mLeftTv.setText(text);
    }


    /**
     * 设置右按钮文字
     *
     * @param text
     */
    public void setRightText(CharSequence text) {
        mRightTv.setText(text);
    }

    /**
     * 设置标题
     *
     * @param text
     */
    public void setTiteText(CharSequence text) {
        mCenterTv.setText(text);
    }

    /**
     * 设置左按钮可见
     *
     * @param visibility
     */
    public void setShowLeft(int visibility) {
        // Takes View.VISIBLE, View.INVISIBLE or View.GONE and applies it to the whole group, text
        // and icon together.
        mLeftGroup.setVisibility(visibility);
    }

    /**
     * 设置右按钮可见
     *
     * @param visibility
     */
    public void setShowRight(int visibility) {
        mRightGroup.setVisibility(visibility);
    }
}
