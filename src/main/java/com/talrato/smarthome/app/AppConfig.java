/*
 * Holds app-wide settings and caches behind one shared instance bound to an AppContext. Persistent
 * values go through ConfigUtils as string properties and are read back with parse-and-default
 * logic, so a missing or unparsable value gives a default rather than an error. Timeline
 * timestamps are stored under keys suffixed with the login's cid, so mAppContext.mLogin must be
 * set before those methods run. It also keeps an in-memory Hashtable cache, a disk cache of
 * private files named cache_<key>.data, a table of emotion icons with hint text, and a routine
 * that wipes WebView, file and cache directories.
 */
package com.talrato.smarthome.app;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.webkit.CacheManager;

import com.talrato.smarthome.R;
import com.talrato.smarthome.tools.ConfigUtils;
import com.talrato.smarthome.tools.MethodsCompat;
import com.talrato.smarthome.tools.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;

public class AppConfig {
	public static final String CONF_APP_UNIQUEID = "APP_UNIQUEID";
	
	public static final String CONF_HTTPS_LOGIN = "perf_httpslogin";

	/**
	 * Shared with AppDownload, which stores downloaded files here; the path is built once, when
	 * the class loads.
	 */
	public static final String CACHE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/hong/cache/";

	public static final int PICTURE_MAX_SIZE = 500;

	public static final int EMOTION_INVALIDATE_ID = 999;

	private static AppConfig mInstance = null;

	/**
	 * A Hashtable, so a null key or value passed to setMemCache throws NullPointerException.
	 */
	private Hashtable<String, Object> mMemCacheRegion;
	
	public Long mTimelineCrossLen = 5L;

	/**
	 * Maps an emotion name such as "smile" to its small icon and hint text; filled once in the
	 * constructor.
	 */
	public Hashtable<String, FaceInfo> mSmileFaceHint;

	public static class FaceInfo {
		public int resId;
		public String hint;
	}

	private AppContext mAppContext;

	public AppConfig(AppContext appContext) {
		this.mAppContext = appContext;
		this.mMemCacheRegion = new Hashtable<String, Object>();
		this.mSmileFaceHint = new Hashtable<String, AppConfig.FaceInfo>();
		// 表情显示用
		FaceInfo faceInfo = new FaceInfo();
		faceInfo.resId = R.drawable.emotion_icn_gasp_small;
		faceInfo.hint = "真棒！";
		mSmileFaceHint.put("gasp", faceInfo);
		faceInfo = new FaceInfo();
		faceInfo.resId = R.drawable.emotion_icn_sad_small;
		faceInfo.hint = "有点伤心";
		mSmileFaceHint.put("sad", faceInfo);
		faceInfo = new FaceInfo();
		faceInfo.resId = R.drawable.emotion_icn_smile_small;
		faceInfo.hint = "真开心";
		mSmileFaceHint.put("smile", faceInfo);
		faceInfo = new FaceInfo();
		faceInfo.resId = R.drawable.emotion_icn_wink_small;
		faceInfo.hint = "加油！";
		mSmileFaceHint.put("wink", faceInfo);
		faceInfo = new FaceInfo();
		faceInfo.resId = R.drawable.emotion_icn_heart_small;
		faceInfo.hint = "给个赞！";
		mSmileFaceHint.put("heart", faceInfo);

	}

	/**
	 * Lazy and unsynchronized: the first caller's context is kept and the argument of later calls
	 * is ignored.
	 */
	public static AppConfig getInstance(AppContext appContext) {
		if (mInstance == null) {
			mInstance = new AppConfig(appContext);
		}
		return mInstance;
	}

	/**
	 * 获取AppId
	 * 
	 * @return
	 */
	public String getAppId() {
		// The first call finds no value, generates a random UUID and saves it, so every later call
		// returns that same stored id.
		String uniqueID = ConfigUtils.getProperty(mAppContext,
				CONF_APP_UNIQUEID);
		if (StringUtils.isEmpty(uniqueID)) {
			uniqueID = UUID.randomUUID().toString();
			ConfigUtils
					.setProperty(mAppContext, CONF_APP_UNIQUEID, uniqueID);
		}
		return uniqueID;
	}
	
	/**
	 * 是否https登录
	 * 
	 * @return
	 */
	public boolean isHttpsLogin() {
		String perf_httpslogin = ConfigUtils.getProperty(mAppContext,
				CONF_HTTPS_LOGIN);
		// A missing or empty value means false; otherwise StringUtils.toBool decides.
		if(StringUtils.isEmpty(perf_httpslogin)) {
			return false;
		}else {
			return StringUtils.toBool(perf_httpslogin);
		}
	}	
	
	public long getTimeNow() {
		// Current time plus one minute (60000 ms).
		return Calendar.getInstance().getTimeInMillis() + 60000;
	}

	/**
	 * 清除缓存目录
	 */
	public void clearAppCache() {
		// 清除webview缓存
		File file = CacheManager.getCacheFileBaseDir();
		// Only direct children are deleted before the directory itself, and deleting a directory
		// that still holds files fails, so nested content and then the base directory can be left
		// in place.
		if (file != null && file.exists() && file.isDirectory()) {
			for (File item : file.listFiles()) {
				item.delete();
			}
			file.delete();
		}
		// 清除数据缓存
		clearCacheFolder(this.mAppContext.getFilesDir(), System.currentTimeMillis());
		clearCacheFolder(this.mAppContext.getCacheDir(), System.currentTimeMillis());
		// 2.2版本才有将应用缓存转移到sd卡的功能
		if (AppSystem.isMethodsCompat(Build.VERSION_CODES.FROYO)) {
			clearCacheFolder(MethodsCompat.getExternalCacheDir(this.mAppContext),
					System.currentTimeMillis());
		}
		// 清除编辑器保存的临时内容
		Properties props = ConfigUtils.getProperties(mAppContext);
		// Removes every saved property whose key starts with "temp".
		for (Object key : props.keySet()) {
			String _key = key.toString();
			if (_key.startsWith("temp"))
				ConfigUtils.removeProperty(mAppContext, _key);
		}
	}

	/**
	 * 清除缓存目录
	 * 
	 * @param dir
	 *            目录
	 * @param curTime
	 *            当前系统时间
	 * @return
	 */
	private int clearCacheFolder(File dir, long curTime) {
		// Recurses into a subdirectory before trying to delete it, so it is emptied first, and
		// returns how many deletes succeeded. Example: a dir holding a.txt and sub/b.txt, all
		// older than curTime, counts b.txt, then sub, then a.txt (order follows listFiles), giving
		// 3. An exception stops the walk and returns the count reached so far.
		int deletedFiles = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				for (File child : dir.listFiles()) {
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, curTime);
					}
					if (child.lastModified() < curTime) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return deletedFiles;
	}

	/**
	 * 设置应用程序缓存
	 * 
	 * @param key
	 * @param value
	 */
	public void setMemCache(String key, Object value) {
		this.mMemCacheRegion.put(key, value);
	}

	/**
	 * 获取应用程序缓存(可能为null)
	 * 
	 * @param key
	 * @return
	 */
	public Object getMemCache(String key) {
		return this.mMemCacheRegion.get(key);
	}

	/**
	 * 设置磁盘缓存
	 * 
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public void setDiskCache(String key, String value) throws IOException {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing file for the key; the bytes use the platform
			// default charset, which getDiskCache also uses to decode.
			fos = mAppContext.openFileOutput("cache_" + key + ".data",
					Context.MODE_PRIVATE);
			fos.write(value.getBytes());
			fos.flush();
		} finally {
			try {
				// If openFileOutput threw, fos is null; the exception raised here is swallowed and
				// the original IOException reaches the caller.
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 获取磁盘缓存数据
	 * 
	 * @param key
	 * @return
	 * @throws IOException
	 */
	public String getDiskCache(String key) throws IOException {
		FileInputStream fis = null;
		try {
			// A key with no saved file makes openFileInput throw FileNotFoundException, an
			// IOException, to the caller.
			fis = this.mAppContext.openFileInput("cache_" + key + ".data");
			// The buffer is sized by available() and filled by a single read call.
			byte[] datas = new byte[fis.available()];
			fis.read(datas);
			return new String(datas);
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 设置timeline锁定
	 * 
	 * @param lock
	 */
	public void setTimelineLock(final boolean lock) {
		// The anonymous Properties subclass holds just this one entry, set in its instance
		// initializer, and is handed to ConfigUtils.setProperties.
		ConfigUtils.setProperties(mAppContext, new Properties() {
			private static final long serialVersionUID = 2520007534466105849L;
			{
				setProperty("timelinelock", lock ? "true" : "false");
			}
		});
	}

	/**
	 * 是否锁定timeline
	 * 
	 * @return
	 */
	public boolean getTimelineLock() {
		String lock = ConfigUtils.getProperty(mAppContext, "timelinelock");
		// True only when the stored value equals "true" ignoring case; a missing value or any
		// other text gives false.
		return (lock == null || !lock.equalsIgnoreCase("true")) ? false : true;
	}

	public long getTimelineEarliestUpdate() {
		// Defaults to the last-update time; a stored value for this login cid replaces it, and a
		// stored 0 falls back to the last-update time again.
		long ret = getTimelineLastUpdate();// 从最新的向后拉
		String earliestUpdate = ConfigUtils.getProperty(mAppContext,
				"timeline.earliestupdate" + mAppContext.mLogin.getCid());
		if (earliestUpdate != null && earliestUpdate.length() > 0) {
			try {
				ret = Long.parseLong(earliestUpdate);
			} catch (NumberFormatException e) {
				// Ignore
			}
		}
		if (0 == ret) {
			ret = getTimelineLastUpdate();
		}
		return ret;
	}

	public void saveTimelineEarliestUpdate(final long earliestupdate) {
		ConfigUtils.setProperties(mAppContext, new Properties() {
			private static final long serialVersionUID = 2520007534466105849L;
			{
				setProperty("timeline.earliestupdate" + mAppContext.mLogin.getCid(), ""
						+ earliestupdate);
			}
		});
	}

	public long getTimelineLastUpdate() {
		Calendar cal = Calendar.getInstance();
		// Default when nothing usable is stored: this moment one day ago.
		cal.add(Calendar.DAY_OF_YEAR, -1);// 1天前
		long ret = cal.getTimeInMillis();
		String lastUpdate = ConfigUtils.getProperty(mAppContext,
				"timeline.lastupdate" + mAppContext.mLogin.getCid());
		if (lastUpdate != null && lastUpdate.length() > 0) {
			try {
				ret = Long.parseLong(lastUpdate);
			} catch (NumberFormatException e) {
				// Ignore
			}
		}
		// A stored 0 is treated like no value.
		if (0 == ret) {
			ret = cal.getTimeInMillis();
		}
		return ret;
	}

	public void saveTimelineLastUpdate(final long lastUpdate) {
		// 首先保存上一次的，设置为上上次的
		long beforLastUpdte = getTimelineLastUpdate();
		// Example: with a stored last update of 1,000,000 ms, saving 1,090,000 is not more than 90
		// s later, so nothing changes; saving 1,090,001 first moves 1,000,000 into the before-last
		// slot, then stores the new value. With nothing stored, the one-day-ago default lets any
		// current time pass.
		if (lastUpdate > (beforLastUpdte + 90000)) {// 相隔超过90秒才修改上次更新标记
			saveTimelineBeforeLastUpdate(beforLastUpdte);
			ConfigUtils.setProperties(mAppContext, new Properties() {
				private static final long serialVersionUID = 2520007534466105849L;
				{
					setProperty("timeline.lastupdate" + mAppContext.mLogin.getCid(),
							"" + lastUpdate);
				}
			});
		}
	}

	public long getTimelineBeforeLastUpdate() {
		// 0 when nothing is stored or the value does not parse.
		long ret = 0;
		String beforeLastUpdate = ConfigUtils.getProperty(mAppContext,
				"timeline.beforelastupdate" + mAppContext.mLogin.getCid());
		if (beforeLastUpdate != null && beforeLastUpdate.length() > 0) {
			try {
				ret = Long.parseLong(beforeLastUpdate);
			} catch (NumberFormatException e) {
				// Ignore
			}
		}
		return ret;
	}

	public void saveTimelineBeforeLastUpdate(final long beforelastUpdate) {
		ConfigUtils.setProperties(mAppContext, new Properties() {
			private static final long serialVersionUID = 2520007534466105849L;
			{
				setProperty("timeline.beforelastupdate" + mAppContext.mLogin.getCid(),
						"" + beforelastUpdate);
			}
		});
	}

	public long getUpgradeLastCheckTime() {
		long ret = 0;
		String upgradeLastCheckTime = ConfigUtils.getProperty(mAppContext,
				"timeline.upgradelastchecktime");
		if (upgradeLastCheckTime != null && upgradeLastCheckTime.length() > 0) {
			try {
				ret = Long.parseLong(upgradeLastCheckTime);
			} catch (NumberFormatException e) {
				// Ignore
			}
		}
		return ret;
	}

	public void saveUpgradeLastCheckTime(final long upgradeLastCheckTime) {
		ConfigUtils.setProperties(mAppContext, new Properties() {
			private static final long serialVersionUID = 2520007534466105849L;
			{
				setProperty("timeline.upgradelastchecktime", "" + upgradeLastCheckTime);
			}
		});
	}	
	
}
