/*
 * Shows a piece of HTML-formatted text in a translucent, untitled dialog, with optional Done and
 * Cancel buttons that both just close it. The text is set before showing and is saved in the
 * instance state under "info", so a rebuilt fragment restores it in onCreate. Button visibility
 * comes from setCancelButton and setDoneButton, which must be called before the view is built.
 * Tapping the text plays an exit animation, and its end dismisses the dialog.
 */
package com.talrato.smarthome.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.talrato.smarthome.R;
import com.talrato.smarthome.tools.MyAnimationUtils;

@SuppressLint("InflateParams")
public class ShowInfoDialog extends DialogFragment {
		
	private String mInfo;
	private TextView mInfoView;
	/**
	 * Both flags default to false, so unless they are set first, both buttons are GONE.
	 */
	private boolean mCancelAble  = false;
	private boolean mDoneAble = false;

	private Button mDoneButton;
	private Button mCancelButton;
	private Animation mAniExit;
	 
	static public ShowInfoDialog newInstance(Context context, String info) {
		ShowInfoDialog v = new ShowInfoDialog();
		v.setInfo(info);
		return v;
	}

	public void setInfo(String info) {
		mInfo = info;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		// A fragment the framework rebuilds gets its text back from the saved state.
		if (savedInstanceState != null) {
			mInfo = savedInstanceState.getString("info");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes(); 
		// An alpha of 0.8 makes the whole dialog window partly see-through.
		lp.alpha = 0.8f;
		getDialog().getWindow().setAttributes(lp);

		View view = inflater.inflate(R.layout.show_info_dialog, null);
		mInfoView = (TextView) view.findViewById(R.id.info_show);		

		//显示富文本
		Spanned spt = Html.fromHtml(mInfo);
		mInfoView.setText(spt);
		
		mDoneButton = (Button) view.findViewById(R.id.done_button);
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doneAction();
			}
		});
		
		mCancelButton = (Button) view.findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The flags are read only here, when the view is built; changing them later does not
		// update the buttons.
		if(mCancelAble==true) {
			mCancelButton.setVisibility(View.VISIBLE);
		}
		else {
			mCancelButton.setVisibility(View.GONE);
		}
		
		if(mDoneAble==true) {
			mDoneButton.setVisibility(View.VISIBLE);
		}
		else {
			mDoneButton.setVisibility(View.GONE);
		}

		
		//添加退出动画
		mAniExit = MyAnimationUtils.createViewOutAnimation(getActivity(), 0.9f);
		Animation.AnimationListener aniListener = new Animation.AnimationListener() {
			
			  @Override
			  public void onAnimationRepeat(Animation animation) {}
			 
			  @Override
			  public void onAnimationStart(Animation animation) {}

			  @Override
			  public void onAnimationEnd(Animation animation) {
			    dismiss();
			  }
			};
		mAniExit.setAnimationListener(aniListener);
			
		// The tap only starts the animation; the dismiss happens in onAnimationEnd.
		mInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInfoView.startAnimation(mAniExit);
			}
		});
		
		return view;
	}


	public interface OnOptionSelectListener {
		public void onFirstSelect(int option);
		public void onMultiSelect(boolean[] optionStatus);
	}

	/**
	 * Has effect only if called before onCreateView runs.
	 */
	public void setCancelButton(boolean isCancelAble) {
		mCancelAble  = isCancelAble;
	}
	
	public void setDoneButton(boolean isDoneAble) {
		mDoneAble = isDoneAble;
	}
	
	private void doneAction() {
		dismiss();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//横竖屏切换时就放弃显示
		super.onConfigurationChanged(newConfig);
		dismiss();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		//不保存对话框状态，只保存要显示的信息
		outState.putString("info", mInfo);
	}
}
