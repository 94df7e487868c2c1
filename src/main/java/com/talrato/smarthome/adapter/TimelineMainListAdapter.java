/*
 * Binds a list of Timeline entries into list rows, each showing a user photo, a name, a type icon,
 * a time line, the entry text and a stack of comment rows. getView inflates a row once, caches its
 * views in a ViewHolder, and on every call rebinds that row from mTimelineInfoList at the given
 * position. Clicks on a row, and on a comment's photo, audio, video or image, go to an
 * OnTimelineClickListener with the Timeline or TimelineComment read back from the clicked view's
 * tag. One "New" badge per row is moved to whichever item is newest past the configured
 * last-update timestamp.
 */
package com.talrato.smarthome.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.AppDownload.OnDownloadOkListener;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.TimelineComment;
import com.talrato.smarthome.app.bean.URLs;
import com.talrato.smarthome.tools.AudioUtils;
import com.talrato.smarthome.tools.DebugUtils;
import com.talrato.smarthome.tools.ImageUtils;
import com.talrato.smarthome.tools.TimeUtils;
import com.talrato.smarthome.widget.CircularImage;
import com.jauker.widget.BadgeView;

import java.util.ArrayList;

public class TimelineMainListAdapter extends BaseAdapter 
{ 
	private final static String TAG = "TimelineMainListAdapter";
	private Context mContext;
	private AppContext mAppContext;
	/**
	 * Filled directly by callers and read on every bind; as with any BaseAdapter, changes must be
	 * followed by notifyDataSetChanged for the list to redraw.
	 */
	public ArrayList<Timeline> mTimelineInfoList;
	/**
	 * Row click handlers check this for null, but the comment handlers call it directly, so it
	 * must be set whenever rows with comments can be tapped.
	 */
	public OnTimelineClickListener mOnClickCallback;
	/**
	 * Number of comment child rows pre-inflated into each new row; more are added on demand and
	 * none are ever removed, so a recycled row keeps the largest child count it has needed.
	 */
	private final static int MAX_CACHED_CHILD = 3;
	
	
	public interface OnTimelineClickListener
	{
		public void onTimelineClick(Timeline info);
		public void onTimelineLongClick(Timeline info);
		public void onAudioClick(Button audioButton, String audioUrl);
		/**
		 * Receives the comment's container, play icon, hint text and preview TextureView; the
		 * preview's tag holds its SurfaceTexture once one becomes available.
		 */
		public void onVideoClick(View commentVideo, ImageView videoPlayView, TextView hintView, TextureView previewView, String video);
		public void onCommentPhotoClick(int timelineId, String userName);
		public void onCommentImageClick(String image);
	}
	
	public TimelineMainListAdapter(Context ctx, OnTimelineClickListener callback) 
	{
		mContext = ctx;
		// Assumes the application object is an AppContext; its mLogin, mConfig and mDownload
		// members are used throughout binding.
		mAppContext =  (AppContext) mContext.getApplicationContext();
		mTimelineInfoList = new ArrayList<Timeline>();
		mOnClickCallback = callback;
	}
	
	
	@Override
	public int getCount() 
	{
		return mTimelineInfoList.size();
	}

	@Override
	public Timeline getItem(int position) 
	{
		return mTimelineInfoList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Ids are just positions, so they do not stay attached to an entry when the list changes.
		return position;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;

		// Fresh rows are built and wired once here; recycled rows skip straight to rebinding with
		// the cached holder.
		if (convertView == null) 
		{
	        convertView = LayoutInflater.from(mContext).inflate(R.layout.timeline_list_item, null);
	        holder = new ViewHolder();  
		        
			holder.userPhoto = (ImageView)convertView.findViewById(R.id.list_item_user_photo);
			holder.userName = (TextView)convertView.findViewById(R.id.list_item_user_name);
			holder.description = (TextView)convertView.findViewById(R.id.list_item_description);
			holder.time = (TextView)convertView.findViewById(R.id.list_item_time);
			holder.rightLayout = convertView.findViewById(R.id.list_item_right_layout);
			holder.typeImage = (CircularImage)convertView.findViewById(R.id.list_item_type_image);
			holder.contentLayout = convertView.findViewById(R.id.list_item_description_layout);
			holder.commentLayout = (LinearLayout)convertView.findViewById(R.id.list_item_comment_layout);
			
			for(int i = 0;i < MAX_CACHED_CHILD; i++)
			{
				View childView = LayoutInflater.from(mContext).inflate(R.layout.timeline_list_item_comments, null);
				holder.commentLayout.addView(childView);
			}
			
			// The badge starts hidden and is only attached to a view later, through setTargetView
			// during binding.
			holder.badgeView = new BadgeView(mContext);
			holder.badgeView.setTextSize(16);
			holder.badgeView.setBackground(12, Color.parseColor("#b66c20"));
	        holder.badgeView.setBadgeGravity(Gravity.RIGHT|Gravity.TOP);
	        holder.badgeView.setAlpha(.5f);
	        holder.badgeView.setVisibility(View.GONE);

			// Set once per inflated row; the Timeline comes from the tag refreshed on every bind,
			// so a recycled row reports its current entry.
			holder.rightLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if(mOnClickCallback != null)
					{
						Timeline info = (Timeline)v.getTag();
		    			mOnClickCallback.onTimelineClick(info);
					}
				}
				
			});
			
			holder.rightLayout.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v) 
				{
					if(mOnClickCallback != null)
					{
						Timeline info = (Timeline)v.getTag();
						mOnClickCallback.onTimelineLongClick(info);
					}
					// Returning true consumes the long press so the normal click does not also
					// fire.
					return true;
				}		
			});
			
		    convertView.setTag(holder);
		} 
		else
		{
	        holder = (ViewHolder)convertView.getTag();
		}
		
		// A null entry is only logged, and the row keeps whatever the previous binding left in it.
		Timeline timelineInfo = mTimelineInfoList.get(position);
		if(timelineInfo == null)
		{
			DebugUtils.output(mAppContext,Log.DEBUG, TAG,"timelineInfo is null position:" + position);
		}
		else
		{	
			//头像//
			holder.userPhoto.setBackgroundResource(R.drawable.use_comment);
			// The placeholder background is set first, then the photo for the uid is requested at
			// 100 by 100.
			mAppContext.mLogin.loadToShowUserPhoto(timelineInfo.uid, holder.userPhoto, 100, 100, true);
			
			//用户名//
	    	holder.userName.setText(timelineInfo.username);
	    	
	    	//类型图片//
	    	if(timelineInfo.utype != null && timelineInfo.utype.equalsIgnoreCase("rout"))
	    	{
	    		// utype is matched case-insensitively; null or any unmatched value falls through
	    		// to the avr icon.
	    		holder.typeImage.setImageResource(R.drawable.router);
	    	}
	    	else if(timelineInfo.utype != null && timelineInfo.utype.equalsIgnoreCase("cond"))
	    	{
	    		holder.typeImage.setImageResource(R.drawable.cond);
	    	}
	    	else if(timelineInfo.utype != null && timelineInfo.utype.equalsIgnoreCase("tv"))
	    	{
	    		holder.typeImage.setImageResource(R.drawable.tv);
	    	}
	    	else
	    	{
	    		holder.typeImage.setImageResource(R.drawable.avr);
	    	}
	    	
	    	//时间//
	    	long timestampBeforeLast = mAppContext.mConfig.getTimelineBeforeLastUpdate();
	    	// Hidden on every bind because the holder is recycled and may still show a badge from
	    	// another entry.
	    	holder.badgeView.setVisibility(View.GONE);
	    	
	    	// The "New" badge ends up on the newest entry newer than the last update
	    	long lastTimestamp = timestampBeforeLast;
	    	// Example: with a last-update mark of 1000, an entry at 1500 takes the badge and
	    	// raises lastTimestamp to 1500; comments at 1200 and 1800 are then checked, and only
	    	// the one at 1800 moves the badge to its own time view.
	    	if(timelineInfo.timestamp > timestampBeforeLast)
	    	{
	    		holder.badgeView.setText("New");
	    		holder.badgeView.setTargetView(holder.time);
	    		holder.badgeView.setVisibility(View.VISIBLE);
	    		lastTimestamp = timelineInfo.timestamp;
	    	}
	    	
	    	// Compares whole minutes of the millisecond timestamps: 120000 and 150000 both give 2,
	    	// so one time is shown, while 120000 against 180000 gives 2 and 3, so the original
	    	// posting time is added in small text.
	    	if((timelineInfo.timestamp/60000) != (timelineInfo.original/60000))
	    	{
		    	String timeText = TimeUtils.getTimeFriendlyDescription(timelineInfo.timestamp);
		    	String originalText = TimeUtils.getTimeFriendlyDescription(timelineInfo.original);
		    	
		    	final String TIME_DESCRIPTION = "%s<small> (发表于%s)</small>";
				String formatText = String.format(TIME_DESCRIPTION, timeText, originalText);
		    	Spanned spt1 = Html.fromHtml(formatText);
		    	holder.time.setText(spt1);
	    	}
	    	else
	    	{
	    		String timeText = TimeUtils.getTimeFriendlyDescription(timelineInfo.timestamp);
	    		Spanned spt1 = Html.fromHtml(timeText);
		    	holder.time.setText(spt1);
	    	}
	    
	    	//内容//
	    	if(timelineInfo.value != null && timelineInfo.value.length() > 0)
	    	{
	    		holder.description.setVisibility(View.VISIBLE);
	    		// An entry with no sid gets the small "(发送中...)" suffix after its text; one with a
	    		// sid shows the text alone.
	    		if(timelineInfo.sid != null && timelineInfo.sid.length() > 0)
				{
		    		final String TEXT_FORMAT = "<font color='#888888'>%s</font>";
					String formatText = String.format(TEXT_FORMAT, timelineInfo.value);
					Spanned spt2 = Html.fromHtml(formatText);
					holder.description.setText(spt2);
				}
				else
				{
					final String TEXT_FORMAT = "<font color='#888888'>%s<small>%s</small></font>";
					String formatText = String.format(TEXT_FORMAT, timelineInfo.value, "  (发送中...)");
					Spanned spt2 = Html.fromHtml(formatText);
					holder.description.setText(spt2);
				}
		    	
	    	}
	    	else
	    	{
	    		holder.description.setVisibility(View.GONE);
	    	}
	
	    	// Refreshed on each bind so the click handlers set at inflation read the entry now
	    	// shown.
	    	holder.rightLayout.setTag(timelineInfo);
	    	
	    	if(timelineInfo.commentList != null && timelineInfo.commentList.size() > 0)
	    	{
	    		holder.commentLayout.setVisibility(View.VISIBLE);
	    		
	    		// Matches visible children to the comment count. Example: 5 comments and 3
	    		// children give a difference of 2, so children 0 to 2 are shown and two more are
	    		// inflated; 2 comments and 3 children hide child 2.
	    		int curListCount = timelineInfo.commentList.size();
	    		int curChildCount = holder.commentLayout.getChildCount();
	    		int countDiff = curListCount - curChildCount;
	    		if(countDiff > 0)
    			{
		    		for(int i = 0; i < curListCount; i++)
		    		{
		    			if(i >= curChildCount)
		    			{
		    				View childView = LayoutInflater.from(mContext).inflate(R.layout.timeline_list_item_comments, null);	    				
			    			holder.commentLayout.addView(childView);
		    			}
		    			else
		    			{
		    				View childView = holder.commentLayout.getChildAt(i);
		    				childView.setVisibility(View.VISIBLE);
		    			}
		    			
		    		}
    			}
	    		else if(countDiff <= 0)
	    		{
	    			for(int i = 0; i < curChildCount; i++)
		    		{
		    			if(i >= curListCount)
		    			{
		    				View childView = holder.commentLayout.getChildAt(i);
		    				childView.setVisibility(View.GONE);
		    			}
		    			else
		    			{
		    				View childView = holder.commentLayout.getChildAt(i);
		    				childView.setVisibility(View.VISIBLE);
		    			}
		    		}
	    		}
	    	
	    		// The reconciliation above ensures a child exists at every index used here.
	    		for(int i = 0; i < timelineInfo.commentList.size();i++)
	    		{	    			
	    			TimelineComment commentInfo = timelineInfo.commentList.get(i);
	    
	    			View childView = holder.commentLayout.getChildAt(i);
	    			
	    			ImageView photoImage = (ImageView)childView.findViewById(R.id.comment_photo);
	    			TextView timeView = (TextView)childView.findViewById(R.id.comment_time);
	    			TextView commentView = (TextView)childView.findViewById(R.id.comment_text);
	    			ImageView emotionImage = (ImageView)childView.findViewById(R.id.comment_emotion);
	    			Button audioButton = (Button)childView.findViewById(R.id.comment_audio);
	    			View videoView = childView.findViewById(R.id.comment_video);
	    			TextureView videoPreview = (TextureView)childView.findViewById(R.id.comment_video_preview);
	    			// A new listener replaces the previous one on each bind; it stores the
	    			// SurfaceTexture in the preview's tag, and returning false leaves releasing
	    			// the texture to whoever holds it.
	    			videoPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
	    			{
						@Override
						public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,int height){videoPreview.setTag(surface);}
						@Override
						public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,int height){}
						@Override
						public boolean onSurfaceTextureDestroyed(SurfaceTexture surface){return false;}
						@Override
						public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
	    			});
	    			ImageView videoPlay = (ImageView)childView.findViewById(R.id.comment_video_play);
	    			TextView videoHint = (TextView)childView.findViewById(R.id.comment_video_hint);
	    			// Cleared because a recycled child may still show a hint from an earlier
	    			// video.
	    			videoHint.setText("");
	    			ImageView imageView = (ImageView)childView.findViewById(R.id.comment_image);
	    		
	    			photoImage.setVisibility(View.VISIBLE);
	    			photoImage.setBackgroundResource(R.drawable.use_comment);
	    			mAppContext.mLogin.loadToShowUserPhoto(commentInfo.uid, photoImage, 100, 100, true);					
	    			photoImage.setTag(commentInfo);
	    			// The comment is read back from the tag set just above, so the handler follows
	    			// rebinding.
	    			photoImage.setOnClickListener(new OnClickListener()
	    			{
						@Override
						public void onClick(View v) 
						{
							TimelineComment info = (TimelineComment)v.getTag();
							mOnClickCallback.onCommentPhotoClick(info.timelineId, info.userName);
						}	    				
	    			});
	    		
	    			timeView.setVisibility(View.VISIBLE);
	    			final String FORMAT_CHAT_TIME = "<small><font color='#888888'>%s</font><font color='#888888'>  %s</font></small>";
	    			String chatTime = String.format(FORMAT_CHAT_TIME, commentInfo.userName, TimeUtils.getTimeFriendlyDescription(commentInfo.timestamp));
					Spanned formatCommentTime = Html.fromHtml(chatTime);
	    			timeView.setText(formatCommentTime);
	    			
	    			// Continues the comparison begun with the entry's own timestamp, so the badge
	    			// ends on the newest of the entry and its comments.
	    			if(commentInfo.timestamp > lastTimestamp)
			    	{
			    		lastTimestamp = commentInfo.timestamp;
			    		holder.badgeView.setText("New");
			    		holder.badgeView.setTargetView(timeView);
			    		holder.badgeView.setVisibility(View.VISIBLE);
			    	}
	    		
	    			if(commentInfo.face != null && commentInfo.face.length() > 0)
	    			{
	    				emotionImage.setVisibility(View.VISIBLE);
	    				AppConfig.FaceInfo faceInfo = mAppContext.mConfig.mSmileFaceHint.get(commentInfo.face);
	    				if(faceInfo != null)
	    				{
	    					emotionImage.setImageResource(faceInfo.resId);
	    				}
	    				
	    				// Writes the face hint into the comment model itself when no text was
	    				// given, so the text branch below displays it and later binds see it as
	    				// existing text.
	    				if((commentInfo.text == null || commentInfo.text.length() == 0) && faceInfo != null)
    					{
	    					commentInfo.text = faceInfo.hint;
    					}
	    			}
	    			else
	    			{
	    				emotionImage.setVisibility(View.GONE);
	    			}
	    			
	    			if(commentInfo.audio != null && commentInfo.audio.length() > 0)
	    			{
	    				audioButton.setVisibility(View.VISIBLE);
	    				Drawable stopImage = mAppContext.getResources().getDrawable(R.drawable.z3);
	    				// setCompoundDrawables draws using the drawable's bounds, so they must be
	    				// set explicitly, here to 48 by 48.
	    				stopImage.setBounds(0, 0, 48, 48);
	    				audioButton.setCompoundDrawables(stopImage, null, null, null);
	    				audioButton.setTag(commentInfo);
	    			
	    				audioButton.setOnClickListener(new OnClickListener()
	    				{
							@Override
							public void onClick(View v) 
							{
								TimelineComment commentInfo = (TimelineComment)v.getTag();
								// Passes the button from this bind, captured by the handler,
								// together with the audio path from the tag.
								mOnClickCallback.onAudioClick(audioButton, commentInfo.audio);
							}
	    				});
    				
	    				AudioUtils audioUtils = new AudioUtils(mAppContext);
	    				// Looked up on every bind; a positive duration is shown in seconds,
	    				// anything else shows a prompt to download and play.
	    				int duray = audioUtils.getAudioDuration(commentInfo.audio);
	    				
	    				if(duray > 0)
	    				{
	    					audioButton.setText(duray + "秒");
	    				}
	    				else
	    				{
	    					audioButton.setText("点击下载播放");
	    				}
	    			}
	    			else
	    			{
	    				audioButton.setVisibility(View.GONE);
	    			}
	    			
	    			if(commentInfo.video != null && commentInfo.video.length() > 0)
	    			{
	    				videoView.setVisibility(View.VISIBLE);
	    				videoPlay.setVisibility(View.VISIBLE);
	    				videoHint.setVisibility(View.GONE);
	    				videoView.setTag(commentInfo);
	    				videoView.setOnClickListener(new OnClickListener()
	    				{
							@Override
							public void onClick(View v) 
							{
								TimelineComment commentInfo = (TimelineComment)v.getTag();
								// Hands over the views of this child so the listener can drive
								// playback inside the row.
								mOnClickCallback.onVideoClick(videoView, videoPlay, videoHint, videoPreview, commentInfo.video);
							}
	    				});
	    			}
	    			else
	    			{
	    				videoView.setVisibility(View.GONE);
	    			}
	    			
	    			if(commentInfo.image != null && commentInfo.image.length() > 0)
	    			{
	    				// A placeholder is shown until the download finishes.
	    				imageView.setImageResource(R.drawable.aqw);
	    				imageView.setVisibility(View.VISIBLE);
	    				imageView.setTag(commentInfo);
	    				imageView.setOnClickListener(new OnClickListener()
	    				{
							@Override
							public void onClick(View v) 
							{
								TimelineComment commentInfo = (TimelineComment)v.getTag();
								mOnClickCallback.onCommentImageClick(commentInfo.image);
							}
	    				});
	    				
	    				// The ImageView is passed as the context object and comes back as ctx in
	    				// onDownloadOk, where the cached file at CACHE_PATH plus the local name is
	    				// decoded at 200 by 200.
	    				mAppContext.mDownload.load(URLs.getUploadPicturePrefix(mAppContext), commentInfo.image, imageView, new OnDownloadOkListener()
	    				{
							@Override
							public void onDownloadOk(String localFile, Object ctx) 
							{
								ImageView imageView  = (ImageView)ctx;
								Bitmap bmp = ImageUtils.extraBitmap(AppConfig.CACHE_PATH + localFile, 200, 200);
								imageView.setImageBitmap(bmp);
							}

							@Override
							public void beforeDownload(String localFile, Object ctx)
							{
								
							}
	    					
	    				});
	    			}
	    			else
	    			{
	    				imageView.setVisibility(View.GONE);
	    			}
	    			
	    			if(commentInfo.text != null && commentInfo.text.length() > 0)
	    			{
	    				commentView.setVisibility(View.VISIBLE);
	    				// Same rule as the entry text: without a sid the comment gets the small
	    				// "(发送中...)" suffix.
	    				if(commentInfo.sid != null && commentInfo.sid.length() > 0)
	    				{
			    			final String TEXT_FORMAT = "<font color='#222222'>%s</font>";
			    			String htmlText = String.format(TEXT_FORMAT, commentInfo.text);
			    			Spanned spt2 = Html.fromHtml(htmlText);
			    			commentView.setText(spt2);
	    				}
	    				else
	    				{
	    					final String TEXT_FORMAT = "<font color='#222222'>%s<small>%s</small></font>";
			    			String htmlText = String.format(TEXT_FORMAT, commentInfo.text, " (发送中...)");
			    			Spanned spt2 = Html.fromHtml(htmlText);
			    			commentView.setText(spt2);
	    				}
	    			}
	    			else
	    			{
	    				commentView.setText("");
	    				// INVISIBLE rather than GONE keeps the text area's space in the comment
	    				// row.
	    				commentView.setVisibility(View.INVISIBLE);
	    			}
	    		}
	    	}
	    	else
	    	{
	    		// Rows without comments hide the whole comment stack, leaving the cached children
	    		// untouched for reuse.
	    		holder.commentLayout.setVisibility(View.GONE);
	    	}
		}
		
		return convertView;
	}
	
	
	/**
	 * Stored as the row view's tag so recycled rows skip the findViewById lookups and badge setup.
	 */
	static class ViewHolder 
	{  
		ImageView userPhoto;
		TextView userName;
		TextView description;
		TextView time;
		LinearLayout commentLayout;
		View rightLayout;
		View contentLayout;
		CircularImage typeImage;
		BadgeView badgeView;
	}

}
