/*
 * Turns the reply of a version check into a list of app version entries and looks entries up by
 * name. parseSae reads the stream to its end, parses a JSON object with an integer code and a url,
 * and stores them as one entry named "smarthome"; getDownloadAppVersionInfo then searches that
 * list.
 */
package com.talrato.smarthome.app.bean;

import com.talrato.smarthome.app.AppException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Update implements Serializable{
	private static final long serialVersionUID = 1L;
	private List<AppVersionInfo> mVersionList;
	
	public static class AppVersionInfo{
		public int code;//版本号
		public String name;
		public String url;
		public String log;
	}
	
	/**
	 * Case-insensitive linear search that returns the first match, or null when nothing matches.
	 * With a list from parseSae, only "smarthome" in some letter case can match.
	 */
	public AppVersionInfo getDownloadAppVersionInfo(String name){
		AppVersionInfo appVersionInfo = null;
		for(int i = 0; i < mVersionList.size(); i++){
			appVersionInfo = mVersionList.get(i);
			if(appVersionInfo != null && appVersionInfo.name.equalsIgnoreCase(name)){
				return appVersionInfo;
			}
		}
		return null;
	}
	
    public static Update parseSae(InputStream inputStream) throws IOException, AppException {
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	int ch = 0;
    	while((ch = inputStream.read()) != -1){
    		baos.write(ch);
    	}
    	byte[] datas = baos.toByteArray();
		baos.close();
		// new String(byte[]) decodes with the platform default charset.
		String result = new String(datas);
    	
		Update update = new Update();
    	List<AppVersionInfo> appVersionList = new ArrayList<AppVersionInfo>();
    	JSONObject jsonObject = null;
    	// A reply that is not a JSON object, or that lacks code or url, is printed and swallowed,
    	// so the caller gets an Update with an empty list on which every lookup returns null.
    	try {
    		jsonObject = new JSONObject(result);
    		int code = jsonObject.getInt("code");
    		String url = jsonObject.getString("url");
			AppVersionInfo appVersionInfo = new AppVersionInfo();
			appVersionInfo.code = code;
			appVersionInfo.name = "smarthome";
			appVersionInfo.url = url;
			appVersionList.add(appVersionInfo);
		} catch (JSONException e) {
			System.out.println("Json parse error");
			e.printStackTrace();
		}
    	update.mVersionList = appVersionList;
    	return update;
    }
}
