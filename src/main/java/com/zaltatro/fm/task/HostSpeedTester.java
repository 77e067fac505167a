/*
 * Times one GET per call, from just before the connection opens until the response status arrives.
 */
package com.zaltatro.fm.task;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 测量一个播放主机的响应时间
 */
public class HostSpeedTester {

	private static final int TIMEOUT = 5000;
	/** 远大于任何读数，又留有余地，排序时同值加一不会溢出 */
	private static final long UNREACHABLE = Integer.MAX_VALUE;

	public HostSpeedTester(Context context) {
	}

	/**
	 * 向主机发一个 GET，直到收到响应头的耗时（毫秒）；连不上时为 UNREACHABLE，排在所有连得上的主机之后
	 */
	public long measure(String host) {
		HttpURLConnection conn = null;
		long start = System.currentTimeMillis();
		try {
			conn = (HttpURLConnection) new URL(host).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Connect and read each have their own 5000 ms limit, so a slow host can take longer
			// than 5 seconds overall. Any exception, including a malformed host string, returns
			// UNREACHABLE.
			conn.getResponseCode();
			return System.currentTimeMillis() - start;
		} catch (Exception e) {
			return UNREACHABLE;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
