/*
 * GET request for a fixed full URL, with no body and no module name; any parameters from
 * BaseRequest are kept separately.
 */
package com.zaltatro.fm.common;

import org.apache.http.HttpEntity;

/**
 * 对一个完整地址的 GET 请求
 */
public class GetRequest extends BaseRequest {

	private final String url;

	public GetRequest(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getRequestType() {
		return "GET";
	}

	public HttpEntity getPostRequestEntity() {
		return null;
	}

	public String getRequestModuleName() {
		return null;
	}
}
