package com.talrato.smarthome.app.bean;

import com.talrato.smarthome.app.AppException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Result extends Base {
	private static final long serialVersionUID = -1695893100829542599L;
		
	/**
	 * Reads only errorcode. If the body is not JSON or lacks that key, errorCode keeps the
	 * inherited default 0, the same value as success.
	 */
	public static Result parse(InputStream inStream) throws IOException, AppException {
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		int ch;
		while ((ch = inStream.read()) != -1) {
			outSteam.write(ch);
		}
		byte[] inData = outSteam.toByteArray();
		outSteam.close();

		String jsonData = new String(inData);

		int errorCode = -1;
		Result result = new Result();
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			errorCode = jsonObj.getInt("errorcode");
			result.errorCode = errorCode;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
