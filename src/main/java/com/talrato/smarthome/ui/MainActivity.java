/*
 * Hosts the main screen: a content page between a left navigation menu and a right menu, held by a
 * sliding menu whose action-bar home button toggles it. onCreate loads stored login and circle
 * info, restores or creates the content page, installs both menus, registers two broadcast
 * receivers and starts JPush; onDestroy unregisters the receivers. A push whose extras carry a uid
 * other than the logged-in user's becomes a refresh broadcast. The refresh receiver answers it by
 * resetting the timeline to its first page, refreshing it and updating the right menu. Shares
 * arriving through onCreate or onNewIntent open a compose dialog, and the back key asks before
 * finishing.
 */
package com.talrato.smarthome.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.actionbarsherlock.view.MenuItem;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.tools.DebugUtils;
import com.talrato.smarthome.tools.FileUtils;
import com.talrato.smarthome.tools.ImageUtils;
import com.talrato.smarthome.widget.ParallaxScollListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MainActivity extends SlidingFragmentActivity implements SearchView.OnQueryTextListener {

	private static final String TAG = "MainActivity";
	
	/**
	 * Page shown in the content frame. switchContent replaces it, onSaveInstanceState stores it
	 * and onCreate restores it; the receivers and the focus handler act on it only when it is a
	 * TimelineFragment.
	 */
	private BaseFragment mContent;
	private RefreshReciver mRefreshReceiver;
	private AppContext mAppContext;

	/**
	 * Id passed to showDialog by the back key and matched in onCreateDialog.
	 */
	private static final int DIALOG_CONFIRM_EXIT = 2002;
	private RightSlidMenuFragment mRightSlidMenuFragment;

	/**
	 * Action of the broadcast that JPushReceiver sends and RefreshReciver handles; both sides
	 * match it only by this string.
	 */
	public static final String REFRESH_RECEIVED_ACTION = "talrato.action.refresh";
	public static final String JPUSH_RECEIVED_ACTION = "com.talrato.smarthome.jpush.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	public static final String KEY_TITLE = "title";
	
	// for receive jpush message
	private JPushReceiver mJPushReceiver;
	/**
	 * Static flag, true between onResume and onPause, readable from outside the activity to tell
	 * whether this screen is in front.
	 */
	public static boolean isForeground = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The application object is taken before super.onCreate so the debug output just below
		// already has its context.
		mAppContext = (AppContext)getApplication();
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onCreate savedInstanceState:"+savedInstanceState);
		super.onCreate(savedInstanceState);

		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onCreate");
		
		// Stored login data is loaded into the shared login object here; JPushReceiver later
		// compares incoming uids with its user.
		mAppContext.mLogin.readLoginInfo();
		mAppContext.mLogin.readCircleInfo();

		// 切换主布局,以及main slding menu
		setContentView(R.layout.content_frame);
		LayoutInflater inflate = LayoutInflater.from(this);

		if (savedInstanceState != null){//如果有保存数据则获得数据
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "restore saved mContent  !!!!!!!!!!!!!!!!!");
			// The key "mContent" must match the one used in onSaveInstanceState. The saved content
			// is whichever page switchContent showed last.
			mContent = (BaseFragment)getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}

		// Null on a first start or when nothing was saved under the key; the timeline page is then
		// the default.
		if (mContent == null){
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "create new mContent");
			mContent = TimelineFragment.getInstance();
		}

		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "beginTransaction content");
		// set the Above View
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content_frame, mContent)
				.commit();

		// set the Behind View
		setBehindContentView(R.layout.menu_frame);
		MainSlidMenuFragment mainSlidingMenu = new MainSlidMenuFragment();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.menu_frame, mainSlidingMenu)
				.commit();

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		// The behind view scrolls at a quarter of the content's speed and fades by 0.35. Margin
		// touch mode opens a menu only from a swipe at the screen edge, and LEFT_RIGHT enables
		// both the left menu and the secondary right menu.
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindScrollScale(0.25f);
		sm.setFadeDegree(0.35f);
		sm.setSecondaryShadowDrawable(R.drawable.shadow);
		// 设置手势模式
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		sm.setMode(SlidingMenu.LEFT_RIGHT);
		// 设置ActionBar
		getSupportActionBar().setTitle("");
		getSupportActionBar().setSubtitle("");
		getSupportActionBar().setLogo(R.drawable.appicon);
		// onOptionsItemSelected turns a tap on this home affordance into a menu toggle.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setSlidingActionBarEnabled(true);

		// set the secondary (right) menu view
		getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
		getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
		
		// Kept in a field so the refresh receiver can call update on it.
		mRightSlidMenuFragment = new RightSlidMenuFragment();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.menu_frame_two, mRightSlidMenuFragment)
				.commit();
		
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "beginTransaction menu");
		
	    // The custom view goes on the platform action bar from getActionBar, not the support
	    // action bar configured above.
	    View customNav = inflate.inflate(R.layout.custom_view, null);
	    getActionBar().setCustomView(customNav);
	    getActionBar().setDisplayShowCustomEnabled(true);
				
		// 设置监听收听的广播,this is on create
		IntentFilter filterRefresh = new IntentFilter();
		filterRefresh.addAction(REFRESH_RECEIVED_ACTION);
		mRefreshReceiver = new RefreshReciver();
		// Registered here and unregistered in onDestroy, so refreshes reach the activity for its
		// whole life, including while it is paused.
		registerReceiver(mRefreshReceiver, filterRefresh);
		
		//注册JPush广播消息
		mJPushReceiver = new JPushReceiver();
		IntentFilter filterJPush = new IntentFilter();
		// Priority only changes the order of delivery when the broadcast is sent as an ordered
		// one.
		filterJPush.setPriority(1000);
		filterJPush.addAction(JPUSH_RECEIVED_ACTION);
		registerReceiver(mJPushReceiver, filterJPush);

		// 初始化JPush
		JPushInterface.init(this);

		// 处理分享意图
		doIntent(getIntent());
		
		//联网检查更新
        if(mAppContext.mSystem.getNetworkType() == ConnectivityManager.TYPE_WIFI){
        	// The update check runs only on Wi-Fi, 5000 ms after creation, on the main looper that
        	// this Handler binds to.
        	new Handler().postDelayed(new Runnable(){
    			public void run() {
    				mAppContext.mUpgrade.checkAppUpdateOnSae(MainActivity.this,true,false);
    			}
    		}, 5*1000);//毫秒单位
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
		JPushInterface.onResume(this);
		
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
		JPushInterface.onPause(this);
		
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onDestroy");
		
		this.unregisterReceiver(mRefreshReceiver);
		unregisterReceiver(mJPushReceiver);
		
		getSupportFragmentManager().beginTransaction().remove(mContent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Runs only for intents delivered to an existing instance, so shares sent to it reach
		// doIntent as well.
		super.onNewIntent(intent);

		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onNewIntent");

		// 处理分享意图
		doIntent(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Any other id returns null, which showDialog treats as no dialog to show.
		switch (id) {

		case DIALOG_CONFIRM_EXIT:
			dialog = getConfirmExitDialog();
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Only ACTION_SEND with a MIME type is handled. text/plain opens the compose dialog with the
	 * shared text, image types open it with a cached copy of the picture, and anything else, such
	 * as a normal launch intent, does nothing.
	 */
	private void doIntent(Intent intent) {
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				// 得到分享的内容
				String shareText = intent
						.getStringExtra(Intent.EXTRA_TEXT);

				// Only the third argument, the shared text, is set; 0 and nulls fill the other
				// slots.
				TimelineAddCommentDialog cdiag = TimelineAddCommentDialog.newInstance(
						0,
						null,
						shareText, 
						null,
						null);
				cdiag.show(getFragmentManager(), "");

			} else if (type.startsWith("image/")) {
				// 得到分享的图片
				Uri imgUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);

				// The shared content Uri is mapped to a file path through the DATA column of the
				// first row. No cursor (as for a file Uri), no such column, no row or no path
				// shares nothing.
				String[] proj = { MediaStore.Images.Media.DATA };  
	            Cursor actualimagecursor = this.managedQuery(imgUri,proj,null,null,null);  
	            int actual_image_column_index = actualimagecursor == null ? -1 : actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA);  
	            String imgPath = null;
	            if (actual_image_column_index >= 0 && actualimagecursor.moveToFirst())
	            	imgPath = actualimagecursor.getString(actual_image_column_index);  
	            if (imgPath == null)
	            	return;

	            File file = new File(imgPath);  
	            if (file.exists()) {
	            	// Sizes above 1024*1024 from getFileSize are refused with a toast: 1048576
	            	// passes, 1048577 is refused.
	            	if (FileUtils.getFileSize(file) > 1024*1024)
	            		Toast.makeText(this, "文件尺寸太大，无法分享", Toast.LENGTH_SHORT).show();
	            	else {
	            		// The dialog and the sync take a picture by its name in the cache.
	            		try {
	            			// If saving throws IOException the trace is printed and the dialog
	            			// below still opens with the name.
	            			ImageUtils.saveImageToSD(AppConfig.CACHE_PATH + file.getName(), ImageUtils.getBitmapByPath(imgPath), 100);
	            		} catch (IOException e) {
	            			e.printStackTrace();
	            		}
	            		// 发布评论框
	    				TimelineAddCommentDialog cdiag = TimelineAddCommentDialog.newInstance(
	    						0, 
	    						null,
	    						null, 
	    						file.getName(),
	    						null);
	    				cdiag.show(getFragmentManager(), "");
	            	}
	            }
			}
		}
	}

	/**
	 * Confirm to exit
	 */
	private Dialog getConfirmExitDialog() {
		// Built through onCreateDialog and kept by showDialog's managed dialogs. OK finishes the
		// activity; Cancel only dismisses.
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.dialog_exit_tittle))
				.setMessage(
						getResources().getString(R.string.dialog_exit_message))
				.setPositiveButton(
						getResources().getString(R.string.dialog_exit_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 退出应用
								finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.dialog_exit_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel dialog
							}
						}).create();

		return dialog;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onSaveInstanceState");
		
		// Stores the current page under the key that onCreate reads back.
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning true tells the SearchView the change was handled.
		if (!newText.isEmpty()) {
			String s = "Query so far: " + newText;
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Only a toast is shown; returning true keeps the SearchView from running its default
		// action.
		Toast.makeText(this, "Searching for: " + query + "...", Toast.LENGTH_SHORT).show();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button opens or closes the left menu; other items go to the superclass.
		case android.R.id.home:
			getSlidingMenu().toggle();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public void showRightMenu() {
		getSlidingMenu().showSecondaryMenu();
	}
	
	public void hideRightMenu() {
		// showContent closes whichever menu is open, not just the right one.
		getSlidingMenu().showContent();
	}
	
	public boolean isRightMenuShow() {
		return getSlidingMenu().isSecondaryMenuShowing();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always asks for confirmation instead of leaving, and search is swallowed. Only
		// other keys fall through; true marks both intercepted keys as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 确认退出
			showDialog(DIALOG_CONFIRM_EXIT);
			
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// 拦截搜索键
			
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Each time the window gains focus while the timeline is shown, the parallax list's view
		// bounds are set with ZOOM_X4.
		if (hasFocus && (mContent instanceof TimelineFragment)) {
			((TimelineFragment)mContent).mTimelineMainListView.setViewsBounds(ParallaxScollListView.ZOOM_X4);
		}
	}
	
	/**
	 * 切换fragment到目前显示的内容区
	 * @param fragment
	 */
	public void switchContent(Fragment fragment) {
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "switchContent");
		
		// mContent is set before the transaction, so a save right afterwards stores the new page.
		// A fragment that is not a BaseFragment throws ClassCastException here.
		mContent = (BaseFragment)fragment;
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.content_frame, fragment)
			.commit();
		// 切换的时候,收回左侧menu
		new Handler().postDelayed(new Runnable() {
			public void run() {
				getSlidingMenu().showContent();
			}
		}, 100);
	}
	
	/**
	 * 刷新广播接收器
	 * 
	 */
	private class RefreshReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			DebugUtils.output(context, Log.DEBUG, TAG, "MyBroadcastReciver onReceive:"+action);

			// Pages other than the timeline skip the refresh, but the right menu is updated in
			// either case.
			if (action.equals(REFRESH_RECEIVED_ACTION)) {
				if (mContent instanceof TimelineFragment) {
					TimelineFragment timeline = (TimelineFragment) mContent;
					timeline.switchToViewPage(0);
					timeline.refreshAll();
				}
				
				mRightSlidMenuFragment.update();
			}
		}
	}
	
	/**
     * 自定义JPush接收广播
     */
    public class JPushReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (JPUSH_RECEIVED_ACTION.equals(intent.getAction())) {
				String message = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				
				showMsg.append("message : " + message + "\n");
				
				if (extras != null && extras.length() > 0) {
					showMsg.append("extras : " + extras + "\n");
				}

				AppContext appContext = (AppContext)context.getApplicationContext();
				
				//刷新消息计数和最新微博信息
				if("notify".equals(message) && extras != null){
					try {
		                  JSONObject jsonObj = new JSONObject(extras);
		                  
		                  //判断是不是自己发出的微博，不是才需要更新数据
		                  String uid = jsonObj.getString("uid");
		                  // content is read only so that its absence throws.
		                  jsonObj.getString("content");
		                  if(appContext.mLogin != null && appContext.mLogin.mUser != null &&
		                		  appContext.mLogin.mUser.uid != null &&
		                		  !appContext.mLogin.mUser.uid.equalsIgnoreCase(uid)){
		                	//发出广播，设置刷新
							Intent i = new Intent(MainActivity.REFRESH_RECEIVED_ACTION);
							context.sendBroadcast(i);
		                  }
		                  
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
