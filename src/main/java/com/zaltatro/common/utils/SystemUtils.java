/*
 * Supplies identity values: the stored city from MessagePrefs, and a user id that depends on the
 * login flag.
 */
package com.zaltatro.common.utils;

import android.content.Context;

import com.zaltatro.common.login.LoginChecker;
import com.zaltatro.common.settings.CommonSettings;
import com.zaltatro.fm.prefs.MessagePrefs;

import java.util.UUID;

public class SystemUtils {

	/** 定位得到的城市，未定位时为 "" */
	public static String getCityName(Context context) {
		return MessagePrefs.getInstance().getCity();
	}

	/**
	 * 登录用户的 id；未登录为 "0"。本机首次登录时生成并保存。
	 */
	public static String getUserId(Context context) {
		if (!LoginChecker.isLoggedIn()) {
			return "0";
		}
		String userId = CommonSettings.preferences().getString("user_id", null);
		if (userId == null) {
			// Masking off the sign bit keeps the random id non-negative. Once saved, the same id
			// is returned on later logged-in calls for as long as the preference holds it.
			userId = String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
			CommonSettings.preferences().edit().putString("user_id", userId).apply();
		}
		return userId;
	}
}
