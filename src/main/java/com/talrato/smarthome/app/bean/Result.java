/*
 * Reduces a reply to its status alone: the body is read fully and only the top-level errorcode is
 * kept, with no data parsed.
 */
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
	 * Reads only errorcode. If the body is not JSON or lacks that key, errorCode is -1, a failure.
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
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Nonzero codes from the server are copied through unchanged, and no AppException is
		// thrown for any code here.
		result.errorCode = errorCode;
		return result;
	}
}
