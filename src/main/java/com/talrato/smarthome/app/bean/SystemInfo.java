/*
 * Parses a reply's data object into device status: host name, kernel, firmware, uptime, local
 * time, state, volume, channel and temperature. Every field goes through the lenient Base getters,
 * so a missing or unusable key gives null for text and 0 for numbers rather than failing.
 */
package com.talrato.smarthome.app.bean;

import com.talrato.smarthome.app.AppException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfo extends Base {
	private static final long serialVersionUID = 921260702474563274L;

	public String hostname = "";
	public String kernel = "";
	public long uptime = 0;
	public String firmware = "";
	public String localtime = "";
	public int state;
	public int volume;
	public String channel;
	public int temperature;

	public static SystemInfo parse(InputStream inStream) throws IOException, AppException {
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		int ch;
		while ((ch = inStream.read()) != -1) {
			outSteam.write(ch);
		}
		byte[] inData = outSteam.toByteArray();
		outSteam.close();
        
		SystemInfo systemInfo = new SystemInfo();
		String jsonData = new String(inData);
		
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			int errorcode = jsonObj.getInt("errorcode");
			if (errorcode == 0) {
				JSONObject data = jsonObj.getJSONObject("data");
				// This overwrites the empty-string default, so a missing hostname becomes null,
				// not empty.
				systemInfo.hostname = getString(data, "hostname");
				systemInfo.kernel = getString(data, "kernel");
				systemInfo.uptime = getLong(data, "uptime");
				systemInfo.firmware = getString(data, "firmware");
				systemInfo.localtime = getString(data, "localtime");
				systemInfo.state = getInt(data, "state");
				systemInfo.volume = getInt(data, "volume");
				systemInfo.channel = getString(data, "channel");
				systemInfo.temperature = getInt(data, "temperature");
			} else {
				// Any nonzero errorcode throws the AppException built by AppException.token, so a
				// caller never gets a SystemInfo describing a failed reply.
				throw AppException.token(new Exception());
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// a reply that is not JSON or lacks its data is no system info
			systemInfo = null;
		}
		return systemInfo;
	}

}
