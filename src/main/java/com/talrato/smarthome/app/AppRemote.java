/*
 * Wraps ApiClient calls for the rest of the app and keeps the shared login state in
 * mAppContext.mLogin in step with the results. The account and circle calls check network
 * connectivity first, then save or clear the stored user and circle, and some of them start a
 * background circle-list refresh. Those calls, and getUser, let AppException propagate. The query,
 * upload and device calls catch it instead and return null or false, so callers must treat null as
 * failure. On a token-type failure, the device and user-list calls invoke updateToken and then
 * return their null result.
 */
package com.talrato.smarthome.app;

import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.MemoryInfo;
import com.talrato.smarthome.app.bean.NetworkAssociateDevice;
import com.talrato.smarthome.app.bean.Resource;
import com.talrato.smarthome.app.bean.Result;
import com.talrato.smarthome.app.bean.SidSync;
import com.talrato.smarthome.app.bean.SystemInfo;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.TimelineComment;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.app.bean.WanStatus;

import java.io.File;
import java.util.HashMap;

public class AppRemote {
	
	/**
	 * Lazy singleton: only the first call's appContext is kept.
	 */
	private static AppRemote mInstance = null;
	private AppContext mAppContext;
	
	public AppRemote(AppContext appContext) {
		mAppContext = appContext;
	}
	
	public static AppRemote getInstance(AppContext appContext) {
		if(mInstance == null) {
			mInstance = new AppRemote(appContext);
		}
		return mInstance;
	}
	
	private boolean updateToken() {
		return false;
	}
	
	/**
	 * Offline, it only reloads the saved login, so a previous session stays usable. Online,
	 * success makes the returned user current, saved and cached. A non-zero errorCode clears both
	 * the stored user and the stored circle.
	 */
	public void login(String account, String pwd) throws AppException {
		if (mAppContext.mSystem.isNetworkConnected()) {
			User user = ApiClient.login(mAppContext, account, pwd);
			if (user.errorCode == 0) {
				mAppContext.mLogin.mUser = user;
				mAppContext.mLogin.saveLoginInfo();
				mAppContext.mLogin.putUserToCache(user.uid, user);

				// The circle is built from the user's cid, cname and admin_uid and saved, then a
				// background circle-list refresh starts. A user without a cid keeps whatever
				// circle was loaded before.
				if (mAppContext.mLogin.mUser.cid != null && mAppContext.mLogin.mUser.cid.length() > 0) {
					Circle circle = new Circle();
					circle.adminUid = mAppContext.mLogin.mUser.admin_uid;
					circle.cid = mAppContext.mLogin.mUser.cid;
					circle.name = mAppContext.mLogin.mUser.cname;
					
					mAppContext.mLogin.mCircle =  circle;

					mAppContext.mLogin.saveCircleInfo();
					mAppContext.mLogin.updateCircleList(null);
				}
			} else {
				mAppContext.mLogin.cleanLoginInfo();
				mAppContext.mLogin.cleanCircleInfo();
			}
		} else {
			mAppContext.mLogin.readLoginInfo();
		}
	}
	
	/**
	 * Returns null when offline. A user with a non-zero errorCode is still returned but not
	 * cached, so callers should check errorCode.
	 */
	public User getUser(String uid) throws AppException {
		User user = null;
		if (mAppContext.mSystem.isNetworkConnected()) {
			user = ApiClient.getUser(mAppContext, uid);
			if (user.errorCode == 0) {
				mAppContext.mLogin.putUserToCache(user.uid, user);
			}
		}
		return user;
	}

	/**
	 * Works like login but touches no circle, so a new account has none until addtoCircle or
	 * createCircle succeeds.
	 */
	public void register(String account, String pwd) throws AppException {
		if (mAppContext.mSystem.isNetworkConnected()) {
			User user = ApiClient.register(mAppContext, account, pwd);
			if (user.errorCode == 0) {
				mAppContext.mLogin.mUser = user;
				mAppContext.mLogin.saveLoginInfo();
				mAppContext.mLogin.putUserToCache(user.uid, user);
			} else {
				mAppContext.mLogin.cleanLoginInfo();
				mAppContext.mLogin.cleanCircleInfo();
			}
		} else {
			mAppContext.mLogin.readLoginInfo();
		}
	}

	/**
	 * Returns true whenever the network is up, whatever the server's errorCode, and false only
	 * when offline. Local state changes only when the removed cid equals the current one: removing
	 * "7" while "7" is current clears it and refreshes the list.
	 */
	public boolean removefromCircle(String uid, String cid) throws AppException {
		if (mAppContext.mSystem.isNetworkConnected()) {
			Result result = ApiClient.removefromCircle(mAppContext, uid, cid);
			if (result.errorCode == 0) { 
				if (mAppContext.mLogin.circleOk() && mAppContext.mLogin.mCircle.cid.equals(cid)) {
					mAppContext.mLogin.cleanCircleInfo();
					mAppContext.mLogin.updateCircleList(null);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The response replaces mCircle whatever its errorCode. Only when errorCode is 0 is it saved
	 * and the circle list refreshed.
	 */
	public boolean addtoCircle(String name, String pwd, String uid) throws AppException {
		if (mAppContext.mSystem.isNetworkConnected()) {
			Circle circle = ApiClient.addtoCircle(mAppContext, name, pwd, uid);
			mAppContext.mLogin.mCircle  = circle;
			if (circle.errorCode == 0) {
				mAppContext.mLogin.saveCircleInfo();
				mAppContext.mLogin.updateCircleList(null);
				
				return true;
			}
		} 
		return false;
	}

	/**
	 * Works like addtoCircle but starts no circle-list refresh after saving.
	 */
	public boolean createCircle(String name, String pwd, String uid) throws AppException {
		if (mAppContext.mSystem.isNetworkConnected()) {
			Circle circle = ApiClient.createCircle(mAppContext, name, pwd, uid);
			mAppContext.mLogin.mCircle  = circle;
			if (circle.errorCode == 0) {
				mAppContext.mLogin.saveCircleInfo();
				return true;
			}
		} 
		return false;
	}

	/**
	 * Null on AppException, which the refresh thread in AppLogin treats as "apply nothing".
	 */
	public Circle[] getCircleListOfUser(String uid) {
		Circle[] circleList = null;
		try {
			circleList = ApiClient.getCircleListOfUser(mAppContext, uid);
		} catch (AppException e) {
		}
		return circleList;
	}

	public HashMap<String, Long> getTimelineSidList(String uid, String cid, long from, long to, long len) {
		HashMap<String, Long> sidList = null;
		try {
			sidList = ApiClient.getTimelineSidList(mAppContext, uid, cid, from, to, len);
		} catch (AppException e) {
		}
		return sidList;
	}
	
	public Timeline getTimelineInfoBySid(String sid) {
		Timeline timelineInfo = null;
		try {
			timelineInfo = ApiClient.getTimelineInfoBySid(mAppContext, sid);
		} catch (AppException e) {
		}
		return timelineInfo;
	}

	public SidSync.SidInfo updateTimelineInfoBySid(String sid, Timeline timelineInfo) {
		SidSync.SidInfo retSidInfo = null;
		try {
			retSidInfo = ApiClient.updateTimelineInfoBySid(mAppContext, sid, timelineInfo);
		} catch (AppException e) {
		}
		return retSidInfo;
	}

	/**
	 * After a successful insert, the circle is notified by push, but only while logged in. isLogin
	 * re-reads the saved user and circle just before mCircle.cid and mUser.account are used.
	 */
	public SidSync.SidInfo insertTimelineInfo(Timeline timelineInfo) {
		SidSync.SidInfo retSidInfo = null;
		try {
			retSidInfo = ApiClient.insertTimelineInfo(mAppContext, timelineInfo);
			if (retSidInfo != null) {
				// The mLogin null check comes first because isLogin and the fields read next are
				// reached through it.
				if (mAppContext.mLogin != null && mAppContext.mLogin.isLogin()) {
					pushCircleMessage(timelineInfo.uid, mAppContext.mLogin.mCircle.cid,
							mAppContext.mLogin.mUser.account + "发布了新消息");
				}
			}
		} catch (AppException e) {
		}
		return retSidInfo;
	}

	public HashMap<String, Long> getTimelineCommentSidList(String uid, String cid, long from, long to) {
		HashMap<String, Long> sidList = null;
		try {
			sidList = ApiClient.getTimelineCommentSidList(mAppContext, uid, cid, from, to);
		} catch (AppException e) {
		}
		return sidList;
	}

	public TimelineComment getTimelineCommentInfoBySid(String sid) {
		TimelineComment commentInfo = null;
		try {
			commentInfo = ApiClient.getTimelineCommentInfoBySid(mAppContext, sid);
		} catch (AppException e) {
		}
		return commentInfo;
	}

	public SidSync.SidInfo updateTimelineCommentInfoBySid(String sid, TimelineComment commentInfo) {
		SidSync.SidInfo retSidInfo = null;
		try {
			retSidInfo = ApiClient.updateTimelineCommentInfoBySid(mAppContext, sid, commentInfo);
		} catch (AppException e) {
		}
		return retSidInfo;
	}

	/**
	 * Same flow as insertTimelineInfo, with a comment-specific push text.
	 */
	public SidSync.SidInfo insertTimelineCommentInfo(TimelineComment commentInfo) {
		SidSync.SidInfo retSidInfo = null;
		try {
			retSidInfo = ApiClient.insertTimelineCommentInfo(mAppContext, commentInfo);
			if (retSidInfo != null) {
				if (mAppContext.mLogin != null && mAppContext.mLogin.isLogin()) {
					pushCircleMessage(commentInfo.uid, mAppContext.mLogin.mCircle.cid,
							mAppContext.mLogin.mUser.account + "发表了评论");
				}
			}
		} catch (AppException e) {
		}
		return retSidInfo;
	}

	public Resource updateUserPhotoByUid(String uid, String filename, File file) {
		Resource resource = null;
		try {
			resource = ApiClient.updateUserPhotoByUid(mAppContext, uid, filename, file);
		} catch (AppException e) {
		}
		return resource;
	}

	public void updateUserAliasByUid(String uid, String alias) {
		try {
			ApiClient.updateUserAliasByUid(mAppContext, uid, alias);
		} catch (AppException e) {
		}
	}

	public Resource updateTimelineCommentPhotoBySid(String sid, String filename, File file) {
		Resource resource = null;
		try {
			resource = ApiClient.updateTimelineCommentPhotoBySid(mAppContext, sid, filename, file);
		} catch (AppException e) {
		}
		return resource;
	}

	public Resource updateTimelineCommentAudioBySid(String sid, String filename, File file) {
		Resource resource = null;
		try {
			resource = ApiClient.updateTimelineCommentAudioBySid(mAppContext, sid, filename, file);
		} catch (AppException e) {
		}
		return resource;
	}

	public Resource updateTimelineCommentVideoBySid(String sid, String filename, File file) {
		Resource resource = null;
		try {
			resource = ApiClient.updateTimelineCommentVideoBySid(mAppContext, sid, filename, file);
		} catch (AppException e) {
		}
		return resource;
	}


	/**
	 * Push failures are dropped, so callers get no signal either way.
	 */
	public void pushCircleMessage(String fromUid, String toCid, String message) {
		try {
			ApiClient.pushCircleMessageJPush(mAppContext, fromUid, toCid, message);
		} catch (AppException e) {
		}
	}

	/**
	 * Null when ApiClient throws, otherwise the server's Result.
	 */
	public Result submitCrashReport( String uid, String report, File file ) {
		Result result = null;
		try {
			result = ApiClient.submitCrashReport(mAppContext, uid, report, file);
		} catch (AppException e) {
		}
		return result;
	}

	public void checkVersion() {
		try {
			ApiClient.checkVersionOnSae(mAppContext);
		} catch (AppException e) {
		}
	}

	/**
	 * On a token-type failure it calls updateToken and still returns null, with no second attempt.
	 */
	public NetworkAssociateDevice[] getNetworkAssociateList( String sn ) {
		NetworkAssociateDevice[] networkAssociateList = null;
		try {
			networkAssociateList = ApiClient.getNetworkAssociateList(mAppContext, sn);
		} catch (AppException e) {
			if (e.getType() == AppException.TYPE_TOKEN) {
				updateToken();
			}
		}
		return networkAssociateList;
	}

	/**
	 * Each returned user is cached by uid, so AppLogin can later show their photos without a
	 * fetch.
	 */
	public User[] getUserListInCircle( String cid ) {
		try {
			User[] userList = ApiClient.getUserListInCircle(mAppContext, cid);
			if (userList != null && userList.length > 0) {
				for (int i = 0; i < userList.length; ++i) {
					User user = userList[i];
					mAppContext.mLogin.putUserToCache(user.uid, user);
				}
			}
			return userList;
		} catch (AppException e) {
			if (e.getType() == AppException.TYPE_TOKEN) {
				updateToken();
			}
		}
		return null;
	}

	public User[] getUserListUnadopt() {
		try {
			return ApiClient.getUserListUnadopt(mAppContext);
		} catch (AppException e) {
			if (e.getType() == AppException.TYPE_TOKEN) {
				updateToken();
			}
		}
		return null;
	}

	public SystemInfo getSystemInfo(String sn) {
		try {
			return ApiClient.getSystemInfo(mAppContext, sn);
		} catch (AppException e) {
			if (e.getType() == AppException.TYPE_TOKEN) {
				updateToken();
			}
		}
		return null;
	}

	public MemoryInfo getMemoryInfo() {
		try {
			return ApiClient.getMemoryInfo(mAppContext);
		} catch (AppException e) {
			if (e.getType() == AppException.TYPE_TOKEN) {
				updateToken();
			}
		}
		return null;
	}

	public WanStatus getWanStatus( String sn ) {
		try {
			return ApiClient.getWanStatus(mAppContext, sn);
		} catch (AppException e) {
			if (e.getType() == AppException.TYPE_TOKEN) {
				updateToken();
			}
		}
		return null;
	}

	public void reboot(String sn) {
		try {
			ApiClient.reboot(mAppContext, sn);
		} catch (AppException e) {
			if (e.getType() == AppException.TYPE_TOKEN) {
				updateToken();
			}
		}
	}

	public void setState(String sn, int state) {
		try {
			ApiClient.setState(mAppContext, sn, state);
		} catch (AppException e) {
			if (e.getType() == AppException.TYPE_TOKEN) {
				updateToken();
			}
		}
	}

	public void setChannel(String sn, String channel) {
		try {
			ApiClient.setChannel(mAppContext, sn, channel);
		} catch (AppException e) {
			if (e.getType() == AppException.TYPE_TOKEN) {
				updateToken();
			}
		}
	}

	public void setVolume(String sn, int volume) {
		try {
			ApiClient.setVolume(mAppContext, sn, volume);
		} catch (AppException e) {
			if (e.getType() == AppException.TYPE_TOKEN) {
				updateToken();
			}
		}
	}

	public void setTemperature(String sn, int temprature) {
		try {
			ApiClient.setTemperature(mAppContext, sn, temprature);
		} catch (AppException e) {
			if (e.getType() == AppException.TYPE_TOKEN) {
				updateToken();
			}
		}
	}

	/**
	 * AppException is caught inside despite the throws clause, so failure shows only as false, as
	 * does a non-zero errorCode.
	 */
	public boolean bindSnToCircle(String sn, String cid) throws AppException {
		try {
			Result res = ApiClient.bindSnToCircle(mAppContext, sn, cid);
			if (res.errorCode == 0) {
				return true;
			}
		} catch (AppException e) {
		}
		return false;
	}
}
