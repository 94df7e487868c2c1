/*
 * Holds the fixed addresses the app talks to: one REST host with its action paths, a second host
 * for circle-message push and crash reports, storage bases for uploads, and an update host. Every
 * endpoint constant is built once, when the class loads, by joining a scheme, HOST, the API
 * segment and an action path, so changing HOST or API moves all of those endpoints together. The
 * three upload-prefix methods take the app context only to read its package info, and only the
 * picture prefix depends on the installed version code.
 */
package com.talrato.smarthome.app.bean;

import android.content.pm.PackageInfo;

import com.talrato.smarthome.app.AppContext;

import java.io.Serializable;

public class URLs implements Serializable {

	private static final long serialVersionUID = 1L;

	public final static String HTTP = "http://";
	public final static String HTTPS = "https://";
	
	private static final String URL_SPLITTER = "/";
	
	public final static String SMARTHOME_REST_SERV_A = "203.0.113.10";
	public final static String SMARTHOME_REST_SERV_B = "203.0.113.11";
	public final static String DOMY_REST_SERV = "rest-dev.router.example";
	/**
	 * Every REST endpoint down to the reminder list is derived from HOST, so pointing it at
	 * another server constant retargets them all at once. HOST and API are compile-time constants,
	 * so each URL built from them is also a constant that the compiler copies into the classes
	 * that use it, and those classes pick up a changed value only when they are recompiled.
	 */
	public final static String HOST = SMARTHOME_REST_SERV_A;
	
	/**
	 * The version segment sits between the host and the action, so LOGIN_VALIDATE_HTTP comes out
	 * as HTTPS + HOST + "/apiv032/auth/login/".
	 */
	private final static String API = "apiv032";
	/**
	 * Login and register are the only endpoints here built with HTTPS; every other action on the
	 * same host uses plain HTTP.
	 */
	public static final String LOGIN_VALIDATE_HTTP = HTTPS + URLs.HOST + "/" + API + "/auth/login/";
	public static final String REGISTER_VALIDATE_HTTP = HTTPS + URLs.HOST + "/"+ API + "/auth/register/";
	/**
	 * Trailing slashes differ from one endpoint to another (this one ends in "/",
	 * GET_MEMORYINFO_VALIDATE_HTTP does not), and each constant is used exactly as written.
	 */
	public static final String GET_REBOOT_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/reboot/";
	public static final String GET_SYSTEMLOG_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/get_system_log/";
	public static final String SET_VOLUME_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/set_volume/";
	public static final String SET_TEMPERATURE_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/set_temperature/";
	public static final String SET_STATE_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/set_state/";
	public static final String SET_CHANNEL_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/set_channel/";
	public static final String GET_SYSTEMINFO_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/get_system_info/";
	public static final String GET_MEMORYINFO_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/get_memory_info";
	public static final String GET_NETWORK_ASSOCIATE_LIST_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/get_network_associate_list";
	public static final String GET_WANSTATUS_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/get_wan_status/";
	public static final String GET_USER_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/get_user";
	public static final String UPDATE_USER_ALIAS_BY_UID_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/update_useralias_by_uid";
	public static final String UPDATE_USER_PHOTO_BY_UID_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/update_userphoto_by_uid";
	public static final String BIND_SN_TO_CIRCLE_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/bind_sn_to_circle";
	public static final String CREATE_CIRCLE_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/create_circle";
	public static final String GET_CIRCLE_LIST_OF_USER_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/get_circle_list_of_user";
	public static final String ADDTO_CIRCLE_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/add_to_circle";
	public static final String REMOVEFROM_CIRCLE_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/remove_from_circle";
	public static final String GET_USER_LIST_IN_CIRCLE_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/get_user_list_in_circle";
	public static final String GET_USER_LIST_UNADOPT_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/get_user_list_unadopt";
	/**
	 * BAIDU_SERV is declared further down, and this forward reference still compiles because it is
	 * qualified with the class name. Because BAIDU_SERV is a constant, its value is already in
	 * place here rather than null.
	 */
	public static final String BAIDU_PUSH_CIRCLE_MESSAGE_VALIDATE_HTTP = HTTP + URLs.BAIDU_SERV + "/index.php/c/api/pushcirclemessage";
	public static final String JPUSH_PUSH_CIRCLE_MESSAGE_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/push_circle_message_jpush";
	public static final String PUSH_CIRCLE_MESSAGE_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/push_circlemessage";
	public static final String INSERT_TIMELINE_INFO_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/insert_timelineinfo";
	public static final String UPDATE_TIMELINE_INFO_BY_SID_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/update_timelineinfo_by_sid";
	public static final String GET_TIMELINE_INFO_BY_SID_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/get_timelineinfo_by_sid";
	public static final String GET_TIMELINE_SID_LIST_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/get_timeline_sid_list";
	public static final String INSERT_TIMELINE_COMMENT_INFO_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/insert_timelinecommentinfo";
	public static final String UPDATE_TIMELINE_COMMENT_INFO_BY_SID_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/update_timelinecommentinfo_by_sid";
	public static final String UPDATE_TIMELINE_COMMENT_PHOTO_BY_SID_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/update_timelinecommentphoto_by_sid";
	public static final String UPDATE_TIMELINE_COMMENT_AUDIO_BY_SID_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/update_timelinecommentaudio_by_sid";
	public static final String UPDATE_TIMELINE_COMMENT_VIDEO_BY_SID_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/update_timelinecommentvideo_by_sid";
	public static final String GET_TIMELINE_COMMENT_INFO_BY_SID_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/get_timelinecommentinfo_by_sid";
	public static final String GET_TIMELINE_COMMENT_SID_LIST_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/get_timelinecomment_sid_list";
	public static final String INSERT_REMINDER_INFO_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/insert_reminderinfo";
	public static final String UPDATE_REMINDER_INFO_BY_SID_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/update_reminderinfo_by_sid";
	public static final String GET_REMINDER_INFO_BY_SID_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/get_reminderinfo_by_sid";
	public static final String GET_REMINDER_SID_LIST_VALIDATE_HTTP = HTTP + URLs.HOST + "/" + API + "/auth/get_reminder_sid_list";

//百度云
	public final static String BAIDU_SERV = "push.example";
	public static final String SUBMIT_CRASH_REPORT_VALIDATE_HTTP = HTTP + URLs.BAIDU_SERV + "/index.php/c/api/submitcrashreport";

	/**
	 * Reads the installed versionCode on every call and compares it with 17. For example, 17 gives
	 * the REST server's /upload/ base and 18 gives the storage host's /picture/ base.
	 */
	public static String getUploadPicturePrefix(AppContext context){
		String path = "";
		PackageInfo packageInfo = context.mSystem.getPackageInfo();
		if(packageInfo.versionCode <= 17){//older versions upload to the REST server
			path = "http://203.0.113.10/upload/";
		}else{
			path = "http://storage.example/picture/";
		}

		return path;
	}

	/**
	 * Returns one fixed audio base whatever the installed version code is, unlike
	 * getUploadPicturePrefix.
	 */
	public static String getUploadAudioPrefix(AppContext context){
		String path = "";
		PackageInfo packageInfo = context.mSystem.getPackageInfo();
		int versionCode = packageInfo.versionCode;
		path = "http://storage.example/audio/";
		return path;
	}

	/**
	 * Like the audio prefix, returns one fixed video base for every version code.
	 */
	public static String getUploadVideoPrefix(AppContext context){
		String path = "";
		PackageInfo packageInfo = context.mSystem.getPackageInfo();
		int versionCode = packageInfo.versionCode;
		path = "http://storage.example/video/";
		return path;
	}

	public final static String QQ_SERV = "203.0.113.12";
	public final static String SINA_SERV = "cloud.example";
	
	public final static String SAE_UPDATE_VERSION = "http://update.example/version.php";
	public final static String SAE_HOST = "update.example";
	
	private static final String SAE_URL_API_HOST = "http://" + URLs.SAE_HOST + "/";

}
