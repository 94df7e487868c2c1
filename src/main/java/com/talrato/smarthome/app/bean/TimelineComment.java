/*
 * Parses one comment on a timeline entry from a reply's data object: ids, text, media references,
 * emotion, author name and a converted timestamp. All fields come from the lenient Base getters,
 * so absent keys leave null or 0. audioHandler, videoHandler, id and timelineId are not set by
 * parse and stay null or 0.
 */
package com.talrato.smarthome.app.bean;

import com.talrato.smarthome.app.AppException;
import com.talrato.smarthome.tools.AudioUtils;
import com.talrato.smarthome.tools.TimeUtils;
import com.talrato.smarthome.tools.VideoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelineComment extends Base {
	private static final long serialVersionUID = 921260702474563274L;
	public String sid;
	public String uid;
	public String cid;
	public String timelineSid;
	public String text;
	public String image;
	public int emotion; 
	public String userName;
	public String type;
	public String face;
	public String audio;
	public String video;
	public long timestamp;
	public int id;
	
	public AudioUtils audioHandler;
	public VideoUtils videoHandler;
	
	public int timelineId;

	public static TimelineComment parse(InputStream inStream) throws IOException, AppException {
		TimelineComment commentInfo = new TimelineComment();
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		int ch;
		while ((ch = inStream.read()) != -1) {
			outSteam.write(ch);
		}
		byte[] inData = outSteam.toByteArray();
		outSteam.close();
 
		String jsonData = new String(inData);
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			int errorcode = jsonObj.getInt("errorcode");
			// On a nonzero errorcode the comment comes back with no fields set and errorCode still
			// 0.
			if (errorcode == 0) {
				JSONObject data = jsonObj.getJSONObject("data");
				// Server key mid fills sid, tid fills timelineSid and account fills userName.
				commentInfo.sid = getString(data, "mid");
				commentInfo.uid = getString(data, "uid");
				commentInfo.cid = getString(data, "cid");
				commentInfo.timelineSid = getString(data, "tid");
				commentInfo.text = getString(data, "text");
				commentInfo.image = getString(data, "image");
				commentInfo.emotion = getInt(data, "emotion");
				commentInfo.userName = getString(data, "account");
				commentInfo.type = getString(data, "type");
				commentInfo.face = getString(data, "face");
				commentInfo.audio = getString(data, "audio");
				commentInfo.video = getString(data, "video");
				
				String timestampFormat = getString(data, "timestamp");
				commentInfo.timestamp = TimeUtils.phpTimeToLocal(timestampFormat);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return commentInfo;
	}
}
