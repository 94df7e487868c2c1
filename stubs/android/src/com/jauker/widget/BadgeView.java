// Stand-in for the BadgeView library (com.jauker.widget.BadgeView), which no registry serves.
// Written from its callers here: a small text badge drawn over a target view.
package com.jauker.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

	public BadgeView(Context context) {
		super(context);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		int pad = dip2px(4);
		setPadding(pad, 0, pad, 0);
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
	}

	private int dip2px(float dip) {
		return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
	}

	/** A round-cornered background of the given color. */
	public void setBackground(int radiusDip, int color) {
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(dip2px(radiusDip));
		background.setColor(color);
		setBackground(background);
	}

	/** Where the badge sits over its target, e.g. Gravity.RIGHT|Gravity.TOP. */
	public void setBadgeGravity(int gravity) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.gravity = gravity;
		setLayoutParams(params);
	}

	/**
	 * Puts the badge over the target: into the target's FrameLayout, or else into a new FrameLayout
	 * that takes the target's place in its parent. The badge leaves its former target.
	 */
	public void setTargetView(View target) {
		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);
		if (target == null)
			return;

		ViewParent parent = target.getParent();
		if (parent instanceof FrameLayout) {
			((FrameLayout) parent).addView(this);
		} else if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			int index = group.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			group.removeViewAt(index);

			FrameLayout box = new FrameLayout(getContext());
			group.addView(box, index, params);
			box.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			box.addView(this);
		}
	}
}
