/*
 * Decides whether this machine holds a usable license. licenseCheck reads the license file from
 * the classpath root, decodes it with EncodeUtil and compares it with the code SystemInfoUtil
 * builds locally. It then hands over to updateExpireTime, which keeps an expiry record of the form
 * "lastCheckTime-remaining" written with this class's encode. Every passing check subtracts the
 * time since the previous check from the remaining amount and rewrites the record, and a gap of 12
 * hours or more also asks the admin server through checkIsInvalid. generateLicense writes both
 * files, so it must have run before licenseCheck can return 0.
 */
package com.mj.dsl.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseUtil {

	private static Logger log = LoggerFactory.getLogger(LicenseUtil.class);

	private static final String LICENSE_NAME = "mj_license";
	private static final String EXPIRE_CHECK_NAME = "mj_expire_record";
	
	private String currentDir = null;
	
	public LicenseUtil(){
		// The file names are appended by plain concatenation, so this path is expected to end with
		// a separator; "%20" is turned back into spaces because getPath keeps the URL escaping.
		this.currentDir = this.getClass().getResource("/").getPath().toString().replaceAll("%20", " ");
		System.out.println("currentDir = "+currentDir);
	}
	/**
	 * 验证license
	 * 1. 读固定文件中的授权码；
	 * 2. 读失效时间记录文件；
	 * 返回结果：
	 * ０：验证通过；
	 * １：该授权码已经过期；
	 * ２：该授权码使用非法；
	 * ３：系统时间异常；
	 * ４：被远程服务器判定为非法；
	 * ５：未找到授权文件
	 * @return
	 */
	public Integer licenseCheck(){
		Integer resultCode = null;
		String licenseCode = null;
		File file = new File(currentDir+LICENSE_NAME);
		// A missing license file returns 5 before any other check.
		if(!file.exists()){
			return 5;
		}
		//本机生成的授权码
		String compareCode = SystemInfoUtil.getLicenseCode();
		//读文件得到授权码
		String licenseCodeMi = LicenseUtil.this.readFromFile(file);
		try{
			// A decode failure is only logged; licenseCode stays null and the blank test below
			// returns 2.
			licenseCode = EncodeUtil.decode(licenseCodeMi);  //得到明文
		}catch(Exception e){
			log.error("解密错误： ", e.getMessage());
		}
		if(StringUtil.isBlank(licenseCode)){
			return 2;
		}
		if(!licenseCode.equals(compareCode)){
			return 2;
		}
		// The server check later sends the still-encoded text read from the file, not the decoded
		// one.
		resultCode = LicenseUtil.this.updateExpireTime(licenseCodeMi);
		return resultCode;
	}

	/**
	 * 生成授权文件
	 * @param expire
	 * @param licenseMi
	 */
	public String generateLicense(String expire, String licenseMi){
		
		// Blank input returns null and writes neither file.
		if(StringUtil.isBlank(licenseMi)){
			return null;
		}
		// 写入本地授权码文件
		this.writeToFile(licenseMi, this.currentDir+LICENSE_NAME);
		
		// The record pairs the current time with the allowed amount, e.g. time 1000 and expire
		// "86400" give "1000-86400" before encoding. If encoding throws, the license file is
		// already written while the record keeps whatever it held before.
		String record = SystemInfoUtil.getTime()+"-"+expire;
		try {
			String recordMi = this.encode(record);
			// 写入失效记录文件
			this.writeToFile(recordMi, this.currentDir+EXPIRE_CHECK_NAME);
		} catch (Exception e) {
			log.error("expire encode error：", e.getMessage());
		}
		return licenseMi;
	}

	/**
	 * 获取授权码密文
	 * @return
	 */
	public String getLicenseEncodedCode(){
		// Returns the locally built code as SystemInfoUtil gives it, with a blank value turned
		// into null.
		String licenseCode = SystemInfoUtil.getLicenseCode();
		if(StringUtil.isBlank(licenseCode)){
			return null;
		}
		return licenseCode;
	}

	private void writeToFile(String record,String fileName){
		BufferedWriter bw = null;
		FileWriter fw = null;
		try {
			// FileWriter replaces any existing content, and failures are only logged, so callers
			// cannot tell that a write did not happen; closing bw flushes the buffered text.
			fw = new FileWriter(fileName);
			bw =  new BufferedWriter(fw);
			bw.write(record);
		} catch (Exception e) {
			log.error("写文件错误：", e.getMessage());
		}finally{
            try {
				if(bw!=null){
	                bw.close();
					fw.close();
	            	bw = null;
					fw = null;
				}
			} catch (IOException e) {
				log.error("finally内写文件错误：", e.getMessage());
			}
		}
	}

	private String readFromFile(File file){
		FileReader fr = null;
		BufferedReader br = null;
		String miStr = null;
		try {
			fr =  new FileReader(file);
			br =new  BufferedReader(fr);
			// Only the first line is read; the result is null for an empty file or a read error.
			miStr = br.readLine();
		} catch (Exception e) {
			log.error("读文件错误：", e.getMessage());
		}finally{
            try {
				if(br!=null){
					br.close();
					fr.close();
				}
			} catch (IOException e) {
				log.error("读文件错误：", e.getMessage());
			}
		}
		return miStr;
	}

	private Integer updateExpireTime(String licenseCode){
		File file = new File(currentDir+EXPIRE_CHECK_NAME);
		if(!file.exists()){
			return 2;
		}
		String expireTime = this.readFromFile(file);
		try{
			expireTime = this.decode(expireTime);
		}catch(Exception e){
			log.error("解密错误： ", e.getMessage());
		}
		// Worked example: record "1000-86400" and current time 1600 give difftime 600 and
		// newExpire 85800, and the record becomes "1600-85800".
		String[] expireTimeSplits = expireTime.split("-");
		Long difftime = this.getRemainTime(expireTimeSplits[0]);  // 返回从上次比较到现在的时间差
		Long newExpire = null;
		// A negative difference means the clock went back since the last check, giving 3; zero
		// passes.
		if (difftime<=-1){ // 时间不可逆
			return 3;
		}
		newExpire = Long.parseLong(expireTimeSplits[1]) - difftime; // 剩余失效时间（秒）
		// Exactly 0 remaining still passes; only a negative amount returns 1.
		if (newExpire<=-1){ // 失效
			return 1;
		}
		String newExpireTime = null;
		try{
			newExpireTime = this.encode(SystemInfoUtil.getTime()+"-"+String.valueOf(newExpire));
		}catch(Exception e){
			log.error("updateExpireTime decode error:", e.getMessage());
		}
		// The record is rewritten before the server check, so each check measures from the
		// previous one and the server is consulted only when one single gap between checks reaches
		// 43200.
		this.writeToFile(newExpireTime, this.currentDir+EXPIRE_CHECK_NAME);
		if(difftime>=60*60*12){ //12小时以上才校验是否失效
			Integer isInvalid = this.checkIsInvalid(licenseCode);
			// null (a blank response) maps to 2, 1 maps to 4, and any other number lets the check
			// pass.
			if(isInvalid==null){
				return 2;
			}
			if(isInvalid==1){
				return 4;
			}
		}
		return 0;
	}

	private Integer checkIsInvalid(String licenseCode){
		HttpClient httpclient = new HttpClient();
		PostMethod method = new PostMethod(Constants.ADMIN_SERVER_URL+"/admin/update/license");
		method.addParameter("license_code", licenseCode);
		String respStr = null;
        try {
            httpclient.executeMethod(method);  //最后通过一个HttpClient的对象的executeMethod（）方法来执行。
            int code = method.getStatusCode();
            // A non-200 status, like the HTTP and IO failures below, returns 0, which the caller
            // treats as still valid.
            if(code!=HttpStatus.SC_OK){ // 请求不到服务器时视为未失效
            	return 0;
            }
            respStr = method.getResponseBodyAsString();
        } catch (HttpException e){  
        	log.error("http request error：", e.getMessage());
        	return 0;
        } catch (IOException e) {
        	log.error("http request io error： ", e.getMessage());
        	return 0;
        } finally {  
        	method.releaseConnection();
        }
        if(StringUtil.isBlank(respStr)){
        	return null;
        }
        // The body is parsed as a plain integer; a non-numeric body throws NumberFormatException
        // out to licenseCheck.
        return Integer.valueOf(respStr);
	}

	private Long getRemainTime(String expire){
		// Gives the time elapsed since the given earlier time, with both values parsed from
		// decimal strings.
		Long remainTime = Long.parseLong(SystemInfoUtil.getTime()) - Long.parseLong(expire);
		return remainTime;
	}

	/**
	 * Writes each char as its decimal code, e.g. "1-5" becomes "494553" (49, 45, 53).
	 */
	public String encode(String ming){
		char[] mings = ming.toCharArray();
		StringBuffer sb = new StringBuffer();
		for(char c:mings){
			sb.append(Integer.toString(c));
		}
		return sb.toString();
	}
	
	/**
	 * Reverses encode when EncodeUtil.splitString(mi, 2) returns the codes encode wrote, e.g.
	 * "49", "45", "53" back to "1-5".
	 */
	public String decode(String mi){
		String[] mis = EncodeUtil.splitString(mi,2);
		StringBuffer sb = new StringBuffer();
		for(String m:mis){
			int ivalue = Integer.parseInt(m);
			sb.append((char)ivalue);
		}
		return sb.toString();
	}
	
	/**
	 * Diagnostic entry point that prints the local code and the decoded license from a fixed
	 * deployment path.
	 */
	public static void main(String[] args){
		System.out.println(""+SystemInfoUtil.getLicenseCode());
		String dir = "/alidata/server/apache-tomcat-7.0.57/webapps/mojing-server-6/WEB-INF/classes/"+LICENSE_NAME;
		File file = new File(dir);
		if(!file.exists()){
			System.out.println("mj_license file does not exist in file system");
		}
		//本机生成的授权码
		String compareCode = SystemInfoUtil.getLicenseCode();
		System.out.println(compareCode);
		//读文件得到授权码
		String licenseCodeMi = readFromFile2(file);
		try{
			String licenseCode = EncodeUtil.decode(licenseCodeMi);  //得到明文
			System.out.println(licenseCode);
		}catch(Exception e){
			log.error("解密错误： ", e.getMessage());
		}
	}
	
	/**
	 * Static copy of readFromFile, needed because main has no instance.
	 */
	private static String readFromFile2(File file){
		FileReader fr = null;
		BufferedReader br = null;
		String miStr = null;
		try {
			fr =  new FileReader(file);
			br =new  BufferedReader(fr);
			miStr = br.readLine();
		} catch (Exception e) {
			log.error("读文件错误：", e.getMessage());
		}finally{
            try {
				if(br!=null){
					br.close();
					fr.close();
				}
			} catch (IOException e) {
				log.error("读文件错误：", e.getMessage());
			}
		}
		return miStr;
	}
}
