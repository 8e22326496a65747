/*
 * Keeps a step count from 0 to 360 and a label. Each step is one degree of the arc, drawn
 * clockwise from the top over a dark grey rim, and all sizes follow the view's smaller side at
 * draw time.
 */
package com.quametia.maxxis.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular bar of 360 steps with a text in its middle. Its setters may be called from any
 * thread: they only store values and post a redraw.
 */
public class ProgressWheel extends View {

	private static final int STEPS = 360;

	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();

	private volatile int mProgress = 0;
	private volatile String mText = "";

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setColor(Color.WHITE);
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setColor(Color.DKGRAY);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void incrementProgress() {
		if (mProgress < STEPS) {
			mProgress++;
		}
		// The label is the rounded percentage of 360, taken after the cap: step 2 gives
		// round(0.56) = 1%, step 180 gives 50%, and at 360 further calls leave 100%.
		mText = Math.round(mProgress * 100f / STEPS) + "%";
		postInvalidate();
	}

	public void resetCount() {
		mProgress = 0;
		mText = "0%";
		postInvalidate();
	}

	/**
	 * Empties the bar.
	 */
	public void stopSpinning() {
		// The label is left as it was.
		mProgress = 0;
		postInvalidate();
	}

	public void setText(String text) {
		mText = text;
		postInvalidate();
	}

	public void setBarColor(int barColor) {
		mBarPaint.setColor(barColor);
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Bar, rim and text sizes scale with the smaller side: a 240 px square gets a 20 px
		// stroke, 40 px text and an arc box inset 20 px, so the stroke stays inside the view.
		float barWidth = Math.min(getWidth(), getHeight()) / 12f;
		mBarPaint.setStrokeWidth(barWidth);
		mRimPaint.setStrokeWidth(barWidth);
		mTextPaint.setTextSize(barWidth * 2);
		mBounds.set(barWidth, barWidth, getWidth() - barWidth, getHeight() - barWidth);
		canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
		canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
		canvas.drawText(mText, getWidth() / 2f, getHeight() / 2f + barWidth / 2, mTextPaint);
	}
}
