/*
 * Parses sid replies in two shapes: a map from each sid to its converted tp time, and a single
 * SidInfo with converted tp and original times. Both read the whole stream first, and both give up
 * on a nonzero errorcode without throwing, returning an empty map or null.
 */
package com.talrato.smarthome.app.bean;

import com.talrato.smarthome.app.AppException;
import com.talrato.smarthome.tools.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SidSync extends Base {
	private static final long serialVersionUID = -2967745793846091397L;
	
	/**
	 * Holder for one sid; timestamp and original hold values returned by TimeUtils.phpTimeToLocal,
	 * with original falling back to timestamp.
	 */
	public static class SidInfo {
		public String sid;
		public long timestamp;
		public long original;
	}

	public static HashMap<String, Long> parseGetSidList(InputStream inStream) throws IOException, AppException {
		HashMap<String, Long> sidList = new HashMap<String, Long>();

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
			// A nonzero errorcode yields an empty map, not null, so callers can iterate without a
			// null check.
			if (0 != errorcode) {
				return sidList;
			}
			JSONArray data = jsonObj.getJSONArray("data");
			int count = data.length();

			for (int i = 0; i < count; i++) {
				JSONObject jsonObject = (JSONObject) data.opt(i);
				String sid = getString(jsonObject, "sid");
				String timestampFormat = getString(jsonObject, "tp");
				long localTime = TimeUtils.phpTimeToLocal(timestampFormat);
				// Keys come from the lenient getter, so elements lacking sid share the null key,
				// and a later duplicate sid overwrites the time stored for an earlier one.
				sidList.put(sid, localTime);
			}
		} catch (JSONException e) {
			System.out.println("Json parse error");
			e.printStackTrace();
		}
		return sidList;
	}
	
	/**
	 * Returns null for a nonzero errorcode or a reply without a first data element. Otherwise only
	 * the first data element is used.
	 */
	public static SidInfo parseGetSid(InputStream inStream) throws IOException, AppException {
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		int ch;
		while ((ch = inStream.read()) != -1) {
			outSteam.write(ch);
		}

		byte[] inData = outSteam.toByteArray();
		outSteam.close();

		String jsonData = new String(inData);
		SidInfo sidInfo = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			int errorcode = jsonObj.getInt("errorcode");
			if (0 != errorcode) {
				return sidInfo;
			}
			sidInfo = new SidInfo();
			JSONArray data = jsonObj.getJSONArray("data");
			// An empty array throws JSONException here, and null is returned.
			JSONObject jsonObject = data.getJSONObject(0);
			sidInfo.sid = getString(jsonObject, "sid");
			String timestampFormat = getString(jsonObject, "tp");
			sidInfo.timestamp = TimeUtils.phpTimeToLocal(timestampFormat);
			sidInfo.original = TimeUtils.phpTimeToLocal(getString(jsonObject, "original"));
			// When original converts to 0, the tp time is reused, so original is never 0 unless
			// timestamp is too.
			if (sidInfo.original == 0) {
				sidInfo.original = sidInfo.timestamp;
			}
		} catch (JSONException e) {
			System.out.println("Json parse error");
			e.printStackTrace();
			sidInfo = null;
		}
		return sidInfo;
	}

}
