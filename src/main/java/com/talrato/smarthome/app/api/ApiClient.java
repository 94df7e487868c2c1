/*
 * Each public method maps to one server endpoint. It picks a URL from URLs, a parser for the reply
 * body and the form fields, then hands them to http_post, http_upload or http_get. Those build the
 * request body, and all of them end in request. request rewrites the host with serverUrl, sends
 * the bytes, requires status 200 and passes the open stream to the parser. Failures come out as
 * AppException: network when connecting or sending fails, http for any other status, io when
 * building a body or parsing fails.
 */
package com.talrato.smarthome.app.api;

import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.AppException;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.MemoryInfo;
import com.talrato.smarthome.app.bean.NetworkAssociateDevice;
import com.talrato.smarthome.app.bean.None;
import com.talrato.smarthome.app.bean.Resource;
import com.talrato.smarthome.app.bean.Result;
import com.talrato.smarthome.app.bean.SidSync;
import com.talrato.smarthome.app.bean.SystemInfo;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.TimelineComment;
import com.talrato.smarthome.app.bean.URLs;
import com.talrato.smarthome.app.bean.Update;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.app.bean.WanStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * REST接口：每个方法发一个请求到URLs中的地址，返回体交给对应的解析器。
 * 表单参数用POST提交，文件用multipart/form-data上传；时间以PHP time()的秒数发送。
 * 系统属性smarthome.server(如"http://127.0.0.1:8123")设置时，所有请求改发到该主机和端口。
 */
public class ApiClient {

	/**
	 * Milliseconds, used for both the connect and read timeouts, so a stalled request fails after
	 * 20 s at either stage.
	 */
	private static final int TIMEOUT = 20000;

	/**
	 * Turns the reply body into the caller's result type. An IOException thrown here is reported
	 * by request as io; an AppException passes through unchanged.
	 */
	private interface Parser<T> {
		T parse(InputStream in) throws IOException, AppException;
	}

	/**
	 * For endpoints whose reply carries no data: None.parse reads the stream, and may throw, while
	 * the caller gets null.
	 */
	private static final Parser<Object> NONE = in -> { None.parse(in); return null; };

	public static User login(AppContext appContext, String account, String pwd) throws AppException {
		return http_post(URLs.LOGIN_VALIDATE_HTTP, User::parse, "account", account, "password", pwd);
	}

	public static User register(AppContext appContext, String account, String pwd) throws AppException {
		return http_post(URLs.REGISTER_VALIDATE_HTTP, User::parse, "account", account, "password", pwd);
	}

	public static User getUser(AppContext appContext, String uid) throws AppException {
		return http_post(URLs.GET_USER_VALIDATE_HTTP, User::parse, "uid", uid);
	}

	public static void updateUserAliasByUid(AppContext appContext, String uid, String alias) throws AppException {
		http_post(URLs.UPDATE_USER_ALIAS_BY_UID_VALIDATE_HTTP, NONE, "uid", uid, "alias", alias);
	}

	public static Resource updateUserPhotoByUid(AppContext appContext, String uid, String filename, File file) throws AppException {
		return http_upload(URLs.UPDATE_USER_PHOTO_BY_UID_VALIDATE_HTTP, Resource::parse, filename, file, "uid", uid);
	}

	public static Circle createCircle(AppContext appContext, String name, String pwd, String uid) throws AppException {
		return http_post(URLs.CREATE_CIRCLE_VALIDATE_HTTP, Circle::parseCircle, "name", name, "password", pwd, "uid", uid);
	}

	public static Circle addtoCircle(AppContext appContext, String name, String pwd, String uid) throws AppException {
		return http_post(URLs.ADDTO_CIRCLE_VALIDATE_HTTP, Circle::parseCircle, "name", name, "password", pwd, "uid", uid);
	}

	public static Result removefromCircle(AppContext appContext, String uid, String cid) throws AppException {
		return http_post(URLs.REMOVEFROM_CIRCLE_VALIDATE_HTTP, Result::parse, "uid", uid, "cid", cid);
	}

	public static Circle[] getCircleListOfUser(AppContext appContext, String uid) throws AppException {
		return http_post(URLs.GET_CIRCLE_LIST_OF_USER_VALIDATE_HTTP, Circle::parseList, "uid", uid);
	}

	public static User[] getUserListInCircle(AppContext appContext, String cid) throws AppException {
		return http_post(URLs.GET_USER_LIST_IN_CIRCLE_VALIDATE_HTTP, User::parseList, "cid", cid);
	}

	public static User[] getUserListUnadopt(AppContext appContext) throws AppException {
		return http_post(URLs.GET_USER_LIST_UNADOPT_VALIDATE_HTTP, User::parseList);
	}

	public static Result bindSnToCircle(AppContext appContext, String sn, String cid) throws AppException {
		return http_post(URLs.BIND_SN_TO_CIRCLE_VALIDATE_HTTP, Result::parse, "sn", sn, "cid", cid);
	}

	/**
	 * from、to为本地毫秒，按秒发送；len大于0时取to之前最新的len条
	 */
	public static HashMap<String, Long> getTimelineSidList(AppContext appContext, String uid, String cid, long from, long to, long len) throws AppException {
		// Example: from = 1500 ms is sent as 1, because integer division truncates; len is sent as
		// it is.
		return http_post(URLs.GET_TIMELINE_SID_LIST_VALIDATE_HTTP, SidSync::parseGetSidList,
				"uid", uid, "cid", cid, "from", from / 1000, "to", to / 1000, "len", len);
	}

	public static Timeline getTimelineInfoBySid(AppContext appContext, String sid) throws AppException {
		return http_post(URLs.GET_TIMELINE_INFO_BY_SID_VALIDATE_HTTP, Timeline::parse, "sid", sid);
	}

	public static SidSync.SidInfo insertTimelineInfo(AppContext appContext, Timeline t) throws AppException {
		// http_post drops a null sid, so an insert sends no sid field, while an update with the
		// same Timeline does send one.
		return http_post(URLs.INSERT_TIMELINE_INFO_VALIDATE_HTTP, SidSync::parseGetSid, timelineParams(null, t));
	}

	public static SidSync.SidInfo updateTimelineInfoBySid(AppContext appContext, String sid, Timeline t) throws AppException {
		return http_post(URLs.UPDATE_TIMELINE_INFO_BY_SID_VALIDATE_HTTP, SidSync::parseGetSid, timelineParams(sid, t));
	}

	public static HashMap<String, Long> getTimelineCommentSidList(AppContext appContext, String uid, String cid, long from, long to) throws AppException {
		// Same as getTimelineSidList but with no len field.
		return http_post(URLs.GET_TIMELINE_COMMENT_SID_LIST_VALIDATE_HTTP, SidSync::parseGetSidList,
				"uid", uid, "cid", cid, "from", from / 1000, "to", to / 1000);
	}

	public static TimelineComment getTimelineCommentInfoBySid(AppContext appContext, String sid) throws AppException {
		return http_post(URLs.GET_TIMELINE_COMMENT_INFO_BY_SID_VALIDATE_HTTP, TimelineComment::parse, "sid", sid);
	}

	public static SidSync.SidInfo insertTimelineCommentInfo(AppContext appContext, TimelineComment c) throws AppException {
		return http_post(URLs.INSERT_TIMELINE_COMMENT_INFO_VALIDATE_HTTP, SidSync::parseGetSid, commentParams(null, c));
	}

	public static SidSync.SidInfo updateTimelineCommentInfoBySid(AppContext appContext, String sid, TimelineComment c) throws AppException {
		return http_post(URLs.UPDATE_TIMELINE_COMMENT_INFO_BY_SID_VALIDATE_HTTP, SidSync::parseGetSid, commentParams(sid, c));
	}

	public static Resource updateTimelineCommentPhotoBySid(AppContext appContext, String sid, String filename, File file) throws AppException {
		return http_upload(URLs.UPDATE_TIMELINE_COMMENT_PHOTO_BY_SID_VALIDATE_HTTP, Resource::parse, filename, file, "sid", sid);
	}

	public static Resource updateTimelineCommentAudioBySid(AppContext appContext, String sid, String filename, File file) throws AppException {
		return http_upload(URLs.UPDATE_TIMELINE_COMMENT_AUDIO_BY_SID_VALIDATE_HTTP, Resource::parse, filename, file, "sid", sid);
	}

	public static Resource updateTimelineCommentVideoBySid(AppContext appContext, String sid, String filename, File file) throws AppException {
		return http_upload(URLs.UPDATE_TIMELINE_COMMENT_VIDEO_BY_SID_VALIDATE_HTTP, Resource::parse, filename, file, "sid", sid);
	}

	public static void pushCircleMessageJPush(AppContext appContext, String fromUid, String toCid, String message) throws AppException {
		http_post(URLs.JPUSH_PUSH_CIRCLE_MESSAGE_VALIDATE_HTTP, NONE, "uid", fromUid, "cid", toCid, "message", message);
	}

	public static Result submitCrashReport(AppContext appContext, String uid, String report, File file) throws AppException {
		return http_upload(URLs.SUBMIT_CRASH_REPORT_VALIDATE_HTTP, Result::parse, file.getName(), file, "uid", uid, "report", report);
	}

	public static Update checkVersionOnSae(AppContext appContext) throws AppException {
		return http_get(URLs.SAE_UPDATE_VERSION, Update::parseSae);
	}

	public static SystemInfo getSystemInfo(AppContext appContext, String sn) throws AppException {
		return http_post(URLs.GET_SYSTEMINFO_VALIDATE_HTTP, SystemInfo::parse, "sn", sn);
	}

	public static MemoryInfo getMemoryInfo(AppContext appContext) throws AppException {
		return http_post(URLs.GET_MEMORYINFO_VALIDATE_HTTP, MemoryInfo::parse);
	}

	public static WanStatus getWanStatus(AppContext appContext, String sn) throws AppException {
		return http_post(URLs.GET_WANSTATUS_VALIDATE_HTTP, WanStatus::parse, "sn", sn);
	}

	public static NetworkAssociateDevice[] getNetworkAssociateList(AppContext appContext, String sn) throws AppException {
		return http_post(URLs.GET_NETWORK_ASSOCIATE_LIST_VALIDATE_HTTP, NetworkAssociateDevice::parseList, "sn", sn);
	}

	public static void reboot(AppContext appContext, String sn) throws AppException {
		http_post(URLs.GET_REBOOT_VALIDATE_HTTP, NONE, "sn", sn);
	}

	public static void setState(AppContext appContext, String sn, int state) throws AppException {
		http_post(URLs.SET_STATE_VALIDATE_HTTP, NONE, "sn", sn, "state", state);
	}

	public static void setChannel(AppContext appContext, String sn, String channel) throws AppException {
		http_post(URLs.SET_CHANNEL_VALIDATE_HTTP, NONE, "sn", sn, "channel", channel);
	}

	public static void setVolume(AppContext appContext, String sn, int volume) throws AppException {
		http_post(URLs.SET_VOLUME_VALIDATE_HTTP, NONE, "sn", sn, "volume", volume);
	}

	public static void setTemperature(AppContext appContext, String sn, int temperature) throws AppException {
		http_post(URLs.SET_TEMPERATURE_VALIDATE_HTTP, NONE, "sn", sn, "temperature", temperature);
	}

	/**
	 * 下载到AppConfig.CACHE_PATH，返回文件名(url的最后一段)
	 */
	public static String getNetResourceAsFilePath(AppContext appContext, String url) throws AppException {
		final String filename = url.substring(url.lastIndexOf('/') + 1);
		return http_get(url, in -> {
			// mkdirs does nothing when the directory already exists. Its result is not checked, so
			// a folder that can't be made shows up as an IOException from FileOutputStream.
			new File(AppConfig.CACHE_PATH).mkdirs();
			// 先写临时文件，下载完整后才改名，缓存里不会留下半个文件
			File part = new File(AppConfig.CACHE_PATH + filename + ".part");
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				// Closing in finally releases the file even when a read fails midway. That
				// IOException then becomes an io AppException in request.
				out.close();
			}
			// renameTo reports failure by returning false instead of throwing. The false result is
			// turned into an IOException, so the caller never receives a name for a file that
			// isn't there.
			if (!part.renameTo(new File(AppConfig.CACHE_PATH + filename))) {
				throw new IOException("rename failed: " + part);
			}
			return filename;
		});
	}

	private static Object[] timelineParams(String sid, Timeline t) {
		// Name/value pairs in the order http_post expects. original is in local milliseconds and
		// is sent as seconds, like the other times.
		return new Object[] {"sid", sid, "uid", t.uid, "cid", t.cid, "type", t.utype, "value", t.value,
				"touid", t.touid, "original", t.original / 1000};
	}

	private static Object[] commentParams(String sid, TimelineComment c) {
		// tid carries the sid of the timeline entry the comment belongs to. Any field whose value
		// is null is left out of the form.
		return new Object[] {"sid", sid, "uid", c.uid, "cid", c.cid, "tid", c.timelineSid, "text", c.text,
				"image", c.image, "emotion", c.emotion, "type", c.type, "face", c.face, "audio", c.audio,
				"video", c.video};
	}

	/**
	 * smarthome.server设置时换掉url的主机和端口，保留路径和查询；设置带协议(如"http://127.0.0.1:8123")时协议也换掉
	 */
	private static String serverUrl(String url) {
		String server = System.getProperty("smarthome.server");
		if (server == null || server.length() == 0) {
			return url;
		}
		int start = url.indexOf("://") + 3;
		int end = url.indexOf('/', start);
		return (server.contains("://") ? "" : url.substring(0, start)) + server + (end < 0 ? "" : url.substring(end));
	}

	private static <T> T http_get(String url, Parser<T> parser) throws AppException {
		return request(url, null, null, parser);
	}

	/**
	 * params为名、值交替；值为null的参数不发送
	 */
	private static <T> T http_post(String url, Parser<T> parser, Object... params) throws AppException {
		StringBuilder form = new StringBuilder();
		try {
			// Walks the params in pairs. The i + 1 bound skips a trailing name that has no value.
			for (int i = 0; i + 1 < params.length; i += 2) {
				// Skipping nulls lets insert and update share one parameter list, with the
				// optional sid left out when it is null.
				if (params[i + 1] == null) {
					continue;
				}
				if (form.length() > 0) {
					form.append('&');
				}
				// Example: ("uid", "a b", "len", 5L) gives "uid=a+b&len=5". Both name and value go
				// through toString and then URLEncoder, which writes spaces as '+'.
				form.append(URLEncoder.encode(params[i].toString(), "UTF-8")).append('=')
						.append(URLEncoder.encode(params[i + 1].toString(), "UTF-8"));
			}
			return request(url, "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8"), parser);
		} catch (IOException e) {
			throw AppException.io(e);
		}
	}

	/**
	 * 上传文件(字段file，文件名filename)，其余参数同http_post
	 */
	private static <T> T http_upload(String url, Parser<T> parser, String filename, File file, Object... params) throws AppException {
		// Made unique per call from the clock; the multipart body is split into parts wherever
		// this string appears.
		String boundary = "----smarthome" + System.currentTimeMillis();
		// The whole body, file included, is built in memory, because request needs its exact byte
		// length for fixed-length streaming.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (params[i + 1] != null) {
					// Each field is its own form-data part. The value is written as its toString
					// text in UTF-8, without URL encoding.
					body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + params[i]
							+ "\"\r\n\r\n" + params[i + 1] + "\r\n").getBytes("UTF-8"));
				}
			}
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ filename + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					body.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			throw AppException.io(e);
		}
		// Sent only after the file has been read in full, so an error reading the file never opens
		// a connection.
		return request(url, "multipart/form-data; boundary=" + boundary, body.toByteArray(), parser);
	}

	/**
	 * body为null时发GET；连接失败为network，非200为http，读返回体失败为io
	 */
	private static <T> T request(String url, String contentType, byte[] body, Parser<T> parser) throws AppException {
		HttpURLConnection conn = null;
		InputStream in;
		try {
			conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// A null body means GET, the HttpURLConnection default; any body, even an empty one,
			// makes the request a POST.
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				// Sends a Content-Length header instead of chunking, so body.length must equal the
				// number of bytes written next.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// getResponseCode sends the request if it has not been sent yet and blocks for the
			// status line, within the read timeout.
			int code = conn.getResponseCode();
			// Only 200 counts as success; other 2xx codes such as 204 are also thrown as http.
			if (code != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				// AppException is not an IOException, so it passes the catch below untouched and
				// keeps its http type.
				throw AppException.http(code);
			}
			in = conn.getInputStream();
		} catch (IOException e) {
			if (conn != null) {
				conn.disconnect();
			}
			// Bad URLs, timeouts and refused connections are all reported as network.
			throw AppException.network(e);
		}
		try {
			return parser.parse(in);
		} catch (IOException e) {
			throw AppException.io(e);
		} finally {
			// The connection is closed whatever the parser does, so a parser must finish reading
			// before it returns.
			conn.disconnect();
		}
	}
}
