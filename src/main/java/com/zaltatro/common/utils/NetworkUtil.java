/*
 * Reports connectivity from the active network as a connected flag and a coarse type string. Both
 * methods use activeNetwork. It returns null for a null context or a missing service, and in that
 * case both methods report no network.
 */
package com.zaltatro.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkUtil {

	public static boolean isNetworkAvailable(Context context) {
		android.net.NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * "wifi"、"mobile"，没有可用网络时为 "none"
	 */
	public static String getNetworkType(Context context) {
		android.net.NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// Any connected network that is not Wi-Fi, such as Ethernet, is reported as "mobile".
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	private static android.net.NetworkInfo activeNetwork(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when no network is active, which the callers treat as
		// offline.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
