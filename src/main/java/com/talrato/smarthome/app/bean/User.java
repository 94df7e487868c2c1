/*
 * Parses server replies about users into User objects. Both parsers read the whole stream into a
 * string and check the reply's errorcode; on zero they copy fields from data, which is an object
 * for parse and an array for parseList. parse records a server error in the inherited error
 * fields, while parseList returns null in that case. Required keys are read with getString, which
 * throws when a key is missing, while cid, cname, admin_uid and photo are read only when present.
 */
package com.talrato.smarthome.app.bean;

import com.talrato.smarthome.app.AppException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends Base {

	private static final long serialVersionUID = 4337933487659117385L;

	static final String TAG = "app-User";
	
	public String uid;
	public String account;
	public String type;
	public String sn;
	public String alias;
	public int online;
	public String photo;
	
	//Cloud return  and Login into cloud-home
	public String cid;
	public String cname;
	public String admin_uid;

	public static User parse(InputStream inputStream) throws IOException,AppException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	int ch = 0;
    	while((ch = inputStream.read()) != -1){
    		baos.write(ch);
    	}
    	byte[] datas = baos.toByteArray();
		baos.close();
		String result = new String(datas);
		
    	User user = new User();
    	JSONObject jsonObject = null;
    	try {
    		jsonObject = new JSONObject(result);
        	int errorcode = jsonObject.getInt("errorcode");
        	if(errorcode == 0){
        		JSONObject jsonData = jsonObject.getJSONObject("data");
        		user.uid = jsonData.getString("uid");
        		user.account = jsonData.getString("account");
        		user.type = jsonData.getString("type");
        		user.sn = filterUselessText(jsonData.getString("sn"));
        		user.alias = filterUselessText(jsonData.getString("alias"));
        		if(jsonData.has("cid")){
        			user.cid = jsonData.getString("cid");
        		}
        		if(jsonData.has("cname")){
        			user.cname = jsonData.getString("cname");
        		}
        		if(jsonData.has("admin_uid")){
        			user.admin_uid = jsonData.getString("admin_uid");
        		}
        		// online stays 0 when the filtered text is null. A value that is not an integer
        		// makes parseInt throw NumberFormatException, which the JSONException handler
        		// below does not catch.
        		String onlineStr = filterUselessText(jsonData.getString("online"));
        		if(onlineStr != null){
        			user.online = Integer.parseInt(onlineStr);
        		}
        		if(jsonData.has("photo")){
        			user.photo = filterUselessText(jsonData.getString("photo"));
        		}
        	}else{
        		// If errormsg is absent, this read throws into the handler below, which replaces
        		// the server's code with -1.
        		String errormsg = jsonObject.getString("errormsg");
        		user.errorCode = errorcode;
            	user.errorMessage = errormsg;
        	}
		} catch (JSONException e) {
			// Fields assigned before the failing key keep their values, so errorCode, not uid,
			// tells a caller whether parsing worked.
			e.printStackTrace();
			// a reply that is not JSON or lacks a field is a failure, not a half-filled user
			user.errorCode = -1;
			user.errorMessage = e.toString();
		}
        return user;
	}
	
	public static User[] parseList(InputStream inputStream) throws IOException,AppException {
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	int ch = 0;
    	while((ch = inputStream.read()) != -1){
    		baos.write(ch);
    	}
    	byte[] datas = baos.toByteArray();
		baos.close();
		String result = new String(datas);
		
		// Stays null when errorcode is non-zero, so a server error reaches the caller only as a
		// null array and its message is dropped. An empty data array gives a zero-length array
		// instead.
		User[] userlist = null;
    	JSONObject jsonObject = null;
    	try {
    		jsonObject = new JSONObject(result);
        	int errorcode = jsonObject.getInt("errorcode");
        	if(errorcode == 0){
        		JSONArray jsonArray = jsonObject.getJSONArray("data");
        		int len = jsonArray.length();
        		userlist = new User[len];
        		for(int i = 0; i < len; i++){
        			// Each element must be a JSON object or the cast throws ClassCastException.
        			// Here online is parsed before the optional keys, so a bad online value aborts
        			// the parse before those keys are read.
        			JSONObject jsonObj = (JSONObject)jsonArray.get(i);
                	User user = new User();
                	user.account = jsonObj.getString("account");
        			user.uid = jsonObj.getString("uid");
                	user.type = jsonObj.getString("type");
                	user.sn = filterUselessText(jsonObj.getString("sn"));
                	user.alias = filterUselessText(jsonObj.getString("alias"));
        			String onlineStr = filterUselessText(jsonObj.getString("online"));
            		if(onlineStr != null){
            			user.online = Integer.parseInt(onlineStr);
            		}
            		if(jsonObj.has("cid")){
                		user.cid = jsonObj.getString("cid");
                	}
            		if(jsonObj.has("cname")){
                		user.cname = jsonObj.getString("cname");
                	}
            		if(jsonObj.has("admin_uid")){
                		user.admin_uid = jsonObj.getString("admin_uid");
					}
					if(jsonObj.has("photo")){
						user.photo = filterUselessText(jsonObj.getString("photo"));
					}
        			userlist[i] = user;
        		}
			}
		} catch (JSONException e) {
			// Malformed JSON or a missing required key surfaces as the exception built by
			// AppException.io, whereas parse reports the same case through errorCode.
			throw AppException.io(e);
		}
        return userlist;
	}
}
