/*
 * Shows a dialog-style screen that takes a circle account and password and asks the remote service
 * to add the logged-in user to that circle. doAddtoCircle checks the fields. If both are filled,
 * startAddtoCircleThread dims the layout and makes the remote call on a worker thread, which posts
 * one of three message codes to mHandler on the main thread. On success, mHandler sets
 * mAddtoExistCircleOk and plays the exit animation, whose end calls finish; finish returns the
 * flag as "addtocircleok". On failure or exception, the layout's alpha is restored and both fields
 * shake. The back key does nothing here.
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
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.AppException;
import com.talrato.smarthome.tools.MyAnimationUtils;

public class AddtoExistCircleDialogActivity extends Activity{
	public static final int REQUEST_ADDTO_EXIST_CIRCLE = 1000;
	public static final int ADDTO_EXIST_CIRCLE_SUCCESS = 0x100;	/*加入家庭圈成功*/
	public static final int ADDTO_EXIST_CIRCLE_FAIL = 0x101;	/*加入家庭圈失败*/
	public static final int ADDTO_EXIST_CIRCLE_EXCEPTION = 0x102;	/*加入家庭圈出现异常*/
	
	private Animation mAniShake;
	private Animation mAniExit;
	private ImageButton mCloseBtn;
	private AutoCompleteTextView mName;
	private EditText mPwd;
	private Button mAddtoExistCircleBtn;
	/**
	 * Set to true only by mHandler on success, and read by finish, so the close button and every
	 * other way out report false.
	 */
	private boolean mAddtoExistCircleOk = false;

	private View mAddtoExistCircleDialogLayout;
	
	/**
	 * Used for the dimmed waiting state and also passed to createViewOutAnimation for the exit
	 * animation.
	 */
	private final float mWaitingAlpha = 0.6F;
	private InputMethodManager mInputManager;

	/**
	 * Uses startActivity, so the result that finish sets is not delivered back to the caller
	 * through this path.
	 */
	public static void show(Context context, boolean closeable) {
	    Intent intent = new Intent(context, AddtoExistCircleDialogActivity.class);
	    intent.putExtra("closeable", closeable);
	    context.startActivity(intent);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_to_exist_circle_dialog);
	
		mInputManager = (InputMethodManager)   
		        getSystemService(INPUT_METHOD_SERVICE);       

		mAddtoExistCircleDialogLayout = findViewById(R.id.add_to_exist_circle_dialog_layout);
	

		mCloseBtn = (ImageButton)findViewById(R.id.circle_close_button);
		// A missing extra counts as false, which hides the close button.
		boolean closeAble = getIntent().getBooleanExtra("closeable", false);
		if (closeAble) {
			mCloseBtn.setVisibility(View.VISIBLE);
		} else {
			mCloseBtn.setVisibility(View.GONE);
		}
		
		mName = (AutoCompleteTextView)findViewById(R.id.circle_account);
		mPwd = (EditText)findViewById(R.id.circle_password);
		mAddtoExistCircleBtn = (Button)findViewById(R.id.circle_add_to_btn);
		
		// Returning false leaves the action unconsumed, so the default handling for Done still
		// runs after the join starts.
		TextView.OnEditorActionListener pwdOnActionListen = new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// 按下完成，则开始加入家庭圈
					doAddtoCircle();
				}			
				return false;
			}
		};
		mPwd.setOnEditorActionListener(pwdOnActionListen);
		
		// Dims the button to half opacity on down or move and restores it on any other action,
		// such as up or cancel. Returning false lets the click listener still get the click.
		View.OnTouchListener TouchListen = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE ||
					event.getAction() == MotionEvent.ACTION_DOWN) {
					mAddtoExistCircleBtn.setAlpha(0.5F);					
				}
				else {
					mAddtoExistCircleBtn.setAlpha(1.0F);
				}

				return false;
			}   
		};   
		mAddtoExistCircleBtn.setOnTouchListener(TouchListen);
		
		mAniShake = AnimationUtils.loadAnimation(this, R.anim.shake);
		mAniExit = MyAnimationUtils.createViewOutAnimation(this, mWaitingAlpha);
		// Finishing only when the exit animation ends lets the dialog fade out before the result
		// is sent.
		AnimationListener aniListener = new AnimationListener() {      
		    public void onAnimationEnd(Animation animation) {  
		        finish();
		    }  
		    public void onAnimationRepeat(Animation animation) {  
		    }  
		    public void onAnimationStart(Animation animation) {  
		    }        
		}; 
		mAniExit.setAnimationListener(aniListener);
		
		OnClickListener closeBtnListen = new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}	
		};
		// The close button finishes at once with no animation, so the caller gets "addtocircleok"
		// as false.
		mCloseBtn.setOnClickListener(closeBtnListen);
	
		
		OnClickListener BtnListen = new OnClickListener() {
			@Override
			public void onClick(View v) {
				//隐藏软键盘
			     mInputManager.hideSoftInputFromWindow(v.getWindowToken(),0);    
				doAddtoCircle();
			}			
		};
		mAddtoExistCircleBtn.setOnClickListener(BtnListen);
		
		mAddtoExistCircleOk = false;
	}

	/**
	 * Shakes only the first empty field and stops there; the do/while(false) lets break skip the
	 * thread start. Example: name "a" and an empty password shake just the password field.
	 */
	private void doAddtoCircle() {
	
		String name = mName.getText().toString();
		String pwd = mPwd.getText().toString();
		
		// 验证账号，密码
		do {
			if (name == null || name.length() == 0) {
				mName.startAnimation(mAniShake);
			    break;
			}		
			if (pwd == null || pwd.length() == 0) {
				mPwd.startAnimation(mAniShake);
				break;
			}
		
			// 启动线程加入家庭圈
			startAddtoCircleThread(name, pwd);
		} while (false);	
	}
	
	/**
	 * Always sets RESULT_OK, so success is carried only by the boolean extra, not by the result
	 * code.
	 */
	@Override
	public void finish() {
	    Intent it = new Intent();
	    it.putExtra("addtocircleok", mAddtoExistCircleOk);
	    setResult(RESULT_OK, it);
		super.finish();
	}
	
	@Override  
	public void onBackPressed()  
	{  	
		//禁用返回键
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
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views for results posted by the worker.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if(msg.what == ADDTO_EXIST_CIRCLE_SUCCESS) {
				mAddtoExistCircleOk = true;
				Toast.makeText(AddtoExistCircleDialogActivity.this, "成功", Toast.LENGTH_LONG).show();
				// The exit animation's listener calls finish when it ends.
				mAddtoExistCircleDialogLayout.startAnimation(mAniExit);
				
			} else if(msg.what == ADDTO_EXIST_CIRCLE_FAIL) {
				// 恢复对话框的透明度
				mAddtoExistCircleDialogLayout.setAlpha(1.0F);
				
				mName.startAnimation(mAniShake);
				mPwd.startAnimation(mAniShake);
				// On this code, obj holds the circle's errorMessage, or a fixed network hint when
				// there is no circle info.
				Toast.makeText(AddtoExistCircleDialogActivity.this, "失败 : " + (String)msg.obj, Toast.LENGTH_LONG).show();
			} else if(msg.what == ADDTO_EXIST_CIRCLE_EXCEPTION) {
				// 恢复对话框的透明度
				mAddtoExistCircleDialogLayout.setAlpha(1.0F);

				mName.startAnimation(mAniShake);
				mPwd.startAnimation(mAniShake);
				Toast.makeText(AddtoExistCircleDialogActivity.this, "网络异常 : " + (String)msg.obj, Toast.LENGTH_LONG).show();
			}
		}	
	};
	
	private void startAddtoCircleThread(final String name, final String pwd) {
		// 使背景半透明, 等待加入完成
		mAddtoExistCircleDialogLayout.setAlpha(mWaitingAlpha);

		new Thread(){
			public void run() {
				Message msg = new Message();

				AppContext ac = (AppContext)AddtoExistCircleDialogActivity.this.getApplication();	 				
				try {
					// Refreshes the login before mUser.uid is read for the request.
					ac.mLogin.readLoginInfo(); // 加入圈前更新登陆信息
					boolean success = ac.mRemote.addtoCircle(name, pwd, ac.mLogin.mUser.uid);
					if(success){
						msg.what = ADDTO_EXIST_CIRCLE_SUCCESS;
					} else {
						ac.mLogin.cleanCircleInfo();
						msg.what = ADDTO_EXIST_CIRCLE_FAIL;
						// The failure text comes from mLogin.mCircle when it is present; otherwise
						// a fixed hint is used.
						if (ac.mLogin.mCircle != null) {
							msg.obj = ac.mLogin.mCircle.errorMessage;
						}
						else {
							msg.obj = "检查网络是否正常";
						}
					}
				} catch (AppException e) {
					ac.mLogin.cleanCircleInfo();
					msg.what = ADDTO_EXIST_CIRCLE_EXCEPTION;
					msg.obj = e.toString();
				}
				// Hands the result to the main thread, since views can't be touched from this
				// worker.
				mHandler.sendMessage(msg);
			}			
		}.start();	
	}
	

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    // 禁用返回键: the key is taken here, and the dialog stays as it is
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
