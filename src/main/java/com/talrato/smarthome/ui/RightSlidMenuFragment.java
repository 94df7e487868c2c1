/*
 * Shows the list of circles from the app's login state in a right-hand slide menu. Once the
 * activity exists, it binds an adapter built on AppContext and asks mLogin.updateCircleList for
 * fresh data. The reply comes back through mHandler as UPDATE_CIRCLE_LIST_OK, which redraws the
 * list. Tapping a valid row makes that circle current, saves it, hides the menu and broadcasts a
 * refresh action.
 */
package com.talrato.smarthome.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talrato.smarthome.R;
import com.talrato.smarthome.adapter.RightSlidMenuListAdapter;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.AppLogin;
import com.talrato.smarthome.app.bean.Circle;

import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("InflateParams") public class RightSlidMenuFragment extends ListFragment {
	private RightSlidMenuListAdapter mListAdapter;
	private AppContext mAppContext;
	public ReentrantLock mLoadingSyncLock;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.right_slidemenu_list, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAppContext = (AppContext) getActivity().getApplication();
		mLoadingSyncLock = new ReentrantLock();
		// The adapter must be set before updateCircleList is called, because the handler's reply
		// calls notifyDataSetChanged on it.
		mListAdapter = new RightSlidMenuListAdapter(mAppContext);
		setListAdapter(mListAdapter);
		mAppContext.mLogin.updateCircleList(mHandler);
	}

	public void update() {
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// The position is used as an index into mCircleList only after the adapter accepts it.
		// Null entries are then skipped.
		if (mListAdapter.isCircleListOk(position)) {
			Circle c = mAppContext.mLogin.mCircleList[position];
			if (c != null) {
				mAppContext.mLogin.mCircle = c;
				mAppContext.mLogin.saveCircleInfo();
				((MainActivity) getActivity()).hideRightMenu();
				String refresh = "talrato.action.refresh";
				Intent intent = new Intent(refresh);
				// The broadcast goes through the application context, so it does not depend on
				// this fragment staying attached.
				mAppContext.sendBroadcast(intent);
				mListAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Created on the main thread, so the list is redrawn on the UI thread. Any message code other
	 * than UPDATE_CIRCLE_LIST_OK is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AppLogin.UPDATE_CIRCLE_LIST_OK:
				mListAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

}
