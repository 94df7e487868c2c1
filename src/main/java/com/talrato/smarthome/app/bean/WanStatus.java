/*
 * Parses a WAN status reply into a WanStatus whose fields start as empty strings, zero and false.
 * When errorcode is zero it copies the first entry of data.ipaddrs and the scalar fields of data;
 * any other code throws, and malformed JSON yields null.
 */
package com.talrato.smarthome.app.bean;

import com.talrato.smarthome.app.AppException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WanStatus extends Base {
	private static final long serialVersionUID = 921260702474563274L;
	
	public String addr = "";
	public String netmask = "";
	public String proto = "";
	public long uptime = 0;
	public String rx_bytes = "";
	public String tx_bytes = "";
	public String dnsaddrs = "";
	public String gwaddr = "";
	public String macaddr = "";
	public boolean is_up = false;
	
	public static WanStatus parse(InputStream inputStream) throws IOException, AppException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	int ch = 0;
    	while((ch = inputStream.read()) != -1){
    		baos.write(ch);
    	}
    	byte[] datas = baos.toByteArray();
		baos.close();
		WanStatus wanStatus = new WanStatus();
		String result = new String(datas);
    	JSONObject jsonObject = null;
    	try {
    		jsonObject = new JSONObject(result);
        	int errorcode = jsonObject.getInt("errorcode");
        	if(errorcode == 0){
        		JSONObject jsonData = jsonObject.getJSONObject("data");
        		// Only the first address entry is kept. An empty ipaddrs array leaves addr and
        		// netmask as empty strings, while a missing ipaddrs key fails the whole parse.
        		JSONArray jsonArray = jsonData.getJSONArray("ipaddrs");
        		if(jsonArray.length() > 0){
        			JSONObject jsonObj = (JSONObject)jsonArray.get(0);
        			wanStatus.addr = jsonObj.getString("addr");
        			wanStatus.netmask = jsonObj.getString("netmask");;
        		}
        		wanStatus.proto = jsonData.getString("proto");
        		// The byte counters are stored as the text the reply carries, with no numeric
        		// conversion, unlike uptime, which is read as a long.
        		wanStatus.rx_bytes = jsonData.getString("rx_bytes");
        		wanStatus.tx_bytes = jsonData.getString("tx_bytes");
        		wanStatus.uptime = jsonData.getLong("uptime");
        		wanStatus.dnsaddrs = jsonData.getString("dnsaddrs");
        		wanStatus.gwaddr = jsonData.getString("gwaddr");
        		wanStatus.macaddr = jsonData.getString("macaddr");
        		wanStatus.is_up = jsonData.getBoolean("is_up");
        	}else{
        		// Any non-zero errorcode ends here, so a server error is thrown to the caller
        		// instead of being returned as a status or as null.
        		throw AppException.token(new Exception());
        	}
		} catch (JSONException e) {
			e.printStackTrace();
			// a reply that is not JSON or lacks a field is no status
			wanStatus = null;
		}
        return wanStatus;
	}
	
}
