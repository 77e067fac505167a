/*
 * Keeps each host's last measured time in its own preferences file. save overwrites any earlier
 * value for that host.
 */
package com.zaltatro.fm.task;

import android.content.Context;

import com.zaltatro.fm.framework.component.preference.BasePreferences;

/**
 * 保存各播放主机最近一次测得的响应时间（包名 + "host_speed"，键为主机）
 */
public class HostSpeedRecorder extends BasePreferences {

	public HostSpeedRecorder(Context context) {
		super(context, context.getPackageName() + "host_speed");
	}

	public void save(String host, long time) {
		putLong(host, time);
	}
}
