/*
 * Pins the codes StringUtil returns when guessing a value's type and a login name's kind, and
 * checks that MessageUtil fills #n slots literally.
 */
package com.mj.dsl.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void exploreDataTypeTellsUnknownTextIntegerDecimalDate() {
		assertEquals(-1, StringUtil.exploreDataType(null));
		assertEquals(-1, StringUtil.exploreDataType(""));
		// The text "null" counts as unknown, like null and the empty string.
		assertEquals(-1, StringUtil.exploreDataType("null"));
		assertEquals(1, StringUtil.exploreDataType("北京"));
		assertEquals(1, StringUtil.exploreDataType("12ab"));
		assertEquals(2, StringUtil.exploreDataType("-42"));
		assertEquals(3, StringUtil.exploreDataType("3.14"));
		// A trailing percent sign still counts as a decimal.
		assertEquals(3, StringUtil.exploreDataType("12.5%"));
		assertEquals(4, StringUtil.exploreDataType("2017-03-05"));
		assertEquals(4, StringUtil.exploreDataType("2017/3/5 10:20:30"));
	}

	@Test
	public void checkUserNameTypeTellsEmailMobileInvalid() {
		assertEquals(0, StringUtil.checkUserNameType("li.ming@example.com"));
		assertEquals(1, StringUtil.checkUserNameType("13800138000"));
		assertEquals(2, StringUtil.checkUserNameType("li.ming"));
		// Ten digits is not a mobile number; eleven starting with 13 is.
		assertEquals(2, StringUtil.checkUserNameType("1380013800"));
	}

	@Test
	public void getMessageFillsSlotsWithPlainText() {
		// A $ in the filler is kept as text rather than read as a group reference.
		assertEquals("用户[li$ming@example.com]不可重置密码", MessageUtil.getMessage("用户[#1]不可重置密码", "li$ming@example.com"));
	}
}
