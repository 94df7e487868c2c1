/*
 * Runs the user-centre screen, which shows whether someone is logged in, their portrait and their
 * circles, and offers buttons for login or logout, registering, joining or creating a circle, and
 * leaving each circle. Login and circle state live in the application's shared mLogin object. The
 * screen is rebuilt from that object each time mHandler handles REFREASH_ALL_BUTTON, and every
 * handled message is dropped while mOnResume is false. Background threads for the portrait upload
 * and for leaving a circle never touch views; they post messages to mHandler, which updates the
 * screen.
 */
package com.talrato.smarthome.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.AppDownload;
import com.talrato.smarthome.app.AppException;
import com.talrato.smarthome.app.AppLogin;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.Resource;
import com.talrato.smarthome.app.bean.URLs;
import com.talrato.smarthome.dialog.TakePhotoDialog;
import com.talrato.smarthome.tools.DebugUtils;
import com.talrato.smarthome.tools.ImageUtils;

import java.io.File;

public class UsercenterFragment extends BaseFragment {

    private final static String TAG = "UserCenterFragment";
	
	/**
	 * Created on the first getInstance call and handed back on every later call.
	 */
	private static UsercenterFragment mInstance;
	/**
	 * Set in onCreate. mAppContxt below is set in onCreateView from the same getApplication()
	 * call, so both refer to the one application object.
	 */
	private AppContext mAppContext;

    private AppContext mAppContxt;
  	/**
  	 * REFREASH_ALL_BUTTON is 8001 and REMOVE_FROM_CIRCLE_OK is 8002. mHandler also receives
  	 * AppLogin.UPDATE_CIRCLE_LIST_OK, and a value equal to it would clash with these codes in the
  	 * switch in handleMessage.
  	 */
  	private final int USERCENTERFRAMENT_BASE = 8000;
  	private final int REFREASH_ALL_BUTTON = USERCENTERFRAMENT_BASE+1;
  	private final int REMOVE_FROM_CIRCLE_OK = REFREASH_ALL_BUTTON+1;

    private TakePhotoDialog mTakePhotoDialog;
    private ImageView mUserImage;
	private Button mLoginBtn;
	private Button mRegisterBtn;
    private Button mAddtoExistCircleBtn;
    private Button mCreateNewCircleBtn;
    private LinearLayout mCircleListLayout;

	/**
	 * True only between onResume and onPause; handleMessage ignores every message while it is
	 * false.
	 */
	private boolean mOnResume;
  
	/**
	 * Not synchronized, so it relies on being called from one thread.
	 */
	public static UsercenterFragment getInstance() {
		if (mInstance == null)
			mInstance = new UsercenterFragment();
		return mInstance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onCreate");
		super.onCreate(savedInstanceState);
	 	// Applied to the host activity before onCreateView inflates this fragment's layout.
	 	getActivity().setTheme(R.style.StyledIndicators);

		mAppContext = (AppContext)getActivity().getApplication();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onConfigurationChanged");
	}

	@Override
	public void onDestroy() {
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onCreateView savedInstanceState:" + savedInstanceState);
		View view = inflater.inflate(R.layout.usercenter_fragment, container, false);

		mAppContxt = (AppContext)getActivity().getApplication();
        mTakePhotoDialog = TakePhotoDialog.newInstance(mAppContext);

        mUserImage = (ImageView)view.findViewById(R.id.usercenter_image);
        mUserImage.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The dialog is started with this fragment, so the picture comes back through
                // onActivityResult below.
                mTakePhotoDialog.startTakePicDialog(UsercenterFragment.this, 200, 200, 0, null);
            }
        });

    	// Dims a button to 0.6 while a finger is down or moving and restores full opacity on any
    	// other action. Returning false leaves the event unconsumed, so the click listeners still
    	// fire.
    	View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
    		@Override
    	    public boolean onTouch(View v, MotionEvent event) {
    			switch (event.getAction()) {
    				case MotionEvent.ACTION_DOWN:
    				case MotionEvent.ACTION_MOVE:
    					v.setAlpha(0.6f);
    					break;
    				default:
    					v.setAlpha(1.0f);
    					break;
    			}
    			return false;
    		}
    	};

        mLoginBtn = (Button)view.findViewById(R.id.usercenter_login);
        mLoginBtn.setOnTouchListener(buttonTouchListener);
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                DebugUtils.output(mAppContext, Log.DEBUG, TAG, "login btn click login:" + (mAppContxt.mLogin != null? "true":"false"));
				// A logged-in click logs out. Circle and login info are cleared first, so the
				// refresh that follows reads back the empty state and shows the Login and Register
				// buttons.
				if(!mAppContxt.mLogin.userOk()){
    				Intent intent = new Intent(getActivity(), LoginDialogActivity.class);
    				startActivity(intent);			
				}else{
                    //点击退出登录
                    mAppContxt.mLogin.cleanCircleInfo();
                    mAppContxt.mLogin.cleanLoginInfo();
                    refreashAllButton();
				}
			}
		});
		mRegisterBtn = (Button)view.findViewById(R.id.usercenter_register);
        mRegisterBtn.setOnTouchListener(buttonTouchListener);
		mRegisterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), RegisterDialogActivity.class);
				startActivity(intent);			
			}
		});

        mAddtoExistCircleBtn = (Button)view.findViewById(R.id.usercenter_add_to_exist_circle);
        mAddtoExistCircleBtn.setOnTouchListener(buttonTouchListener);
        mAddtoExistCircleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddtoExistCircleDialogActivity.show(getActivity(), true);         
            }
        });
            
        mCreateNewCircleBtn = (Button)view.findViewById(R.id.usercenter_create_circle);
        mCreateNewCircleBtn.setOnTouchListener(buttonTouchListener);
        mCreateNewCircleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CreateNewCircleDialogActivity.class);
                startActivity(intent);          
            }
        });
		
		mCircleListLayout = (LinearLayout)view.findViewById(R.id.usercenter_circle_list);

		// The buttons stay disabled until mHandler handles this refresh, and that only happens
		// once onResume has set mOnResume.
		refreashAllButton();

		return view;
	}
	
	@Override
	public void onDestroyView() {
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onDestroyView");
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onResume");
		 
		// Set before the post below so the queued refresh is not ignored when it is handled.
		mOnResume = true; 	
		// A refresh that came while paused was dropped: one runs now.
		mHandler.sendEmptyMessage(REFREASH_ALL_BUTTON);
		
    	if(mAppContext.mLogin.userOk()){
    		// The circle list answer comes back to mHandler as UPDATE_CIRCLE_LIST_OK, which starts
    		// another refresh.
    		mAppContext.mLogin.updateCircleList(mHandler);
    	}
	}
		
	@Override
	public void onPause() {
		super.onPause();
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onPause");
		mOnResume = false;

		// Buttons stay disabled while paused, because the handler would ignore any refresh that
		// could enable them again.
		disableAllButton();
	}
	
	/**
	 * Disables the buttons, reloads login and circle info from storage, then leaves exactly one
	 * pending refresh. Calling it twice in a row removes the first queued message, so only one
	 * rebuild runs.
	 */
	private void refreashAllButton(){
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "refreashAllButton");
		disableAllButton();

		mAppContxt.mLogin.readLoginInfo();
        mAppContxt.mLogin.readCircleInfo();

		mHandler.removeMessages(REFREASH_ALL_BUTTON);
		mHandler.sendEmptyMessage(REFREASH_ALL_BUTTON);
	}

	private void disableAllButton(){
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "disableAllButton 0");			
    	mLoginBtn.setEnabled(false);
    	mLoginBtn.setAlpha(0.5f);
    	
    	mRegisterBtn.setEnabled(false);
    	mRegisterBtn.setAlpha(0.5f);
    	
        mAddtoExistCircleBtn.setEnabled(false);
        mAddtoExistCircleBtn.setAlpha(0.5f);

        mCreateNewCircleBtn.setEnabled(false);
        mCreateNewCircleBtn.setAlpha(0.5f);

        DebugUtils.output(mAppContext, Log.DEBUG, TAG, "disableAllButton 1");			
	}

	/**
	 * Called only at the end of the REFREASH_ALL_BUTTON case, after the screen has been rebuilt.
	 */
	private void enableAllButton(){
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "enableAllButton 0");			
    	mLoginBtn.setEnabled(true);
    	mLoginBtn.setAlpha(1.0f);
    	
    	mRegisterBtn.setEnabled(true);
    	mRegisterBtn.setAlpha(1.0f);
    	
        mAddtoExistCircleBtn.setEnabled(true);
        mAddtoExistCircleBtn.setAlpha(1.0f);

        mCreateNewCircleBtn.setEnabled(true);
        mCreateNewCircleBtn.setAlpha(1.0f);

        DebugUtils.output(mAppContext, Log.DEBUG, TAG, "enableAllButton 1");			
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picture picks are ignored.
        if (resultCode == Activity.RESULT_OK) {
            mTakePhotoDialog.onActivityResult(this, requestCode, new TakePhotoDialog.OnPhotoTakeListener(){
                @Override
                public void onPhotoTake(final String imgName, String requestId){
                    // Shows the new picture at once from a 200x200 thumbnail of the cached file,
                    // before any upload.
                    Bitmap protraitBitmap = ImageUtils.loadImgThumbnail(AppConfig.CACHE_PATH + imgName, 200, 200);
                    mUserImage.setImageBitmap(protraitBitmap);
                 
                    // Clearing the stored photo name means a refresh during the upload skips
                    // downloading the old remote portrait over the new local one.
                    mAppContext.mLogin.mUser.photo = "";
                    mAppContext.mLogin.saveLoginInfo(); 	
                      
                    if(mAppContext.mLogin.isLogin()){
                        // The upload runs off the main thread and hands its result back through a
                        // handler message.
                        Thread thread = new Thread( new Runnable(){

                            @Override
                            public void run() {
                                if(imgName != null && imgName.length() > 0)
                                {
                                    File protraitFile = new File(AppConfig.CACHE_PATH + imgName);
                                    if(protraitFile != null && protraitFile.exists()){
                                        DebugUtils.output(mAppContext, Log.DEBUG, TAG, " update user remote photo:" +imgName);
                                        Resource userPhoto = mAppContext.mRemote.updateUserPhotoByUid(mAppContext.mLogin.mUser.uid, imgName, protraitFile);
                                        // Only a non-empty URL is accepted; if the upload fails
                                        // the photo name stays empty and the local picture
                                        // remains.
                                        if(userPhoto != null && userPhoto.url != null && userPhoto.url.length() > 0){
                                            mAppContext.mLogin.mUser.photo = userPhoto.url;
                                            mAppContext.mLogin.saveLoginInfo(); 	
                                            
                                            // Reloads the user just saved and stores that copy in
                                            // the user cache under the same uid.
                                            mAppContext.mLogin.readLoginInfo(); 	
                                            mAppContext.mLogin.putUserToCache(mAppContext.mLogin.mUser.uid, mAppContext.mLogin.mUser);
                                            
            					            mHandler.sendEmptyMessage(REFREASH_ALL_BUTTON);
                                        }
                                    }	
                                }
                            }
			
                        });
                        thread.start();
                    }
                }  
            });
        }
    }
       
    /**
     * A Handler built without a Looper is bound to the thread that creates the fragment, so
     * messages posted by the worker threads are handled on that thread.
     */
    private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		    DebugUtils.output(mAppContext, Log.DEBUG, TAG, "handleMessage what:" + msg.what + " mOnResume:"+mOnResume);
			// Messages that arrive while paused are lost, including REMOVE_FROM_CIRCLE_OK;
			// onResume starts a fresh refresh and circle update to make up for this.
			if(mOnResume){
    			switch (msg.what) {
    				case AppLogin.UPDATE_CIRCLE_LIST_OK: {
    					sendEmptyMessage(REFREASH_ALL_BUTTON);
    		            break;	
    				}
    				case REFREASH_ALL_BUTTON: {
    					// Logged in: the login button becomes a logout button whose greeting
    					// includes the account name, and the register button is hidden.
    					if(mAppContxt.mLogin != null && mAppContxt.mLogin.userOk()){
    		            	DebugUtils.output(mAppContext, Log.DEBUG, TAG, "login user ok");
    		            	mLoginBtn.setVisibility(View.VISIBLE);
    	    		    	mLoginBtn.setText("您好！当前用户为" + mAppContxt.mLogin.mUser.account + "，退出登录");
            			
    	    		    	mRegisterBtn.setVisibility(View.GONE);
    	    		    	
    	    		    	if(mAppContxt.mLogin.mUser.photo != null 
    	    		    			&& mAppContxt.mLogin.mUser.photo.length() >0){
    	    	
                                // The download callback casts its tag back to an ImageView and
                                // fills it with a 200x200 bitmap decoded from the cached download.
                                mAppContext.mDownload.load(URLs.getUploadPicturePrefix(mAppContext), mAppContxt.mLogin.mUser.photo, mUserImage, new AppDownload.OnDownloadOkListener(){

                                    @Override
                                    public void beforeDownload(String downloadFilename, Object tag) {
                                    }

                                    @Override
                                    public void onDownloadOk(String downloadFilename, Object tag) {
                                        ImageView imageView = (ImageView)tag;
                                        Bitmap bmp = ImageUtils.extraBitmap(AppConfig.CACHE_PATH + downloadFilename, 200,200);
                                        imageView.setImageBitmap(bmp);
                                        
                                    }});   
                    		}	
                        }else{
                        	// Clearing the circle list makes the list block below hide the circle
                        	// rows when no one is logged in.
                        	mAppContext.mLogin.mCircleList = null;

                        	DebugUtils.output(mAppContext, Log.DEBUG, TAG, "login user empty");
    		            	mLoginBtn.setVisibility(View.VISIBLE);
    	    		    	mLoginBtn.setText("登录");
            			
    	    		    	mRegisterBtn.setVisibility(View.VISIBLE);
    	    		    	mRegisterBtn.setText("注册");

                            mAddtoExistCircleBtn.setVisibility(View.GONE);
                            mCreateNewCircleBtn.setVisibility(View.GONE);
                            mCircleListLayout.setVisibility(View.GONE);
                        }

                        // The join and create buttons are shown whenever a user is logged in,
                        // whatever their circle list holds.
                        if(mAppContxt.mLogin.userOk()){
                            DebugUtils.output(mAppContext, Log.DEBUG, TAG, "login circle empty");
                            mAddtoExistCircleBtn.setVisibility(View.VISIBLE);
                            mAddtoExistCircleBtn.setText("加入家庭");

                            mCreateNewCircleBtn.setVisibility(View.VISIBLE);
                            mCreateNewCircleBtn.setText("创建家庭");
                        }
    		    	
                        // The rows are rebuilt from scratch on each refresh, and removeAllViews
                        // keeps them from piling up. For example, two circles give exactly two
                        // rows, even after several refreshes.
                        if(mAppContext.mLogin.mCircleList != null && mAppContext.mLogin.mCircleList.length > 0){
                            mCircleListLayout.setVisibility(View.VISIBLE);
                            mCircleListLayout.removeAllViews();

                            for(int i = 0 ; i < mAppContext.mLogin.mCircleList.length; i ++){
                                View circleItemView = LayoutInflater.from(getActivity()).inflate(R.layout.circle_list_item, null);
                                Button circleBtn = (Button)circleItemView.findViewById(R.id.usercenter_circle_item);
                                // The row keeps its Circle as a tag, so the click handler knows
                                // which circle to leave.
                                circleBtn.setTag(mAppContext.mLogin.mCircleList[i]);
                                circleBtn.setText("从家庭"+mAppContext.mLogin.mCircleList[i].name+"中移除");
                                circleBtn.setOnClickListener(new View.OnClickListener(){

                                    @Override
                                    public void onClick(View v) {
                                        final Circle circle = (Circle)(v.getTag());
                                        if(circle != null && mAppContext.mLogin.userOk()){
                                            // Leaving a circle is a network call, so it runs on
                                            // its own thread. If it throws AppException, only the
                                            // stack trace is printed: no message is posted and the
                                            // list is not changed.
                                            Thread removeCircleThread = new Thread(new Runnable() {
                                                
                                                @Override
                                                public void run() {
                                                    try {   
                                                        mAppContext.mRemote.removefromCircle(mAppContext.mLogin.mUser.uid, circle.cid);
                                                        mHandler.sendEmptyMessage(REMOVE_FROM_CIRCLE_OK);
                                                    } catch (AppException e) {
                                                        e.printStackTrace();
                                                    }   
                                                }
                                            });
                                            removeCircleThread.start();
                                        }   
                                    }
                                });

                                mCircleListLayout.addView(circleItemView);
                            }
                        }else{
                            mCircleListLayout.setVisibility(View.GONE);
                        }
                    	
                        // Each branch above has set what the buttons show; they become usable
                        // again only here.
                        enableAllButton();
    		            break;	
    				}
                    case REMOVE_FROM_CIRCLE_OK:{
                        // After the toast, the circle list is fetched again. Its
                        // UPDATE_CIRCLE_LIST_OK reply leads to a refresh that redraws the list
                        // without the removed circle.
                        Toast.makeText(getActivity(), "移除成功", Toast.LENGTH_LONG).show();
                        mAppContext.mLogin.updateCircleList(mHandler);
                        break;
                    }
    				default:
    					break;
    			}
			}
		}
	};

}
