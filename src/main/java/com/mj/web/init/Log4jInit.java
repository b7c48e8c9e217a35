/*
 * Runs at servlet startup. It records the web app's real root path as the "webRoot" system
 * property, runs the license check and publishes its integer result as the "license" system
 * property, then loads the Log4j properties file named by the "log4j" init parameter.
 */
package com.mj.web.init;

import com.mj.dsl.util.LicenseUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Log4jInit extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(Log4jInit.class);

	/**
	 * Initialize Log4j the logging package.
	 * 
	 * @param config
	 *            a <code>ServletConfig</code> value
	 * @exception ServletException
	 *                if an error occurs
	 */
	public void init(ServletConfig config) throws ServletException {

		String webRoot = config.getServletContext().getRealPath("/") + "/";
		System.setProperty("webRoot", webRoot);
		
		// The license check runs before logInit, so its log line goes out under whatever Log4j
		// setup was active beforehand. UserActionsAnalysisInterceptor reads the "license" property
		// on each logged request that has a session.
		licenseCheck();
		
		logInit(config,webRoot);

	}
	
	private void licenseCheck(){
		LicenseUtil license = new LicenseUtil();
		int flag = license.licenseCheck();
		System.setProperty("license",String.valueOf(flag));
		log.info("++++license status :"+flag);
	}

	private void logInit(ServletConfig config,String webRoot) {
		String file = config.getInitParameter("log4j");
		String filePath = webRoot+file;
		Properties props = new Properties();
		log.info("log4j init file path:"+filePath);
		try {
			// First load our own props file.
			FileInputStream fis = new FileInputStream(filePath);
			props.load(fis);
			fis.close();
			
			// Both appender file paths are taken relative to the web root; for example,
			// "logs/user.log" becomes webRoot + "logs/user.log" before the configuration is
			// applied.
			String userLog = webRoot+props.getProperty("log4j.appender.user.File");
			props.setProperty("log4j.appender.user.File", userLog);
			
			String allRLog = webRoot+props.getProperty("log4j.appender.allR.File");
			props.setProperty("log4j.appender.allR.File", allRLog);
			
			PropertyConfigurator.configure(props);
		} catch (IOException e) {
			log.error("++++Could not read configuration file [" + filePath + "].", e);
			log.error("++++Ignoring configuration file [" + filePath + "].", e);
		}		
	}


}
