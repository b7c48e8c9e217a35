/*
 * Checked exception for data read and write failures, carrying only a message.
 */
package com.mj.dsl.exception;

/**
 * 数据读写异常
 */
public class DataException extends Exception {

	private static final long serialVersionUID = 3160394187637296412L;

	public DataException(String message) {
		super(message);
	}
}
