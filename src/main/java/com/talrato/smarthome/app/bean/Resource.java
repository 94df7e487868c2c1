/*
 * Parses a reply into a resource whose url comes from the data key filename and whose timestamp is
 * converted by TimeUtils.phpTimeToLocal. A nonzero errorcode throws the AppException built by
 * AppException.token.
 */
package com.talrato.smarthome.app.bean;

import com.talrato.smarthome.app.AppException;
import com.talrato.smarthome.tools.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Resource extends Base {
	private static final long serialVersionUID = 4337933487659117385L;
	
	public String url;
	public Long timestamp;
	
	public static Resource parse(InputStream inStream) throws IOException, AppException {
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		int ch;
		while ((ch = inStream.read()) != -1) {
			outSteam.write(ch);
		}
		byte[] inData = outSteam.toByteArray();
		outSteam.close();

		String jsonData = new String(inData);

		Resource res = new Resource();
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			int errorcode = jsonObj.getInt("errorcode");
			if (errorcode == 0) {
				JSONObject data = jsonObj.getJSONObject("data");
				res.url = data.getString("filename");
				String timestampPhp = data.getString("timestamp");
				res.timestamp = TimeUtils.phpTimeToLocal(timestampPhp);
			} else {
				throw AppException.token(new Exception());
			}

		} catch (JSONException e) {
			// A malformed reply or a missing key is only logged, so the caller still gets a
			// Resource whose url or timestamp may be null.
			e.printStackTrace();
		}
		return res;
	}
	
}
