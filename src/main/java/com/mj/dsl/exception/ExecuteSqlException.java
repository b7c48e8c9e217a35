/*
 * Checked exception for a failed SQL execution; getMessage puts a fixed Chinese prefix before the
 * stored text.
 */
package com.mj.dsl.exception;

public class ExecuteSqlException extends Exception {

	private static final long serialVersionUID = -2828526557375966584L;
	
	public String message;

	public ExecuteSqlException(String message) {
		this.message = message;
	}
	
	@Override
	public String getMessage() {
		return "执行SQL错误：" + this.message;
	}
}
