/*
 * Writes debug-level logs under a default tag; String.valueOf turns a null message into the text
 * "null".
 */
package com.zaltatro.common.utils;

import android.util.Log;

public class LogUtil {

	private static final String DEFAULT_TAG = "fm";

	public static void log(String msg) {
		log(DEFAULT_TAG, msg);
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
