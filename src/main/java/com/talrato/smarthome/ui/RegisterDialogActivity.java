/*
 * Shows a registration form as a dialog-styled activity started for a result. It checks that the
 * account, password and confirmation are filled in and that the two passwords match, then runs the
 * remote register call on a background thread. That thread reports back through mHandler with one
 * of three message codes. On success it sets mRegisterOk and plays the exit animation, whose end
 * calls finish; on failure or exception it undims the layout and shakes the fields. finish always
 * returns RESULT_OK, so the caller reads the outcome from the "registerok" boolean extra rather
 * than from the result code.
 */
package com.talrato.smarthome.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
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

public class RegisterDialogActivity extends Activity {
	public static final int REQUEST_REGISTER = 1001;

	public static final int REGISTER_SUCCESS = 256;
	public static final int REGISTER_FAIL = 257;
	public static final int REGISTER_EXCEPTION = 258;

	private View mRegisterDialogLayout;
	private ImageButton mCloseBtn;
	private AutoCompleteTextView mAccount;
	private EditText mPwd;
	private EditText mPwdConfirm;
	private Button mRegisterBtn;
	
	private Animation mAniShake;
	private final float mWaitingAlpha = 0.6f;
	private InputMethodManager mInputManager;

	private boolean mRegisterOk = false;
	private Animation mAniExit;

	/**
	 * The context is cast to Activity, so passing any other Context throws ClassCastException. The
	 * result comes back to that activity's onActivityResult under REQUEST_REGISTER.
	 */
	public static void showRegisterDialog(final Context context) {
		Intent it = new Intent(context, RegisterDialogActivity.class);
		((Activity) context).startActivityForResult(it, REQUEST_REGISTER);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is added, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_dialog);

		mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		mRegisterDialogLayout = findViewById(R.id.register_dialog_layout);
		mCloseBtn = (ImageButton) findViewById(R.id.register_close_button);
		mAccount = (AutoCompleteTextView) findViewById(R.id.register_account);
		mPwd = (EditText) findViewById(R.id.register_password);
		mPwdConfirm = (EditText) findViewById(R.id.register_password_confirm);
		mRegisterBtn = (Button) findViewById(R.id.register_btn);
		// Dims the button to 0.5 while a finger is down or moving on it and restores it on any
		// other action. Returning false leaves the event unconsumed, so the click listener still
		// fires.
		View.OnTouchListener registerTouchListen = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE
						|| event.getAction() == MotionEvent.ACTION_DOWN) {
					mRegisterBtn.setAlpha(0.5f);
				} else {
					mRegisterBtn.setAlpha(1.0f);
				}
				return false;
			}
		};
		mRegisterBtn.setOnTouchListener(registerTouchListen);
		mAniShake = AnimationUtils.loadAnimation(this, R.anim.shake);
		// This animation is played only after a successful registration, and its listener below
		// turns its end into finish.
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
		
		View.OnClickListener closeBtnListen = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		mCloseBtn.setOnClickListener(closeBtnListen);

		View.OnClickListener registerBtnListen = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard attached to the button's window before validating and
				// sending the request.
				mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				doRegister();
			}
		};
		mRegisterBtn.setOnClickListener(registerBtnListen);

		mRegisterOk = false;
	}

	/**
	 * Checks run in order and stop at the first failure, so only one empty field is shaken per
	 * tap. A password mismatch shakes both password fields and shows a toast.
	 */
	private void doRegister() {
		String account = mAccount.getText().toString();
		String pwd = mPwd.getText().toString();
		String pwdConfirm = mPwdConfirm.getText().toString();
		if (account == null || (account.length() == 0)) {
			mAccount.startAnimation(mAniShake);
			return;
		}
		if (pwd == null || (pwd.length() == 0)) {
			mPwd.startAnimation(mAniShake);
			return;
		}
		if (pwdConfirm == null || (pwdConfirm.length() == 0)) {
			mPwdConfirm.startAnimation(mAniShake);
			return;
		}
		if (!pwd.equals(pwdConfirm)) {
			mPwd.startAnimation(mAniShake);
			mPwdConfirm.startAnimation(mAniShake);
			Toast.makeText(this, "密码不一致", Toast.LENGTH_LONG).show();
			return;
		}

		startRegisterThread(account, pwd);
	}

	/**
	 * Every exit path, including the close button and the end of the exit animation, passes
	 * through here. The extra is false unless the handler recorded a success first.
	 */
	@Override
	public void finish() {
		Intent it = new Intent();
		it.putExtra("registerok", mRegisterOk);
		this.setResult(RESULT_OK, it);
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("limx debug", "on resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("limx debug", "on pause");
	}

	/**
	 * Built during field initialisation on the main thread, so handleMessage runs on the UI thread
	 * where the views may be changed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == REGISTER_SUCCESS) {
				mRegisterOk = true;
				Toast.makeText(RegisterDialogActivity.this, "注册成功", Toast.LENGTH_LONG).show();
				mRegisterDialogLayout.startAnimation(mAniExit);
			} else if (msg.what == REGISTER_FAIL) {
				// Undoes the dimming to mWaitingAlpha applied when the request started, so the
				// form can be edited and submitted again.
				mRegisterDialogLayout.setAlpha(1.0f);
				mAccount.startAnimation(mAniShake);
				mPwd.startAnimation(mAniShake);
				Toast.makeText(RegisterDialogActivity.this, "注册失败 : " + (String)msg.obj, Toast.LENGTH_LONG).show();
			} else if (msg.what == REGISTER_EXCEPTION) {
				mRegisterDialogLayout.setAlpha(1.0f);
				mAccount.startAnimation(mAniShake);
				mPwd.startAnimation(mAniShake);
				Toast.makeText(RegisterDialogActivity.this, "注册异常 : " + (String)msg.obj, Toast.LENGTH_LONG).show();
			}
		}
	};

	private void startRegisterThread(final String account, final String pwd) {
		// dim the dialog while the request is running
		mRegisterDialogLayout.setAlpha(mWaitingAlpha);
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				AppContext ac = (AppContext) getApplication();
				try {
					ac.mRemote.register(account, pwd);
					// Success is decided by asking mLogin.userOk() after register returns, not by
					// any value returned from register.
					if(ac.mLogin.userOk()) {
						msg.what = REGISTER_SUCCESS;
					} else {
						msg.what = REGISTER_FAIL;
						msg.obj = "检查用户名密码是否正确或者网络是否正常";
					}
				} catch (AppException e) {
					msg.what = REGISTER_EXCEPTION;
					msg.obj = e.toString();
				}
				// Views are not touched on this thread; the result is handed to mHandler on the UI
				// thread instead.
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// 禁用返回键: the key is taken here, and the dialog stays as it is
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Left empty, so a back press reaching here has no effect either.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

}
