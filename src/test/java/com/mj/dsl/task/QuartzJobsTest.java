/*
 * Runs the log upload job once on a temporary web root and checks which files it sends and
 * renames. Only the rolled log with a date suffix is sent and renamed; the live log and the one
 * already marked as sent are left alone.
 */
package com.mj.dsl.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** S3: the job uploads the rolled user logs under webRoot/logs to the admin server's /logger and renames them. */
public class QuartzJobsTest {

	@Rule
	public TemporaryFolder webRoot = new TemporaryFolder();

	@Test
	public void rolledUserLogsAreUploadedAndRenamed() throws Exception {
		File logs = webRoot.newFolder("logs");
		String name = "mojing-user.log-2099-01-01-" + UUID.randomUUID();
		byte[] content = ("GET:/\t127.0.0.1\t" + name + "\n").getBytes("UTF-8");
		Files.write(new File(logs, name).toPath(), content);
		Files.write(new File(logs, "mojing-user.log").toPath(), content);
		Files.write(new File(logs, name + "-sentxx").toPath(), content);

		// This is set before work() so that the job reads this root.
		System.setProperty("webRoot", webRoot.getRoot().getPath() + "/");
		new QuartzJobs().work();
		File renamed = new File(logs, name + "xx");
		// The rename may come after work() returns, so the test polls up to 100 times at 100 ms
		// intervals.
		for (int i = 0; i < 100 && !renamed.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(renamed.exists());
		assertFalse(new File(logs, name).exists());
		// The uploaded bytes are expected under stubs/data/logs with the same file name.
		assertArrayEquals(content, Files.readAllBytes(new File("stubs/data/logs", name).toPath()));
		assertTrue(new File(logs, "mojing-user.log").exists());
		assertTrue(new File(logs, name + "-sentxx").exists());
		assertFalse(new File("stubs/data/logs", name + "-sentxx").exists());
	}
}
