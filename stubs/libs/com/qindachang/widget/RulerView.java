/*
 * Stand-in for the RulerView library (com.qindachang.widget), which no package registry serves.
 * A ruler from minValue to maxValue in steps of perValue (plain attributes of the layout); the
 * value under its middle line follows a drag and is reported to the listener.
 */
package com.qindachang.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RulerView extends View {
    /**
     * Pixels between two steps, at a density of 1.
     */
    private static final float STEP_GAP = 12f;
    /**
     * Every tenth step gets a long tick and its value.
     */
    private static final int LABEL_EVERY = 10;

    private final float mMinValue;
    private final float mMaxValue;
    private final float mPerValue;
    private final float mGap;
    private float mValue;
    private float mLastX;
    /**
     * Drag distance not yet turned into whole steps.
     */
    private float mDragRest;
    private OnValueChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnValueChangeListener {
        void onValueChange(float value);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinValue = attribute(attrs, "minValue", 0);
        mMaxValue = attribute(attrs, "maxValue", 100);
        mPerValue = attribute(attrs, "perValue", 1);
        mGap = STEP_GAP * context.getResources().getDisplayMetrics().density;
        mValue = mMinValue;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    private static float attribute(AttributeSet attrs, String name, float defaultValue) {
        String value = attrs == null ? null : attrs.getAttributeValue(null, name);
        return value == null ? defaultValue : Float.parseFloat(value);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mListener = listener;
    }

    /**
     * Puts the ruler on the nearest step within its range, without calling the listener.
     */
    public void setValue(float value) {
        mValue = clamp(mMinValue + Math.round((value - mMinValue) / mPerValue) * mPerValue);
        invalidate();
    }

    private float clamp(float value) {
        return Math.max(mMinValue, Math.min(mMaxValue, value));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mDragRest = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging the ruler to the left brings larger values under the middle line.
                mDragRest += mLastX - event.getX();
                mLastX = event.getX();
                int steps = (int) (mDragRest / mGap);
                if (steps != 0) {
                    mDragRest -= steps * mGap;
                    float value = clamp(mValue + steps * mPerValue);
                    if (value != mValue) {
                        mValue = value;
                        invalidate();
                        if (mListener != null) {
                            mListener.onValueChange(mValue);
                        }
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getWidth() / 2f;
        float height = getHeight();
        int first = (int) Math.ceil((mMinValue - mValue) / mPerValue);
        int last = (int) Math.floor((mMaxValue - mValue) / mPerValue);
        mPaint.setColor(0xFF9E9E9E);
        for (int i = first; i <= last; i++) {
            float x = middle + i * mGap;
            if (x < 0 || x > getWidth()) {
                continue;
            }
            float tickValue = mValue + i * mPerValue;
            boolean labelled = Math.round((tickValue - mMinValue) / mPerValue) % LABEL_EVERY == 0;
            canvas.drawLine(x, 0, x, labelled ? height / 2 : height / 4, mPaint);
            if (labelled) {
                canvas.drawText(String.valueOf((int) tickValue), x, height * 0.8f, mPaint);
            }
        }
        mPaint.setColor(0xFF1E88E5);
        canvas.drawRect(middle - 2, 0, middle + 2, height * 0.6f, mPaint);
    }
}
