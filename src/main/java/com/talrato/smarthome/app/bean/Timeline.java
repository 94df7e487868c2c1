/*
 * Parses one timeline entry from a reply's data object into ids, type, value, account name and two
 * converted times. Fields are read with the lenient Base getters, so missing keys leave null or 0
 * instead of aborting the parse. commentList and id are not filled here.
 */
package com.talrato.smarthome.app.bean;

import com.talrato.smarthome.app.AppException;
import com.talrato.smarthome.tools.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Timeline extends Base {
	private static final long serialVersionUID = 921260702474563274L;

	public String sid;
	public String uid;
	public String cid;
	public String utype;
	public String value;
	public long timestamp;
	public String username;
	public String touid;
	public long original;
	public ArrayList<TimelineComment> commentList;
	public int id;

	public static Timeline parse(InputStream inStream) throws IOException, AppException {
		Timeline timelineInfo = new Timeline();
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
			// A nonzero errorcode returns an entry with every field unset and the inherited
			// errorCode still at 0.
			if (errorcode == 0) {
				JSONObject data = jsonObj.getJSONObject("data");
				// Server key tid fills sid, type fills utype and account fills username.
				timelineInfo.sid = getString(data, "tid");
				timelineInfo.uid = getString(data, "uid");
				timelineInfo.cid = getString(data, "cid");
				timelineInfo.utype = getString(data, "type");
				timelineInfo.value = getString(data, "value");
				timelineInfo.username = getString(data, "account");
				timelineInfo.touid = getString(data, "touid");
				
				String timestampFormat = getString(data, "timestamp");
				timelineInfo.timestamp = TimeUtils.phpTimeToLocal(timestampFormat);
				
				String  originalFormat = getString(data, "original");
				timelineInfo.original = TimeUtils.phpTimeToLocal(originalFormat);
				// When original converts to 0, the entry takes its own timestamp, so original is
				// nonzero whenever timestamp is.
				if (timelineInfo.original == 0) {
					timelineInfo.original = timelineInfo.timestamp;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return timelineInfo;
	}
	
}
