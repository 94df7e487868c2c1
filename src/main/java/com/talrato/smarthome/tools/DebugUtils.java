/*
 * Sends debug messages to logcat, to a log file on storage, or to both, as chosen by a mode bit
 * mask. The file is written through one cached append stream that is opened on the first file
 * write. At that moment a log grown past the size limit is renamed to a .bak copy, replacing any
 * earlier backup. The two file getters only look up the current and backup logs, and return null
 * when the folder or the file is missing.
 */
package com.talrato.smarthome.tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;

public class DebugUtils {
	public static final int MODE_NONE = 0;
	public static final int MODE_LOGCAT = 1;
	public static final int MODE_FILE = 2;
	/**
	 * Equals 3, with both bits set.
	 */
	public static final int MODE_ALL = MODE_LOGCAT | MODE_FILE;

	static final String APPTAG = "talrato-";

	/**
	 * Size limit in kilobytes; 1000 × 1024 gives 1,024,000 bytes.
	 */
	private static final int LOG_MAX_SIZE_K =1000;
	
	static FileOutputStream mFileOutputStream = null;
	
	static FileOutputStream mDebugFileOutputStreamInstance = null;

	
	public static File getDebugFile(Context context){		
		
		//调试文件
		String debugFilename = "debug.log";
		//缓存路径
		String cachePath = SdUtils.getStorgePath(context);
		//文件路径
		String folderPath = cachePath + "/hong/tmp";
		
        File folder = new File(folderPath);
        if (!folder.exists()) {  
        	return null;
        } else {
            //文件存在
            File file = new File(folderPath + "/" + debugFilename);    
            if (!file.exists()){           
            	return null;
            } else {
            	return file;
            }
        }		
	}
	
	public static File getLastDebugFile(Context context){		
		
		//调试文件
		String debugFilename = "debug.log.bak";
		//缓存路径
		String cachePath = SdUtils.getStorgePath(context);
		//文件路径
		String folderPath = cachePath + "/hong/tmp";
		
        File folder = new File(folderPath);
        if (!folder.exists()) {  
        	return null;
        } else {
            //文件存在
            File file = new File(folderPath + "/" + debugFilename);    
            if (!file.exists()){           
            	return null;
            } else {
            	return file;
            }
        }		
	}
	
	public static FileOutputStream getFileOutputStreamInstance(Context context){

		// Once opened, the stream is reused for the rest of the process, so the size check below
		// runs only on the first successful call.
		if(mDebugFileOutputStreamInstance != null )
			return mDebugFileOutputStreamInstance;
		
		//调试文件
		String debugFilename = "debug.log";
		//缓存路径
		String cachePath = SdUtils.getStorgePath(context);
		//文件路径
		String folderPath = cachePath + "/hong/tmp";
		
        File folder = new File(folderPath);
        // A freshly created folder holds no log yet, so the rotation step is skipped.
        if (!folder.exists()) {                
            //文件不存在
            try {
            	//创建此抽象路径名指定的目录，包括所有必需但不存在的父目录。
                folder.mkdirs();            
            } catch (Exception e) {
            	e.printStackTrace();
            }
        } else {
            //文件存在
            File file = new File(folderPath + "/" + debugFilename);    
            if (file.exists() && file.length() > LOG_MAX_SIZE_K*1024){           
            	String bakFileName = folderPath + "/" + debugFilename + ".bak";
            	File bakFile = new File(bakFileName);
            	if(bakFile.exists()){  
            		bakFile.delete();  
            	}
           		// The old .bak is deleted first, so only one backup is kept.
           		file.renameTo(bakFile);

            }
        }		
		try {
			// Opened in append mode. If opening fails, the field stays null, so the next call
			// tries again and output skips the file write.
			mDebugFileOutputStreamInstance = new FileOutputStream(folderPath + "/" + debugFilename, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}  
		return mDebugFileOutputStreamInstance;
	}

	public static void output(Context context, int mode, String tag, String message) {

		if (mode == MODE_NONE) {
			return;
		}

		// Mode 1 logs to logcat only and never touches the file. Any mode other than 0, 1 and 3
		// writes only to the file.
		if (mode == MODE_LOGCAT) {
			Log.i(APPTAG + tag, message);
			return;
		}

		if (context == null) {
			return;
		}

		FileOutputStream mFileOutputStream = getFileOutputStreamInstance(context);
		Calendar c = Calendar.getInstance();

		// Calendar months start at zero, hence the +1; 5 March at 14:07:09 formats as 03-05
		// 14:07:09.
		String strDateTime = String.format("%02d-%02d %02d:%02d:%02d",
				c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND));
		String pid = "<" + Thread.currentThread().getId() + ">";
		String text = strDateTime + pid + "<" + tag + ">" + ": " + message
				+ "\r\n";
		if (mode == MODE_LOGCAT || mode == MODE_ALL) {

			Log.i(APPTAG + tag, message);
			if (mode == MODE_LOGCAT)
				return;
		}

		if (mFileOutputStream != null) {
			FileUtils.saveFile(mFileOutputStream, text.getBytes());
		}
	}

}
