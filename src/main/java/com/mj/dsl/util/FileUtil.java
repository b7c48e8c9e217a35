/*
 * Uploads a local file to a URL as a multipart POST using Commons HttpClient. Any answer other
 * than 200, and any I/O failure while sending, is logged and turned into -1.
 */
package com.mj.dsl.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {

	private static Logger log = LoggerFactory.getLogger(FileUtil.class);

	/**
	 * 以multipart方式上传文件（字段名file）
	 * @return http状态码，未成功时为-1
	 * @throws IOException 文件不存在
	 */
	public int upload(String url, String path) throws IOException {
		// This is outside the try: a missing file makes FilePart throw FileNotFoundException here,
		// which reaches the caller instead of becoming -1.
		Part[] parts = { new FilePart("file", new File(path)) };
		PostMethod method = new PostMethod(url);
		try {
			method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));
			HttpClient client = new HttpClient();
			int status = client.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				log.error("upload " + path + " failed, status " + status);
				return -1;
			}
			// Only 200 gets this far, so the method returns either 200 or -1.
			return status;
		} catch (IOException e) {
			log.error("upload " + path + " error: ", e);
			return -1;
		} finally {
			// Runs on every path, including the early -1 returns, so the connection is given back
			// each time.
			method.releaseConnection();
		}
	}
}
