/*
 * Mutable record of one request's URL and HTTP status, filled in by NetworkClient.request.
 */
package com.zaltatro.common.network;

/**
 * 一次请求的网络信息
 */
public class NetworkInfo {

	public String url;
	/** HTTP 状态码，连接失败时为 -1 */
	public int statusCode = -1;
}
