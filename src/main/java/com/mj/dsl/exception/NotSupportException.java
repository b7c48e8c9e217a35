/*
 * Checked exception for an unsupported operation; getMessage wraps the stored text in a fixed
 * Chinese prefix and suffix.
 */
package com.mj.dsl.exception;

public class NotSupportException extends Exception {

	private static final long serialVersionUID = 886171691864551909L;
	public String message;

	public NotSupportException(String message) {
		this.message = message;
	}
	
	@Override
	public String getMessage() {
		return "暂不支持" + this.message + "操作";
	}
}
