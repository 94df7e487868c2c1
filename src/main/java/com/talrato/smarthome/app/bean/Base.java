/*
 * Shared helpers that subclasses use to read optional fields from a parsed JSON reply, plus the
 * errorCode and errorMessage fields that some parse methods fill in on a failed reply. Each getter
 * returns a default instead of throwing when a key is missing or unusable.
 */
package com.talrato.smarthome.app.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json解析基类
 * 
 */
public abstract class Base implements Serializable{

	/**
	 * 过滤掉text的无用信息
	 */
	protected static String filterUselessText(String text) {
		// Null, empty and the literal text "null" in any letter case all become null, so "NULL"
		// yields null while "0" is returned as is.
		if (text != null && text.length() > 0 
				&& !text.equalsIgnoreCase("null")) {
			return text;
		}
		return null;
	}

	protected static String getString(JSONObject jsonObj,String name){
		String resaultStr = null;
		if(jsonObj.has(name)){
			try {
				resaultStr = filterUselessText(jsonObj.getString(name));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resaultStr;
	}
	
	protected static int getInt(JSONObject jsonObj,String name){
		int resaultInt = 0;
		if(jsonObj.has(name)){
			try {
				String str = filterUselessText(jsonObj.getString(name));
				if (str != null) {
					// A missing key, "null" text or unparsable text such as "abc" all leave 0, so
					// a real 0 cannot be told apart from absence.
					resaultInt = Integer.parseInt(str);
				}
			} catch (NumberFormatException | JSONException e) {
			}
		}
		return resaultInt;
	}
	
	protected static long getLong(JSONObject jsonObj,String name){
		long resaultInt = 0;
		if(jsonObj.has(name)){
			try {
				String str = filterUselessText(jsonObj.getString(name));
				if (str != null) {
					resaultInt = Long.parseLong(str);
				}
			} catch (NumberFormatException | JSONException e) {
			}
		}
		return resaultInt;
	}
	
	public int errorCode = 0;
	
	public String errorMessage = "";
	
	/** 序列化ID */
	private static final long serialVersionUID = 9166812973396969921L;

}
