/*
 * Sends each buffering measurement as url, buffer_time and event query parameters to the
 * STATS_PERFORMANCE address via StatsSender. A null url is sent as the text "null".
 */
package com.zaltatro.fm.stats;

import android.content.Context;

import com.zaltatro.fm.app.FMChannelKeys;

import java.util.LinkedHashMap;

/**
 * 播放性能（缓冲）统计上报（listen.fm.stats.performance）
 */
public class PerformanceReporter {

	public PerformanceReporter(Context context) {
	}

	/**
	 * @param url        播放地址
	 * @param bufferTime 缓冲耗时
	 * @param event      事件类型
	 */
	public void report(String url, float bufferTime, String event) {
		LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("url", url);
		values.put("buffer_time", bufferTime);
		values.put("event", event);
		StatsSender.send(FMChannelKeys.STATS_PERFORMANCE, values);
	}
}
