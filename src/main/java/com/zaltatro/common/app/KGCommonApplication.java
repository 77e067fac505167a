/*
 * Stores the application context in a static field during onCreate so non-UI code can reach it
 * without a Context parameter.
 */
package com.zaltatro.common.app;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口，向各模块提供全局 Context
 */
public class KGCommonApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Until this line runs, getContext returns null, so statics that read it at class load
		// must not be touched earlier.
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
