// Stand-in for the maker's library class QBU_ProgressArcView (not available): written from its callers.
package com.lanmetro.base.ui.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round countdown: a faint full ring with, over it, the arc still left (max - progress), drawn
 * clockwise from the top in the arc colour.
 */
public class QBU_ProgressArcView extends View {
    private int mMaxProgress = 100;
    private int mProgress = 0;
    private int mArcBackColor = Color.GRAY;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();

    public QBU_ProgressArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMaxProgress(int maxProgress) {
        mMaxProgress = Math.max(1, maxProgress);
        mProgress = Math.min(mProgress, mMaxProgress);
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(progress, mMaxProgress));
        invalidate();
    }

    public void setArcBackColor(int color) {
        mArcBackColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = Math.max(2f, size * 0.1f);
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f + stroke / 2f;
        mArcBounds.set(left, top, left + size - stroke, top + size - stroke);
        mPaint.setStrokeWidth(stroke);

        mPaint.setColor(mArcBackColor);
        mPaint.setAlpha(Color.alpha(mArcBackColor) / 4);
        canvas.drawArc(mArcBounds, 0f, 360f, false, mPaint);

        mPaint.setColor(mArcBackColor);
        float sweep = 360f * (mMaxProgress - mProgress) / mMaxProgress;
        canvas.drawArc(mArcBounds, -90f, sweep, false, mPaint);
    }
}
