/*
 * Builds ready-made view animations from scale, rotate and fade steps that pivot on the view
 * itself. Each factory returns a new Animation, which the caller still has to apply to a view. The
 * sets are built with shareInterpolator false, so each child keeps its own interpolator and
 * duration.
 */
package com.talrato.smarthome.tools;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

/**
 * 动画的静态方法汇集
 * @hide
 */
public class MyAnimationUtils {
	public static Animation createViewInAnimation(Context context)
	{
		// Grows from nothing to 1.5 times size around the centre while turning once about a point
		// at 60% of width and height and fading in, all over 2000 ms. Fill-after is not set, so
		// the view returns to its normal state at the end.
		ScaleAnimation scaleAnim = new ScaleAnimation(0,1.5f,0, 1.5f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleAnim.setDuration(2000);

		RotateAnimation rotateAnim=new RotateAnimation(0, 360,Animation.RELATIVE_TO_SELF, 0.6f,Animation.RELATIVE_TO_SELF,0.6f);
		rotateAnim.setDuration(2000);

		AlphaAnimation alphaAnim = new AlphaAnimation(0f,1f);
		alphaAnim.setDuration(2000);

		AnimationSet set = new AnimationSet(false);		
		set.addAnimation(scaleAnim);
		set.addAnimation(rotateAnim);
		set.addAnimation(alphaAnim);	
		set.start();
		// startNow follows start and sets the start time to the current moment, so the clock runs
		// from creation rather than from the first drawn frame.
		set.startNow();
		return set;// 打开动画;
	}

	public static Animation createViewOutAnimation(Context context,float alpha)
	{
		// Reverses the entrance in 1000 ms: the view shrinks to zero, turns once counter-clockwise
		// and fades from the caller's alpha to 0.1. Fill-after keeps the view in that end state.
		ScaleAnimation scaleAnim = new ScaleAnimation(1,0.f,1, 0.f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleAnim.setDuration(1000);

		RotateAnimation rotateAnim=new RotateAnimation(360, 0,Animation.RELATIVE_TO_SELF, 0.6f,Animation.RELATIVE_TO_SELF,0.6f);
		rotateAnim.setDuration(1000);

		AlphaAnimation alphaAnim = new AlphaAnimation(alpha,0.1f);
		alphaAnim.setDuration(1000);

		AnimationSet set = new AnimationSet(false);		
		set.addAnimation(scaleAnim);
		set.addAnimation(rotateAnim);
		set.addAnimation(alphaAnim);
		set.setFillAfter(true);
		set.start();
		set.startNow();
		return set;// 打开动画;
	}
	
	public static Animation createTextOutAnimation(Context context)
	{
		// Starts at 1.7 times size, so the text first appears larger, then shrinks to nothing and
		// fades to 0.2 over 2000 ms.
		ScaleAnimation scaleAnim = new ScaleAnimation(1.7f,0.f,1.7f, 0.f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleAnim.setDuration(2000);

		AlphaAnimation alphaAnim = new AlphaAnimation(1f,0.2f);
		alphaAnim.setDuration(2000);

		AnimationSet set = new AnimationSet(false);		
		set.addAnimation(scaleAnim);		
		set.addAnimation(alphaAnim);
		set.setFillAfter(false);
		set.start();
		set.startNow();
		return set;// 打开动画;
	}
	
	/**
	 * 文字循环缩放的动画
	 * @param context
	 * @return
	 */
	public static Animation createTextScrollAnimation(Context context)
	{
		ScaleAnimation scaleAnim = new ScaleAnimation(1.0f,0.7f,1.0f, 0.7f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleAnim.setDuration(2000);
		// Repeats forever with RESTART, so every 2000 ms the text jumps back to full size and
		// shrinks to 70% again.
		scaleAnim.setRepeatCount(Animation.INFINITE);
        scaleAnim.setRepeatMode(Animation.RESTART);

		AnimationSet set = new AnimationSet(false);		
		set.addAnimation(scaleAnim);
		set.setFillAfter(true);
		set.start();
		set.startNow();
		return set;// 打开动画;
	}
	
	public static Animation createScoreChangeAnimation(Context context)
	{
		ScaleAnimation scaleAnim = new ScaleAnimation(1.0f,0.0f,1.0f, 0.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleAnim.setDuration(2000);

		AlphaAnimation alphaAnim = new AlphaAnimation(1f,0.2f);
		alphaAnim.setDuration(2000);
		
		RotateAnimation rotateAnim=new RotateAnimation(0, 360,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		rotateAnim.setDuration(2000);

		AnimationSet set = new AnimationSet(false);		
		set.addAnimation(scaleAnim);		
		set.addAnimation(rotateAnim);	
		set.addAnimation(alphaAnim);
		set.setFillAfter(false);		
		set.start();
		set.startNow();
		return set;// 打开动画;
	}

	/**
	 * Not started here. The duration is in milliseconds, and because the rotation repeats forever
	 * the listener gets a repeat callback on each turn.
	 */
	public static Animation createRotateAnimation(float from,float to, int duration, Animation.AnimationListener listener){
		//旋转动画效果
		RotateAnimation rotate = new RotateAnimation(from, to, 
			Animation.RELATIVE_TO_SELF, 0.5f, 
			Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(duration);
		rotate.setFillAfter(true);
		rotate.setAnimationListener(listener);
		rotate.setRepeatMode(Animation.RESTART);
		rotate.setRepeatCount(Animation.INFINITE);
		return rotate;
	}
}
