/*
 * Synchronous HTTP over HttpURLConnection, run on the calling thread. One lazily built instance
 * keeps the URL and status of each thread's latest request in a ThreadLocal.
 */
package com.zaltatro.common.network;

import com.zaltatro.common.network.handler.ResponseHandler;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.fm.common.BaseRequest;

import org.apache.http.Header;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步的 HTTP 客户端（HttpURLConnection）。请求在调用线程上执行，返回时处理器已收到结果。
 */
public class NetworkClient {

	/** 服务器返回了非 2xx 状态码 */
	public static final int NET_EXCEPTION_STATUS = 1;
	/** 读取响应内容失败 */
	public static final int NET_EXCEPTION_CONTENT = 2;

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	private static NetworkClient instance;

	/** 每个线程最近一次请求的网络信息 */
	private final ThreadLocal<NetworkInfo> lastInfo = new ThreadLocal<NetworkInfo>();

	private NetworkClient() {
	}

	public static synchronized NetworkClient getInstance() {
		if (instance == null) {
			instance = new NetworkClient();
		}
		return instance;
	}

	/**
	 * 当前线程最近一次请求的网络信息，尚未请求过时为 null
	 */
	public NetworkInfo getNetworkInfo() {
		return lastInfo.get();
	}

	/**
	 * 执行请求：2xx 时把响应内容交给 handler.setContext，否则调用 onHeaderException；
	 * 读内容失败时调用 onContentException 并抛出异常。连接失败直接抛出。
	 */
	public void request(BaseRequest request, ResponseHandler handler) throws Exception {
		String url = request.getUrl();
		// The info is stored before connecting, so if connecting throws, getNetworkInfo still
		// returns it with statusCode -1.
		NetworkInfo info = new NetworkInfo();
		info.url = url;
		lastInfo.set(info);

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			String method = request.getRequestType();
			// A null method falls back to GET.
			conn.setRequestMethod(method == null ? "GET" : method);

			int status = conn.getResponseCode();
			info.statusCode = status;
			byte[] body = null;
			try {
				// Below 400 the body comes from the input stream, otherwise from the error stream,
				// which is null when the server sent no body.
				InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
				body = in == null ? new byte[0] : FileUtil.readBytes(in);
			} catch (IOException e) {
				// body is still null here because the read failed before it was assigned.
				handler.onContentException(NET_EXCEPTION_CONTENT, url, status, body);
				throw e;
			}

			// Example: 404 reads the error body, then onHeaderException gets status 404 and an
			// empty header array; a 3xx reads the normal stream but still lands here, and its body
			// is dropped.
			if (status >= 200 && status < 300) {
				handler.setContext(body);
			} else {
				handler.onHeaderException(NET_EXCEPTION_STATUS, url, status, new Header[0]);
			}
		} finally {
			// Runs after success, a handler callback or any exception.
			conn.disconnect();
		}
	}

}
