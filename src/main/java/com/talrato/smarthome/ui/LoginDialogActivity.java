/*
 * Shows a login form with account and password fields, checks them on the UI thread, and runs the
 * login on a worker thread through the application's AppContext. The worker posts a result code to
 * mHandler. On success, mHandler sets mLoginOk, shows a toast and plays an exit animation whose
 * end calls finish. On failure it restores the layout's alpha and shakes both fields. A
 * "closeable" extra decides whether the close button is shown. The register button opens
 * RegisterDialogActivity and finishes this dialog. The back key does nothing.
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.AppException;
import com.talrato.smarthome.tools.MyAnimationUtils;

public class LoginDialogActivity extends Activity{
	static final String TAG = "LoginDialogActivity";
    // UI references.
    private AutoCompleteTextView mAccount;
    private EditText mPwd ;
    private Button mLoginBtn;
    private Button mRegisterBtn;
    private ImageButton mCloseBtn;
    private View mLoginDialogLayout;
    private InputMethodManager mInputManager;
    /**
     * Message codes used only by this activity's mHandler; the same values in other dialogs do not
     * collide because each has its own handler.
     */
    public static final int REQUEST_LOGIN = 1000;
    public static final int LOGIN_SUCCESS = 0x0100;
    public static final int LOGIN_FAIL = 0x0101;
    public static final int LOGIN_EXCEPTION = 0x0102;
    /**
     * Set true only on LOGIN_SUCCESS, reset in onCreate, and returned by finish as the "loginok"
     * extra.
     */
    private boolean mLoginOk = false;
    private Animation mAniShake;
    private Animation mAniExit;
    private final float mWaitingAlpha = 0.6f;
    
    /**
     * Starts the dialog with startActivity, not startActivityForResult; closeAble becomes the
     * "closeable" extra read in onCreate.
     */
    public static void show(Context context, boolean closeAble) {
    	Intent intent = new Intent(context, LoginDialogActivity.class);
    	intent.putExtra("closeable", closeAble);
    	context.startActivity(intent);
    }
    
    /**
     * Created on the UI thread, so handleMessage runs there and may update views for the worker
     * thread.
     */
    private Handler mHandler = new Handler(){
    	public void handleMessage(Message msg) {
			if (msg.what == LOGIN_SUCCESS) {
				mLoginOk = true;
				Toast.makeText(LoginDialogActivity.this, "登录成功", Toast.LENGTH_LONG).show();
				// The exit animation's end listener calls finish, so the dialog closes only after
				// the animation plays.
				mLoginDialogLayout.startAnimation(mAniExit);
			} else if (msg.what == LOGIN_FAIL) {
				// Restores the alpha dimmed in startLoginThread so the form looks active again for
				// another try.
				mLoginDialogLayout.setAlpha(1.0f);
				mAccount.startAnimation(mAniShake);
				mPwd.startAnimation(mAniShake);
				Toast.makeText(LoginDialogActivity.this, "登录失败 : " + (String)msg.obj, Toast.LENGTH_LONG).show();
			} else if (msg.what == LOGIN_EXCEPTION) {
				mLoginDialogLayout.setAlpha(1.0f);
				mAccount.startAnimation(mAniShake);
				mPwd.startAnimation(mAniShake);
				Toast.makeText(LoginDialogActivity.this, "登录异常 : " + (String)msg.obj, Toast.LENGTH_LONG).show();
			}
		}
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must precede setContentView; window features cannot be requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_dialog);
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		mLoginDialogLayout = findViewById(R.id.login_dialog_layout);
		mCloseBtn = (ImageButton)findViewById(R.id.login_close_button);
		Intent it = getIntent();
		// If the extra is missing, the default false hides the close button, so the user cannot
		// dismiss the dialog without logging in or registering.
		boolean bCloseAble = it.getBooleanExtra("closeable", false);
		if (bCloseAble) {
			mCloseBtn.setVisibility(View.VISIBLE);
		} else {
			mCloseBtn.setVisibility(View.GONE);
		}
		mAccount = (AutoCompleteTextView) findViewById(R.id.login_account);
		mPwd = (EditText) findViewById(R.id.login_password);
		mLoginBtn = (Button) findViewById(R.id.login_btn);
		mRegisterBtn = (Button) findViewById(R.id.register_btn);
		OnEditorActionListener pwdOnActionListen = new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The keyboard's Done action on the password field runs the same checks as the
				// login button; returning false leaves the action unconsumed.
				if (id == EditorInfo.IME_ACTION_DONE) {
					doLogin();
				} 
				return false;
			}
		};
		mPwd.setOnEditorActionListener(pwdOnActionListen);
        OnTouchListener loginTouchListen = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressed look for the button: alpha 0.5 on down or move, 1.0 otherwise; returning
				// false lets the click still fire.
				if ((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_DOWN)) {
					mLoginBtn.setAlpha(0.5f);
				} else {
					mLoginBtn.setAlpha(1.0f);
				}
				return false;
			}
        };
        mLoginBtn.setOnTouchListener(loginTouchListen);
        OnTouchListener registerTouchListen = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same pressed effect for the register button.
				if ((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_DOWN)) {
					mRegisterBtn.setAlpha(0.5f);
				} else {
					mRegisterBtn.setAlpha(1.0f);
				}
				return false;
			}
        };
        mRegisterBtn.setOnTouchListener(registerTouchListen);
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
        OnClickListener loginBtnListen = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				doLogin();
			}
		};
        mLoginBtn.setOnClickListener(loginBtnListen);
        OnClickListener registerBtnListen = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Opens the register dialog, then finishes this one with loginok still false.
				Intent it = new Intent(LoginDialogActivity.this, RegisterDialogActivity.class);
				startActivity(it);
				finish();
			}
		};
		mRegisterBtn.setOnClickListener(registerBtnListen);
		mLoginOk = false;
	}
	
	/**
	 * Checks run in order: an empty account shakes only the account field, and an empty password
	 * shakes only the password field. A request starts only when both are non-empty.
	 */
	private void doLogin()
	{
		String account = mAccount.getText().toString();
		String pwd = mPwd.getText().toString();
		if ((account == null) || (account.length() == 0)) {
			mAccount.startAnimation(mAniShake);
		} else if ((pwd == null) || (pwd.length() == 0)) {
			mPwd.startAnimation(mAniShake);
		} else {
			startLoginThread(account, pwd);
		}
	}
	
    /**
     * Always reports RESULT_OK; whether login worked travels in the "loginok" extra.
     */
    @Override
	public void finish() {
		Intent it = new Intent();
		it.putExtra("loginok", mLoginOk);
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
	 * Dims the layout as a busy sign, then logs in on a new thread and reports back through
	 * mHandler with one message.
	 */
	private void startLoginThread(final String account, final String pwd)
	{
		mLoginDialogLayout.setAlpha( mWaitingAlpha );
		new Thread(){
			@Override
			public void run() {
				Message msg = new Message();
				AppContext ac = (AppContext)getApplication();
				try {
					ac.mRemote.login(account, pwd);
					// Success is judged from ac.mLogin.userOk() after the call, not from the login
					// call's return.
					if (ac.mLogin.userOk()) {
						msg.what = LOGIN_SUCCESS;
					} else {
						msg.what = LOGIN_FAIL;
						// The fail message is a fixed hint about the credentials or the network,
						// not a server message.
						msg.obj = "检查用户名密码是否正确或者网络是否正常";
					}
				} catch (AppException e) {
					// AppException text is passed along for the toast in mHandler's exception
					// branch.
					msg.what = LOGIN_EXCEPTION;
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
		// Keys other than back get the default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Left empty, so a back press neither finishes the dialog nor sets a result.
	 */
	@Override
    public void onBackPressed() {
    }
}
