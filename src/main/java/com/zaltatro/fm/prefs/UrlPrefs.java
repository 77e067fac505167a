/*
 * Stores the server addresses used for playback: a main play URL, a backup play URL and a
 * space-separated DNS list, each with a string-resource default. Both play-URL getters append
 * "/channel3/" to the stored or default value. getInstance is synchronized, so concurrent first
 * calls create only one instance.
 */
package com.zaltatro.fm.prefs;

import android.content.Context;

import com.zaltatro.android.R;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.utils.ServerSwitch;
import com.zaltatro.fm.framework.component.preference.BasePreferences;

public class UrlPrefs extends BasePreferences {
	private static UrlPrefs instance;
	private final Context context;

	public UrlPrefs(Context context, String fileName) {
		super(context, fileName);
		this.context = context;
	}
	
	public synchronized static UrlPrefs getInstance() {
		if (instance == null) {
			Context context = KGCommonApplication.getContext();
			String fileName = context.getPackageName() + "url";
			instance = new UrlPrefs(context, fileName);
		}
		return instance;
	}

	public String getPlayUrl() {
		// Both branches return the stored play_url, or the fm_play_url resource when none is
		// stored, with "/channel3/" appended.
		if (ServerSwitch.isOn()) {
			return getString("play_url", this.context.getString(R.string.fm_play_url))
					+ "/channel3/";
		}
		return getString("play_url", this.context.getString(R.string.fm_play_url))
				+ "/channel3/";
	}

	public void setPlayUrl(String url) {
		putString("play_url", url);
	}

	public String getBackupPlayUrl() {
		return getString("backup_play_url",
				this.context.getString(R.string.fm_play_url2)) + "/channel3/";
	}

	public void setBackupPlayUrl(String url) {
		putString("backup_play_url", url);
	}
	
	public void setDnsList(String dnsList) {
		putString("dns_list", dnsList);
	}
	
	public String[] getDnsList() {
		// The list is split on single spaces, so "a b" gives two entries; when no list is stored,
		// the result is a single entry holding getPlayUrl(), "/channel3/" included.
		return getString("dns_list", getPlayUrl()).split(" ");
    }
}
