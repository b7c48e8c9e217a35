/*
 * Generic JSON reply. A handler either fills a plain instance through the setters or uses one of
 * the two factories, which differ only in the errorLevel they set. A new instance has success
 * false, so a successful reply must call setSuccess(true) itself.
 */
package com.mj.dsl.util;

/**
 * 请求的json返回结果
 */
public class AjaxResult<T> {

	private boolean success;

	private T data;

	private String errorMsg;

	/**
	 * 3 警告，4 错误（Constants.ERROR_MESSAGE_LEVEL_*）
	 */
	private int errorLevel;

	/**
	 * license is a boxed Integer and stays null unless set, while mode and loginStatus are ints
	 * that default to 0.
	 */
	private Integer license;

	private int mode;

	private int loginStatus;

	public AjaxResult() {
	}

	/**
	 * Builds a failed result at the error level; T is inferred at the call site, so the result
	 * fits any handler's return type.
	 */
	public static <T> AjaxResult<T> newErrorResult(String errorMsg) {
		AjaxResult<T> result = new AjaxResult<T>();
		result.setSuccess(false);
		result.setErrorMsg(errorMsg);
		result.setErrorLevel(Constants.ERROR_MESSAGE_LEVEL_ERROR);
		return result;
	}

	public static <T> AjaxResult<T> newWarnResult(String errorMsg) {
		AjaxResult<T> result = new AjaxResult<T>();
		result.setSuccess(false);
		result.setErrorMsg(errorMsg);
		result.setErrorLevel(Constants.ERROR_MESSAGE_LEVEL_WARNING);
		return result;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public int getErrorLevel() {
		return errorLevel;
	}

	public void setErrorLevel(int errorLevel) {
		this.errorLevel = errorLevel;
	}

	public Integer getLicense() {
		return license;
	}

	public void setLicense(Integer license) {
		this.license = license;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(int loginStatus) {
		this.loginStatus = loginStatus;
	}
}
