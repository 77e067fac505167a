package com.zaltatro.fm.prefs;

/**
 * 流量模式（MessagePrefs 中 flow_stream 的取值）
 */
public class FlowStreamType {

	/** 低音质：/24.m3u8 */
	public static final String LOW = "low_stream";

	/** 高音质：/48.m3u8 */
	public static final String HIGH = "high_stream";

	/** 自动：wifi 下高音质，否则低音质（MessagePrefs 的默认值） */
	public static final String AUTO = "auto_stream";
}
