/*
 * Sends type, state, buffer and para, in that order, as query parameters to the STATS_REALTIME
 * address via StatsSender. One lazily created instance is shared; it holds no state, so report can
 * be called from any thread.
 */
package com.zaltatro.fm.stats;

import android.content.Context;

import com.zaltatro.fm.app.FMChannelKeys;

import java.util.LinkedHashMap;

/**
 * 实时统计上报（listen.fm.stats.realtime）
 */
public class RealTimeReporter {

	private static RealTimeReporter instance;

	private RealTimeReporter() {
	}

	public static synchronized RealTimeReporter getInstance(Context context) {
		if (instance == null) {
			instance = new RealTimeReporter();
		}
		return instance;
	}

	public void report(int type, int state, int buffer, int para) {
		LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("type", type);
		values.put("state", state);
		values.put("buffer", buffer);
		values.put("para", para);
		StatsSender.send(FMChannelKeys.STATS_REALTIME, values);
	}
}
