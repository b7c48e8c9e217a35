/*
 * Small SQL helpers: they quote a value as a string literal and raise IllegalStateException for
 * internal errors and failed assertions.
 */
package com.mj.dsl.util;

public class SqlUtil {

	/**
	 * 转为sql字符串常量，单引号双写，如 it's 转为 'it''s'
	 */
	public static String singleQuoteString(String val) {
		return "'" + val.replace("'", "''") + "'";
	}

	/**
	 * 内部错误
	 */
	public static RuntimeException newInternal(String message) {
		return new IllegalStateException("Internal error: " + message);
	}

	public static void assertTrue(boolean b) {
		if (!b) {
			throw newInternal("assert failed");
		}
	}
}
