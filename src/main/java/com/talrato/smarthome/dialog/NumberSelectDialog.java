/*
 * Presents a number picker in a no-title, semi-transparent dialog and passes the chosen value to a
 * listener on a worker thread before closing. Callers create it with newInstance and set the
 * public range, display-value and start-value fields. They may also call setCancelButton, and all
 * of this must happen before the view is built, because onCreateView copies the values into the
 * widgets. On Done, the listener's foreground hook runs on the calling thread and the background
 * hook runs on a new thread. That thread then posts a message to mHandler, so the dismiss happens
 * on the handler's thread.
 */
package com.talrato.smarthome.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.talrato.smarthome.R;

import net.simonvt.numberpicker.NumberPicker;

@SuppressLint("InflateParams")
public class NumberSelectDialog extends DialogFragment{
	
	public String[] mDisplayValues;
	public int mMaxValue;
	public int mMinValue;
	public int mValue;
	public NumberPicker mNumberPicker;
	
	private Button mDoneButton;
	private Button mCancelButton;
	private boolean mCancelAble = false;
	
	private final int NUMBER_SELECT_OK = 1001;
	private OnBackgroundDoneListener mOnBackgroundDoneListener;


	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the fragment. The worker thread uses it to get back to that thread before
	 * dismissing.
	 */
	private Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case NUMBER_SELECT_OK:
				dismiss();
				break;
			}
		}
	};
	
	public static NumberSelectDialog newInstance(Context context, OnBackgroundDoneListener listener) 
	{
		NumberSelectDialog dFragment = new NumberSelectDialog();
		dFragment.mOnBackgroundDoneListener = listener;
        return dFragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                             Bundle savedInstanceState) 
	{
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
		layoutParams.alpha = (float) 0.8;
		getDialog().getWindow().setAttributes(layoutParams);
       
        View view = inflater.inflate(R.layout.number_select_dialog, null);
        mNumberPicker = (NumberPicker)view.findViewById(R.id.number_value);
        mNumberPicker.setEditable(false);
        // Display values are set before the range. With min 0, max 4 and five labels, a value of 2
        // shows the third label.
        mNumberPicker.setDisplayedValues(mDisplayValues);
        mNumberPicker.setMaxValue(mMaxValue);
        mNumberPicker.setMinValue(mMinValue);
        mNumberPicker.setValue(mValue);
        
        mDoneButton = (Button)view.findViewById(R.id.done_button);
       	mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				doneAction();			
			}
		});
       	
       	mCancelButton = (Button)view.findViewById(R.id.cancel_button);
       	mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				dismiss();			
			}
		});
       	
       	// Read here, so setCancelButton only takes effect when it is called before the view is
       	// created.
       	if(mCancelAble)
       		mCancelButton.setVisibility(View.VISIBLE);
       	else
       		mCancelButton.setVisibility(View.GONE);
       	
        return view;
    }
	
	public void setCancelButton(boolean cancelShow)
	{
		mCancelAble = cancelShow;
	}
	
	private void doneAction()
	{
		if(mOnBackgroundDoneListener!=null)
			mOnBackgroundDoneListener.onForegroundBeforeDone();
		
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				if(mOnBackgroundDoneListener!=null)
					mOnBackgroundDoneListener.onBackgroundDone(mNumberPicker.getValue());
				
				Message msg = Message.obtain();
		    	msg.what = NUMBER_SELECT_OK;
		        mHandler.sendMessage(msg);
			}
		}).start();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// On a configuration change the listener hears onCancel, and the dialog closes instead of
		// being rebuilt for the new configuration.
		if(mOnBackgroundDoneListener!=null)
			mOnBackgroundDoneListener.onCancel();
		dismiss();
	}
	
	/**
	 * The framework calls this when the dialog is cancelled, for example by the back key. The
	 * listener is told through the same onCancel hook used on a configuration change.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		if(mOnBackgroundDoneListener!=null)
			mOnBackgroundDoneListener.onCancel();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
    {
        //do nothing
    }
	
	public static interface OnBackgroundDoneListener{
		//在主线程中调用（MainThread）
		public void onForegroundBeforeDone();
		//在后台线程中调用，不可更新UI（BackgroundThread）
		public void onBackgroundDone(int value);
		//在mOnBackgroundDoneListener不为空时，在主线程调用
		public void onCancel();
	}
}
