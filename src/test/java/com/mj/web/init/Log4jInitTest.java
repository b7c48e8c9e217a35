package com.mj.web.init;

import static org.junit.Assert.assertEquals;

import com.mj.web.incpt.UserActionsAnalysisInterceptor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** S1: the first servlet sets webRoot and the licence status and applies web.xml's log4j settings. */
public class Log4jInitTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restoreLogging() {
		LogManager.resetConfiguration();
		System.clearProperty("webRoot");
	}

	@Test
	public void startSetsWebRootLicenceAndLogFiles() throws Exception {
		File root = tmp.newFolder("webapp");
		new File(root, "WEB-INF").mkdir();
		Files.copy(Paths.get("src/main/webapp/WEB-INF/log4j.properties"), new File(root, "WEB-INF/log4j.properties").toPath());
		MockServletConfig config = new MockServletConfig(new MockServletContext("file:" + root.getPath(), new FileSystemResourceLoader()));
		config.addInitParameter("log4j", "WEB-INF/log4j.properties");

		new Log4jInit().init(config);

		assertEquals(root.getCanonicalFile(), new File(System.getProperty("webRoot")).getCanonicalFile());
		assertEquals("5", System.getProperty("license"));
		FileAppender user = (FileAppender) Logger.getLogger(UserActionsAnalysisInterceptor.class).getAppender("user");
		assertEquals(new File(root, "logs/mojing-user.log").getCanonicalFile(), new File(user.getFile()).getCanonicalFile());
	}
}
