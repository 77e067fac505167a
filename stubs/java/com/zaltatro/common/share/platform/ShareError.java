// Stand-in for the share SDKs' error object.
package com.zaltatro.common.share.platform;

public class ShareError {

	private final String message;

	public ShareError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
