/*
 * Turns a map of values into a GET query on a configured address and fires it on a new thread for
 * each call, logging and dropping any failure.
 */
package com.zaltatro.fm.stats;

import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.network.NetworkClient;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.fm.common.BytesResponseHandler;
import com.zaltatro.fm.common.GetRequest;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 统计上报：对配置的统计地址发 GET，参数放在查询串里，在后台线程执行
 */
public class StatsSender {

	public static void send(final ConfigKey key, final LinkedHashMap<String, Object> values) {
		new Thread("fm-stats") {
			@Override
			public void run() {
				try {
					// The response body is never examined; the request only delivers the values.
					NetworkClient.getInstance().request(new GetRequest(buildUrl(key, values)), new BytesResponseHandler("stats"));
				} catch (Exception e) {
					LogUtil.log("stats", "report failed: " + e);
				}
			}
		}.start();
	}

	static String buildUrl(ConfigKey key, LinkedHashMap<String, Object> values) throws Exception {
		StringBuilder sb = new StringBuilder(ConfigManager.getInstance().getConfig(key));
		// The first pair gets ? and later ones get &, so the base address plus {stype=1,
		// collect=0} gives base?stype=1&collect=0. Keys and values are UTF-8 URL-encoded, so a
		// space becomes +. An empty map returns the bare address.
		char sep = '?';
		for (Map.Entry<String, Object> value : values.entrySet()) {
			sb.append(sep).append(URLEncoder.encode(value.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(String.valueOf(value.getValue()), "UTF-8"));
			sep = '&';
		}
		return sb.toString();
	}
}
