/*
 * Left menu list that shows a main page or runs an action for each row position. Rows 0 and 1 ask
 * the hosting MainActivity to show the timeline or user centre page, row 2 checks for an app
 * update, row 3 uploads two debug logs on a background thread, and row 4 only redraws the list. A
 * tap on the row that is already selected does nothing. The upload thread reports each log through
 * a main-thread handler, which shows a toast.
 */
package com.talrato.smarthome.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.talrato.smarthome.R;
import com.talrato.smarthome.adapter.MainSlidMenuListAdapter;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.bean.Result;
import com.talrato.smarthome.tools.DebugUtils;

import java.io.File;

public class MainSlidMenuFragment extends ListFragment {
	private AppContext mAppContext;
	private TimelineFragment mTimelineFragment;
	private UsercenterFragment mUsercenterFragment;
	private MainSlidMenuListAdapter mListAdapter;
	/**
	 * Message what used for the result of both log uploads.
	 */
	private final int TEST_RESULT_OK = 1000;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_slidemenu_list, null);
        return view;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAppContext = (AppContext) getActivity().getApplication();

		// init listview
		mListAdapter = new MainSlidMenuListAdapter(mAppContext);
		setListAdapter(mListAdapter);

		// Both pages come from getInstance once here and are reused on every switch.
		mTimelineFragment = TimelineFragment.getInstance();
		mUsercenterFragment = UsercenterFragment.getInstance();
	}  
	
	@Override  
    public void onListItemClick(ListView lv, View v, int position, long id) {
		
		// The selection is updated before acting, so a second tap on the same row, including rows
		// 2 to 4, is ignored until another row is picked.
		if (mListAdapter.getCurrentSelect() != position) {
			mListAdapter.setCurrentSelect(position);
			mListAdapter.notifyDataSetChanged();

			switch(position)
			{
			//时间轴
			case 0:
				switchFragment(mTimelineFragment);
				break;
				
			case 1:
				switchFragment(mUsercenterFragment);
				break;
				
			case 2:
				mAppContext.mUpgrade.checkAppUpdateOnSae(getActivity(),true,true);
				break;
				
			case 3:
				//发送错误报告
				new Thread(new Runnable(){
					@Override
					public void run() {
						Message msg;
						// The current log is sent first, then the last log, each giving one
						// message: arg1 0 means success and arg2 1 or 2 names the part. A missing
						// file sends arg1 1, which shows the failure toast.
						File logfile = DebugUtils.getDebugFile(mAppContext);
						if (logfile != null){
							// uid stays "0" when there is no login object.
							String uid = "0";
							if (mAppContext.mLogin != null){
								uid = mAppContext.mLogin.mUser.uid;
							}
							Result result = mAppContext.mRemote.submitCrashReport(uid, null, logfile);
							msg = Message.obtain();
							msg.what = TEST_RESULT_OK;
							msg.arg1 = result.errorCode;
							msg.arg2 = 1;
							mHandler.sendMessage(msg);
						}
						else{
							msg = Message.obtain();
							msg.what = TEST_RESULT_OK;
							msg.arg1 = 1;
							mHandler.sendMessage(msg);
						}
						
						logfile = DebugUtils.getLastDebugFile(mAppContext);
						if (logfile != null){
							String uid = "0";
							if (mAppContext.mLogin != null){
								uid = mAppContext.mLogin.mUser.uid;
							}
							Result result = mAppContext.mRemote.submitCrashReport(uid, null, logfile);
							msg = Message.obtain();
							msg.what = TEST_RESULT_OK;
							msg.arg1 = result.errorCode;
							msg.arg2 = 2;
							mHandler.sendMessage(msg);
						}
						else{
							msg = Message.obtain();
							msg.what = TEST_RESULT_OK;
							msg.arg1 = 1;
							mHandler.sendMessage(msg);
						}
					}
				}).start();
				break;
				
			case 4:
				mListAdapter.notifyDataSetChanged();
				break;
			}
		}
    }
	
	/**
	 * Created on the main thread along with the fragment, so handleMessage shows its toasts there
	 * even though the upload thread sends.
	 */
	private Handler mHandler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
        	switch (msg.what){
        	case TEST_RESULT_OK:{
        		// An arg2 of 1 names part1; anything else names part2.
        		if (msg.arg1 == 0)
        			Toast.makeText(mAppContext, "提交成功 : "+((msg.arg2 == 1)?"part1":"part2"), Toast.LENGTH_SHORT).show();
        		else
        			Toast.makeText(mAppContext, "提交失败", Toast.LENGTH_SHORT).show();
        	}
        	break;
        	default:
        	break;
        	}
        }
	};
    
    
	/**
	 * 切换fragment
	 * 
	 * @param fragment
	 */
	private void switchFragment(Fragment fragment) {
		// With no activity attached the switch is dropped; a host other than MainActivity is
		// ignored too.
		if (getActivity() == null) {
			return;
		}

		if (getActivity() instanceof MainActivity) {
			MainActivity timeLine = (MainActivity) getActivity();
			timeLine.switchContent(fragment);
		}
	}
}
