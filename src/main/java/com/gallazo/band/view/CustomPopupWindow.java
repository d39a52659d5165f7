/*
 * Builds a full-width popup menu of up to four labelled buttons plus a cancel button, all from one
 * inflated layout. The caller supplies the four labels and one click listener shared by every
 * button, so the listener must tell them apart by the view it receives. A label that is null or
 * empty leaves its button as the layout defines it. A touch released above the menu's inner layout
 * dismisses the popup.
 */
package com.gallazo.band.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.gallazo.band.R;

public class CustomPopupWindow extends PopupWindow {

    private View mMenuView;
    /**
     * All five buttons get the same caller listener. No button click dismisses the popup here, so
     * that is left to the listener.
     */
    private Button mBtn1, mBtn2, mBtn3, mBtn4, mCancelBtn;

    @SuppressLint("InflateParams")
    public CustomPopupWindow(Context context, String popup1, String popup2, String popup3, String popup4,
                             View.OnClickListener itemsOnClick) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.layout_popup_window, null);

        mBtn1 = mMenuView.findViewById(R.id.btn_popup_1);
        mBtn2 = mMenuView.findViewById(R.id.btn_popup_2);
        mBtn3 = mMenuView.findViewById(R.id.btn_popup_3);
        mBtn4 = mMenuView.findViewById(R.id.btn_popup_4);
        mCancelBtn = mMenuView.findViewById(R.id.cancelBtn);
        //设置按钮监听
        mBtn1.setOnClickListener(itemsOnClick);
        mBtn2.setOnClickListener(itemsOnClick);
        mBtn3.setOnClickListener(itemsOnClick);
        mBtn4.setOnClickListener(itemsOnClick);
        mCancelBtn.setOnClickListener(itemsOnClick);

        // Text and visibility are set only for a non-empty label. Otherwise the button keeps
        // whatever text and visibility the layout gives it.
        if (!TextUtils.isEmpty(popup1)) {
            mBtn1.setText(popup1);
            mBtn1.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(popup2)) {
            mBtn2.setText(popup2);
            mBtn2.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(popup3)) {
            mBtn3.setText(popup3);
            mBtn3.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(popup4)) {
            mBtn4.setText(popup4);
            mBtn4.setVisibility(View.VISIBLE);
        }

        //设置弹出窗体的View
        this.setContentView(mMenuView);
        //设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体可获得焦点
        this.setFocusable(true);
        //设置弹出窗体动画效果
        this.setAnimationStyle(R.style.PopupAnimation);
        // Colour 0 is fully transparent, so only the inflated layout shows.
        ColorDrawable dw = new ColorDrawable(0);
        //为弹出窗体设置背景
        this.setBackgroundDrawable(dw);
        //为弹出窗体的layout设置触摸监听，点击pop_layout上方区域时隐藏窗体
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {

                // The inner layout's top within the root marks the boundary. A release above it,
                // e.g. y 150 against a top of 300, counts as a tap outside the menu.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch that reaches the root view, not just the one
                // that dismisses.
                return true;
            }
        });
    }
}
