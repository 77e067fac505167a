/*
 * Sends one KPI record per report call through StatsSender to the STATS_KPI address, without
 * blocking the caller.
 */
package com.zaltatro.fm.statistics;

import android.content.Context;

import com.zaltatro.fm.app.FMChannelKeys;
import com.zaltatro.fm.stats.StatsSender;

import java.util.LinkedHashMap;

/**
 * KPI 统计上报（listen.fm.stats.kpi）
 */
public class KpiReporter {

	private static KpiReporter instance;

	private KpiReporter() {
	}

	/**
	 * Lazily creates the single reporter under the class lock; the instance holds no state.
	 */
	public static synchronized KpiReporter getInstance(Context context) {
		if (instance == null) {
			instance = new KpiReporter();
		}
		return instance;
	}

	/**
	 * @param stype       统计类型
	 * @param listenTimes 收听时长
	 * @param validTimes  有效收听时长
	 * @param playType    播放方式
	 * @param collect     是否收藏
	 */
	public void report(int stype, long listenTimes, long validTimes, int playType, int collect) {
		// Insertion order fixes the query order: stype, listen_times, valid_times, play_type,
		// collect.
		LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("stype", stype);
		values.put("listen_times", listenTimes);
		values.put("valid_times", validTimes);
		values.put("play_type", playType);
		values.put("collect", collect);
		StatsSender.send(FMChannelKeys.STATS_KPI, values);
	}
}
