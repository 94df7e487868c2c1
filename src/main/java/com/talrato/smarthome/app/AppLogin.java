/*
 * Holds the signed-in user and the current circle, restoring them from stored config properties
 * under "user.*" and "circle.*" keys and writing them back. The constructor reads both records at
 * once, so a saved session is available before any caller asks for it. isLogin re-reads storage
 * and needs both a non-empty uid and a non-empty cid. A per-uid User cache is filled by callers
 * and by the background fetch in loadToShowUserPhoto, which then downloads the user's photo into
 * an ImageView. updateCircleList fetches the user's circles on a worker thread under a lock, picks
 * or clears the current circle, then notifies a Handler and sends a broadcast.
 */
package com.talrato.smarthome.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.URLs;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.tools.ConfigUtils;
import com.talrato.smarthome.tools.DebugUtils;
import com.talrato.smarthome.tools.ImageUtils;
import com.talrato.smarthome.tools.JPushUtils;
import com.talrato.smarthome.tools.StringUtils;

import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

public class AppLogin {

	private static final String TAG = AppLogin.class.getSimpleName();

	/**
	 * Code sent as an empty message to the Handler given to updateCircleList, once a fetched
	 * circle list has been applied.
	 */
	public static final int UPDATE_CIRCLE_LIST_OK = 3000;

	/**
	 * Users keyed by uid, filled by putUserToCache from this class and from AppRemote's getUser,
	 * login, register and getUserListInCircle.
	 */
	private HashMap<String, User> mUserMapCache;
	/**
	 * Held for the whole circle-list refresh, so that two refresh threads never interleave their
	 * writes to mCircleList and mCircle.
	 */
	private ReentrantLock mUpdateCircleListSyncLock;
	/**
	 * Last list fetched by the refresh thread; stays null until a fetch succeeds.
	 */
	public Circle[] mCircleList;
	private AppContext mAppContext = null;
	private static AppLogin mInstance = null;

	public User mUser;
	public Circle mCircle;

	/**
	 * mUser and mCircle must exist before readLoginInfo and readCircleInfo run, because those
	 * methods write into their fields.
	 */
	public AppLogin(AppContext appContext) {
		this.mAppContext = appContext;
		this.mUser = new User();
		this.readLoginInfo();
		this.mCircle = new Circle();
		this.readCircleInfo();

		this.mUserMapCache = new HashMap<String, User>();
		this.mUpdateCircleListSyncLock = new ReentrantLock();
	}

	/**
	 * Lazy singleton: only the first call's appContext is kept, and later arguments are ignored.
	 */
	public static AppLogin getInstance(AppContext appContext) {
		if (mInstance == null) {
			mInstance = new AppLogin(appContext);
		}
		return mInstance;
	}

	public void putUserToCache(String uid, User user) {
		mUserMapCache.put(uid, user);
	}

	public User getUserFromCache(String uid) {
		// Null for an unknown uid, and also for a uid stored with a null value.
		return mUserMapCache.containsKey(uid) ? mUserMapCache.get(uid) : null;
	}

	public String getUid() {
		// Empty string only when mUser itself is null; a user whose uid is null still yields null.
		return mUser == null ? "" : mUser.uid;
	}

	public String getCid() {
		return mCircle == null ? "" : mCircle.cid;
	}

	/**
	 * Returns the cached User at once, or null when it is not cached yet, in which case the fetch
	 * and the photo load run asynchronously. width and height size the decoded bitmap, and
	 * isBackground chooses the background instead of the image content. A cached user with an
	 * empty photo leaves the view untouched.
	 */
	public User loadToShowUserPhoto(final String uid,
			final ImageView imgView, final int width, final int height,
			final boolean isBackground) {
		User user = mUserMapCache.get(uid);
		if (user == null) {
			// user not cached yet: fetch it in the background, then load the photo
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					// 1 is the code the worker thread below sends with a fetched user.
					if (msg.what == 1 && msg.obj != null) {
						User user = (User) msg.obj;
						if (user != null && user.photo != null
								&& user.photo.length() > 0) {
							String serverIp = URLs.getUploadPicturePrefix(mAppContext);
							mAppContext.mDownload.load(serverIp,
									user.photo, imgView,
									new AppDownload.OnDownloadOkListener() {
										@Override
										public void onDownloadOk(
												String downloadFilename,
												Object tag) {
											// load hands the ImageView back as the tag, and
											// nothing is painted when the tag is null.
											ImageView imageView = (ImageView) tag;
											if (imageView != null) {
												Bitmap bmp = ImageUtils.extraBitmap(
														AppConfig.CACHE_PATH
																+ downloadFilename,
														width, height);
												if (isBackground == false) {
													imageView.setImageBitmap(bmp);
												} else {
													imageView.setBackgroundDrawable(new BitmapDrawable(
															imageView
																	.getContext()
																	.getResources(),
															bmp));
												}
											}
										}
	
										@Override
										public void beforeDownload(
												String downloadFilename,
												Object tag) {
										}
									});
						}
					}
				}
			};
			// The fetch runs off the caller's thread. AppException is swallowed, so a failed fetch
			// leaves both the view and the cache unchanged.
			new Thread() {
				public void run() {
					User user = null;
					try {
						user = mAppContext.mRemote.getUser(uid);
					} catch (AppException e) {
					}
					if (user != null) {
						// Cached under the uid the server returns, before the Handler is told.
						putUserToCache(user.uid, user);
						Message msg = Message.obtain();
						msg.what = 1;
						msg.obj = user;
						handler.sendMessage(msg);
					}
				}
			}.start();

		} else if (user.photo != null && user.photo.length() > 0) {

			mAppContext.mDownload.load(URLs.getUploadPicturePrefix(mAppContext),
					user.photo, imgView, new AppDownload.OnDownloadOkListener() {
						@Override
						public void onDownloadOk(String downloadFilename,
								Object tag) {
							ImageView imageView = (ImageView) tag;
							Bitmap bmp = ImageUtils.extraBitmap(
									AppConfig.CACHE_PATH + downloadFilename,
									width, height);
							if (isBackground == false) {
								imageView.setImageBitmap(bmp);
							} else {
								imageView.setBackgroundDrawable(new BitmapDrawable(
										imageView.getContext().getResources(),
										bmp));
							}
						}

						@Override
						public void beforeDownload(String downloadFilename,
								Object tag) {
						}
					});
		}
		return user;
	}

	public void readLoginInfo() {
		// Parsing with a default of 0 gates the read. For example, "42" loads every field, while a
		// missing value or "abc" loads none and keeps the in-memory values. The stored string, not
		// the parsed int, becomes mUser.uid.
		int uid = StringUtils.toInt(
				ConfigUtils.getProperty(mAppContext, "user.uid"), 0);
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "readLoginInfo uid:" + uid);
		if (uid > 0) {
			mUser.uid = ConfigUtils.getProperty(mAppContext, "user.uid");
			mUser.account =  ConfigUtils.getProperty(mAppContext, "user.account");
			mUser.photo =  ConfigUtils.getProperty(mAppContext, "user.photo");
			mUser.sn =  ConfigUtils.getProperty(mAppContext, "user.sn");
			mUser.type =  ConfigUtils.getProperty(mAppContext, "user.type");
			mUser.online = StringUtils.toInt(ConfigUtils.getProperty(mAppContext, "user.online"));
		}
	}

	public void saveLoginInfo() {
		// The anonymous Properties subclass fills its keys in an instance initializer. The
		// serialVersionUID is there only because Properties is Serializable.
		ConfigUtils.setProperties(mAppContext, new Properties() {
			private static final long serialVersionUID = 2520007534466105849L;
			{
				setProperty("user.uid", mUser.uid);
				setProperty("user.account", mUser.account);
				// Null values are skipped because Properties, a Hashtable, throws
				// NullPointerException on a null value. uid and account have no such guard, so
				// they must be non-null when this is called.
				if (mUser.sn != null) {
					setProperty("user.sn", mUser.sn);
				}
				if (mUser.type != null) {
					setProperty("user.type", mUser.type);
				}
				// online is an int, so concatenating it stores it as text: 1 becomes "1".
				setProperty("user.online", "" + mUser.online);
				if (mUser.photo != null && mUser.photo.length() > 0) {
					setProperty("user.photo", mUser.photo);
				}
			}
		});
	}

	/**
	 * Only uid and account are reset in memory, but a null uid is enough to make userOk false.
	 */
	public void cleanLoginInfo() {
		ConfigUtils.removeProperty(mAppContext, "user.uid",
				"user.account", "user.pwd", "user.photo",
				"user.sn", "user.type", "user.online");
		mUser.uid = null;
		mUser.account = "";
	}

	/**
	 * Uses the same numeric gate as readLoginInfo, applied to circle.cid: a cid that does not
	 * parse to a positive int leaves mCircle unchanged.
	 */
	public void readCircleInfo() {
		int uid = StringUtils.toInt(
				ConfigUtils.getProperty(mAppContext, "circle.cid"), 0);
		DebugUtils.output(mAppContext, Log.DEBUG, TAG, "readCircleInfo uid:" + uid);
		if (uid > 0) {
			mCircle.cid = ConfigUtils.getProperty(mAppContext, "circle.cid");
			mCircle.name = ConfigUtils.getProperty(mAppContext, "circle.name");
			mCircle.adminUid = ConfigUtils.getProperty(mAppContext, "circle.adminuid");
		}
	}

	public void saveCircleInfo() {
		ConfigUtils.setProperties(mAppContext, new Properties() {
			private static final long serialVersionUID = 8307079859404427641L;

			{
				// When mCircle is null, an empty property set is passed. String.valueOf turns a
				// null cid into the text "null", while name and adminUid must be non-null for
				// setProperty.
				if (mCircle != null) {
					setProperty("circle.cid", String.valueOf(mCircle.cid));
					setProperty("circle.name", mCircle.name);
					setProperty("circle.adminuid", mCircle.adminUid);
				}
			}
		});

		// Push tags are refreshed after every save so they follow the current circle.
		JPushUtils.updateTag(mAppContext);
	}

	public void cleanCircleInfo() {
		ConfigUtils.removeProperty(mAppContext, "circle.cid",
				"circle.name", "circle.adminuid");
		// A null cid makes circleOk false.
		mCircle.cid = null;
		mCircle.name = "";
	}

	/**
	 * Storage is re-read first, so changes saved through config are seen. The read methods only
	 * overwrite fields when the stored id parses to a positive number.
	 */
	public boolean isLogin() {
		readLoginInfo();
		readCircleInfo();
		return this.userOk() && this.circleOk();
	}

	public boolean userOk() {
		return mUser != null && mUser.uid != null
				&& mUser.uid.length() > 0;
	}

	public boolean circleOk() {
		return mCircle != null && mCircle.cid != null
				&& mCircle.cid.length() > 0;
	}

	public void updateCircleList(final Handler handler) {
		// Does nothing when no user is logged in, and the handler then receives no message.
		if (mAppContext.mLogin.userOk()) {
			this.startUpdateCircleListThread(handler);
		}
	}

	private void startUpdateCircleListThread(final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The unlock sits after the try block, so the lock is still released when the
				// fetch throws.
				mUpdateCircleListSyncLock.lock();
				try {
					DebugUtils.output(mAppContext, Log.DEBUG, TAG, "getCircleListOfUser uid:"
							+ mAppContext.mLogin.mUser.uid);
					// getCircleListOfUser returns null on failure, which skips everything below,
					// including the handler message and the broadcast.
					mAppContext.mLogin.mCircleList = mAppContext.mRemote.getCircleListOfUser(
							mAppContext.mLogin.mUser.uid);
					if (mAppContext.mLogin.mCircleList != null
							&& mAppContext.mLogin.mCircleList.length >= 0) {
						// With no current circle and a non-empty list, the first entry becomes
						// current and is saved; for example, an unset cid and the list [A, B]
						// gives A. When a current circle exists and the list is empty, it is
						// cleared. In every other case the current circle is kept, whether or not
						// it appears in the list.
						if (!mAppContext.mLogin.circleOk()) {
							if (mAppContext.mLogin.mCircleList.length > 0) {
								mCircle = mAppContext.mLogin.mCircleList[0];
								mAppContext.mLogin.saveCircleInfo();
							}
						} else {
							if (mAppContext.mLogin.mCircleList.length == 0) {
								mAppContext.mLogin.cleanCircleInfo();
							}
						}
						if (handler != null) {
							handler.sendEmptyMessage(AppLogin.UPDATE_CIRCLE_LIST_OK);
						}
						// This broadcast and the tag refresh are sent after every successful
						// fetch, even when the circle did not change.
						Intent intent = new Intent("talrato.action.refresh");
						mAppContext.sendBroadcast(intent);
						JPushUtils.updateTag(mAppContext);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (mUpdateCircleListSyncLock.isLocked()) {
					mUpdateCircleListSyncLock.unlock();
				}
			}
		}).start();
	}

}
