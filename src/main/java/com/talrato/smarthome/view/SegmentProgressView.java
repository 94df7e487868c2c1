/*
 * Tracks recording time on the uptime clock and paints it as a bar filled out of the total, with a
 * 2 dp mark at the minimum. Time is split into the sum of the finished segments and the start of
 * the running one. getRecordedTime joins the two, and onDraw keeps posting frames while the time
 * grows.
 */
package com.talrato.smarthome.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Recording progress bar: it fills against the total time while START, holds while PAUSE, and
 * marks the minimum time. Times are in milliseconds; the recorded time adds up over every START.
 */
public class SegmentProgressView extends View {
	public enum State {
		START, PAUSE
	}

	private Paint mProgressPaint = new Paint();
	private Paint mMinMarkPaint = new Paint();
	/**
	 * Must stay above zero, since onDraw divides by it.
	 */
	private int mTotalTime = 1;
	private int mMinTime = 0;
	private State mCurrentState = State.PAUSE;
	private long mRecordedTime = 0; // 已暂停部分的累计时长
	private long mStartTime = 0; // 本段开始的时刻

	public SegmentProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mProgressPaint.setColor(Color.GREEN);
		mMinMarkPaint.setColor(Color.WHITE);
	}

	public void setTotalTime(int totalTime) {
		mTotalTime = totalTime;
		invalidate();
	}

	public void setMinTime(int minTime) {
		mMinTime = minTime;
		invalidate();
	}

	public void setCurrentState(State state) {
		// Repeating the current state is ignored, so a second START cannot restart the segment
		// clock.
		if (state == mCurrentState) {
			return;
		}
		if (state == State.START) {
			mStartTime = SystemClock.uptimeMillis();
		}
		else {
			// Folds the running segment in while the state is still START, the only time
			// getRecordedTime counts it: 4000 ms kept plus a segment begun 2500 ms ago becomes
			// 6500.
			mRecordedTime = getRecordedTime();
		}
		mCurrentState = state;
		invalidate();
	}

	private long getRecordedTime() {
		long time = mRecordedTime;
		if (mCurrentState == State.START) {
			time += SystemClock.uptimeMillis() - mStartTime;
		}
		return Math.min(time, mTotalTime);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		long time = getRecordedTime();

		canvas.drawRect(0, 0, width * time / mTotalTime, height, mProgressPaint);

		// 最短时长标记
		float markX = (float)width * mMinTime / mTotalTime;
		float markWidth = getResources().getDisplayMetrics().density * 2;
		canvas.drawRect(markX, 0, markX + markWidth, height, mMinMarkPaint);

		// Keeps redrawing while recording, until the bar is full.
		if (mCurrentState == State.START && time < mTotalTime) {
			postInvalidateDelayed(16);
		}
	}
}
