/*
 * Turns a server reply body into one circle or an array of circles, each with an id, a name and an
 * admin uid. Both parsers read the whole stream into memory, decode it with the platform default
 * charset and check the top-level errorcode before reading data.
 */
package com.talrato.smarthome.app.bean;

import com.talrato.smarthome.app.AppException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Circle extends Base {
	private static final long serialVersionUID = 4337933487659117385L;
	
	public String cid;
	public String name;
	public String adminUid;
	
	public static Circle parseCircle(InputStream inStream) throws IOException, AppException {
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		int ch;
		while ((ch = inStream.read()) != -1) {
			outSteam.write(ch);
		}
		byte[] inData = outSteam.toByteArray();
		outSteam.close();

		String jsonData = new String(inData);

		Circle circle = new Circle();
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			int errorcode = jsonObj.getInt("errorcode");
			if (errorcode == 0) {
				JSONObject data = jsonObj.getJSONObject("data");
				// These keys are required: a missing one throws JSONException, and the catch then
				// returns null instead of a partly filled circle.
				circle.cid = data.getString("cid");
				circle.name = data.getString("name");
				circle.adminUid = data.getString("admin_uid");
			} else {
				// A failed reply is reported through the inherited error fields, and the caller
				// gets a non-null circle whose cid is still null.
				String errormsg = jsonObj.getString("errormsg");
				circle.errorCode = errorcode;
				circle.errorMessage = errormsg;
			}

		} catch (JSONException e) {
			circle.errorMessage = e.toString();
			circle = null;
		}
		return circle;
	}
	
	public static Circle[] parseList(InputStream inStream) throws IOException, AppException {
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		int ch;
		while ((ch = inStream.read()) != -1) {
			outSteam.write(ch);
		}
		byte[] inData = outSteam.toByteArray();
		outSteam.close();

		String jsonData = new String(inData);

		Circle[] dataList = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			int errorcode = jsonObj.getInt("errorcode");
			if (errorcode == 0) {
				JSONArray data = jsonObj.getJSONArray("data");
				int size = data.length();
				dataList = new Circle[size];
				for (int i = 0; i < size; i++) {
					// Each array element must be a JSON object for this cast to succeed.
					JSONObject obj = (JSONObject) data.get(i);
					Circle g = new Circle();
					g.name = obj.getString("name");
					g.cid = obj.getString("cid");
					g.adminUid = obj.getString("admin_uid");
					dataList[i] = g;
				}
			} else if (errorcode == 10007) {
				throw AppException.token(new Exception());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataList;
	}
	
}
