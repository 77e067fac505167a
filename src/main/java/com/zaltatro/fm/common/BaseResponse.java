/*
 * Holds a result with a success flag, which stays false until setSuccess(true) is called.
 */
package com.zaltatro.fm.common;

/**
 * 请求结果的载体，带成功标志
 */
public class BaseResponse {

	private boolean success;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
