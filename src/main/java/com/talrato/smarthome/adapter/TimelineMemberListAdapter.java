/*
 * Binds a list of User entries to list rows, each showing an image, an HTML-formatted name label
 * and a custom toggle made of a ToggleButton with an ImageButton thumb laid over it. Rows are
 * recycled through a ViewHolder that is stored as the tag of the row, the toggle button and the
 * thumb, so every listener can get back to its row from the view it receives. A thumb click flips
 * the toggle. The check listener then moves the thumb, swaps its image and starts a 200 ms slide
 * animation that carries the holder. When the slide ends, a background thread guarded by
 * mToggleThreadLock reads the user at the holder's position.
 */
package com.talrato.smarthome.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.tools.DisplayUtils;
import com.talrato.smarthome.widget.CircularImage;

import java.util.ArrayList;

public class TimelineMemberListAdapter extends BaseAdapter{

	private Context mContext;
	private AppContext mAppContext;
	private LayoutInflater mInflater;

	/**
	 * Public backing list that other code fills directly; a row's position is its index here and
	 * also its item id.
	 */
	public ArrayList<User> mUserInfoList;
	
	/**
	 * Guard flag for the thread started at animation end: a thread that finds it set returns at
	 * once, and the finally block clears it.
	 */
	private boolean mToggleThreadLock = false;
	
	public TimelineMemberListAdapter(Context context) {
		mContext = context;
		// The cast requires the application object to be an AppContext; its mLogin loads the row
		// photos in getView.
		mAppContext = (AppContext) mContext.getApplicationContext();
		mUserInfoList = new ArrayList<User>();
		mToggleThreadLock = false;
		mInflater = LayoutInflater.from(context);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mUserInfoList == null ? 0 : mUserInfoList.size();
	}

	@Override
	public User getItem(int position) {		
		// Returns null for an empty list; on a non-empty list an out-of-range position throws from
		// ArrayList.get.
		return (mUserInfoList == null || mUserInfoList.size() == 0) ? null : mUserInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the list contents shift.
		return position;
	}

	/**
	 * Per-row view cache; deviceId is rewritten with the current position on every bind.
	 */
	class ViewHolder {
		CircularImage deviceImage;
		TextView deviceText;
		ToggleButton deviceToggleButton;
		ImageButton deviceToggleCenter;
		View deviceToggleLayout;
		int deviceId;
	}
	
	/**
	 * Relies on getView having tagged the thumb with its holder; toggling the button fires
	 * mOnToggleListener, which does the visual update.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
			
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			holder.deviceToggleButton.toggle();
		}
	};
	
	/**
	 * Holds the holder so the end-of-animation listener knows which row slid.
	 */
	class MyTranslateAnimation extends TranslateAnimation {
		public MyTranslateAnimation(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		public MyTranslateAnimation(int fromXDelta, int toXDelta, int fromYDelta, int toYDelta) {
			super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		}
		public ViewHolder holder;
	}

	Animation.AnimationListener mAniListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The cast holds because mOnToggleListener only ever attaches this listener to
			// MyTranslateAnimation instances.
			final MyTranslateAnimation ani = (MyTranslateAnimation) animation;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if(mToggleThreadLock) {
							return;
						}
						mToggleThreadLock = true;
						// Looks up the user for the animated row through the position cached in
						// its holder.
						User user = mUserInfoList.get(ani.holder.deviceId);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mToggleThreadLock = false;
					}
				}
			}).start();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};
	
	CompoundButton.OnCheckedChangeListener mOnToggleListener= new CompoundButton.OnCheckedChangeListener () {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ViewHolder holder = (ViewHolder)buttonView.getTag();
			// The cast requires the thumb's parent to be a RelativeLayout.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.deviceToggleCenter.getLayoutParams();
			if(isChecked) {
				// Checked: the ALIGN_RIGHT anchor is set to -1, the thumb is anchored by
				// ALIGN_LEFT to the toggle button, the on image is shown and the button text goes
				// to the right.
				lp.addRule(RelativeLayout.ALIGN_RIGHT, -1);
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.device_toggle_button);
				holder.deviceToggleCenter.setLayoutParams(lp);
				holder.deviceToggleCenter.setImageResource(R.drawable.progress_thumb_selector);
				holder.deviceToggleButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				// Starts 40 dp (converted to pixels) off along x and ends at 0 over 200 ms, so the
				// thumb appears to slide into its new layout position.
				MyTranslateAnimation tra = new MyTranslateAnimation(
						DisplayUtils.dip2px(buttonView.getContext(), 40), 0, 0, 0);
				tra.setDuration(200);
				tra.holder = holder;
				tra.setAnimationListener(mAniListener);
				holder.deviceToggleCenter.startAnimation(tra);
			}
			else {
				// Unchecked mirrors the checked case: it anchors by ALIGN_RIGHT, sets ALIGN_LEFT
				// to -1, shows the off image and puts the text on the left.
				lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.device_toggle_button);
				lp.addRule(RelativeLayout.ALIGN_LEFT, -1);
				holder.deviceToggleCenter.setLayoutParams(lp);
				holder.deviceToggleCenter.setImageResource(R.drawable.progress_thumb_off_selector);
				holder.deviceToggleButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				// Slides from -40 dp, the opposite direction of the checked case.
				MyTranslateAnimation tra = new MyTranslateAnimation(
						DisplayUtils.dip2px(buttonView.getContext(), -40), 0, 0, 0);
				tra.setDuration(200);
				tra.holder = holder;
				tra.setAnimationListener(mAniListener);
				holder.deviceToggleCenter.startAnimation(tra);
			}
		}
	};
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		// getCount returns 0 in this case, so the list should not ask for a row.
		if(mUserInfoList == null || mUserInfoList.size() == 0)
			return convertView;
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the item layout's root layout params are not applied.
			convertView = mInflater.inflate(R.layout.timeline_member_list_item, null);
			holder = new ViewHolder();
			holder.deviceId = position;
			holder.deviceText = (TextView) convertView.findViewById(R.id.device_text);
			holder.deviceImage = (CircularImage) convertView.findViewById(R.id.device_image);			
			holder.deviceImage.setImageResource(R.drawable.avr);
			ImageButton toggleButtonCenter = (ImageButton) convertView.findViewById(R.id.device_toggle_center);
			toggleButtonCenter.setOnClickListener(mOnClickListener);
			toggleButtonCenter.setTag(holder);
			// A focusable child in a list row would take focus away from the row itself.
			toggleButtonCenter.setFocusable(false);
			ToggleButton toggleButton = (ToggleButton) convertView.findViewById(R.id.device_toggle_button);
			toggleButton.setOnCheckedChangeListener(mOnToggleListener);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) toggleButtonCenter.getLayoutParams();
			// Places the thumb to match the freshly inflated toggle state, using the same rules as
			// the listener but with no animation.
			if(toggleButton.isChecked()) {
				lp.addRule(RelativeLayout.ALIGN_RIGHT, -1);
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.device_toggle_button);
				toggleButtonCenter.setLayoutParams(lp);
				toggleButtonCenter.setImageResource(R.drawable.progress_thumb_selector);
				toggleButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			}
			else {
				lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.device_toggle_button);
				lp.addRule(RelativeLayout.ALIGN_LEFT, -1);
				toggleButtonCenter.setLayoutParams(lp);
				toggleButtonCenter.setImageResource(R.drawable.progress_thumb_off_selector);
				toggleButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			}
			toggleButton.setTag(holder);
			toggleButton.setFocusable(false);
			holder.deviceToggleButton = toggleButton;
			holder.deviceToggleCenter = toggleButtonCenter;
			holder.deviceToggleLayout = convertView.findViewById(R.id.device_toggle_layout);
			// The whole toggle area is hidden in every row created here.
			holder.deviceToggleLayout.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			// A recycled row keeps its views and listeners, and only the data below is rebound.
			holder = (ViewHolder) convertView.getTag();
		}
		User member = mUserInfoList.get(position);
		// Shows the alias when it is non-empty, otherwise the account.
		String nickName = member.account;
		if (member.alias != null && member.alias.length() > 0)
			nickName = member.alias;
		// Base format: the name goes at %s in large grey text; the device branches append a second
		// %s.
		String TEXT_FORMAT_ACTIVIE = "<big><font color='#888888'>%s</font></big>";
		// A null type throws here. A type matching none of the four branches leaves whatever image
		// and text a recycled row last showed.
		if(member.type.equals("humn")) {
    		holder.deviceImage.setImageResource(R.drawable.avr);
    		mAppContext.mLogin.loadToShowUserPhoto(member.uid, holder.deviceImage, 100, 100, false);
    		Spanned spt = Html.fromHtml(String.format(TEXT_FORMAT_ACTIVIE, nickName));
			holder.deviceText.setText(spt);
		}
		else if(member.type.equals("rout")) {
    		holder.deviceImage.setImageResource(R.drawable.router);
    		mAppContext.mLogin.loadToShowUserPhoto(member.uid, holder.deviceImage, 100, 100, false);
    		// The status placeholder is green when online > 0, else red; example: type "rout" with
    		// online 1 fills the first %s with the name and the second with the first fixed label
    		// in green.
    		if(member.online > 0) {
        		TEXT_FORMAT_ACTIVIE += "<small><font color='#888888'>  (" + "\u667a\u80fd\u8def\u7531\u5668 " 
        				+ "</font><font color='#00ff00'>%s</font>"
        				+ "<font color='#888888'>)</font></small>";
    		}
    		else {
        		TEXT_FORMAT_ACTIVIE += "<small><font color='#888888'>  (" + "\u667a\u80fd\u8def\u7531\u5668 " 
        				+ "</font><font color='#ff0000'>%s</font>"
        				+ "<font color='#888888'>)</font></small>";
    		}
    		Spanned spt = Html.fromHtml(String.format(TEXT_FORMAT_ACTIVIE, nickName, member.online > 0 ? "\u5728\u7ebf" : "\u79bb\u7ebf")); 
			holder.deviceText.setText(spt);
		}
		else if(member.type.equals("tv")) {
    		holder.deviceImage.setImageResource(R.drawable.tv);
    		mAppContext.mLogin.loadToShowUserPhoto(member.uid, holder.deviceImage, 100, 100, false);
    		if(member.online > 0) {
        		TEXT_FORMAT_ACTIVIE += "<small><font color='#888888'>  (" + "\u667a\u80fd\u7535\u89c6 " 
        				+ "</font><font color='#00ff00'>%s</font>"
        				+ "<font color='#888888'>)</font></small>";
    		}
    		else {
        		TEXT_FORMAT_ACTIVIE += "<small><font color='#888888'>  (" + "\u667a\u80fd\u7535\u89c6 " 
        				+ "</font><font color='#ff0000'>%s</font>"
        				+ "<font color='#888888'>)</font></small>";
    		}
    		Spanned spt = Html.fromHtml(String.format(TEXT_FORMAT_ACTIVIE, nickName, member.online > 0 ? "\u5728\u7ebf" : "\u79bb\u7ebf")); 
			holder.deviceText.setText(spt);
		}
		else if(member.type.equals("cond")) {
    		holder.deviceImage.setImageResource(R.drawable.cond);
    		mAppContext.mLogin.loadToShowUserPhoto(member.uid, holder.deviceImage, 100, 100, false);
       		if(member.online > 0) {
    			TEXT_FORMAT_ACTIVIE += "<small><font color='#888888'>  (" + "\u667a\u80fd\u7a7a\u8c03 " 
        				+ "</font><font color='#00ff00'>%s</font>"
        				+ "<font color='#888888'>)</font></small>";
    		}
    		else {
    			TEXT_FORMAT_ACTIVIE += "<small><font color='#888888'>  (" + "\u667a\u80fd\u7a7a\u8c03 " 
        				+ "</font><font color='#ff0000'>%s</font>"
        				+ "<font color='#888888'>)</font></small>";
    		}
    		Spanned spt = Html.fromHtml(String.format(TEXT_FORMAT_ACTIVIE, nickName, member.online > 0 ? "\u5728\u7ebf" : "\u79bb\u7ebf")); 
			holder.deviceText.setText(spt);
		}
		// Refreshes the position and the tags so a recycled row's listeners act on the row's
		// current item.
		holder.deviceId = position;
		holder.deviceToggleButton.setTag(holder);
		holder.deviceToggleCenter.setTag(holder);
		return convertView;
	}
}
