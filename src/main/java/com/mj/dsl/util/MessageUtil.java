/*
 * Writes exception stack traces to a per-day log file and fills numbered "#n" placeholders in
 * message text. printStackTrace renders the trace into memory, then appends a header line
 * "className_userId_millis" and the trace to "<classpath root><ERROR_LOCATION><yyyy-MM-dd>.log",
 * returning that path. applyMessage and getMessage do the same substitution but differ when no
 * values are given.
 */
package com.mj.dsl.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageUtil {

	private static Logger log = LoggerFactory.getLogger(MessageUtil.class);

	public static String printStackTrace(Exception e, Class clazz, HttpSession session) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		// ERROR_LOCATION is appended directly and the date file name follows it, so the property
		// is expected to end with a separator.
		String path = MessageUtil.class.getClassLoader().getResource("").getPath()
				+ StringUtil.getProperty("ERROR_LOCATION");
		File dir = new File(path);
		if (!dir.exists()) {
			// mkdir creates only the last directory level, and its result is not checked.
			dir.mkdir();
		}
		// -1 stands for no session or no "user_id" attribute; the attribute must be stored as an
		// Integer for the cast.
		int userId = -1;
		if (session != null) {
			if (session.getAttribute("user_id") != null) {
				userId = (Integer) session.getAttribute("user_id");
			}
		}
		String className = clazz.getName();
		long time = System.currentTimeMillis();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		File file = new File(path + df.format(new Date()) + ".log");
		BufferedReader bufferedReader = null;
		BufferedWriter bufferedWriter = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			bufferedReader = new BufferedReader(new StringReader(sw.toString()));
			bufferedWriter = new BufferedWriter(new FileWriter(file, true));
			char[] buffer = new char[2048];
			bufferedWriter.append(className + "_" + userId + "_" + String.valueOf(time));
			bufferedWriter.newLine();
			int len;
			// Copies the in-memory trace to the file in chunks of up to 2048 chars.
			while ((len = bufferedReader.read(buffer)) != -1) {
				bufferedWriter.write(buffer, 0, len);
			}
			bufferedWriter.newLine();
			bufferedWriter.flush();
			bufferedReader.close();
			bufferedWriter.close();
		} catch (IOException e1) {
			log.error("Error in MessageUtil.printStackTrace：",e1);
		}
		// The path is returned even when writing failed and only a log entry was made.
		return file.getPath();
	}

	public static String applyMessage(String message, String[] items) {
		// Returns null when items is null or empty, unlike getMessage; e.g. "#1 and #2" with
		// {"a","b"} gives "a and b".
		String result = null;
		if (items != null) {
			int index = 1;
			for (String item : items) {
				result = message.replace("#" + index, item);
				message = result;
				index++;
			}
		}
		return result;
	}
	
	public static String getMessage(String msg, String ... param){
		// A null or empty param list returns msg unchanged.
		if(param==null||param.length==0){
			return msg;
		}
		for(int i=1;i<=param.length;i++){
			msg = msg.replace("#"+i, param[i-1]);
		}
		return msg;
	}

	public static void main(String[] args) {
		try {
			throw new Exception("test Exception");
		} catch (Exception e) {
			String message = MessageUtil.printStackTrace(e, MessageUtil.class, null);
			System.out.println("print error message : " + message);
			
			System.out.println(MessageUtil.class.getClassLoader().getResource(""));
			ClassLoader classLoader = MessageUtil.class.getClassLoader();
			String path = classLoader.getResource("").getPath();
			int t = 0;
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			System.out.println(df.format(new Date()));
		}
	}
}
