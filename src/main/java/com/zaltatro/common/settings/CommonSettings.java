/*
 * Reads app-wide settings from a private SharedPreferences file fetched through the application
 * context on every call.
 */
package com.zaltatro.common.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltatro.common.app.KGCommonApplication;

/**
 * 应用级设置（保存在 SharedPreferences 中）
 */
public class CommonSettings {

	static final String FILE_SUFFIX = "common_settings";

	/** 是否允许联网（在线模式），默认允许 */
	public static boolean isOnlineMode() {
		return preferences().getBoolean("online_mode", true);
	}

	public static SharedPreferences preferences() {
		Context context = KGCommonApplication.getContext();
		// The suffix is appended without a separator: package "a.b" gives file
		// "a.bcommon_settings".
		return context.getSharedPreferences(context.getPackageName() + FILE_SUFFIX, Context.MODE_PRIVATE);
	}
}
