/*
 * Shows a list of labelled options with selection flags in a no-title, semi-transparent dialog,
 * and reports the choice to a listener together with an arbitrary tag object. newInstance checks
 * the inputs, and initialize hands the copied labels and the flag array to an
 * OptionSelectListAdapter. The adapter's type value decides between single and multiple selection.
 * Tapping a row marks it in the adapter and reports at once, while the optional Done button
 * reports the adapter's current state. Either path closes the dialog afterwards.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.talrato.smarthome.R;
import com.talrato.smarthome.adapter.OptionSelectListAdapter;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class OptionSelectDialog extends DialogFragment implements AdapterView.OnItemClickListener{  
 
	private OptionSelectListAdapter mListAdapter;
	private ArrayList<String> mTextList;
	private boolean[] mSelectArray;
	private Button mDoneButton;
	private Button mCancelButton;
	private OnOptionSelectListener mCallback;
	
	private boolean mCancelAble = false;
	private boolean mDoneAble = false;
	private Object mObj;

	public static OptionSelectDialog newInstance(Context context,
			ArrayList<String> TextList, boolean[] selectArray,
			OnOptionSelectListener callback, int type) 
	{
		// Labels and flags must pair up: 3 labels with 2 flags returns null instead of a dialog.
		if(TextList.size()!=selectArray.length) return null;

		OptionSelectDialog dFragment = new OptionSelectDialog();
		dFragment.initialize(context, TextList, selectArray, callback, type);
		return dFragment;
	}

	public void initialize(Context context, ArrayList<String> TextList,
			boolean[] selectArray, OnOptionSelectListener callback, int type) 
	{
		// The adapter is built once and kept. A later initialize call only replaces its data, and
		// the type from that later call is not applied.
		if(mListAdapter==null)
			mListAdapter = new OptionSelectListAdapter(context, type);
		
		// The labels are copied, but the flag array is stored and passed to the adapter as the
		// same array reference the caller gave.
		mTextList = new ArrayList<String>(TextList);
		mSelectArray = selectArray;
		mListAdapter.setData(mTextList, mSelectArray);
		mCallback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		// Reads back the two fields under the keys that onSaveInstanceState writes.
		if (savedInstanceState != null) {  
	    	mTextList = savedInstanceState.getStringArrayList("text_list");
	    	mSelectArray = savedInstanceState.getBooleanArray("select_array");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams layoutParams = getDialog().getWindow()
				.getAttributes();
		layoutParams.alpha = (float) 0.8;
		getDialog().getWindow().setAttributes(layoutParams);

		View view = inflater.inflate(R.layout.option_select_dialog, null);

		ListView listView = (ListView) view
				.findViewById(R.id.single_select_list);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);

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
		if (mCancelAble)
			mCancelButton.setVisibility(View.VISIBLE);
		else
			mCancelButton.setVisibility(View.GONE);

		if (mDoneAble)
			mDoneButton.setVisibility(View.VISIBLE);
		else
			mDoneButton.setVisibility(View.GONE);

		return view;
	}

	public void setCancelButton(boolean cancelAble) {
		mCancelAble = cancelAble;
	}

	public void setDoneButton(boolean doneAble) {
		mDoneAble = doneAble;
	}
	
	public void setObj(Object obj) 
	{
		mObj = obj;
	}

	public Object getObj()
	{
		return mObj;
	}
	
	/**
	 * The adapter's type picks the callback: 0 sends one position, and any other value sends the
	 * adapter's flag array. mObj, set through setObj, is passed back unchanged with either call.
	 */
	private void doneAction()
	{
		if(mCallback!=null){
			// type 0: single selection
			if(mListAdapter.mType == 0)
				mCallback.onFirstSelect(mObj,mListAdapter.getFirstSelectPosition());
			else{
				boolean[] IsCheck = mListAdapter.getMultiSelectPosition();
				mCallback.onMultiSelect(mObj,IsCheck);
			}
		}
		dismiss();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		dismiss();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves only when both the labels and the flags are present and non-empty, so an empty
		// dialog leaves no keys behind.
		if(mTextList!=null && mTextList.size()>0 && mSelectArray!=null && mSelectArray.length>0){
			outState.putStringArrayList("text_list",mTextList);
			outState.putBooleanArray("select_array", mSelectArray);
		}
	}
	
	public static interface OnOptionSelectListener{
		public void onFirstSelect(Object obj, int position);
		public void onMultiSelect(Object obj, boolean[] selectArray);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		// A tap selects and reports immediately, so choosing by tap works even when the Done
		// button is hidden.
		mListAdapter.setSelect(position);
		doneAction();
	}
}
