/*
 * Shows a form for a circle name and a password typed twice, checks the fields on the UI thread,
 * then sends the create request from a worker thread through the application's AppContext. The
 * worker posts one of three codes to mHandler. On success, mHandler sets mCreateNewCircleOk, shows
 * a toast and plays the exit animation, whose end calls finish. On failure it restores the layout,
 * re-enables the button and shakes the fields. finish reports RESULT_OK with a "createcircleok"
 * extra holding the flag, so the caller must read that extra to learn the outcome.
 */
package com.talrato.smarthome.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.AppException;
import com.talrato.smarthome.tools.MyAnimationUtils;

public class CreateNewCircleDialogActivity extends Activity{
    // UI references.
    private AutoCompleteTextView mCircleName;
    private EditText mPwd ;
    private EditText mPwdConfirm ;
    private ImageButton mCloseBtn;
    private Button mCreateNewCircleBtn;
    private View mCreateNewCircleDialogLayout;
    private InputMethodManager mInputManager;
    public static final int REQUEST_CREATE_CIRCLE = 1001;
    /**
     * Message codes read only by this activity's own mHandler, so matching values in other
     * activities do not clash.
     */
    public static final int CREATE_CIRCLE_SUCCESS = 0x0100;
    public static final int CREATE_CIRCLE_FAIL = 0x0101;
    public static final int CREATE_CIRCLE_EXCEPTION = 0x0102;
    /**
     * Becomes true only in the success branch of mHandler, is reset in onCreate, and is what
     * finish hands back to the caller.
     */
    private boolean mCreateNewCircleOk = false;
    private Animation mAniShake;
    private Animation mAniExit;
    /**
     * Used twice: it dims the layout while a request is running, and it is passed to the exit
     * animation.
     */
    private final float mWaitingAlpha = 0.6f;
    
    
    /**
     * The context is cast to Activity, so it must be one; the result comes back to its
     * onActivityResult under request code 1001.
     */
    public static void showCreateNewCircleDialog(Context context) {
    	Intent intent = new Intent(context, CreateNewCircleDialogActivity.class);
    	((Activity)context).startActivityForResult(intent, REQUEST_CREATE_CIRCLE);
    }
    
    /**
     * Built during field setup on the UI thread, so handleMessage runs there and may touch views
     * that the worker thread must not.
     */
    private Handler mHandler = new Handler(){
    	public void handleMessage(Message msg) {
			if (msg.what == CREATE_CIRCLE_SUCCESS) {
				mCreateNewCircleOk = true;
				Toast.makeText(CreateNewCircleDialogActivity.this, "注册成功", Toast.LENGTH_LONG).show();
				// finish is not called here but from the exit animation's end listener, so the
				// result is set after the animation plays.
				mCreateNewCircleDialogLayout.startAnimation(mAniExit);
			} else if (msg.what == CREATE_CIRCLE_FAIL){
				// Undoes the dimming and disabling done in startCreateNewCircleThread so the user
				// can correct the input and try again.
				mCreateNewCircleDialogLayout.setAlpha(1.0f);
				mCreateNewCircleBtn.setEnabled(true);
				mCircleName.startAnimation(mAniShake);
				mPwd.startAnimation(mAniShake);
				Toast.makeText(CreateNewCircleDialogActivity.this, "注册失败 : " + (String)msg.obj, Toast.LENGTH_LONG).show();
			} else if (msg.what == CREATE_CIRCLE_EXCEPTION){
				mCreateNewCircleDialogLayout.setAlpha(1.0f);
				mCreateNewCircleBtn.setEnabled(true);
				mCircleName.startAnimation(mAniShake);
				mPwd.startAnimation(mAniShake);
				Toast.makeText(CreateNewCircleDialogActivity.this, "注册异常 : " + (String)msg.obj, Toast.LENGTH_LONG).show();
			}
		}
    };
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_new_circle_dialog);
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mCreateNewCircleDialogLayout = findViewById(R.id.create_new_circle_dialog_layout);
		mCloseBtn = (ImageButton)findViewById(R.id.circle_close_button);
		mCircleName = (AutoCompleteTextView) findViewById(R.id.circle_account);
		mPwd = (EditText) findViewById(R.id.circle_password);
		mPwdConfirm = (EditText) findViewById(R.id.circle_password_confirm);
		mCreateNewCircleBtn = (Button) findViewById(R.id.create_new_circle_btn);
        OnTouchListener touchListen = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Gives a pressed look: alpha 0.5 while down or moving, 1.0 on any other action
				// such as up or cancel.
				if ((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_DOWN)) {
					mCreateNewCircleBtn.setAlpha(0.5f);
				} else {
					mCreateNewCircleBtn.setAlpha(1.0f);
				}
				// Returning false leaves the touch unconsumed, so the click listener still fires.
				return false;
			}
        };
        mCreateNewCircleBtn.setOnTouchListener(touchListen);
        mAniShake = AnimationUtils.loadAnimation(this, R.anim.shake);
        mAniExit = MyAnimationUtils.createViewOutAnimation(this, mWaitingAlpha);
        Animation.AnimationListener aniListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				finish();
			}
		};
        mAniExit.setAnimationListener(aniListener);
        OnClickListener closeBtnListen = new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		mCloseBtn.setOnClickListener(closeBtnListen);
        OnClickListener createNewCircleBtnListen = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the soft keyboard before validating, so the shake animation and toast are
				// not hidden behind it.
				mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				doCreateNewCircle();
			}
		};
        mCreateNewCircleBtn.setOnClickListener(createNewCircleBtnListen);
        mCreateNewCircleOk = false;
	}
    
    @Override
    public void onBackPressed() {
    }
    
	/**
	 * Checks run in order, and only the first failing check acts. For example, name "home",
	 * password "a1" and confirm "a2" pass the empty checks, then shake both password fields and
	 * show a toast. A request is sent only when all four checks pass.
	 */
	private void doCreateNewCircle()
	{
		String circleName = mCircleName.getText().toString();
		String pwd = mPwd.getText().toString();
		String pwdConfirm = mPwdConfirm.getText().toString();
		if ((circleName == null) || (circleName.length() == 0)) {
			mCircleName.startAnimation(mAniShake);
		} else if ((pwd == null) || (pwd.length() == 0)) {
			mPwd.startAnimation(mAniShake);
		} else if ((pwdConfirm == null) || (pwdConfirm.length() == 0)) {
			mPwdConfirm.startAnimation(mAniShake);
		} else if (!pwd.equals(pwdConfirm)) {
			mPwd.startAnimation(mAniShake);
			mPwdConfirm.startAnimation(mAniShake);
			Toast.makeText(CreateNewCircleDialogActivity.this, "密码不一致", Toast.LENGTH_LONG).show();
		} else {
			startCreateNewCircleThread(circleName, pwd);
		}
	}
	
    /**
     * Reports RESULT_OK even when the dialog is closed with the close button; the extra carries
     * whether creation succeeded.
     */
    @Override
	public void finish() {
		Intent it = new Intent();
		it.putExtra("createcircleok", mCreateNewCircleOk);
		setResult(RESULT_OK, it);
		super.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Runs the network call off the UI thread; the only hand-back to the UI is the single message
	 * sent at the end.
	 */
	private void startCreateNewCircleThread(final String name, final String pwd)
	{
		mCreateNewCircleDialogLayout.setAlpha( mWaitingAlpha );
		// Off until this request fails, so a second tap sends no second request.
		mCreateNewCircleBtn.setEnabled(false);
		new Thread(){
			@Override
			public void run() {
				Message msg = new Message();
				AppContext ac = (AppContext)getApplication();
				try {
					ac.mLogin.readLoginInfo(); //必须先获取uid
					ac.mRemote.createCircle(name, pwd, ac.mLogin.mUser.uid);
					// Success is read from the state left in ac.mLogin.mCircle, not from a return
					// value. A null circle or a nonzero errorCode counts as failure.
					if ((ac.mLogin.mCircle != null) && (ac.mLogin.mCircle.errorCode == 0)) 
					{
						msg.what = CREATE_CIRCLE_SUCCESS;
					} 
					else 
					{
						ac.mLogin.cleanCircleInfo(); // must clear
						msg.what = CREATE_CIRCLE_FAIL;
						if (ac.mLogin.mCircle != null) {
							msg.obj = ac.mLogin.mCircle.errorMessage;
						} else {
							// When there is no circle object at all, no server message exists, so
							// a fixed hint about the network is shown instead.
							msg.obj = "检查网络是否正常";
						}
					}
				} catch (AppException e) {
					ac.mLogin.cleanCircleInfo(); // must clear
					msg.what = CREATE_CIRCLE_EXCEPTION;
					// Only AppException is caught here; its text goes to the toast through the
					// exception branch of mHandler.
					msg.obj = e.toString();
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 禁用返回键: the key is taken here, and the dialog stays as it is
			return true;
		}
		// All keys other than back get the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
