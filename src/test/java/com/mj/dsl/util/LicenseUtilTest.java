package com.mj.dsl.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseUtilTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void noLicenseFileAnswers5() throws Exception {
		LicenseUtil licenseUtil = new LicenseUtil();
		// the licence file is looked for in the classes root: point it at an empty directory
		Field currentDir = LicenseUtil.class.getDeclaredField("currentDir");
		currentDir.setAccessible(true);
		currentDir.set(licenseUtil, dir.getRoot().getPath() + File.separator);

		assertEquals(Integer.valueOf(5), licenseUtil.licenseCheck());
	}
}
