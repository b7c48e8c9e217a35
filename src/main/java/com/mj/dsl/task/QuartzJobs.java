/*
 * Quartz job that, on each trigger, finds the web root and hands the listing of its logs directory
 * to a FileTask on a thread pool. The root comes from the webRoot system property. If that is
 * blank, it is built from user.dir, with a trailing "bin" removed, plus webapps/mojing-server-5/.
 * work returns once the task is submitted; upload and cleanup run on the pool thread.
 */
package com.mj.dsl.task;

import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.StringUtil;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * 上传用户日志文件
 */
public class QuartzJobs extends QuartzJobBean {

	private static Logger log = LoggerFactory.getLogger(QuartzJobs.class);
	
	public void work() {
		
		// A new cached pool is created on every run.
		ExecutorService executor = Executors.newCachedThreadPool();
		String webRoot = System.getProperty("webRoot");
		log.info("upload log task webRoot1:" + webRoot);
			
		if (StringUtil.isBlank(webRoot)) {
			String userDir = System.getProperty("user.dir");
			String separator = System.getProperty("file.separator");
			log.info("upload log task userDir:" + userDir);
			// For example, "/opt/tomcat/bin" becomes "/opt/tomcat/" before the webapps path is
			// appended.
			if (userDir.endsWith("bin")) {
				userDir = userDir.substring(0, userDir.length() - 3);
			}
			StringBuffer sb = new StringBuffer();
			sb.append(userDir).append(separator)
				.append("webapps").append(separator).append("mojing-server-5").append(separator);
			webRoot = sb.toString();
		}
		
		log.info("upload log task webRoot:" + webRoot);

		// webRoot must end with a separator, because "logs" is appended directly; FileTask
		// receives "logs/" so that file names can be joined to it.
		File fileDir = new File(webRoot + "logs");
		String[] fileNames = fileDir.list();
		executor.submit(new FileTask(Constants.LOG_SERVER_URL, webRoot + "logs/", fileNames));
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		work();
	}

	/**
	 * Standalone diagnostic that prints the current time, user.dir and every system property as
	 * JSON.
	 */
	public static void main(String[] args) {
		System.out.println(System.currentTimeMillis());
		System.out.println("webRoot = " + System.getProperty("serverWebRoot"));
		System.out.println("" + System.getProperty("user.dir"));
		System.out.println("pros = " + JSONObject.toJSONString(System.getProperties()));
	}
	
}
