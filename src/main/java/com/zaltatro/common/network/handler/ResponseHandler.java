/*
 * Receiver of one NetworkClient.request: at most one of setContext, onHeaderException or
 * onContentException is called, and none if connecting throws.
 */
package com.zaltatro.common.network.handler;

import com.zaltatro.common.network.HttpProtocol;

import org.apache.http.Header;

/**
 * NetworkClient 的响应接收者
 */
public interface ResponseHandler {

	/** 把收到的数据解析进 response（由调用者决定类型） */
	void getResponseData(Object response);

	/** 2xx 响应的内容 */
	void setContext(byte[] data);

	HttpProtocol.ResponseType getResponseType();

	/** 非 2xx 响应 */
	void onHeaderException(int netException, String url, int statusCode, Header[] headers);

	/** 读取响应内容失败 */
	void onContentException(int netException, String url, int statusCode, byte[] content);
}
