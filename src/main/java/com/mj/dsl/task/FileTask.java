/*
 * Runnable that uploads user-log files from a directory and removes old uploaded ones. A file is
 * marked as uploaded by renaming it with an "xx" suffix; uploaded files from last month are
 * deleted.
 */
package com.mj.dsl.task;

import com.mj.dsl.util.FileUtil;
import com.mj.dsl.util.TimeUtil;

import java.io.File;
import java.io.IOException;

public class FileTask implements Runnable {

	private String serverUrl;

	private String logRoot;

	private String[] fileNames;

	public FileTask(String serverUrl, String logRoot, String[] fileNames) {
		this.serverUrl = serverUrl;
		this.logRoot = logRoot;
		this.fileNames = fileNames;
	}

	@Override
	public void run() {
		FileUtil fileUtil = new FileUtil();
		try {
			for (String fileName : this.fileNames) {
				// A file matches when it has the log prefix and is not yet suffixed. An upload
				// result of -1 leaves the name unchanged, so a later run tries again.
				if (fileName.startsWith("mojing-user.log-") && !fileName.endsWith("xx")) {
					String logFilePath = this.logRoot + fileName;
					int res = fileUtil.upload(this.serverUrl, logFilePath);
					if (res != -1) {
						File file = new File(logFilePath);
						File newFile = new File(logFilePath + "xx");
						file.renameTo(newFile);
					}
				} else if ((fileName.contains("-" + TimeUtil.lastMonth() + "-")) && (fileName.endsWith("xx"))) {
					File file = new File(this.logRoot + fileName);
					file.delete();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
