/*
 * Thin wrapper over one private SharedPreferences file named by the caller. The typed getters
 * return the given default when a key is missing. Each putter writes its single value in its own
 * edit.
 */
package com.zaltatro.fm.framework.component.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 对一个 SharedPreferences 文件的读写（文件名由子类给出，通常为包名 + 后缀）
 */
public class BasePreferences {

	private final SharedPreferences preferences;

	public BasePreferences(Context context, String fileName) {
		// MODE_PRIVATE limits access to the file to this app.
		preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		// apply updates the in-memory values at once and writes to disk asynchronously, so a
		// following get already sees the new value.
		preferences.edit().putInt(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void putString(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	public float getFloat(String key, float defValue) {
		return preferences.getFloat(key, defValue);
	}

	public void putFloat(String key, float value) {
		preferences.edit().putFloat(key, value).apply();
	}

	public void putLong(String key, long value) {
		preferences.edit().putLong(key, value).apply();
	}
}
