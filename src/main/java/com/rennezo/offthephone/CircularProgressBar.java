/*
 * Draws a ring-shaped progress indicator: a light gray full-circle track, a rounded arc over it
 * that starts at the top and sweeps clockwise in proportion to the progress, and, when enabled,
 * the percentage as text in the center. The setters only store a value on a paint or field and
 * call invalidate, so each change appears on the next onDraw. onDraw recomputes the square arc
 * bounds from the current view size every time, so the ring follows any resize without extra
 * bookkeeping.
 */
package com.rennezo.offthephone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Circular track with an arc over it for the progress (0 to 100) and, while progress text is
 * shown, the progress as a percentage in the middle.
 */
public class CircularProgressBar extends View {

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private int mProgress = 0;
    private boolean mShowProgressText = false;

    public CircularProgressBar(Context context) {
        super(context);
        // Both rings use the same stroke width, 12 dp converted to pixels; on an xhdpi screen with
        // density 2 that is 24 px.
        float strokeWidth = 12 * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(strokeWidth);
        mTrackPaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(strokeWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(32 * getResources().getDisplayMetrics().density);
    }

    public void setProgressColor(int color) {
        mProgressPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    public void showProgressText(boolean show) {
        mShowProgressText = show;
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0, which keeps the sweep in onDraw
        // within one full turn.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centered on the oval's edge, so insetting by half its width keeps the
        // whole ring inside the view: in a 200x300 px view with a 24 px stroke, diameter is 200 -
        // 24 = 176 and the square starts at (12, 62).
        float inset = mTrackPaint.getStrokeWidth() / 2;
        float diameter = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - diameter) / 2;
        float top = (getHeight() - diameter) / 2;
        mArcBounds.set(left, top, left + diameter, top + diameter);
        canvas.drawOval(mArcBounds, mTrackPaint);
        // -90 degrees is twelve o'clock; progress 25 sweeps 90 degrees clockwise to three o'clock,
        // and 360f makes the math float, so progress 33 gives 118.8 degrees rather than a
        // truncated value.
        canvas.drawArc(mArcBounds, -90, 360f * mProgress / 100, false, mProgressPaint);
        if (mShowProgressText) {
            // ascent is negative and descent positive, so subtracting half their sum moves the
            // baseline down far enough to put the text's vertical middle at the view's center.
            float baseline = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(mProgress + "%", getWidth() / 2f, baseline, mTextPaint);
        }
    }
}
