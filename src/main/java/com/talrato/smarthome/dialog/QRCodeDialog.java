/*
 * Collects a device serial number, typed or scanned from a QR code, and binds it to the logged-in
 * user's circle through the app's remote service. The Done button starts a worker thread that
 * checks the circle, calls bindSnToCircle and posts one of three result codes to mHandler, which
 * updates the dialog on the handler's thread. While the request runs, the layout is dimmed.
 * Success triggers a member list sync and an exit animation whose end dismisses the dialog, while
 * failure restores full opacity and shakes the serial field. The scan button launches a capture
 * activity whose result fills the serial field.
 */
package com.talrato.smarthome.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.AppException;
import com.talrato.smarthome.tools.MyAnimationUtils;
import com.talrato.smarthome.ui.MipcaCaptureActivity;

@SuppressLint("InflateParams")
public class QRCodeDialog extends DialogFragment{
	/**
	 * Application object shared with the rest of the app; it supplies the login circle, the remote
	 * service and the core data.
	 */
	private AppContext mAppContext;
	private EditText mDeviceSnView; 
	private View mBindSnDialogLayout;
	private Button mDoneButton;
	private Button mCancelButton;
	private boolean mCancelAble = false;
	/**
	 * Set only on a successful bind, and reset each time the view is built.
	 */
	private boolean mBindSnOk = false;
	
	private ImageButton mScanBtn;
	private static final int SCANNIN_GREQUEST_CODE = 1001;
	
	private InputMethodManager mInputManager;//键盘管理器
	/**
	 * Opacity of the layout while a bind request is in flight. The handler's failure and exception
	 * branches set it back to 1.0, and success animates the layout out.
	 */
	private final float mWaitingAlpha = 0.6f;
	private Animation mAniShake;
	private Animation mAniExit;
	/**
	 * Message codes posted by the bind thread and handled in mHandler.
	 */
	public static final int BIND_SUCCESS = 256;
	public static final int BIND_FAIL = 257;
	public static final int BIND_EXCEPTION = 258;
	

	private Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) {
			// On success the exit animation does the dismissing through its end listener, so the
			// dialog stays visible while the animation plays.
			if(msg.what == BIND_SUCCESS){
				mBindSnOk = true;
				Toast.makeText(mAppContext, "添加设备成功", Toast.LENGTH_LONG).show();
				mAppContext.mCoreData.syncRemoteMemberListThreadStart();
				mBindSnDialogLayout.startAnimation(mAniExit);

			}else if(msg.what == BIND_FAIL)
			{
				mBindSnDialogLayout.setAlpha(1.0f);
				mDeviceSnView.startAnimation(mAniShake);
				Toast.makeText(mAppContext, "添加设备失败", Toast.LENGTH_LONG).show();
			}else if(msg.what == BIND_EXCEPTION)
			{
				mBindSnDialogLayout.setAlpha(1.0f);
				mDeviceSnView.startAnimation(mAniShake);
				// msg.obj carries the exception's toString text from the bind thread.
				Toast.makeText(mAppContext,"添加设备异常 : " + (String)msg.obj, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	public static QRCodeDialog newInstance(Context context) 
	{
		QRCodeDialog dFragment = new QRCodeDialog();
		// The cast requires the passed context to be the AppContext application object; any other
		// context throws ClassCastException.
		dFragment.mAppContext = (AppContext) context;
		
        return dFragment;
    }
	
	public static final int BIND_SN_DIALOG = 1000;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		// A fragment the framework rebuilds through the default constructor has no context yet.
		mAppContext = (AppContext) getActivity().getApplicationContext();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                             Bundle savedInstanceState) 
	{
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
		layoutParams.alpha = (float) 0.8;
		getDialog().getWindow().setAttributes(layoutParams);
       
        mInputManager=(InputMethodManager)mAppContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mBindSnDialogLayout = inflater.inflate(R.layout.qr_code_dialog, null);
        
        mDeviceSnView = (EditText)mBindSnDialogLayout.findViewById(R.id.device_sn);
        
        mScanBtn = (ImageButton)mBindSnDialogLayout.findViewById(R.id.scan_btn);
        View.OnTouchListener scanTouchListen = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Dims the button to half opacity while it is pressed or moved and restores it on
				// any other action. Returning false lets the click listener still run.
				if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN){
					mScanBtn.setAlpha(0.5f);
				}else{
					mScanBtn.setAlpha(1.0f);
				}
				return false;	
			}
		};
		mScanBtn.setOnTouchListener(scanTouchListen);
        mDoneButton= (Button)mBindSnDialogLayout.findViewById(R.id.done_button);
        View.OnTouchListener okTouchListen = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN){
					mDoneButton.setAlpha(0.5f);
				}else{
					mDoneButton.setAlpha(1.0f);
				}
				return false;	
			}
		};
		mDoneButton.setOnTouchListener(okTouchListen);
		
       	mCancelButton = (Button)mBindSnDialogLayout.findViewById(R.id.cancel_button);
       	mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				dismiss();			
			}
		});
       	
       	if(mCancelAble)
       		mCancelButton.setVisibility(View.VISIBLE);
       	else
       		mCancelButton.setVisibility(View.GONE);
       	
       	//抖动动画
       	mAniShake = AnimationUtils.loadAnimation(mAppContext, R.anim.shake);
       	//退出动画
       	mAniExit = MyAnimationUtils.createViewOutAnimation(mAppContext, 0.6f);
       	// Dismissing only when the exit animation ends keeps the success animation visible to the
       	// end.
       	Animation.AnimationListener aniListener = new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				dismiss();
			}
		};
		mAniExit.setAnimationListener(aniListener);
		View.OnClickListener scanBtnListen = new View.OnClickListener() {
			
			public void onClick(View v) {
				// Hides the soft keyboard using the clicked view's window token before opening the
				// scanner.
				mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				doScan();
			}
		};
		mScanBtn.setOnClickListener(scanBtnListen);
		
		View.OnClickListener okBtnListen = new View.OnClickListener() {
			
			public void onClick(View v) {
				//隐藏键盘
        		mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        		startBindSnThread();
			}
		};
		mDoneButton.setOnClickListener(okBtnListen);
       	// Reset for each view, so a rebuilt view starts as not yet bound.
       	mBindSnOk = false;
       	return mBindSnDialogLayout;
    }
	
	private void startBindSnThread(){
		// Dimming before the thread starts gives immediate feedback. Only a handler message
		// restores the opacity.
		mBindSnDialogLayout.setAlpha(mWaitingAlpha);
		new Thread()
        {
        	public void run() 
        	{
        		//没有圈子信息返回：绑定失败
        		if(mAppContext.mLogin.mCircle == null || mAppContext.mLogin.mCircle.cid == null || mAppContext.mLogin.mCircle.cid.length() <= 0) {
        			// A missing circle, or an empty circle id, is reported as a plain failure
        			// without calling the remote service.
        			mHandler.sendEmptyMessage(BIND_FAIL);
        			return;
        		}
        		Message msg = new Message();
        		
    			try{
    				// The serial is read from the text field on the worker thread. A true result
    				// means bound and false means refused, while an AppException becomes
    				// BIND_EXCEPTION carrying its text.
    				if(mAppContext.mRemote.bindSnToCircle(mDeviceSnView.getText().toString(),mAppContext.mLogin.mCircle.cid)){
    					msg.what = BIND_SUCCESS;
    				}else{
    					msg.what = BIND_FAIL;
    				}
    			}catch(AppException e){
    				msg.what = BIND_EXCEPTION;
    				msg.obj = e.toString();
    			}
    			mHandler.sendMessage(msg);
        	}
        }.start();
	}
	
	public void setCancelButton(boolean cancelShow)
	{
		mCancelAble = cancelShow;
	}
	
	private void doneAction()
	{
		dismiss();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		dismiss();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
    {
        //do nothing
    }
	
	public static interface OnOptionSelectListener{
		public void onFirstSelect(int position);
		public void onMultiSelect(boolean[] selectArray);
	}
	
	private void doScan()
	{
		Intent intent = new Intent();  
	    intent.setClass(mAppContext, MipcaCaptureActivity.class);  
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // Called on the fragment, so the result comes back to this dialog's onActivityResult under
	    // request code 1001.
	    startActivityForResult(intent, SCANNIN_GREQUEST_CODE);  
	}
	
	 @Override  
	 public void onActivityResult(int requestCode, int resultCode, Intent data) 
	 {  
	     super.onActivityResult(requestCode, resultCode, data);  
	     switch (requestCode) {  
	     case SCANNIN_GREQUEST_CODE:
	    	 // Only an OK result is used: the text from the "result" extra replaces the serial
	    	 // field and the Done button is made visible. A cancelled scan leaves the field as it
	    	 // was.
	    	 if(resultCode == Activity.RESULT_OK){  
	    		 Bundle bundle = data.getExtras();  
	    		 mDoneButton.setVisibility(View.VISIBLE);
	    		 String sn = bundle.getString("result");
	    		 mDeviceSnView.setText(sn);
	    	 }  
	    	 break;
	     }  
	 }
}
