/*
 * Parses a reply body into total, free and cached memory counts taken from its data object. A
 * nonzero errorcode throws the AppException built by AppException.token.
 */
package com.talrato.smarthome.app.bean;

import com.talrato.smarthome.app.AppException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoryInfo extends Base {
	private static final long serialVersionUID = 921260702474563274L;

	public long memtotal = 0;
	public long memfree = 0;
	public long memcached = 0;

	public static MemoryInfo parse(InputStream inStream) throws IOException, AppException {
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		int ch;
		while ((ch = inStream.read()) != -1) {
			outSteam.write(ch);
		}
		byte[] inData = outSteam.toByteArray();
		outSteam.close();
        
		MemoryInfo memoryInfo = new MemoryInfo();
		String jsonData = new String(inData);
		
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			int errorcode = jsonObj.getInt("errorcode");
			if (errorcode == 0) {
				JSONObject data = jsonObj.getJSONObject("data");
				// getLong is strict here, unlike the lenient Base getters: a missing key throws
				// JSONException, the catch only logs it, and the fields read before it keep their
				// values while the rest stay 0.
				memoryInfo.memtotal = data.getLong("memtotal");
				memoryInfo.memfree = data.getLong("memfree");
				memoryInfo.memcached = data.getLong("memcached");
			} else {
				throw AppException.token(new Exception());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return memoryInfo;
	}

}
