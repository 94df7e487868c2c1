/*
 * Reads the reply stream to its end and discards the bytes, for replies whose body the caller does
 * not need; nothing is parsed or returned.
 */
package com.talrato.smarthome.app.bean;

import com.talrato.smarthome.app.AppException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class None extends Base {
	private static final long serialVersionUID = -1695893100829542599L;
	
	public static void parse(InputStream inStream) throws IOException, AppException {
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		int ch;
		while ((ch = inStream.read()) != -1) {
			outSteam.write(ch);
		}
		outSteam.close();;
	}
	
}
