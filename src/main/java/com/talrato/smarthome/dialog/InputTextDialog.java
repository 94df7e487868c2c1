/*
 * Shows a no-title, semi-transparent dialog with one text field and a Done button, and hands the
 * typed text to a listener the caller supplies. The caller builds it through newInstance, which
 * stores the hint and the listener on the fragment. onCreateView later applies the hint to the
 * inflated field. Pressing Done reports the text if a listener is set, then closes the dialog. A
 * configuration change closes it without reporting anything.
 */
package com.talrato.smarthome.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.talrato.smarthome.R;

@SuppressLint("InflateParams")
public class InputTextDialog extends DialogFragment{
	private EditText mInputView;
	private Button mDoneButton;
	private String mHint;
	private OnInputTextListener mCallback;

	/**
	 * The context argument is not used. The hint and callback are held only in fields, not in the
	 * fragment's arguments bundle.
	 */
	public static InputTextDialog newInstance(Context context, String hint, OnInputTextListener callback) 
	{
		InputTextDialog dFragment = new InputTextDialog();
		dFragment.setHint(hint);
		dFragment.setCallback(callback);
        return dFragment;
    }
	
	public void setHint(String hint)
	{
		mHint = hint;
	}
	
	public void setCallback(OnInputTextListener callback)
	{
		mCallback = callback;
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
		// Alpha 0.8 makes the whole dialog window 80% opaque.
		layoutParams.alpha = (float) 0.8;
		getDialog().getWindow().setAttributes(layoutParams);
       
        View view = inflater.inflate(R.layout.input_text_dialog, null);
        
        mInputView = (EditText)view.findViewById(R.id.input_text);
        mInputView.setHint(mHint);
        mDoneButton= (Button)view.findViewById(R.id.done_button);
       	mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				doneAction();			
			}
		});
       	
        return view;
    }
	
	private void doneAction()
	{
		// With no listener the typed text is dropped, but the dialog still closes.
		if(mCallback!=null)
			mCallback.onInputText(mInputView.getText().toString());
		
		dismiss();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		dismiss();
	}
	
	/**
	 * Leaves the bundle empty, so no dialog state is written for recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
    {
        //do nothing
    }
	
    public interface OnInputTextListener 
    {
    	public void onInputText(String text);
    }
    
    public static interface OnOptionSelectListener{
		public void onFirstSelect(int position);
		public void onMultiSelect(boolean[] selectArray);
	}
}
