/*
 * Keeps a process-wide cache of the logged-in circle's timelines, their comments and its members,
 * and reconciles local timeline and comment rows with the server on worker threads. A remote sync
 * reloads local rows and compares them by sid and timestamp with the server's sid-to-timestamp
 * lists. It then downloads items that are newer or missing locally, uploads newer local ones and
 * inserts items that have no sid yet. It repeats this for comments and widens the saved earliest
 * and latest update times. Each of the three thread-starting methods takes its own lock, so two
 * runs of the same kind follow one another, and each reports to registered Handlers through the
 * message codes declared below. The sid maps and sets are shared work lists that each pass
 * rebuilds before use.
 */
package com.talrato.smarthome.app;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talrato.smarthome.app.bean.MemoryInfo;
import com.talrato.smarthome.app.bean.Resource;
import com.talrato.smarthome.app.bean.SidSync;
import com.talrato.smarthome.app.bean.SystemInfo;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.TimelineComment;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.provider.MyAppContentHelper;
import com.talrato.smarthome.tools.DebugUtils;
import com.talrato.smarthome.tools.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class AppCoreData 
{
	private static final String TAG = "talrato-AppCoreData";
	
	/**
	 * Values placed in Message.what for registered Handlers. Of these, this class itself sends
	 * only TIMELINE_SYNC_REMOTE_TIMELINE_START, TIMELINE_SYNC_REMOTE_TIMELINE_END,
	 * TIMELINE_SYNC_LOCAL_TIMELINE_END and TIMELINE_SYNC_REMOTE_MEMBER_LIST_END.
	 */
	public static final int TIMELINE_SYNC_LOCAL_TIMELINE = 1000;
	public static final int TIMELINE_SYNC_LOCAL_TIMELINE_END = 1001;
	public static final int TIMELINE_SYNC_REMOTE_TIMELINE = 1002;
	public static final int TIMELINE_SYNC_REMOTE_TIMELINE_START = 1003;
	public static final int TIMELINE_SYNC_REMOTE_TIMELINE_END = 1004;
	public static final int TIMELINE_SYNC_REMOTE_USER_LIST = 1005;
	public static final int TIMELINE_SYNC_REMOTE_MEMBER_LIST_END = 1006;
	public static final int TIMELINE_SYNC_ROUTERINFO = 1011;
	public static final int TIMELINE_SYNC_ROUTERINFO_END = 1012;
	
    /**
     * Created lazily by getInstance; later calls return this same object whatever context they
     * pass.
     */
    private static AppCoreData mInstance = null;  
    private AppContext mAppContext;  
    
    public MemoryInfo mMemoryInfo;
    public SystemInfo mRouterInfo;
    
    /**
     * mTimelineInfoList and mCommentInfoList are filled by loadLocalTimeline, while
     * mLocalTimelineInfoList and mLocalCommentInfoList are filled by syncLocalTimeline and are the
     * lists the remote sync compares against. Both pairs read the current circle's rows but are
     * held in separate fields.
     */
    public ArrayList<Timeline> mTimelineInfoList;
    public ArrayList<TimelineComment> mCommentInfoList;
    public ArrayList<User> mMemberInfoList;
    public ArrayList<Timeline> mLocalTimelineInfoList;
    public ArrayList<TimelineComment> mLocalCommentInfoList;
    
    /**
     * Work lists for one sync pass: local items keyed by sid, sids to download (new or newer on
     * the server), sids to upload (newer locally), and items without a sid keyed by local id to
     * insert remotely. The comment fields mirror the timeline ones, and the remote maps hold sid
     * to server timestamp.
     */
    public HashMap<String, Timeline> mLocalTimelineInfoSidList;
    public Set<String> mSyncDownInsertUpdateTimelineSidList;
    public Set<String> mSyncUpUpdateTimelineSidList;
    public HashMap<Integer, Timeline> mSyncUpInsertTimelineIdList;
    public HashMap<String, TimelineComment> mLocalCommentInfoSidList;
    public Set<String> mSyncDownInsertUpdateCommentSidList;
    public Set<String> mSyncUpUpdateCommentSidList;
    public HashMap<String, Long> mRemoteTimelineSidList;
    public HashMap<Integer, TimelineComment> mSyncUpInsertCommentIdList;
    public HashMap<String, Long> mRemoteCommentSidList;
    
    // A screen can unregister on its thread while a sync thread notifies: the notify loops walk a snapshot.
    private CopyOnWriteArrayList<Handler> mHandlerList;
    /**
     * One lock per kind of sync. A second request of the same kind waits for the first to finish,
     * while different kinds may overlap.
     */
    private ReentrantLock mLocalTimelineSyncLock;
    private ReentrantLock mRemoteTimelineSyncLock;
    private ReentrantLock mMemberListSyncLock;
    
    /**
     * Package-private, so code elsewhere goes through getInstance. The sid sets are TreeSets, so
     * sids are downloaded and uploaded in sorted string order. mTimelineInfoList,
     * mLocalTimelineInfoList and the two remote sid maps stay null until the first load or sync
     * assigns them.
     */
    @SuppressLint("UseSparseArrays")
	AppCoreData(AppContext context)
    {
    	mAppContext = context;
    	mHandlerList = new CopyOnWriteArrayList<Handler>();
    	mLocalTimelineSyncLock = new ReentrantLock();
    	mRemoteTimelineSyncLock = new ReentrantLock();
    	mMemberListSyncLock = new ReentrantLock();
    	mLocalTimelineInfoSidList = new HashMap<String,Timeline>();
    	mSyncDownInsertUpdateTimelineSidList = new TreeSet<String>();
    	mSyncUpUpdateTimelineSidList = new TreeSet<String>();
		mSyncUpInsertTimelineIdList = new HashMap<Integer,Timeline>();
    	mCommentInfoList = new ArrayList<TimelineComment>();
    	mLocalCommentInfoList = new ArrayList<TimelineComment>();
		mLocalCommentInfoSidList = new HashMap<String,TimelineComment>();
    	mSyncDownInsertUpdateCommentSidList = new TreeSet<String>();
    	mSyncUpUpdateCommentSidList = new TreeSet<String>();
		mSyncUpInsertCommentIdList = new HashMap<Integer,TimelineComment>();
    	mMemberInfoList = new ArrayList<User>();
    }
    
    /**
     * Returns the single instance, creating it with the given context on the first call only.
     */
    public static AppCoreData getInstance(AppContext context)  
    {  
        if (mInstance == null)  
        {  
            mInstance = new AppCoreData(context);  
        }        
        return mInstance;  
    } 

    /**
     * Adds the handler unless an equal one is already registered, so registering twice still
     * yields one message per event.
     */
    public void registerHandler(Handler handler)
    {
    	for( int i = 0; i < mHandlerList.size(); i++)
    	{
    		if( mHandlerList.get(i).equals(handler) )
    		{
    			return;
    		}
    	}
    	mHandlerList.add(handler);
    }
    
    /**
     * Removes only the first handler equal to the argument; a handler that was never registered is
     * ignored.
     */
    public void unregisterHandler(Handler handler)
    {
    	for( int i = 0; i < mHandlerList.size(); i++)
    	{
    		if( mHandlerList.get(i).equals(handler) )
    		{
    			mHandlerList.remove(i);
    			break;
    		}
    	}
    }
	
	/**
	 * Reloads mTimelineInfoList from the local store for the current circle and attaches each
	 * timeline's comments to it, while collecting every comment into mCommentInfoList. It does not
	 * contact the server and is run by syncLocalTimelineThreadStart under the local lock.
	 */
	public void loadLocalTimeline()
	{		
		Timeline timelineInfo; 
		TimelineComment[] commentInfoArray;

		// If the query returns null, mCommentInfoList is still cleared below and nothing is
		// logged, so callers see a null timeline list and an empty comment list.
		mTimelineInfoList = MyAppContentHelper.queryTimeline(mAppContext, mAppContext.mLogin.mCircle.cid, 0L, 0L, 0L);
		mCommentInfoList.clear();
		String strTimelineInfo = "[";
		String strCommentInfo = "[";
		if( mTimelineInfoList != null )
		{			
			for( int i = 0; i < mTimelineInfoList.size(); i++ )
			{
				timelineInfo = mTimelineInfoList.get(i);
				
				strTimelineInfo += "("+timelineInfo.id + "," + timelineInfo.sid + ")";

				commentInfoArray = MyAppContentHelper.queryTimelineCommentWithTimelinId( 
		    			mAppContext, 
		    			timelineInfo.id); 
				if( commentInfoArray != null && commentInfoArray.length > 0 )
				{
					// commentList is replaced only when the timeline has at least one comment; a
					// timeline without comments keeps whatever the query left there.
					timelineInfo.commentList = new ArrayList<TimelineComment>();
					for( int j = 0; j < commentInfoArray.length; j++ )
					{
						timelineInfo.commentList.add( commentInfoArray[j]);

						mCommentInfoList.add(commentInfoArray[j]);
						strCommentInfo += "("+commentInfoArray[j].id + "," + commentInfoArray[j].sid +")";
					}
				}
			}
			strTimelineInfo += "]";
			strCommentInfo += "]";
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "loadLocalTimeline mTimelineInfoList.size:"+mTimelineInfoList.size()+ " (id,sid):" + strTimelineInfo);
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "loadLocalTimeline mCommentInfoList.size:"+mCommentInfoList.size()+ " (id,sid):" + strCommentInfo);
			
		}				
	}
	
	/**
	 * Compares the server's sid-to-timestamp list for the window with mLocalTimelineInfoList, then
	 * applies the result in three steps: downloads, uploads of changed items, remote inserts of
	 * new items. mLocalTimelineInfoList must already be loaded by syncLocalTimeline; if it is null
	 * every remote sid is treated as new. Returns {smallest, largest} remote timestamp, or {0, 0}
	 * when the server gives no list.
	 */
	public Long[] syncRemoteTimeline( long lStartTime, long lEndTime, long lRouterTimestamp )
	{
		Timeline localTimelineInfo;
		
		Long[] ret = new Long[]{0L, 0L};
		// The bounds start crossed so any remote timestamp narrows them; an empty remote list
		// returns {lEndTime, lStartTime}. For example, start 100, end 500 and remote timestamps
		// 200 and 700 give min 200 and max 700, since 700 exceeds the seed 100.
		long minTime = lEndTime;
		long maxTime = lStartTime;
		// delt is zero, so the window reaches the server unchanged.
		long delt = 0;
		
		mRemoteTimelineSidList = 
				mAppContext.mRemote.getTimelineSidList(
				mAppContext.mLogin.mUser.uid, 
				mAppContext.mLogin.mCircle.cid,
				lStartTime-delt,
				lEndTime+delt,
				lRouterTimestamp);
		// compare to local
		if(mRemoteTimelineSidList != null)
		{
			// The previous pass's work lists are cleared only once a remote list exists; after a
			// null list they keep their old contents.
			mLocalTimelineInfoSidList.clear();
			mSyncUpInsertTimelineIdList.clear();
			mSyncDownInsertUpdateTimelineSidList.clear();
			mSyncUpUpdateTimelineSidList.clear();
			//==== step1
			// local timeline to hash list 
			if( mLocalTimelineInfoList != null)
			{
				for( int i = 0; i < mLocalTimelineInfoList.size(); i++ )
				{
					localTimelineInfo = mLocalTimelineInfoList.get(i);
					// A local timeline with a non-empty sid is known to the server and is compared
					// below; one with a null or empty sid has never been uploaded and is queued
					// for insert by its local id.
					if( localTimelineInfo.sid != null && localTimelineInfo.sid.length() > 0 )
						mLocalTimelineInfoSidList.put(localTimelineInfo.sid, localTimelineInfo);
					else
						mSyncUpInsertTimelineIdList.put(localTimelineInfo.id,localTimelineInfo);
				}
			}
			Long timestampLocal;
			Long timestampRemote;
			if( mRemoteTimelineSidList != null && mRemoteTimelineSidList.size() > 0 )
			{
				Iterator<String> itRemoteTimelineSidList = mRemoteTimelineSidList.keySet().iterator();
				while (itRemoteTimelineSidList.hasNext())
				{
		   		    String remoteSid = itRemoteTimelineSidList.next();
		   		    // Tracks the smallest and largest remote timestamp while walking the list.
		   		    // Local sids absent from the remote list are never visited, so they are
		   		    // neither deleted nor uploaded here, while remote sids absent locally go to
		   		    // the download set.
		   		    if( mRemoteTimelineSidList.get(remoteSid) < minTime )
		   		    {
		   		    	minTime = mRemoteTimelineSidList.get(remoteSid);
		   		    }
		   		    if( mRemoteTimelineSidList.get(remoteSid) > maxTime )
		   		    {
		   		    	maxTime = mRemoteTimelineSidList.get(remoteSid);
		   		    }
			   		//===== step2
			   		if( mLocalTimelineInfoSidList.containsKey(remoteSid) )
	   		    	{
			   			timestampLocal = mLocalTimelineInfoSidList.get(remoteSid).timestamp;
			   			timestampRemote = mRemoteTimelineSidList.get(remoteSid);
			   			long diff = Math.abs(timestampRemote - timestampLocal);
			   			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "both sid:"+remoteSid+" Local:"+timestampLocal+" Remote:"+timestampRemote+" diff:"+diff );

			   			// Timestamps within 1000 of each other count as equal, so small
			   			// differences cause no transfer; otherwise the newer side wins. For
			   			// example, local 10000 and remote 10800 give diff 800 and nothing happens;
			   			// remote 12000 gives diff 2000 and the sid is downloaded; local 12000
			   			// against remote 10000 is uploaded.
			   			if( diff > 1000 ) // timestamp is different
			   			{				   				
			   				if( timestampRemote > timestampLocal )
			   				{
				   				// update local
	   		    				mSyncDownInsertUpdateTimelineSidList.add(remoteSid);	
			   				}
			   				else
			   				{
				   				// update remote
	   		    				mSyncUpUpdateTimelineSidList.add(remoteSid);	
				   			}
			   			}
			   			else
			   			{
			   				// do nothing
			   			}                       
	   		    	}
			   		else
			   		{
		   				// insert local
	   		    		mSyncDownInsertUpdateTimelineSidList.add(remoteSid);
	   		    	}
				}
			}
			
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "mLocalTimelineInfoSidList:"+mLocalTimelineInfoSidList.keySet() );
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "mRemoteTimelineSidList:"+mRemoteTimelineSidList.keySet() );
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "mSyncDownInsertUpdateTimelineSidList "+mSyncDownInsertUpdateTimelineSidList );
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "mSyncUpUpdateTimelineSidList "+mSyncUpUpdateTimelineSidList );
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "mSyncUpInsertTimelineIdList "+mSyncUpInsertTimelineIdList.keySet() );

			//===== step4			
			Timeline[] timelineInfoList = 
				new Timeline[mSyncDownInsertUpdateTimelineSidList.size()];
			// Every download is fetched before any is written, in the TreeSet's sorted order, with
			// one array slot per sid.
			int i=0;
			Iterator<String> itSyncDownInsertUpdateTimelineSidList = mSyncDownInsertUpdateTimelineSidList.iterator();
			while (itSyncDownInsertUpdateTimelineSidList.hasNext())
			{
			   String remoteSid = itSyncDownInsertUpdateTimelineSidList.next();
			   DebugUtils.output(mAppContext, Log.DEBUG, TAG, "remote getTimelineInfoBySid "+remoteSid );
			   timelineInfoList[i] =
					mAppContext.mRemote.getTimelineInfoBySid(
							remoteSid);
			   i++;
			}
			
			for( int k = 0; k < timelineInfoList.length; k++ )
			{		
				// A timeline the server did not return is left for a later pass.
				if( timelineInfoList[k] == null )
					continue;
				// The download set mixes new and newer sids, so the local sid map decides between
				// inserting a row and updating the existing row by its local id.
				if( !mLocalTimelineInfoSidList.containsKey(timelineInfoList[k].sid))
				{
					//===== step4. 1				
					//insert
					timelineInfoList[k].timestamp = mRemoteTimelineSidList.get(timelineInfoList[k].sid);
					MyAppContentHelper.insertTimeline( 
							mAppContext,
							timelineInfoList[k]);	
				}
				else
				{
					//===== step4.2
					//update
					timelineInfoList[k].timestamp = mRemoteTimelineSidList.get(timelineInfoList[k].sid);
					MyAppContentHelper.updateTimeline( 
							mAppContext,
							timelineInfoList[k],
							mLocalTimelineInfoSidList.get(timelineInfoList[k].sid).id);
				}
			}
				
			SidSync.SidInfo sidInfo; 
			i=0;
			Iterator<String> itSyncUpUpdateTimelineSidList = mSyncUpUpdateTimelineSidList.iterator();
			while (itSyncUpUpdateTimelineSidList.hasNext())
			{
			   String localSid = itSyncUpUpdateTimelineSidList.next();
			   // Every sid in this set came from the local sid map, so the lookup finds an item.
			   localTimelineInfo = mLocalTimelineInfoSidList.get(localSid);
			   DebugUtils.output(mAppContext, Log.DEBUG, TAG, "update remote:"+localTimelineInfo.sid );
			   sidInfo =
					mAppContext.mRemote.updateTimelineInfoBySid(
							localTimelineInfo.sid,
							localTimelineInfo );
			   // On success the server's new timestamp is saved locally, so the next comparison
			   // sees no difference; on a null result nothing changes and the same difference is
			   // found next pass if neither side changes.
			   if( sidInfo != null )
			   {
				   localTimelineInfo.timestamp = sidInfo.timestamp;
				   DebugUtils.output(mAppContext, Log.DEBUG, TAG, " update local sid:"+localTimelineInfo.sid );
				   DebugUtils.output(mAppContext, Log.DEBUG, TAG, " update local timestamp:"+localTimelineInfo.timestamp );
				   MyAppContentHelper.updateTimeline( 
							mAppContext,
							localTimelineInfo,
							localTimelineInfo.id);
			   }
				i++;
			}
			
			int id;
			i=0;
			Iterator<Integer> itSyncUpInsertTimelineIdList = mSyncUpInsertTimelineIdList.keySet().iterator();
			while (itSyncUpInsertTimelineIdList.hasNext())
			{
			   id = itSyncUpInsertTimelineIdList.next();
			   localTimelineInfo = mSyncUpInsertTimelineIdList.get(id);
			   DebugUtils.output(mAppContext, Log.DEBUG, TAG, "insert to remote, local id:"+id );
			   sidInfo =
					mAppContext.mRemote.insertTimelineInfo(localTimelineInfo);
			   if( sidInfo != null )
			   {
				   // Saving the server's sid, timestamp and original moves this row into the sid
				   // map on the next pass, so it is not inserted twice. A null result leaves the
				   // row without a sid and it is queued again next pass.
				   localTimelineInfo.sid = sidInfo.sid;
				   localTimelineInfo.timestamp = sidInfo.timestamp;
				   localTimelineInfo.original = sidInfo.original;
				   DebugUtils.output(mAppContext, Log.DEBUG, TAG, " update local sid:"+localTimelineInfo.sid );
				   DebugUtils.output(mAppContext, Log.DEBUG, TAG, " update local timestamp:"+localTimelineInfo.timestamp );
				   MyAppContentHelper.updateTimeline( 
							mAppContext,
							localTimelineInfo,
							localTimelineInfo.id);
			   }
				i++;
			}
			
			// Only ret[0] is read by syncRemoteTimelineThreadStart, where it can set the start of
			// the comment window.
			ret[0] = minTime;
			ret[1] = maxTime;
			return ret;
		}
		else
		{
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "mRemoteTimelineSidList is null !!!" );
			return ret;
		}
	}

	/**
	 * Reloads mLocalTimelineInfoList and mLocalCommentInfoList from the local store, attaching
	 * comments to their timelines, and returns {earliest, latest} time of the loaded timelines.
	 */
	private Long[] syncLocalTimeline()
	{		
		Timeline timelineInfo;
		TimelineComment[] commentArray;
		Long[] ret = new Long[]{0L, 0L};
		long minTime = 0L;
		long maxTime = 0L;
		// The minimum starts at the current time, so with no timelines or a null query result the
		// method returns {now, 0}.
		minTime = Calendar.getInstance().getTimeInMillis();
		
		mLocalTimelineInfoList = 
				MyAppContentHelper.queryTimeline( 
		    			mAppContext, 
		    			mAppContext.mLogin.mCircle.cid,
		    			0L,
		    			0L,
		    			0L );
		mLocalCommentInfoList.clear();
		String strTimelineInfo = "[";
		String strCommentInfo = "[";
		if( mLocalTimelineInfoList != null)
		{
			for( int i = 0; i < mLocalTimelineInfoList.size(); i++)
			{
				timelineInfo = mLocalTimelineInfoList.get(i);
				// A positive original below the minimum is used; otherwise the timestamp is tried.
				// With the minimum at 5000: original 3000, timestamp 4000 gives 3000; next,
				// original 0, timestamp 2500 gives 2500. A positive original not below the minimum
				// falls through to the timestamp check.
				if (timelineInfo.original > 0 && timelineInfo.original < minTime) {
					minTime = timelineInfo.original;
				}
				else if( timelineInfo.timestamp < minTime )					
				{
					minTime = timelineInfo.timestamp;
				}
				// The maximum looks at timestamp only and starts from 0.
				if( timelineInfo.timestamp > maxTime )
				{
					maxTime = timelineInfo.timestamp;
				}
				strTimelineInfo += "("+timelineInfo.id + "," + timelineInfo.sid + ")";

				commentArray =
						MyAppContentHelper.queryTimelineCommentWithTimelinId( 
				    			mAppContext, 
				    			timelineInfo.id); 
				if( commentArray != null && commentArray.length > 0 )
				{
					timelineInfo.commentList = new ArrayList<TimelineComment>();
					for( int j = 0; j < commentArray.length; j++ )
					{
						timelineInfo.commentList.add(commentArray[j]);
						mLocalCommentInfoList.add( commentArray[j]);
						strCommentInfo += "("+commentArray[j].id + "," + commentArray[j].sid +")";
					}
				}
			}
			strTimelineInfo += "]";
			strCommentInfo += "]";
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "mLocalTimelineInfoList.size:"+mLocalTimelineInfoList.size()+ " (id,sid):" + strTimelineInfo);
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "mLocalCommentInfoList.size:"+mLocalCommentInfoList.size()+ " (id,sid):" + strCommentInfo);
		}
		ret[0] = minTime;
		ret[1] = maxTime;
		return ret;
	}	
	
	/**
	 * Runs the same reconcile as syncRemoteTimeline for comments in the window, using
	 * mLocalCommentInfoList, and keeps each uploaded comment's parent timeline timestamp in step.
	 * Uploaded comments also send their image, audio and video when the cached file exists. A null
	 * remote list only logs.
	 */
	public void syncRemoteTimelineComment( long lStartTime, long lEndTime)
	{
		Timeline localtimelineinfo;
		TimelineComment commentinfo;
		TimelineComment localCommentInfo;
		
		// The timeline sid map is rebuilt from mLocalTimelineInfoList because comments name their
		// parent by timelineSid; unlike the timeline pass, timelines without a sid are skipped
		// rather than queued.
		mLocalTimelineInfoSidList.clear();
		if( mLocalTimelineInfoList != null)
		{
			for( int i = 0; i < mLocalTimelineInfoList.size(); i++ )
			{
				localtimelineinfo = mLocalTimelineInfoList.get(i);
				if( localtimelineinfo.sid != null && localtimelineinfo.sid.length() > 0 )
					mLocalTimelineInfoSidList.put(localtimelineinfo.sid, localtimelineinfo);
			}
		}
		
		mRemoteCommentSidList = 
				mAppContext.mRemote.getTimelineCommentSidList(
				mAppContext.mLogin.mUser.uid,
				mAppContext.mLogin.mCircle.cid,
				lStartTime,
				lEndTime );
		if(mRemoteCommentSidList != null )
		{
			mLocalCommentInfoSidList.clear();
			mSyncUpInsertCommentIdList.clear();
			mSyncDownInsertUpdateCommentSidList.clear();
			mSyncUpUpdateCommentSidList.clear();
			//==== step1
			// local comment to hash list 
			if( mLocalCommentInfoList != null)
			{
				for( int i = 0; i < mLocalCommentInfoList.size(); i++ )
				{
					commentinfo = mLocalCommentInfoList.get(i);
					// As with timelines, a comment without a sid is new locally and is queued for
					// a remote insert by local id.
					if( commentinfo.sid != null && commentinfo.sid.length() > 0 )
						mLocalCommentInfoSidList.put( commentinfo.sid, commentinfo);
					else
						mSyncUpInsertCommentIdList.put(commentinfo.id, commentinfo);
				}
			}
			Long timestampLocal;
			Long timestampRemote;
			if( mRemoteCommentSidList != null && mRemoteCommentSidList.size() > 0)
			{
				Iterator<String> itRemoteCommentSidList = mRemoteCommentSidList.keySet().iterator();
				while (itRemoteCommentSidList.hasNext())
				{
					String remoteSid = itRemoteCommentSidList.next();
					//===== step2
			   		if( mLocalCommentInfoSidList.containsKey(remoteSid) )
	   		    	{
			   			timestampLocal = mLocalCommentInfoSidList.get(remoteSid).timestamp;
			   			timestampRemote = mRemoteCommentSidList.get(remoteSid);
			   			long diff = Math.abs(timestampRemote - timestampLocal);
			   			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "both sid:"+remoteSid+" Local:"+timestampLocal+" Remote:"+timestampRemote+" diff:"+diff );

			   			// Same rule as for timelines: a difference of 1000 or less leaves the
			   			// comment alone, otherwise the newer side wins.
			   			if( diff > 1000 ) // timestamp is different
			   			{				   				
			   				if( timestampRemote > timestampLocal )
			   				{
				   				// update local
	   		    				mSyncDownInsertUpdateCommentSidList.add(remoteSid);	
			   				}
			   				else
			   				{
				   				// update remote
	   		    				mSyncUpUpdateCommentSidList.add(remoteSid);	
				   			}
			   			}
			   			else
			   			{
			   				// do nothing
			   			}                         
	   		    	}
			   		else
			   		{
		   				// insert local
	   		    		mSyncDownInsertUpdateCommentSidList.add(remoteSid);
	   		    	}
				}
			}
			
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "mLocalCommentInfoSidList:"+mLocalCommentInfoSidList.keySet() );
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "mSyncDownInsertUpdateCommentSidList "+mSyncDownInsertUpdateCommentSidList );
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "mSyncUpUpdateCommentSidList "+mSyncUpUpdateCommentSidList );
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "mSyncUpInsertCommentIdList "+mSyncUpInsertCommentIdList.keySet() );
			
			//===== step4		
			TimelineComment[] commentInfoList = 
					new TimelineComment[mSyncDownInsertUpdateCommentSidList.size()];
			int i=0;
			// Fetches every comment to download before writing any, in sorted sid order.
			Iterator<String> itSyncDownInsertUpdateCommentSidList = mSyncDownInsertUpdateCommentSidList.iterator();
			while (itSyncDownInsertUpdateCommentSidList.hasNext())
			{
				String remoteSid = itSyncDownInsertUpdateCommentSidList.next();
				DebugUtils.output(mAppContext, Log.DEBUG, TAG, "remote getTimelineCommentInfoBySid "+remoteSid );
				commentInfoList[i] =
						mAppContext.mRemote.getTimelineCommentInfoBySid(
								remoteSid);
			   i++;
			}
			
			for( int k = 0; k < commentInfoList.length; k++ )
			{
				// A comment the server did not return is left for a later pass.
				if( commentInfoList[k] == null )
					continue;
				if( !mLocalCommentInfoSidList.containsKey(commentInfoList[k].sid))
				{
					//===== step4. 1
					//insert
					DebugUtils.output(mAppContext, Log.DEBUG, TAG, "local insertTimelineComment sid:"+commentInfoList[k].sid+" timelineSid:"+commentInfoList[k].timelineSid);
					commentInfoList[k].timestamp = mRemoteCommentSidList.get(commentInfoList[k].sid);	
					// A new comment needs its parent timeline locally to get a timelineId. If the
					// parent sid is unknown the comment is not inserted, so it lands in the
					// download set again on a later pass while the server still lists it.
					localtimelineinfo = mLocalTimelineInfoSidList.get(commentInfoList[k].timelineSid);
				    if( localtimelineinfo != null )
				    {
				    	DebugUtils.output(mAppContext, Log.DEBUG, TAG, " insert comment related timeline id:"+localtimelineinfo.id);
					    commentInfoList[k].timelineId = localtimelineinfo.id;
				    	MyAppContentHelper.insertTimelineComment( 
								mAppContext,
								commentInfoList[k]);	
				    }
				    else
				    {
				    	DebugUtils.output(mAppContext, Log.DEBUG, TAG, " insert comment failed, timeline sid:"+commentInfoList[k].timelineSid);
				    }
				}
				else
				{
					//===== step4.2
					//update
					DebugUtils.output(mAppContext, Log.DEBUG, TAG, "local updateTimelineComment:"+commentInfoList[k].sid);
					// The update targets the local row id of the comment with the same sid.
					commentInfoList[k].timestamp = mRemoteCommentSidList.get(commentInfoList[k].sid);
					MyAppContentHelper.updateTimelineComment( 
							mAppContext,
							commentInfoList[k],
							mLocalCommentInfoSidList.get(commentInfoList[k].sid).id);
				}
			}				
			
			SidSync.SidInfo sidInfo; 
			i=0;
			Iterator<String> itSyncUpUpdateCommentSidList = mSyncUpUpdateCommentSidList.iterator();
			while (itSyncUpUpdateCommentSidList.hasNext())
			{
			   String localSid = itSyncUpUpdateCommentSidList.next();
			   // Looked up by a sid taken from the local map, so the comment is found.
			   localCommentInfo = mLocalCommentInfoSidList.get(localSid);
			   DebugUtils.output(mAppContext, Log.DEBUG, TAG, "update remote:"+localCommentInfo.sid );
			   sidInfo =
					mAppContext.mRemote.updateTimelineCommentInfoBySid(
							localCommentInfo.sid,
							localCommentInfo );
			   // The comment's parent timeline, found by its sid, takes the comment's timestamp.
			   localtimelineinfo = sidInfo != null ? mLocalTimelineInfoSidList.get(localCommentInfo.timelineSid) : null;
			   if(localtimelineinfo!=null)
			   {
				   localtimelineinfo.timestamp = sidInfo.timestamp;
				   MyAppContentHelper.updateTimeline( 
				    		mAppContext,
				    		localtimelineinfo,
				    		localtimelineinfo.id);
			   }
			   if( sidInfo != null )
			   {
				   // 图片，音频，视频
				   localCommentInfo.timestamp = sidInfo.timestamp;

				    // Media are uploaded in the order image, audio, video. Each upload overwrites
				    // the comment's timestamp, so the last file uploaded decides the final value. A
				    // failed upload keeps the cached file name, as for an inserted comment.
				    if( localCommentInfo.image != null && localCommentInfo.image.length() > 0 )
				    {
				    	// Media names are looked up under AppConfig.CACHE_PATH; a name whose file
				    	// is not there is not uploaded and stays unchanged.
				    	File ufile = new File(AppConfig.CACHE_PATH+localCommentInfo.image);
				    	if( ufile != null && ufile.exists() )
				    	{
				    		//upload
				    		Resource userPhoto =  
				    				mAppContext.mRemote.updateTimelineCommentPhotoBySid(
				    						localCommentInfo.sid,
				    						localCommentInfo.image,
				    						ufile );
				    		if( userPhoto != null )
				    		{
				    			// A successful upload replaces the cached file name with the url
				    			// returned by the server.
				    			localCommentInfo.image = userPhoto.url;
				    			localCommentInfo.timestamp = userPhoto.timestamp;
				    		}
				    	}
				    }
				    if( localCommentInfo.audio != null && localCommentInfo.audio.length() > 0 )
				    {
				    	File ufile = new File(AppConfig.CACHE_PATH+localCommentInfo.audio);
				    	if( ufile != null && ufile.exists() )
				    	{
				    		//upload
				    		Resource userAudio =  
				    				mAppContext.mRemote.updateTimelineCommentAudioBySid(
				    						localCommentInfo.sid,
				    						localCommentInfo.audio,
				    						ufile );
				    		if( userAudio != null )
				    		{
				    			localCommentInfo.audio = userAudio.url;
				    			localCommentInfo.timestamp = userAudio.timestamp;
				    		}
				    	}
				    }
				    if( localCommentInfo.video != null && localCommentInfo.video.length() > 0 )
				    {
				    	File ufile = new File(AppConfig.CACHE_PATH+localCommentInfo.video);
				    	if( ufile != null && ufile.exists() )
				    	{
				    		//upload
				    		Resource userVideo =  
				    				mAppContext.mRemote.updateTimelineCommentVideoBySid(
				    						localCommentInfo.sid,
				    						localCommentInfo.video,
				    						ufile );
				    		if( userVideo != null )
				    		{
				    			localCommentInfo.video = userVideo.url;
				    			localCommentInfo.timestamp = userVideo.timestamp;
				    		}
				    	}
				    }				   
				    
				    // The parent timeline is written again, now with the comment's final timestamp
				    // after the uploads, which can differ from the one stored above.
				    localtimelineinfo = mLocalTimelineInfoSidList.get(localCommentInfo.timelineSid);
				    if(localtimelineinfo!=null)
				    {
				    	localtimelineinfo.timestamp = localCommentInfo.timestamp;
				    	MyAppContentHelper.updateTimeline( 
					    		mAppContext,
					    		localtimelineinfo,
					    		localtimelineinfo.id);
				    }
				    DebugUtils.output(mAppContext, Log.DEBUG, TAG, " update local sid:"+localCommentInfo.sid );
				    DebugUtils.output(mAppContext, Log.DEBUG, TAG, " update local timestamp:"+localCommentInfo.timestamp );
				    // In this path the comment is saved locally once, after all uploads.
				    MyAppContentHelper.updateTimelineComment( 
							mAppContext,
							localCommentInfo,
							localCommentInfo.id);
			   }
			   i++;
			}
			
			int id;
			i=0;
			Iterator<Integer> itSyncUpInsertCommentIdList = mSyncUpInsertCommentIdList.keySet().iterator();
			while (itSyncUpInsertCommentIdList.hasNext())
			{
			   id = itSyncUpInsertCommentIdList.next();
			   localCommentInfo = mSyncUpInsertCommentIdList.get(id);
			   DebugUtils.output(mAppContext, Log.DEBUG, TAG, "insert to remote, local id:"+id+" timelineSid:" + localCommentInfo.timelineSid);
			   
			   // A comment made locally may know only its parent's local id, so the parent's sid
			   // is looked up and saved first, letting the remote insert carry it.
			   if( localCommentInfo.timelineSid == null || localCommentInfo.timelineSid.length() == 0 )
			   {
				   localtimelineinfo = MyAppContentHelper.queryTimelineWithId(mAppContext, localCommentInfo.timelineId);
				   DebugUtils.output(mAppContext, Log.DEBUG, TAG, "query timeline id:"+localCommentInfo.timelineId+" timelineSid:" + localtimelineinfo.sid);
				   localCommentInfo.timelineSid = localtimelineinfo.sid;
				   MyAppContentHelper.updateTimelineComment(mAppContext, localCommentInfo, localCommentInfo.id);
			   }
			   
			   // Unlike the update path, a null result leaves the comment without a sid, so it is
			   // queued for insert again next pass.
			   sidInfo =
					mAppContext.mRemote.insertTimelineCommentInfo(localCommentInfo);   

			   if( sidInfo != null )
			   {
				    localtimelineinfo = mLocalTimelineInfoSidList.get(localCommentInfo.timelineSid);
				    if(localtimelineinfo!=null)
				    {
				    	localtimelineinfo.timestamp = sidInfo.timestamp;
				    	MyAppContentHelper.updateTimeline( 
					    		mAppContext,
					    		localtimelineinfo,
					    		localtimelineinfo.id);
				    }
				    // The comment takes its server sid and timestamp and is saved before any media
				    // upload, since the uploads are addressed by that sid.
				    localCommentInfo.sid = sidInfo.sid;
				    localCommentInfo.timestamp = sidInfo.timestamp;
				    DebugUtils.output(mAppContext, Log.DEBUG, TAG, " update local sid:"+localCommentInfo.sid );
				    DebugUtils.output(mAppContext, Log.DEBUG, TAG, " update local timestamp:"+localCommentInfo.timestamp );
				    MyAppContentHelper.updateTimelineComment( 
							mAppContext,
							localCommentInfo,
							localCommentInfo.id);
				    
				    // 图片，音频，视频
					 
				    if( localCommentInfo.image != null && localCommentInfo.image.length() > 0 )
				    {
				    	// Each successful upload saves the comment again with the new url and
				    	// timestamp; the parent timeline keeps the timestamp set above.
				    	File ufile = new File(AppConfig.CACHE_PATH+localCommentInfo.image);
				    	if( ufile != null && ufile.exists() )
				    	{
				    		//upload
				    		Resource userPhoto =  
				    				mAppContext.mRemote.updateTimelineCommentPhotoBySid(
				    						localCommentInfo.sid,
				    						localCommentInfo.image,
				    						ufile );
				    		if( userPhoto != null)
				    		{
					    		localCommentInfo.image = userPhoto.url;
					    		localCommentInfo.timestamp = userPhoto.timestamp;
					    		DebugUtils.output(mAppContext, Log.DEBUG, TAG, " update local timestamp after upload:"+localCommentInfo.timestamp );
					    		MyAppContentHelper.updateTimelineComment( 
										mAppContext,
										localCommentInfo,
										localCommentInfo.id);
				    		}
				    	}
				    }
				    if( localCommentInfo.audio != null && localCommentInfo.audio.length() > 0 )
				    {
				    	File ufile = new File(AppConfig.CACHE_PATH+localCommentInfo.audio);
				    	if( ufile != null && ufile.exists() )
				    	{
				    		//upload
				    		Resource userAudio =  
				    				mAppContext.mRemote.updateTimelineCommentAudioBySid(
				    						localCommentInfo.sid,
				    						localCommentInfo.audio,
				    						ufile );
				    		if( userAudio != null)
				    		{
				    			localCommentInfo.audio = userAudio.url;
				    			localCommentInfo.timestamp = userAudio.timestamp;
					    		DebugUtils.output(mAppContext, Log.DEBUG, TAG, " update local timestamp after upload:"+localCommentInfo.timestamp );
					    		MyAppContentHelper.updateTimelineComment( 
										mAppContext,
										localCommentInfo,
										localCommentInfo.id);
				    		}
				    	}
				    }
				    if( localCommentInfo.video != null && localCommentInfo.video.length() > 0 )
				    {
				    	File ufile = new File(AppConfig.CACHE_PATH+localCommentInfo.video);
				    	if( ufile != null && ufile.exists() )
				    	{
				    		//upload
				    		Resource userVideo =  
				    				mAppContext.mRemote.updateTimelineCommentVideoBySid(
				    						localCommentInfo.sid,
				    						localCommentInfo.video,
				    						ufile );
				    		if( userVideo != null )
				    		{
					    		localCommentInfo.video = userVideo.url;
					    		localCommentInfo.timestamp = userVideo.timestamp;
					    		DebugUtils.output(mAppContext, Log.DEBUG, TAG, " update local timestamp after upload:"+localCommentInfo.timestamp );
					    		MyAppContentHelper.updateTimelineComment( 
										mAppContext,
										localCommentInfo,
										localCommentInfo.id);
				    		}
				    	}
				    }
			   }
				i++;
			}		
		}
		else
		{
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "mRemoteCommentSidList is null !!!" );
		}
	}

	
	/**
	 * Starts a worker thread that runs a full remote sync for the window: local reload, timeline
	 * reconcile, second local reload, comment reconcile, then widening of the saved update bounds.
	 * Returns at once; progress arrives through Handler messages.
	 */
	public void syncRemoteTimelineThreadStart(long lStartTime, long lEndTime, long lRouterTimestamp)
	{
		// Returning here, before the thread starts, sends no message to handlers; the same check
		// at the start of run behaves the same way.
		if( mAppContext.mLogin.isLogin() == false )
		{
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteTimelineThreadStart not login" );
			return;
		}
		new Thread(new Runnable(){   
		    public void run(){
		    	if( mAppContext.mLogin.isLogin() == false )
				{
					DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteTimelineThreadStart not login" );
					return;
				}
		    	
		    	DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteTimelineThreadStart lock ~~~~~~~~~~~~~~~" + String.valueOf(mRemoteTimelineSyncLock) );
		    	// Blocks until any earlier remote timeline sync finishes.
		    	mRemoteTimelineSyncLock.lock();
		    	try
				{
		    		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteTimelineThreadStart lock +++++++++++++++" );
		    		if( mAppContext.mLogin.isLogin() == false )
					{
						DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteTimelineThreadStart not login" );
						// Login may have ended while waiting for the lock. The lock is released
						// here, so the finally block checks isHeldByCurrentThread before
						// unlocking, since unlocking a lock not held throws
						// IllegalMonitorStateException. TIMELINE_SYNC_REMOTE_TIMELINE_END is still
						// sent.
						if(mRemoteTimelineSyncLock.isHeldByCurrentThread()) mRemoteTimelineSyncLock.unlock();
						return;
					}
		    		
					DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteTimelineThreadStart from:"+ TimeUtils.getTimeFriendlyDescription(lStartTime)+ " to:"+ TimeUtils.getTimeFriendlyDescription(lEndTime)+" len:"+lRouterTimestamp);
					
					// CopyOnWriteArrayList iteration walks a snapshot; each handler gets its own
					// Message.
					for( Handler h : mHandlerList )
	        		{
	        			Message nextMsg = Message.obtain();
	        			nextMsg.what = TIMELINE_SYNC_REMOTE_TIMELINE_START;
	        			h.sendMessage(nextMsg);
	        		}					  

	        		// Loads local rows so syncRemoteTimeline compares against current data.
	        		syncLocalTimeline();
					
					long minTime;
					minTime = syncRemoteTimeline( lStartTime, lEndTime, lRouterTimestamp )[0];

					Long[] retmin;

					// Reloads after the timeline sync so timelines just downloaded or given a sid
					// are in mLocalTimelineInfoList for the comment pass, and so the returned
					// bounds include them.
					retmin = syncLocalTimeline();
	        		long minLocalTimelineInfoTime = retmin[0] ;
	        		long maxLocalTimelineInfoTime = retmin[1] ;

					long minSyncCommentTime = minTime;
					// With a start time and a zero router timestamp the comment window starts at
					// lStartTime, otherwise at the earliest remote timeline timestamp. For
					// example, start 1000, router timestamp 0 and remote minimum 1500 give 1000; a
					// router timestamp of 5 gives 1500. A null remote list makes the minimum 0.
					if(lStartTime > 0 && lRouterTimestamp == 0 )
						minSyncCommentTime = lStartTime;
					syncRemoteTimelineComment( minSyncCommentTime, lEndTime );
					
					DebugUtils.output(mAppContext, Log.DEBUG, TAG, "minTime:"+ TimeUtils.getTimeFriendlyDescription(minLocalTimelineInfoTime) 
						+ " earliest update:"+ TimeUtils.getTimeFriendlyDescription(mAppContext.mConfig.getTimelineEarliestUpdate()) 
						+ " maxTime:"+ TimeUtils.getTimeFriendlyDescription(maxLocalTimelineInfoTime) 
						+ " last update:"+ TimeUtils.getTimeFriendlyDescription(mAppContext.mConfig.getTimelineLastUpdate()) );
					
					// The saved bounds only widen: earliest moves back, last moves forward. For
					// example, saved earliest 2000 and loaded minimum 1500 saves 1500, while a
					// loaded minimum of 2500 leaves 2000. With no local timelines the minimum is
					// the current time and the maximum 0, so neither is saved unless the stored
					// values allow it.
					if( minLocalTimelineInfoTime < mAppContext.mConfig.getTimelineEarliestUpdate())
					{
						mAppContext.mConfig.saveTimelineEarliestUpdate(minLocalTimelineInfoTime);
					}
					if( maxLocalTimelineInfoTime> mAppContext.mConfig.getTimelineLastUpdate())
					{
						mAppContext.mConfig.saveTimelineLastUpdate(maxLocalTimelineInfoTime);
					}				
					
					DebugUtils.output(mAppContext, Log.DEBUG, TAG, "after earliest update:"+ TimeUtils.getTimeFriendlyDescription(mAppContext.mConfig.getTimelineEarliestUpdate()) 
						+ " last update:"+ TimeUtils.getTimeFriendlyDescription(mAppContext.mConfig.getTimelineLastUpdate()) );
				}catch(Exception ex){
		        	// Any exception ends the sync with a log entry; the finally block still
		        	// notifies and unlocks.
		        	DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteTimelineThreadStart exception:"+AppException.getCrashReport(mAppContext, ex) );
	        	}finally
	        	{	        		
					// Sent after success, an exception or a logged-out return inside the lock, so
					// a handler that got START also gets END.
					for( Handler h : mHandlerList )
	        		{
	        			Message nextMsg = Message.obtain();
	        			nextMsg.what = TIMELINE_SYNC_REMOTE_TIMELINE_END;
	        			h.sendMessage(nextMsg);
	        		}
					DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteTimelineThreadStart lock ---------------" );
					if(mRemoteTimelineSyncLock.isHeldByCurrentThread()) mRemoteTimelineSyncLock.unlock();
	        	}	
		    }  
		}).start(); 
	}
	
	/**
	 * Starts a worker thread that reloads mTimelineInfoList and mCommentInfoList from the local
	 * store under the local lock, then sends TIMELINE_SYNC_LOCAL_TIMELINE_END. Its lock differs
	 * from the remote sync's, so it can run while a remote sync is in progress.
	 */
	public void syncLocalTimelineThreadStart()
	{
		if( mAppContext.mLogin.isLogin() == false )
		{
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncLocalTimelineThreadStart not login" );
			return;
		}
		new Thread(new Runnable(){   
		    public void run(){
		    	if( mAppContext.mLogin.isLogin() == false )
				{
			    	DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncLocalTimelineThreadStart not login" );					
					return;
				}
		    	DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncLocalTimelineThreadStart lock ~~~~~~~~~~~~~~~" + String.valueOf(mLocalTimelineSyncLock) );
		    	mLocalTimelineSyncLock.lock();
		    	try
				{
		    		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncLocalTimelineThreadStart lock +++++++++++++++" );
		    		if( mAppContext.mLogin.isLogin() == false )
					{
						DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteTimelineThreadStart not login" );
						if(mLocalTimelineSyncLock.isHeldByCurrentThread()) mLocalTimelineSyncLock.unlock();
						return;
					}
	        		
		    		loadLocalTimeline();
				}catch(Exception ex){
		        	DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteTimelineThreadStart exception:"+AppException.getCrashReport(mAppContext, ex) );
	        	}finally
	        	{
					// Sent from the finally block, so handlers hear of the end even when the load
					// throws or login ended while waiting for the lock.
					for( Handler h : mHandlerList )
	        		{
	        			Message nextMsg = Message.obtain();
	        			nextMsg.what = TIMELINE_SYNC_LOCAL_TIMELINE_END;
	        			h.sendMessage(nextMsg);
	        		}
					DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncLocalTimelineThreadStart ---------------" );
					if(mLocalTimelineSyncLock.isHeldByCurrentThread()) mLocalTimelineSyncLock.unlock();
	        	}	
		    }  
		}).start();
	}

	/**
	 * Starts a worker thread that refills mMemberInfoList with the current circle's members from
	 * the server, then sends TIMELINE_SYNC_REMOTE_MEMBER_LIST_END.
	 */
	public void syncRemoteMemberListThreadStart()
	{
		if( mAppContext.mLogin.isLogin() == false )
		{
			DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteMemberListThreadStart not login" );
			return;
		}
		new Thread(new Runnable(){   
		    public void run(){
		    	if( mAppContext.mLogin.isLogin() == false )
				{
					DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteMemberListThreadStart not login" );
					return;
				}
		    	
		    	DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteMemberListThreadStart lock ~~~~~~~~~~~~~~~" + String.valueOf(mMemberListSyncLock) );
		    	mMemberListSyncLock.lock();
		    	try
				{
		    		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteMemberListThreadStart lock +++++++++++++++" );
		    		if( mAppContext.mLogin.isLogin() == false )
					{
						DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteMemberListThreadStart not login" );
						if(mMemberListSyncLock.isHeldByCurrentThread()) mMemberListSyncLock.unlock();
						return;
					}
		    		
					User[] memberInfoList = 
							mAppContext.mRemote.getUserListInCircle(mAppContext.mLogin.mCircle.cid);
					
					// Clearing happens only after the remote call succeeds, so a call that fails
					// (null) keeps the previous members.
					if( memberInfoList == null )
						return;
					// The same list object is cleared and refilled element by element.
					mMemberInfoList.clear();
					for( int i = 0; i < memberInfoList.length; i++)
					{
						mMemberInfoList.add(memberInfoList[i]);
					}
				}catch(Exception ex){
		        	DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteMemberListThreadStart exception:"+AppException.getCrashReport(mAppContext, ex) );
	        	}finally
	        	{	        		
					// Also sent when the server returned null, in which case the list still holds
					// the previous members.
					for( Handler h : mHandlerList )
	        		{
	        			Message nextMsg = Message.obtain();
	        			nextMsg.what = TIMELINE_SYNC_REMOTE_MEMBER_LIST_END;
	        			h.sendMessage(nextMsg);
	        		}
					DebugUtils.output(mAppContext, Log.DEBUG, TAG, "syncRemoteMemberListThreadStart ---------------");
					if(mMemberListSyncLock.isHeldByCurrentThread()) mMemberListSyncLock.unlock();
	        	}	
		    }  
		}).start(); 
	}
}
