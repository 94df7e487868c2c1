/*
 * Draws a quarter-circle arc that moves 10 degrees each frame while spinning, and nothing while
 * stopped. Each onDraw both paints a frame and schedules the next one. The animation runs from
 * startSpin until stopSpinning clears the flag and resets the angle.
 */
package com.talrato.smarthome.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning arc: it turns from startSpin until stopSpinning, and draws nothing while stopped.
 */
public class ProgressWheel extends View {
	private static final int ARC_LENGTH = 90; // 弧长（度）
	private static final int SPIN_STEP = 10; // 每帧转过的角度
	private static final int FRAME_DELAY = 16; // 每帧间隔（毫秒）

	private Paint mArcPaint = new Paint();
	private RectF mArcBounds = new RectF();
	private int mProgress = 0;
	private boolean mIsSpinning = false;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mArcPaint.setColor(0xAAFFFFFF);
		mArcPaint.setAntiAlias(true);
		mArcPaint.setStyle(Paint.Style.STROKE);
		mArcPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
	}

	public boolean isSpinning() {
		return mIsSpinning;
	}

	public void startSpin() {
		mIsSpinning = true;
		invalidate();
	}

	public void stopSpinning() {
		mIsSpinning = false;
		mProgress = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Returning before postInvalidateDelayed is what ends the frame loop once stopSpinning has
		// run.
		if (!mIsSpinning) {
			return;
		}
		// The wheel is the largest circle centred in the view, inside the stroke.
		float half = mArcPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2 + half;
		float top = (getHeight() - size) / 2 + half;
		mArcBounds.set(left, top, left + size - half * 2, top + size - half * 2);
		// Subtracting 90 puts angle 0 at twelve o'clock, since drawArc measures from three
		// o'clock.
		canvas.drawArc(mArcBounds, mProgress - 90, ARC_LENGTH, false, mArcPaint);

		// Wraps at 360, so the angle cycles 0, 10, ... 350, 0.
		mProgress = (mProgress + SPIN_STEP) % 360;
		postInvalidateDelayed(FRAME_DELAY);
	}
}
