package com.zaltatro.common.login;

import android.content.Context;

import com.zaltatro.common.app.KGCommonApplication;

/**
 * 登录状态（登录服务的替身：登录提示确认后即为已登录，状态存于 SharedPreferences）
 */
public class LoginChecker {

	private static final String PREFS = "login_state";
	private static final String KEY_LOGGED_IN = "logged_in";

	public static boolean isLoggedIn() {
		return KGCommonApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getBoolean(KEY_LOGGED_IN, false);
	}

	public static void setLoggedIn(boolean loggedIn) {
		KGCommonApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_LOGGED_IN, loggedIn).apply();
	}
}
