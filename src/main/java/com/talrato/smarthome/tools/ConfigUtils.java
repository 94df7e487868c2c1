/*
 * Keeps app settings as a java.util.Properties file named config inside the app's private config
 * directory. Every public call goes through the private helpers. Reads load the whole file into a
 * fresh Properties object. Each write loads the file, changes that copy in memory, then rewrites
 * the complete file, so keys the call does not touch are kept.
 */
package com.talrato.smarthome.tools;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/** 
 * 配置文件工具操作类
 *  
 */  
public class ConfigUtils {  

	private static final String APP_CONFIG = "config";  
	
	private static final String TAG = "ConfigUtils";

	private static String get(Context context,String key) {  
		Properties props = get(context);  
		return (props != null) ? props.getProperty(key) : null;  
	}  

	/**
	 * Always returns a Properties object. If the directory or file cannot be opened or parsed, the
	 * failure is logged and the object comes back empty or partly filled.
	 */
	private static Properties get(Context context) {  
		Properties props = new Properties();  
		FileInputStream fis = null;  
		try {  
			//获取配置目录
			File dirConf = context.getDir(APP_CONFIG, Context.MODE_MULTI_PROCESS);  
			//打开配置文件
			fis = new FileInputStream(dirConf.getPath() + File.separator +  
					APP_CONFIG);  
			//加载输入流
			props.load(fis);  
		} catch(Exception e) {  
			DebugUtils.output(context, DebugUtils.MODE_ALL, TAG, "readLoginInfo mUser null");
		} finally {  
			// When opening failed, fis is still null and close throws, which the empty catch
			// swallows.
			try {  
				fis.close();  
			} catch (Exception e) {  
			}  
		}  
		return props;  
	}  
	/**
	 * 写入相应属性信息内容
	 * @param context
	 * @param p
	 */
	private static void setProps(Context context,Properties p) {  
		FileOutputStream fos = null;  
		try {  
			//获取配置文件
			File dirConf = context.getDir(APP_CONFIG, Context.MODE_MULTI_PROCESS);
			File conf = new File(dirConf, APP_CONFIG);
			//把流写到文件中
			fos = new FileOutputStream(conf);  
			// Writes no header of its own, though store still adds a timestamp comment line. The
			// stream is not opened in append mode, so the old file contents are replaced.
			p.store(fos, null); 
			fos.flush();  
		} catch(Exception e) {  
			e.printStackTrace();  
		} finally {  
			try {  
				fos.close();  
			} catch (Exception e) {}  
		}  
	}  
	//合并写入多个属性
	private static void set(Context context,Properties ps) {  
		Properties props = get(context);  
		// Keys in ps overwrite stored keys of the same name; all other stored keys stay.
		props.putAll(ps);  
		setProps(context, props);  
	}  

	//key-属性的名称 value-属性的值
	private static void set(Context context,String key, String value) {  
		Properties props = get(context);  
		props.setProperty(key, value);  
		setProps(context, props);  
	}  

	private static void remove(Context context,String... key) {  
		Properties props = get(context);  
		for (String k : key)  
			props.remove(k);  
		setProps(context, props);  
	}  

	/************** API ***************/  

	public static boolean containsProperty(Context context,String key){  
		Properties props = getProperties(context);  
		return props.containsKey(key);  

	}  

	public static void setProperties(Context context,Properties ps) {  
		ConfigUtils.set(context,ps);  
	}  

	public static Properties getProperties(Context context ) {  
		return ConfigUtils.get(context);  
	}  

	public static void setProperty(Context context,String key, String value) {  
		ConfigUtils.set(context,key, value);  
	}  

	public static String getProperty(Context context,String key) {  
		return ConfigUtils.get(context,key);  
	}  

	public static void removeProperty(Context context,String... key) {  
		ConfigUtils.remove(context,key);  
	}  
}
