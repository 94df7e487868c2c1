/*
 * A ListView that stretches a header image and a second refresh view when the list is pulled down
 * past its top, and reports top pull-to-refresh stages and bottom arrival to an OnRefreshListener.
 * Each accepted downward overscroll step grows both views' layout heights by the pull distance.
 * The stretch as a percentage of the recorded original height decides whether the pull becomes
 * ready. On finger release both views animate back to their recorded heights, and the refresh
 * either starts or is cancelled; OnTopRefresh fires when the first view's animation ends. Callers
 * set the views, then setViewsBounds after layout, and set the listener before any pull, because
 * the pull and release paths call it directly.
 */
package com.talrato.smarthome.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.talrato.smarthome.R;

public class ParallaxScollListView extends ListView implements
		OnScrollListener {

	private static final boolean DEBUG = false;
	private static final String TAG = "ParallaxScollListView";
	public static final double ZOOM_X2 = 2.0;
	public static final double NO_ZOOM = 1.0;
	public static final double ZOOM_X4 = 4.0;
	/**
	 * Static, so the recorded original heights are shared by every instance; -1 means not yet
	 * recorded, and setViewsBounds records them only once.
	 */
	private static int mStretchView1OriginalHeight = -1;
	private static int mStretchView2OriginalHeight = -1;
	/**
	 * Fallback pixel heights from dimension resources, used when a view reports no height yet.
	 */
	private int mStretchView1DefaultHeight = 0;
	private int mStretchView2DefaultHeight = 0;

	/**
	 * Height given to the first view by the last accepted pull step; 0 means no pull is in
	 * progress, and ACTION_UP resets it.
	 */
	private int mLastNewHeight;

	// 添加下拉刷新
	private View mFooterView;// 获取最底部视图，用于计算能否下拉到底部
	private OnRefreshListener mOnRefreshListener;

	/**
	 * Top callbacks come in this order: beforeOnTopRefresh when a pull starts, readyOnTopRefresh
	 * once the stretch passes the threshold, then doingOnTopRefresh or cancelOnTopRefresh on
	 * release, and OnTopRefresh after the reset animation.
	 */
	public interface OnRefreshListener {
		public void OnTopRefresh();
		
		public void beforeOnTopRefresh();

		public void cancelOnTopRefresh();
		
		public void readyOnTopRefresh();
		
		public void doingOnTopRefresh();

		public void onBottomRefresh();// 前提，滚动到最底部且停止滚动
	}

	/**
	 * Set on release when the refresh will go ahead. It is cleared when the animation end fires
	 * OnTopRefresh, or when reaching the bottom cancels it.
	 */
	private boolean mOnTopRefreshFlag;
	/**
	 * Threshold in percent, compared with getDeltaRate.
	 */
	private final int mDeltaHeightLevel = 30;

	public void setOnRefreshListener(OnRefreshListener l) {
		mOnRefreshListener = l;
	}

	public ParallaxScollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ParallaxScollListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	

	final int TOP_REFRESH_STATE_BEFORE = 0;
	final int TOP_REFRESH_STATE_READY = 1;
	final int TOP_REFRESH_STATE_DOING = 2;
	final int TOP_REFRESH_STATE_CANCEL = 3;
	final int TOP_REFRESH_STATE_OK = 4;
	/**
	 * Current top refresh stage, holding one of the TOP_REFRESH_STATE_ values.
	 */
	int mTopRefeashState = TOP_REFRESH_STATE_BEFORE;
	public void init(Context context, AttributeSet attrs) {
		mStretchView1DefaultHeight = getResources().getDimensionPixelSize(R.dimen.parallax_list_head_background_default_height);
		mStretchView2DefaultHeight = getResources().getDimensionPixelSize(R.dimen.parallax_list_head_refresh_default_height);
		// Registers itself through the inherited setter so that scroll state changes reach
		// onScrollStateChanged.
		super.setOnScrollListener(this);

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int lastPos = view.getLastVisiblePosition();
		// getCount includes the footer, so this holds only when the footer row itself is the last
		// visible position and scrolling has stopped.
		if (mFooterView != null && scrollState == OnScrollListener.SCROLL_STATE_IDLE && lastPos == getCount() -1) {
			if (mOnRefreshListener != null) {
				if (mOnTopRefreshFlag) {// 在滚到底部时，顶部刷新要取消
					mOnTopRefreshFlag = false;
					mOnRefreshListener.cancelOnTopRefresh();
				}
				mFooterView.setVisibility(View.VISIBLE);
				mOnRefreshListener.onBottomRefresh();
			}
		} else if (mFooterView != null) {
			// Any other state, or stopping before the end, hides the footer again.
			mFooterView.setVisibility(View.INVISIBLE);
		}
		
		// Stopping while still in the BEFORE stage, meaning the pull never reached ready, cancels
		// the top refresh.
		if (mTopRefeashState == TOP_REFRESH_STATE_BEFORE && scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& mOnRefreshListener != null) {
			mOnRefreshListener.cancelOnTopRefresh();
		}
	}

	public void setFootViewVisible(int visible) {
		// Needs addFooterView to have been called first, since that is what sets mFooterView.
		mFooterView.setVisibility(visible);
	}

	@Override
	public void addFooterView(View v) {
		// Kept so that onScrollStateChanged can show and hide the footer for bottom refresh.
		this.mFooterView = v;
		super.addFooterView(v);
	}

	@Override
	protected boolean awakenScrollBars(int startDelay, boolean invalidate) {
		return super.awakenScrollBars(startDelay, invalidate);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	private interface OnOverScrollByListener {
		boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
				int scrollRangeX, int scrollRangeY, int maxOverScrollX,
				int maxOverScrollY, boolean isTouchEvent);
	}

	private OnOverScrollByListener overScrollByListener = new OnOverScrollByListener() {

		@Override
		public boolean overScrollBy(int deltaX, int deltaY, int scrollX,
				int scrollY, int scrollRangeX, int scrollRangeY,
				int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

			// Only downward pulls are handled, and a single step larger than twice the original
			// height is ignored; with an original height of 300, a deltaY of -700 does nothing.
			if (deltaY < 0 // 阻隔向上滚动，导致deltaY大于0的情况；为0时没有拉动
					&& Math.abs(deltaY) <= mStretchView1OriginalHeight * 2) { // 下拉的最大值：拉伸图片的原始显示高度的两倍
				int newheight = 0;
				if (deltaY < 0) {// 下拉时，deltaY 为负值
					// Height grows by the pull distance: a height of 300 with deltaY -20 gives
					// 320.
					newheight = mStretchView1.getHeight() - deltaY;
				}
				// Heuristic hack to detect a drag that ends in flinging
				int detaHeight = Math.abs(mLastNewHeight - newheight);
				// A jump of 100 or more from the last accepted height is skipped. For example,
				// last 320 and new 450 differ by 130, so that step is dropped.
				if (mLastNewHeight == 0// 第一次，手指初始put_down
						|| detaHeight < 100) { // 来自惯性滑动的时候，过滤掉来自惯性滑动的部分
					mStretchView1.getLayoutParams().height = newheight;
					mStretchView1.requestLayout();

					// deal with refresh height
					if (mLastNewHeight == 0) {
						// The first accepted step starts the pull. Later steps move to READY once
						// the stretch exceeds 30%: an original height of 300 and a current height
						// of 400 give 100*100/300 = 33.
						mTopRefeashState = TOP_REFRESH_STATE_BEFORE;
						mOnRefreshListener.beforeOnTopRefresh();
					} else if (getDeltaRate() > mDeltaHeightLevel) {
						mTopRefeashState = TOP_REFRESH_STATE_READY;
						mOnRefreshListener.readyOnTopRefresh();
					}
					mLastNewHeight = newheight;

					if (deltaY < 0) {
						// The second view grows by the same delta from its own current height.
						newheight = mStretchImageView2.getHeight() - deltaY;
					}
					mStretchImageView2.getLayoutParams().height = newheight;
					mStretchImageView2.requestLayout();
				}
			}

			// Always false, so overScrollBy always falls through to the list's own overscroll
			// handling as well.
			return false;
		}
	};

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

		return overScrollByListener.overScrollBy(deltaX, deltaY, scrollX,
				scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
				maxOverScrollY, isTouchEvent) ? true : super.overScrollBy(
				deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	private interface OnTouchEventListener {
		void onTouchEvent(MotionEvent ev);
	}

	private OnTouchEventListener touchListener = new OnTouchEventListener() {
		@Override
		public void onTouchEvent(MotionEvent ev) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {// 当手指抬起后，图片撤销下拉，View恢复正常位置
				mLastNewHeight = 0;
				mOnTopRefreshFlag = false;
				// Only reset when the first view is at or above its recorded height, that is, when
				// it is stretched or unchanged.
				if (mStretchView1OriginalHeight <= mStretchView1.getHeight()) {
					// Releasing above the 30% stretch commits the refresh; releasing at or below
					// it cancels.
					if (getDeltaRate() > mDeltaHeightLevel) {
						mOnTopRefreshFlag = true;
						mTopRefeashState = TOP_REFRESH_STATE_DOING;
						mOnRefreshListener.doingOnTopRefresh();
					} else {
						mTopRefeashState = TOP_REFRESH_STATE_CANCEL;
						mOnRefreshListener.cancelOnTopRefresh();
					}
					// Animates from the current height back to the recorded original height over
					// 600 ms.
					ResetAnimimation animation = new ResetAnimimation(
							mStretchView1, mStretchView1OriginalHeight);
					animation.setDuration(600);
					animation
							.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									// The refresh fires only after the shrink finishes, and only
									// if reaching the bottom has not cleared the flag in the
									// meantime.
									if (mOnTopRefreshFlag
											&& mOnRefreshListener != null) {
										// 完成下拉刷新距离
										mTopRefeashState = TOP_REFRESH_STATE_OK;
										mOnRefreshListener.OnTopRefresh();
										mOnTopRefreshFlag = false;
									}
								}
							});
					mStretchView1.startAnimation(animation);
				}
				// The second view is reset on its own, using its own recorded height and no
				// listener.
				if (mStretchView2OriginalHeight <= mStretchImageView2
						.getHeight()) {
					ResetAnimimation animation = new ResetAnimimation(
							mStretchImageView2, mStretchView2OriginalHeight);
					animation.setDuration(600);
					mStretchImageView2.startAnimation(animation);
				}
			}
		}
	};

	/**
	 * Animation that moves a view's layout height linearly in interpolated time from its height at
	 * construction to targetHeight.
	 */
	public class ResetAnimimation extends Animation {
		View mView;
		int targetHeight;
		int originalHeight;
		int extraHeight;

		protected ResetAnimimation(View view, int targetHeight) {
			mView = view;
			this.targetHeight = targetHeight;
			originalHeight = view.getHeight();
			// Negative when shrinking: going from 450 to 300 gives -150.
			extraHeight = this.targetHeight - originalHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			// With a target of 300 and extraHeight -150, time 0 gives 450, time 0.5 gives 375, and
			// time 1 gives 300.
			int newHeight = (int) (targetHeight - extraHeight
					* (1 - interpolatedTime));
			mView.getLayoutParams().height = newHeight;
			mView.requestLayout();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Runs the release handling first so it sees ACTION_UP, then leaves scrolling and
		// consumption to ListView.
		touchListener.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	private ImageView mStretchView1;
	private View mStretchImageView2;

	/**
	 * CENTER_CROP keeps the image filling the view while its height changes.
	 */
	public void setParallaxImageView(ImageView bgImgView, View refreshImgView) {
		mStretchView1 = bgImgView;
		mStretchImageView2 = refreshImgView;
		mStretchView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * Call after the views are laid out. A view still reporting height 0 falls back to its
	 * dimension default, and because the fields are static, later instances reuse the first
	 * recorded values.
	 */
	public void setViewsBounds(double zoomRatio) {

		if (mStretchView1OriginalHeight == -1) {
			this.mStretchView1OriginalHeight = mStretchView1.getHeight();
			if (mStretchView1OriginalHeight <= 0) {
				mStretchView1OriginalHeight = mStretchView1DefaultHeight;
			}
		}

		if (mStretchView2OriginalHeight == -1) {
			this.mStretchView2OriginalHeight = mStretchImageView2.getHeight();
			if (mStretchView2OriginalHeight <= 0) {
				mStretchView2OriginalHeight = mStretchView2DefaultHeight;
			}
		}
	}

	/**
	 * Absolute stretch of the first view as an integer percentage of its original height: original
	 * 300 and current 390 give -90*100/300 = -30, returned as 30. The original height is the
	 * divisor, so it must be recorded as nonzero.
	 */
	private int getDeltaRate() {
		// 拉伸高度相对原始高度的百分比
		int deltaStretch1Height = mStretchView1OriginalHeight
				- mStretchView1.getHeight();
		int deltaRate = deltaStretch1Height * 100 / mStretchView1OriginalHeight;
		return Math.abs(deltaRate);
	}

}
