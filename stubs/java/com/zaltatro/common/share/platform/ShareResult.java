// Stand-in for the share SDKs' result object: code 1 = shared, 2 = failed (with a message).
package com.zaltatro.common.share.platform;

public class ShareResult {

	private final int code;
	private final String message;

	public ShareResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
