/*
 * Parses a reply whose data is an array into one object per associated network device: addresses,
 * link and device type, name, packet counts and an enable flag. The stream is read fully before
 * parsing.
 */
package com.talrato.smarthome.app.bean;

import com.talrato.smarthome.app.AppException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAssociateDevice extends Base {
	private static final long serialVersionUID = 921260702474563274L;

	public String macaddr;
	public String linktype;
	public String ipaddr;
	public String txpackets;
	public int enable;
	public String devicetype;
	public String devicename;
	public String rxpackets;

	public static NetworkAssociateDevice[] parseList(InputStream inStream) throws IOException, AppException {
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		int ch;
		while ((ch = inStream.read()) != -1) {
			outSteam.write(ch);
		}
		byte[] inData = outSteam.toByteArray();
		outSteam.close();
        
		String jsonData = new String(inData);

		NetworkAssociateDevice[] dataList = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			int errorcode = jsonObj.getInt("errorcode");
			if (errorcode == 0) {
				JSONArray data = jsonObj.getJSONArray("data");
				int size = data.length();
				dataList = new NetworkAssociateDevice[size];
				for (int i = 0; i < size; i++) {
					JSONObject obj = (JSONObject) data.get(i);
					NetworkAssociateDevice g = new NetworkAssociateDevice();
					// The string fields use strict getString, so one element lacking any of these
					// keys throws JSONException; the catch logs it and null is returned for the
					// whole list.
					g.linktype = obj.getString("linktype");
					g.ipaddr = obj.getString("ipaddr");
					g.txpackets = obj.getString("txpackets");
					g.devicetype = obj.getString("devicetype");
					g.macaddr = obj.getString("macaddr");
					g.devicename = obj.getString("devicename");
					g.rxpackets = obj.getString("rxpackets");
					// Only enable goes through the lenient Base getter, so a missing or
					// non-numeric value gives 0.
					g.enable = getInt(obj, "enable");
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
