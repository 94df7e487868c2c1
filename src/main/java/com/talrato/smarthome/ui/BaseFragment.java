/*
 * Sets the host activity's action bar when a fragment is created. A TimelineFragment turns on
 * custom display and clears the title and subtitle. A UsercenterFragment turns custom display off
 * and sets a fixed title and subtitle. Any other fragment turns custom display off and clears the
 * title but leaves the subtitle as it was. Every one enables its options menu.
 */
package com.talrato.smarthome.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talrato.smarthome.interfacee.LoginUpdateInterface;

public class BaseFragment extends Fragment implements LoginUpdateInterface {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this instanceof TimelineFragment) {
			getActivity().getActionBar().setDisplayShowCustomEnabled(true);
			getActivity().getActionBar().setTitle("");
			getActivity().getActionBar().setSubtitle("");
		}
		else if (this instanceof UsercenterFragment) {
			getActivity().getActionBar().setDisplayShowCustomEnabled(false);
			getActivity().getActionBar().setTitle("个人中心");
			getActivity().getActionBar().setSubtitle("管理个人数据");
		}
		else {
			getActivity().getActionBar().setDisplayShowCustomEnabled(false);
			getActivity().getActionBar().setTitle("");
		}
	
		setHasOptionsMenu(true);
	}


}
