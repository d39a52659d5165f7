/*
 * Stand-in for the SpinKit library (com.github.ybq.android.spinkit), which no package registry
 * serves: an arc that spins while the view is shown.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one fixed-color arc and ignores layout style and color, which SpinKit's view reads from
 * its attributes.
 */
public class SpinKitView extends View {
    private static final float DEGREES_A_FRAME = 8f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mAngle = 0;

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        mPaint.setColor(0xFF1E88E5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mPaint.getStrokeWidth();
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mBounds, mAngle, 270, false, mPaint);
        if (getVisibility() == VISIBLE) {
            mAngle = (mAngle + DEGREES_A_FRAME) % 360;
            postInvalidateOnAnimation();
        }
    }
}
