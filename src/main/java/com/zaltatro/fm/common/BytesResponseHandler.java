/*
 * Asks for the response as bytes and keeps whatever setContext hands it. Header failures are
 * logged under the tag given at construction. Content failures and getResponseData do nothing.
 */
package com.zaltatro.fm.common;

import com.zaltatro.common.network.HttpProtocol;
import com.zaltatro.common.utils.LogUtil;

import org.apache.http.Header;

/**
 * 收下 2xx 响应的内容（getData()，没有收到时为 null）；非 2xx 时以 tag 记一行日志
 */
public class BytesResponseHandler extends BaseResponseHandler<Object> {

	private final String tag;

	private byte[] data;

	public BytesResponseHandler(String tag) {
		this.tag = tag;
	}

	public void getResponseData(Object response) {
	}

	public void setContext(byte[] data) {
		// Stores the array reference as given; a later call replaces it.
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public HttpProtocol.ResponseType getResponseType() {
		return HttpProtocol.ResponseType.BYTES;
	}

	public void onHeaderException(int netException, String url, int statusCode, Header[] headers) {
		LogUtil.log(tag, "request failed: " + statusCode + " " + url);
	}

	public void onContentException(int netException, String url, int statusCode, byte[] content) {
	}
}
