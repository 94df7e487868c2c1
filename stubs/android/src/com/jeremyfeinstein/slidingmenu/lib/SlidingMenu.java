// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which no
// registry serves. Written from its callers here: it holds the left menu, the right menu and the
// content, and shows one of them at a time. The look setters only keep their values. In
// TOUCHMODE_MARGIN, while the content is shown, a horizontal swipe that starts in a narrow strip at
// its left edge and moves right opens the left menu; one from the right edge moving left opens the
// right menu (LEFT_RIGHT mode). No animation and no dragging: other touches reach the content.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int LEFT_RIGHT = 2;

	/** Width of the edge strips where a swipe may start, in dip. */
	private static final int MARGIN_DIP = 32;

	private final FrameLayout mBehind;
	private final FrameLayout mSecondary;
	private final FrameLayout mContent;

	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private Drawable mSecondaryShadowDrawable;
	private float mBehindScrollScale;
	private float mFadeDegree;
	private int mTouchModeAbove;
	private int mMode;

	private float mDownX;
	private float mDownY;
	private boolean mFromLeftEdge;
	private boolean mFromRightEdge;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = addSlot();
		mSecondary = addSlot();
		mContent = addSlot();
		show(mContent);
	}

	private FrameLayout addSlot() {
		FrameLayout slot = new FrameLayout(getContext());
		addView(slot, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return slot;
	}

	private void fill(FrameLayout slot, int layoutResId) {
		slot.removeAllViews();
		inflate(getContext(), layoutResId, slot);
	}

	/** Shows the given slot and hides the two others. */
	private void show(View slot) {
		mBehind.setVisibility(slot == mBehind ? VISIBLE : GONE);
		mSecondary.setVisibility(slot == mSecondary ? VISIBLE : GONE);
		mContent.setVisibility(slot == mContent ? VISIBLE : GONE);
	}

	/**
	 * Judges an edge swipe from the down and the moves. A down in a strip is kept even when the
	 * content takes none, so the moves still come here; once the swipe opens a menu, the content
	 * gets a cancel and the rest of the gesture goes nowhere.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			boolean margin = mTouchModeAbove == TOUCHMODE_MARGIN && mContent.getVisibility() == VISIBLE;
			float strip = MARGIN_DIP * getResources().getDisplayMetrics().density;
			mDownX = ev.getX();
			mDownY = ev.getY();
			mFromLeftEdge = margin && mDownX < strip;
			mFromRightEdge = margin && mMode == LEFT_RIGHT && mDownX >= getWidth() - strip;
			return super.dispatchTouchEvent(ev) || mFromLeftEdge || mFromRightEdge;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			boolean swipe = Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
					&& Math.abs(dx) > Math.abs(ev.getY() - mDownY);
			if (swipe && (mFromLeftEdge && dx > 0 || mFromRightEdge && dx < 0)) {
				show(dx > 0 ? mBehind : mSecondary);
				mFromLeftEdge = mFromRightEdge = false;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** The content (above view), from the activity's setContentView. */
	public void setContent(int layoutResId) {
		fill(mContent, layoutResId);
	}

	/** The left menu (behind view), from the activity's setBehindContentView. */
	public void setMenu(int layoutResId) {
		fill(mBehind, layoutResId);
	}

	/** The right menu. */
	public void setSecondaryMenu(int layoutResId) {
		fill(mSecondary, layoutResId);
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadowDrawable = getResources().getDrawable(resId);
	}

	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	/** Content shown: opens the left menu; a menu shown: back to the content. */
	public void toggle() {
		if (mContent.getVisibility() == VISIBLE)
			show(mBehind);
		else
			show(mContent);
	}

	public void showContent() {
		show(mContent);
	}

	/** The right menu opens only in LEFT_RIGHT mode. */
	public void showSecondaryMenu() {
		if (mMode == LEFT_RIGHT)
			show(mSecondary);
	}

	public boolean isSecondaryMenuShowing() {
		return mSecondary.getVisibility() == VISIBLE;
	}
}
