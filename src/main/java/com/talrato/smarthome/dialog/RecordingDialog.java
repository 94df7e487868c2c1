/*
 * Shows a hold-to-record dialog. Pressing the button starts an AMR recording in the cache
 * directory, and a poll thread samples the microphone amplitude every 150 ms and posts messages
 * that swap the level image. Releasing the button stops the recording, and a background thread
 * saves it as a comment on the given timeline, first creating a timeline when the id is 0.
 * mRecordState is shared by the touch handler and the poll thread, and it is what ends the poll
 * loop. mRecordHandler brings both threads' results back to the UI thread, where the toast and the
 * exit animation run; the animation's end dismisses the dialog.
 */
package com.talrato.smarthome.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.TimelineComment;
import com.talrato.smarthome.provider.MyAppContentHelper;
import com.talrato.smarthome.tools.AudioUtils;
import com.talrato.smarthome.tools.MyAnimationUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

@SuppressLint("InflateParams")
public class RecordingDialog extends DialogFragment {
		
	//录音状态
	private static final int RECORD_OFF = 0;
	private static final int RECORD_ON = 1;
		
	/**
	 * Message codes for mRecordHandler.
	 */
	private static final int MSG_UPDATE_RECORDING_IMG = 1000;
	private static final int MSG_UPDATE_DB_OK = 1001;
		 
	private AppContext mAppContext;
	
	private View mRecordingLayout;
	private ImageView mRecordingImg;
	private Button mRecordingBtn;	
	private Animation mAniExit;
	
	private int mRecordState = RECORD_OFF;// 录音状态

	/**
	 * Reset to 0 when each poll thread starts and raised by 0.15 per 150 ms tick, so ten ticks
	 * give about 1.5.
	 */
	private float mRecodeTime = 0.0f;// 录音的时间
	/**
	 * Written by the poll thread and read by setRecordingImage when a message is handled.
	 */
	private double mVoiceValue = 0.0;// 麦克风获取的音量值
	private Thread mRecordThread; 
	private AudioUtils mAudioUtils;
	/**
	 * Holds the name only, without a directory; the recorder writes to AppConfig.CACHE_PATH plus
	 * this name, and the saved comment stores just the name.
	 */
	private String mAudioFileName;
	
	private boolean mMoveState = false; //是否手指移动了位置
	/**
	 * Timeline the recording is attached to; 0 makes the save insert a new timeline first.
	 */
	private int mTimelineId = 0;

	/**
	 * Built with the no-argument constructor, so it handles messages on the looper of the thread
	 * that creates the fragment; both background threads go through it to touch views.
	 */
	private Handler mRecordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {                
                case MSG_UPDATE_RECORDING_IMG:
                	setRecordingImage();
                	break;
                case MSG_UPDATE_DB_OK:
                	Toast.makeText(mAppContext, "语音便签保存成功", Toast.LENGTH_SHORT).show();
                	mRecordingLayout.startAnimation(mAniExit);
                	break;
            }
        }
    }; 
    
	/**
	 * Setting the context here lets the instance work before onCreate, which still replaces it
	 * from the activity.
	 */
	static public RecordingDialog newInstance(AppContext ctx, int timelineId) {
		RecordingDialog v = new RecordingDialog();
		v.setContext(ctx);
		v.setTimelineId(timelineId);
		return v;
	}

	public void setContext(AppContext ctx) {
		mAppContext = ctx;
	}
	public void setTimelineId(int timelineId) {
		mTimelineId = timelineId;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		// A fragment the framework rebuilds through the default constructor has no context yet.
		mAppContext = (AppContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// An alpha of 0.8 makes the whole dialog window partly see-through.
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes(); 
		lp.alpha = 0.8f;
		getDialog().getWindow().setAttributes(lp);

		View view = inflater.inflate(R.layout.recording_dialog, null);
		mRecordingLayout = view.findViewById(R.id.recording_layout);
		mRecordingImg = (ImageView) view.findViewById(R.id.recording_img);
		mRecordingBtn = (Button) view.findViewById(R.id.recording_btn);
		mRecordingBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	mMoveState = false;
	            	// A second DOWN while already recording is ignored, so only one recorder and
	            	// one poll thread run at a time.
	            	if(mRecordState != RECORD_ON) {
	            		// The name comes from the current millisecond count, e.g. rec.123456.amr,
	            		// and any file already using that name is deleted before recording starts.
	            		mAudioFileName = "rec." + Calendar.getInstance().getTimeInMillis() + ".amr";
	            		File file = new File(AppConfig.CACHE_PATH + mAudioFileName);
	            		if (file.exists()) {
	            			file.delete();
	            		}
	            		mAudioUtils = new AudioUtils(mAppContext);
	            		try {
	            			mAudioUtils.startRecorder(AppConfig.CACHE_PATH + mAudioFileName); 
	            			// The state becomes RECORD_ON only after startRecorder returns, and before
	            			// the poll thread starts, which runs while it is on. On IOException it
	            			// stays RECORD_OFF, so the matching UP does nothing.
	            			mRecordState = RECORD_ON;
	            			startUpdateRecordTimethread();
	            		} catch (IOException e) {
	            			e.printStackTrace();
	            			mRecordState = RECORD_OFF;
	            		}
	            	}
	            	break;
	            case MotionEvent.ACTION_MOVE:
	            	if(mMoveState==false) {
	            		mMoveState=true;
	            	}
	            	break;
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_UP:
	            	// UP and CANCEL both end a recording; if starting failed, the state is still
	            	// RECORD_OFF and this branch does nothing.
	            	mMoveState = false;
	            	if(mRecordState == RECORD_ON) {
	            		try {
	            			// Switching off before the interrupt means the poll loop, whether it
	            			// wakes from its sleep or catches the interrupt, sees RECORD_OFF and
	            			// exits.
	            			mRecordState = RECORD_OFF;
	            			mAudioUtils.stopRecorder();
	            			mRecordThread.interrupt(); 
	            			// Zeroing the level, then sending MSG_UPDATE_RECORDING_IMG below,
	            			// shows the lowest image again.
	            			mVoiceValue = 0.0;
	            			
	            			//新开一个线程来保存
	            			new Thread(new Runnable() {
								@Override
								public void run() {
									// With no logged-in user nothing is saved and MSG_UPDATE_DB_OK
									// is never sent, so the dialog stays open.
									if(mAppContext.mLogin.userOk()) {
				            			long timestamp = Calendar.getInstance().getTimeInMillis();
				            			int timelineId = mTimelineId;

										// With no timeline given, a new one is inserted, and the
										// id the helper returns is used for the comment and for
										// the update below.
										if(timelineId==0) {
											Timeline timelineInfo = new Timeline();
											timelineInfo.uid = mAppContext.mLogin.getUid();
											timelineInfo.cid = mAppContext.mLogin.getCid();
											timelineInfo.timestamp = timestamp;
											timelineInfo.value = "语音留言";
											timelineInfo.username = mAppContext.mLogin.mUser.account;
											timelineId = MyAppContentHelper.insertTimeline(mAppContext, timelineInfo);
										}
				
										TimelineComment timelineCommentInfo = new TimelineComment();
										timelineCommentInfo.timestamp = timestamp;
										timelineCommentInfo.timelineId = timelineId;
										
										//更新对应的timeline
										Timeline timelineInfo = MyAppContentHelper.queryTimelineWithId(mAppContext, timelineId);
										timelineInfo.timestamp = timelineCommentInfo.timestamp;
										MyAppContentHelper.updateTimeline(mAppContext, timelineInfo, timelineId);
										
										timelineCommentInfo.text = "语音留言";
										timelineCommentInfo.audio = mAudioFileName;
										timelineCommentInfo.uid = mAppContext.mLogin.getUid();
										timelineCommentInfo.cid = mAppContext.mLogin.getCid();
										timelineCommentInfo.userName = mAppContext.mLogin.mUser.account;
										MyAppContentHelper.insertTimelineComment(mAppContext, timelineCommentInfo);
										// The toast and the exit animation must run on the UI
										// thread, so they go through the handler; the animation's
										// end dismisses the dialog.
										mRecordHandler.sendEmptyMessage(MSG_UPDATE_DB_OK);
									}
								}
	            			}).start();		
	            		} catch (IOException e) {
	            			e.printStackTrace();
	            		}
	            		
	            		mRecordHandler.sendEmptyMessage(MSG_UPDATE_RECORDING_IMG);
	            	}

	            	break;
	             default:
	            	 break;
	             }
				// Returning false lets the Button's own touch handling run as well, which keeps
				// MOVE and UP events arriving after DOWN.
				return false;
			}
		});
		
		//添加动画
		mAniExit = MyAnimationUtils.createViewOutAnimation(getActivity(), 0.9f);
		Animation.AnimationListener aniListener = new Animation.AnimationListener() {
			
			  @Override
			  public void onAnimationRepeat(Animation animation) {}
			 
			  @Override
			  public void onAnimationStart(Animation animation) {}

			  @Override
			  public void onAnimationEnd(Animation animation) {
			    dismiss();
			  }
			};
		mAniExit.setAnimationListener(aniListener);
		
		return view;
	}

	/**
	 * Called right after the state becomes RECORD_ON. Each recording gets a new thread, stored in
	 * mRecordThread so the UP handler can interrupt it.
	 */
	void startUpdateRecordTimethread() {
		mRecordThread = new Thread(new Runnable() {
			public void run() {
				mRecodeTime = 0.0f;
				while (mRecordState == RECORD_ON) {
					try {
						Thread.sleep(150);
						mRecodeTime += 0.15;
						// An interrupt during the sleep skips this sample and the message, and the
						// loop then re-checks the state.
						mVoiceValue = mAudioUtils.getAmplitude();

						mRecordHandler.sendEmptyMessage(MSG_UPDATE_RECORDING_IMG);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		mRecordThread.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//横竖屏切换时就放弃显示
		super.onConfigurationChanged(newConfig);
		dismiss();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		//不保存对话框状态
	}

	/**
	 * Maps mVoiceValue to one of fourteen images by range; e.g. 1500 lies between 1400 and 1600
	 * and shows record_animate_05, and 0 shows record_animate_01. The bounds are exclusive, so a
	 * value exactly on a limit such as 1000 matches no branch and leaves the current image in
	 * place.
	 */
	private void setRecordingImage() {
		if (mVoiceValue < 600.0) {
			mRecordingImg.setImageResource(R.drawable.record_animate_01);
		} else if (mVoiceValue > 600.0 && mVoiceValue < 1000) {
			mRecordingImg.setImageResource(R.drawable.record_animate_02);
		} else if (mVoiceValue > 1000 && mVoiceValue < 1200) {
			mRecordingImg.setImageResource(R.drawable.record_animate_03);
		} else if (mVoiceValue > 1200 && mVoiceValue < 1400) {
			mRecordingImg.setImageResource(R.drawable.record_animate_04);
		} else if (mVoiceValue > 1400 && mVoiceValue < 1600) {
			mRecordingImg.setImageResource(R.drawable.record_animate_05);
		} else if (mVoiceValue > 1600 && mVoiceValue < 1800) {
			mRecordingImg.setImageResource(R.drawable.record_animate_06);
		} else if (mVoiceValue > 1800 && mVoiceValue < 2000) {
			mRecordingImg.setImageResource(R.drawable.record_animate_07);
		} else if (mVoiceValue > 2000 && mVoiceValue < 3000) {
			mRecordingImg.setImageResource(R.drawable.record_animate_08);
		} else if (mVoiceValue > 3000 && mVoiceValue < 4000) {
			mRecordingImg.setImageResource(R.drawable.record_animate_09);
		} else if (mVoiceValue > 4000 && mVoiceValue < 6000) {
			mRecordingImg.setImageResource(R.drawable.record_animate_10);
		} else if (mVoiceValue > 6000 && mVoiceValue < 8000) {
			mRecordingImg.setImageResource(R.drawable.record_animate_11);
		} else if (mVoiceValue > 8000 && mVoiceValue < 10000) {
			mRecordingImg.setImageResource(R.drawable.record_animate_12);
		} else if (mVoiceValue > 10000 && mVoiceValue < 12000) {
			mRecordingImg.setImageResource(R.drawable.record_animate_13);
		} else if (mVoiceValue > 12000) {
			mRecordingImg.setImageResource(R.drawable.record_animate_14);
		}
	}
}
