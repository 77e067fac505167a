// Stand-in for the sign-in service, which cannot be had here: not logged in at first; the login
// prompt (AppUtils.showLoginPrompt) logs in; the state is kept in SharedPreferences.
package com.zaltatro.common.login;

import android.content.Context;

import com.zaltatro.common.app.KGCommonApplication;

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
