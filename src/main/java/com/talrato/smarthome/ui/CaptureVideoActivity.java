/*
 * Records a video while the preview is held down, saves it as a comment on a timeline entry, then
 * closes. Touch events only schedule delayed ON_ACTION_DOWN and ON_ACTION_UP messages on mHandler.
 * That handler starts or stops the recorder through mVideoUtils and calls onRefresh to update the
 * progress bar and hint. After a stop, a worker thread writes the timeline data through
 * MyAppContentHelper and posts MSG_UPDATE_DB_OK to mRecordHandler, which shows a toast and
 * finishes. The camera is taken in onCreate and onResume and released in onPause and onDestroy,
 * and a new preview view is built each time it is taken again.
 */
package com.talrato.smarthome.ui;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.TimelineComment;
import com.talrato.smarthome.provider.MyAppContentHelper;
import com.talrato.smarthome.tools.VideoUtils;
import com.talrato.smarthome.view.CameraPreview;
import com.talrato.smarthome.view.SegmentProgressView;

import java.util.Calendar;

public class CaptureVideoActivity extends Activity implements View.OnClickListener{
	private static final int MSG_UPDATE_RECORDING_IMG = 1000;
	private static final int MSG_UPDATE_DB_OK = 1001;

	private AppContext mAppContext;
	private VideoUtils mVideoUtils;
	private String mVideoFileName;
	private String mVideoFilePathName;

	private FrameLayout mFrameView;
	private CameraPreview mPreview;

	private TextView mHintView;
	private SegmentProgressView mProgressView;
	/**
	 * Zero, the default when the extra is missing, means there is no timeline yet, and the saver
	 * creates one.
	 */
	private int mTimelineId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_video);

		mAppContext = (AppContext)getApplicationContext();
		
		mTimelineId = getIntent().getIntExtra("timelineId", 0);

		mVideoUtils = new VideoUtils(mAppContext);
		// One name is made per activity instance from the current time in ms; for example, 123456
		// gives "video.123456.mp4". Every recording in this instance gets the same path.
		mVideoFileName = 
				"video"
				+ "."
				+ String.valueOf(System.currentTimeMillis())
				+ ".mp4";	
		mVideoFilePathName = AppConfig.CACHE_PATH + mVideoFileName;
		
		mFrameView = (FrameLayout)findViewById(R.id.video_frame);
		mFrameView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Each event removes both pending messages before queuing its own, so only the
				// latest event takes effect. Example: a down at 0 ms and an up at 500 ms cancel
				// the start queued for 800 ms, so no recording begins.
				case MotionEvent.ACTION_DOWN:
				{
					// 延时开始录像
					mHandler.removeMessages(ON_ACTION_DOWN);
					mHandler.removeMessages(ON_ACTION_UP);
					mHandler.sendEmptyMessageDelayed(ON_ACTION_DOWN, 800);
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					// 延时停止录像
					mHandler.removeMessages(ON_ACTION_DOWN);
					mHandler.removeMessages(ON_ACTION_UP);
					mHandler.sendEmptyMessageDelayed(ON_ACTION_UP, 300);
					break;
				}
				}
				// Consuming the down event is what lets this listener receive the later up event.
				return true;
			}
		});
		
		mHintView = (TextView)findViewById(R.id.video_hint);
		mHintView.setText("按下开始，抬起停止");
		
		mProgressView = (SegmentProgressView)findViewById(R.id.video_progress);
		// The progress bar's limits come from VideoUtils, so the bar and the recorder agree on the
		// maximum and minimum times.
		mProgressView.setTotalTime(mVideoUtils.getMaxTime());
		mProgressView.setMinTime(mVideoUtils.getMinTime());
		
		Camera camera = mVideoUtils.requireCamera();
		mPreview = new CameraPreview(this, camera);
	
		mFrameView.addView(mPreview);
	}

	/**
	 * The camera is left free for other apps while this screen is away; onResume takes it again.
	 */
	@Override
	protected void onPause() {
		// A recording stopped here does not pass through the ON_ACTION_UP path, so it is not saved
		// to the database.
		mVideoUtils.stopRecorder();
		mVideoUtils.releaseCamera();
		mFrameView.removeView(mPreview);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The preview has no parent only after onPause removed it. On the first resume it is still
		// attached from onCreate, so the camera is not taken twice.
		if (mPreview.getParent() == null) {
			mPreview = new CameraPreview(this, mVideoUtils.requireCamera());
			mFrameView.addView(mPreview);
			onRefresh();
		}
	}

	@Override
	protected void onDestroy() {
		mVideoUtils.stopRecorder();
		mVideoUtils.releaseCamera();
		super.onDestroy();
	}

	private void onRefresh() {
		if (!mVideoUtils.isRecording()) {
			mProgressView.setCurrentState(SegmentProgressView.State.PAUSE);
			mHintView.setVisibility(View.VISIBLE);
		}
		else {
			mProgressView.setCurrentState(SegmentProgressView.State.START);
			mHintView.setVisibility(View.GONE);
		}
	}

	private final int ON_ACTION_DOWN = 1002;
	private final int ON_ACTION_UP = 1003;
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case ON_ACTION_DOWN:
			{
				// Checking first means a repeated start message leaves a running recording alone.
				if (!mVideoUtils.isRecording()) {
					mVideoUtils.startRecorder(mPreview, mVideoFilePathName);
					onRefresh();		
				}
				break;
			}
			case ON_ACTION_UP:
			{
				// Without a running recording, a stop message does nothing and nothing is saved.
				if (mVideoUtils.isRecording()) {
					mVideoUtils.stopRecorder();
					onRefresh();
					
					// 将录像文件保存到数据库
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							// If no user is logged in, nothing is saved and the screen stays open,
							// because MSG_UPDATE_DB_OK is never sent.
							if (mAppContext.mLogin.userOk()) {
								long timestamp = Calendar.getInstance().getTimeInMillis();
								int timelineId = mTimelineId ;
								// With no timeline given, a new one is inserted first, and its id
								// is used for the comment.
								if (timelineId == 0) {
									Timeline timelineInfo = new Timeline();
									timelineInfo.uid = mAppContext.mLogin.getUid();
									timelineInfo.cid = mAppContext.mLogin.getCid();
									timelineInfo.timestamp = timestamp;
									timelineInfo.value = "视频留言";
									timelineInfo.username = mAppContext.mLogin.mUser.account;
									
									timelineId = MyAppContentHelper.insertTimeline(mAppContext, timelineInfo);
								}
								
								TimelineComment timelineCommentInfo = new TimelineComment();
								timelineCommentInfo.timestamp = timestamp;
								timelineCommentInfo.timelineId = timelineId;
								
								// 更新时间线记录时间
								Timeline timelineInfo = MyAppContentHelper.queryTimelineWithId(mAppContext, timelineId);
	
								timelineInfo.timestamp = timelineCommentInfo.timestamp;
								MyAppContentHelper.updateTimeline(mAppContext, timelineInfo, timelineId);
	
									
								timelineCommentInfo.text = "视频留言";
								// Stores only the file name; the file itself was written under
								// AppConfig.CACHE_PATH.
								timelineCommentInfo.video = mVideoFileName;
								timelineCommentInfo.uid = mAppContext.mLogin.getUid();
								timelineCommentInfo.cid = mAppContext.mLogin.getCid();
								timelineCommentInfo.userName = mAppContext.mLogin.mUser.account;
								
								MyAppContentHelper.insertTimelineComment(mAppContext, timelineCommentInfo);
								// Posts to the main-thread handler, since the toast and finish
								// must not run on this worker.
								mRecordHandler.sendEmptyMessage(MSG_UPDATE_DB_OK);
							}
						}
					}).start();
				}
				break;
			}
			}
		}	
	};
	
	private Handler mRecordHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case MSG_UPDATE_DB_OK:
			{

				// The toast text is fixed and does not depend on which timeline was used.
				Toast.makeText(mAppContext, "语音便签保存成功", Toast.LENGTH_SHORT).show();
				
				CaptureVideoActivity.this.finish();
				break;
			}
			}
		}

	};
	
	@Override
	public void onClick(View v) {
		
	}

}
