/*
 * Holds one process-wide preferences store, in a file named after the package name plus "message",
 * for location, province, session, search-history, backup and KPI values. Getters fall back to
 * defaults when a key is absent: an empty string for most strings, "noprovince" for the province,
 * "auto_stream" for the flow stream, -1 for the backup version, 0.0 for coordinates, and true for
 * the new-user KPI flag. FmAllFragment reads the user province from here.
 */
package com.zaltatro.fm.prefs;

import android.content.Context;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.fm.framework.component.preference.BasePreferences;

public class MessagePrefs extends BasePreferences {
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly
	 * constructed instance.
	 */
	private static volatile MessagePrefs instance = null;

	private MessagePrefs(Context context, String fileName) {
		super(context, fileName);
	}

	public static MessagePrefs getInstance() {
		if (instance == null){
			synchronized (MessagePrefs.class) {
				// Checked again under the lock so that threads racing past the first check create
				// only one instance.
				if (instance == null) {
					Context context = KGCommonApplication.getContext();
					String fileName = context.getPackageName() + "message";
					instance = new MessagePrefs(context, fileName);
				}
			}
		}
		return instance;
	}

	public int getBackupVersion() {
		return getInt("backup_version", -1);
	}

	public void setBackupVersion(int version) {
		putInt("backup_version", version);
	}

	public void setLastPage(int page){
		putInt("last_page", page);
	}
	
	public boolean isCanGetUserProvince() {
		return getBoolean("get_user_province", false);
	}

	public void setCanGetUserProvince(boolean canGet) {
		putBoolean("get_user_province", canGet);
	}

	public void setUserProvince(String province){
		putString("user_province", province);
	}
	
	public String getUserProvince(){
		// An empty string means that no user province has been stored.
		return getString("user_province","");
	}
	
	
	public void setProvince(String province) {
		putString("province", province);
	}

	public void setLatitude(float latitude) {
		putFloat("latitude", latitude);
	}

	public void setLongitude(float longitude) {
		putFloat("longitude", longitude);
	}

	public float getLatitude() {
		return getFloat("latitude", 0.0F);
	}

	public void setLocationAddr(String addr) {
		putString("location_addr", addr);
	}

	public String getLocationAddr() {
		return getString("location_addr", "");
	}

	public float getLongitude() {
		return getFloat("longitude", 0.0F);
	}

	public String getProvince() {
		// Unlike user_province, this key defaults to "noprovince", not an empty string.
		return getString("province", "noprovince");
	}

	public void setCity(String city) {
		putString("city", city);
	}

	public String getCity() {
		return getString("city", "");
	}

	public String getSourceVersion() {
		return getString("source_version", "");
	}

	public void setSourceVersion(String tag) {
		putString("source_version", tag);
	}

	public String getSessionKey() {
		return getString("session_key", "");
	}

	public void setSessionKey(String key) {
		putString("session_key", key);
	}

	public String getSearchNearHistoryString() {
		return getString("search_near_history_string", "");
	}

	public void setSearchNearHistoryString(String searchHistory) {
		putString("search_near_history_string", searchHistory);
	}

	public String getSearchAllHistoryString() {
		return getString("search_all_history_string", "");
	}

	public void setSearchAllHistoryString(String searchHistory) {
		putString("search_all_history_string", searchHistory);
	}
	
	public void setFlowStream(String stream) {
		putString("flow_stream", stream);
	}
	
	public String getFlowStream() {
		return getString("flow_stream", "auto_stream");
	}
	
	public void setNewUserForKpi(boolean newUser) {
		putBoolean("is_new_user_for_kpi", newUser);
	}
	
	public boolean isNewUserForKpi() {
		// Defaults to true, so a user counts as new until setNewUserForKpi(false) is stored.
		return getBoolean("is_new_user_for_kpi", true);
	}
}
