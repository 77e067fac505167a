/*
 * Holds the backup last-play index (default 0) in a preferences file named after the package name
 * plus "play_data_pref", created lazily through a holder class.
 */
package com.zaltatro.fm.prefs;

import android.content.Context;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.fm.framework.component.preference.BasePreferences;

public class PlayDataPrefs extends BasePreferences {

	private PlayDataPrefs(Context context, String fileName) {
		super(context, fileName);
	}

	public static PlayDataPrefs getInstance() {
		return PlayDataHolder.instance;
	}

	public void setBackupLastPlayIndex(int index) {
		putInt("backup_last_play_index", index);
	}

	public int getBackupLastPlayIndex() {
		return getInt("backup_last_play_index", 0);
	}

	/**
	 * The JVM initializes this holder on the first getInstance call, which gives lazy, thread-safe
	 * creation without locking.
	 */
	private static class PlayDataHolder {
		private static final PlayDataPrefs instance = new PlayDataPrefs(KGCommonApplication.getContext(),
				KGCommonApplication.getContext().getPackageName() + "play_data_pref");
	}
}
