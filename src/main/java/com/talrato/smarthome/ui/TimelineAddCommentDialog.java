/*
 * Shows a title-less, slightly transparent dialog where the user writes a comment on a timeline,
 * made of optional text, one photo from the camera or gallery, and one of five emotion faces.
 * newInstance or initialize fills the fields before the dialog is shown. onCreateView builds the
 * views, pre-fills the text with an @-mention and any given content, and wires up the face grid,
 * the photo buttons and the save button. On save, a TimelineComment is built on the UI thread,
 * then a background thread creates the timeline if the id is 0, gives the timeline and the comment
 * the same timestamp, stores the comment and may request a router reboot. The thread then posts
 * TIMELINE_COMMENT_SAVE_OK to a handler made in the constructor, which calls the listener and
 * closes the dialog.
 */
package com.talrato.smarthome.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.TimelineComment;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.dialog.TakePhotoDialog;
import com.talrato.smarthome.provider.MyAppContentHelper;
import com.talrato.smarthome.tools.ImageUtils;

import java.io.File;
import java.util.Calendar;

@SuppressLint("InflateParams")
public class TimelineAddCommentDialog extends DialogFragment {
	
	/**
	 * Built in the constructor with no Looper argument, so it runs messages on the thread that
	 * created the dialog; the save thread uses it to get back to that thread before calling the
	 * listener and dismiss().
	 */
	private Handler mHandler;

	private InputMethodManager mInputManager;
	
	/**
	 * A file name relative to AppConfig.CACHE_PATH, not a full path; initialize or a photo result
	 * sets it, and showImage and the save button read it.
	 */
	private String   mAddImagePathname;
	private LinearLayout mAddImageLayout;
	private EditText mAddTextCommentView;
    private Button mCommentSaveButton;
	private AppContext mAppContext;

	/**
	 * Order matters: grid position n maps to entry n, which is both the key into mSmileFaceHint
	 * and the face value stored in the comment.
	 */
	private static String[] mEmotionImageIds = {
		"gasp",
		"sad",
		"smile",
		"wink",
		"heart",
		};
	
	/**
	 * Sentinel for no face chosen; 999 is not below the array length of 5, so every bound check
	 * below treats it as no selection.
	 */
	private final int EMOTION_INVALIDATE_ID = 999;
	private int mEmotionSelect = EMOTION_INVALIDATE_ID;
	
	/**
	 * Replaced on each save tap; the handler reads its text later for the callback.
	 */
	private TimelineComment mTimelineCommentInfo;
	/**
	 * 0 means no timeline exists yet; the save thread replaces it with the id of the row it
	 * inserts.
	 */
	private int mTimelineId;

	/**
	 * Message code the save thread sends once every write is done.
	 */
	private final int TIMELINE_COMMENT_SAVE_OK = 1000;
	private TakePhotoDialog mTakePhotoDialog;
	private Button mAddImageCommentLeftButton;
	private Button mAddImageCommentRightButton;
	
	private String mToName;
	private String mContent;
	private OnCommentAddListener mCallback;
	public TimelineAddCommentDialog() {
		mTimelineId = 0;
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
				case TIMELINE_COMMENT_SAVE_OK:
					if(mCallback != null) {
						mCallback.onCommentAdd(mToName, mTimelineCommentInfo.text, mTimelineId);
					}
					dismiss();
					break;
				}
			}
		};
	}

	public static TimelineAddCommentDialog newInstance(int timelieId, String preName, String per_content, 
			String imagePathname, OnCommentAddListener callback) {
		TimelineAddCommentDialog ret = new TimelineAddCommentDialog();
		ret.initialize(timelieId, preName, per_content, imagePathname, callback);
		return ret;
	}

	/**
	 * A timeline id of 0 means no timeline exists yet. Arguments are held in fields only; the
	 * timeline id is also kept in the saved state. The callback hears of each saved comment.
	 */
	public void initialize(int timelieId, String preName, String per_content,
			String imagePathname, OnCommentAddListener callback) {
		this.mTimelineId = timelieId;
		this.mContent = per_content;
		
		mAddImagePathname = imagePathname;
		this.mToName = preName;
		this.mCallback = callback;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, before the dialog object is created, so the no-title Holo Light style
		// takes effect.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light);
		
		mAppContext = (AppContext) getActivity().getApplication();
		// Brings back the id from onSaveInstanceState, which may be non-zero if a timeline was
		// already created.
		if(savedInstanceState != null) {
			mTimelineId = savedInstanceState.getInt("timelineId");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		WindowManager.LayoutParams lp = this.getDialog().getWindow().getAttributes();
        // Makes the dialog window 90% opaque.
        lp.alpha = 0.9f;
        getDialog().getWindow().setAttributes(lp);
		
		mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Inflated with no parent, so the root layout params from the XML are not applied; the
		// dialog window sizes the view.
		View view = inflater.inflate(R.layout.timeline_add_comment, null);
		
		GridView gridview = (GridView) view.findViewById(R.id.emotion_gridview);
		final ImageAdapter adapter = new ImageAdapter(getActivity());
		gridview.setAdapter(adapter);
		
	    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View v,
	                int position, long id) {
	            // Holds the previous face's hint so that text still equal to it counts as unedited
	            // and can be swapped.
	            String oldHint = null;
	        	if(mEmotionSelect < mEmotionImageIds.length) {
	        		String face = mEmotionImageIds[mEmotionSelect];
	        		AppConfig.FaceInfo faceInfo = mAppContext.mConfig.mSmileFaceHint.get(face);
	        		if(faceInfo != null) {
	        			oldHint = faceInfo.hint;
	        		}
	        	}
	            
	        	mEmotionSelect = position;
	        	
	        	if(mEmotionSelect < mEmotionImageIds.length) {
	        		String face = mEmotionImageIds[mEmotionSelect];
	        		AppConfig.FaceInfo faceInfo = mAppContext.mConfig.mSmileFaceHint.get(face);
	        		if(faceInfo != null) {
	        			String commentText = mAddTextCommentView.getText().toString();
	        			// Text is replaced only when it is empty or still equal to the old hint;
	        			// for example, picking "smile" after "sad" swaps sad's hint for smile's,
	        			// but anything the user typed is kept.
	        			if(commentText == null || commentText.length() == 0 || (oldHint != null && oldHint.equals(commentText))) {
	        				mAddTextCommentView.setText(faceInfo.hint);
	        			}
	        		}
	        	}

	            // Redraws the grid so getView moves the highlight to the new selection.
	            adapter.notifyDataSetChanged();
	        }
	    });
		
		mTakePhotoDialog = TakePhotoDialog.newInstance(mAppContext);
		mCommentSaveButton = (Button)view.findViewById(R.id.comment_save);
		mCommentSaveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				mTimelineCommentInfo = new TimelineComment();
				String commentText = mAddTextCommentView.getText().toString();
				if(commentText  != null && commentText.length() > 0) {
					mTimelineCommentInfo.text = commentText;
				} else {
					mTimelineCommentInfo.text = "";
				}
				
				// Attaching an image with no text gives the comment a fixed default text, so after
				// this point text is empty only when there is no image.
				if(mAddImagePathname != null && mAddImagePathname.length() > 0) {
					mTimelineCommentInfo.image = mAddImagePathname;
					if(mTimelineCommentInfo.text == null || mTimelineCommentInfo.text.length() == 0) {
						mTimelineCommentInfo.text = "更新了图片";
					}
				} else {
					mTimelineCommentInfo.image = "";
				}
				
				// The face is set only for a valid index; with no selection it is null, which the
				// empty check below relies on.
				if(mEmotionSelect != EMOTION_INVALIDATE_ID) {
					if(mEmotionSelect < mEmotionImageIds.length) {
						mTimelineCommentInfo.face = mEmotionImageIds[mEmotionSelect];
					}
				} else {
					mTimelineCommentInfo.face = null;
				}
				
				// Nothing is saved only when text and image are empty and no face is chosen; in
				// that case a toast is shown and the button stays enabled.
				if(mTimelineCommentInfo.text != null && mTimelineCommentInfo.text.length() == 0
						&& mTimelineCommentInfo.image != null && mTimelineCommentInfo.image.length() == 0
						&& mTimelineCommentInfo.face == null) {
					Toast.makeText(getActivity(), "没有输入任何内容哦", Toast.LENGTH_LONG).show();
				} else {
					// Database and remote calls run off the UI thread; mTimelineId may be written
					// here. The button stays off until the dialog closes, so one tap saves once.
					v.setEnabled(false);
					new Thread(new Runnable() {
						
						@Override
						public void run() {

							// Creates a timeline of type "humn" with an empty value for the
							// logged-in user, and uses the returned row id for the comment.
							if(mTimelineId == 0) {
								Timeline timelineInfo = new Timeline();
								timelineInfo.uid      = mAppContext.mLogin.getUid();
								timelineInfo.cid       = mAppContext.mLogin.getCid();
								timelineInfo.value      = "";
								timelineInfo.utype = "humn";
								timelineInfo.username   = mAppContext.mLogin.mUser.account;
								mTimelineId = MyAppContentHelper.insertTimeline(
										mAppContext, timelineInfo);
							}

							mTimelineCommentInfo.timelineId = mTimelineId;
							mTimelineCommentInfo.uid = mAppContext.mLogin.getUid();
							mTimelineCommentInfo.cid = mAppContext.mLogin.getCid();
							mTimelineCommentInfo.userName = mAppContext.mLogin.mUser.account;
							mTimelineCommentInfo.timestamp = Calendar.getInstance().getTimeInMillis();

							// Reads the timeline back to copy its sid into the comment and to set
							// its timestamp to the comment's time, so the two timestamps match.
							Timeline timelineInfo = MyAppContentHelper.queryTimelineWithId(mAppContext, mTimelineId);
							mTimelineCommentInfo.timelineSid = timelineInfo.sid;
							timelineInfo.timestamp = mTimelineCommentInfo.timestamp;
							MyAppContentHelper.updateTimeline(mAppContext,
									timelineInfo, mTimelineId);

							MyAppContentHelper.insertTimelineComment(mAppContext, mTimelineCommentInfo);

							// A router timeline is rebooted when the comment asks for it.
							if(timelineInfo.utype != null && timelineInfo.utype .equalsIgnoreCase("rout") 
									&& mTimelineCommentInfo.text != null && mTimelineCommentInfo.text.length() > 0) {
								// Plain substring matching, so the check is case-sensitive and a
								// word anywhere in the text triggers it.
								if(mTimelineCommentInfo.text.contains("重启") 
										|| mTimelineCommentInfo.text.contains("reset")
										|| mTimelineCommentInfo.text.contains("reboot")) {
									User user = mAppContext.mLogin.getUserFromCache(timelineInfo.uid);
									// The reboot is sent only when the cached user for the
									// timeline's uid is online and has a non-empty serial number.
									if(user != null && user.online > 0 &&
											user.sn != null && user.sn.length() > 0) {
										mAppContext.mRemote.reboot(user.sn);
									}
								}
							}

							// Sent after every write above, so the listener never fires before the
							// comment is stored.
							mHandler.sendEmptyMessage(TIMELINE_COMMENT_SAVE_OK);
						}
					}).start();
				}
			}
		});
		
		mAddTextCommentView = (EditText)view.findViewById(R.id.add_text_comment);
		// With mToName "Ann" and mContent "hi", the box starts with "@Ann hi".
		if(mToName != null && mToName.length() > 0) {
			mAddTextCommentView.setText("@"+ mToName +" ");
			mAddTextCommentView.setSelection(mAddTextCommentView.getText().length());
		}
		
		if(mContent != null && mContent.length() > 0) {
			String text = mAddTextCommentView.getText().toString();
			mAddTextCommentView.setText(text + mContent);
		}
		
		mAddImageCommentLeftButton = (Button)view.findViewById(R.id.timeline_add_image_left);
		mAddImageCommentLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Camera capture; the result comes back through onActivityResult on this fragment.
				mTakePhotoDialog.startActionCamera(TimelineAddCommentDialog.this, 0, 0, 500);
			}
			
		});
		
		mAddImageCommentRightButton = (Button)view.findViewById(R.id.timeline_add_image_right);
		mAddImageCommentRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Gallery pick with the same arguments as the camera button; the result also goes
				// through onActivityResult.
				mTakePhotoDialog.startActionPick(TimelineAddCommentDialog.this, 0, 0, 500);
			}
		});
		mAddImageLayout = (LinearLayout)view.findViewById(R.id.add_image_comment_layout);
		
		// Refresh image layout.
		showImage();
		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("timelineId", mTimelineId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are passed to TakePhotoDialog; the returned name is kept only if
		// that file exists under CACHE_PATH, and then the preview is refreshed.
		if(resultCode == Activity.RESULT_OK) {
			mTakePhotoDialog.onActivityResult(this, requestCode, new TakePhotoDialog.OnPhotoTakeListener() {

				@Override
				public void onPhotoTake(String imgName, String requestId) {
					if(imgName != null && imgName.length() != 0) {
						File file = new File(AppConfig.CACHE_PATH + imgName);
						if(file != null && file.exists()) {
							mAddImagePathname = imgName;
							showImage();
						}
					}
				}
			});
		}
		// Called for every result, whether or not it was handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Does nothing when no image name is set; otherwise it loads the cached file, gets a display
	 * size from ImageUtils.scaleImageSize with 200, and fits a resized copy of the bitmap into a
	 * new ImageView.
	 */
	private void showImage() {
		if(mAddImagePathname != null && mAddImagePathname.length() != 0) {
			Bitmap bitmap = ImageUtils.getBitmapByPath(AppConfig.CACHE_PATH + mAddImagePathname);
			
	        int[] size = new int[]{bitmap.getWidth(), bitmap.getHeight()};
	        int[] newSize = ImageUtils.scaleImageSize(size, 200);
			ImageView newImage = new ImageView(mAppContext);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(newSize[0], newSize[1]);
			newImage.setLayoutParams(params);
			Bitmap commentImageBitmap = ImageUtils.zoomBitmap(bitmap, newSize[0], newSize[1]);
			newImage.setImageBitmap(commentImageBitmap);
			// Clears the layout first, so a new photo replaces the old preview and there is only
			// ever one.
			mAddImageLayout.removeAllViews();
			mAddImageLayout.addView(newImage);
		}
	}
	
    /**
     * An inner class, so getView can read mEmotionSelect and the face names directly; each item
     * and its id is simply its position.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return mEmotionImageIds.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                imageView = new ImageView(mContext);
                // Fixed 100 by 100 cells with 8-pixel padding; recycled views keep these settings.
                imageView.setLayoutParams(new AbsListView.LayoutParams(100, 100));
                imageView.setAdjustViewBounds(false);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }
            
            // Set on every bind because views are recycled, so a cell that was selected earlier
            // loses its highlight.
            if(mEmotionSelect == position) {
            	imageView.setBackgroundColor(getActivity().getResources().getColor(R.color.timeline_focus_color_transparent));
            } else {
            	imageView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            }
            
            // A face name with no entry in mSmileFaceHint gets no image from this call.
            AppConfig.FaceInfo faceInfo = mAppContext.mConfig.mSmileFaceHint.get(mEmotionImageIds[position]);
            if(faceInfo != null) {
            	imageView.setImageResource(faceInfo.resId);
            }

            return imageView;
        }
    }
    
    /**
     * Receives the mention name, the saved comment text, and the timeline id, which may belong to
     * a timeline the save just created.
     */
    public interface OnCommentAddListener {
		void onCommentAdd(String name, String per_content, int id);
	}
    
}
