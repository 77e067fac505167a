/*
 * A lazily built singleton loads the asset properties file once, as UTF-8, and answers lookups by
 * key with trimmed values. KGCommonApplication must have run onCreate before the first
 * getInstance.
 */
package com.zaltatro.common.config;

import android.content.Context;

import com.zaltatro.common.app.KGCommonApplication;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 读取随应用发布的配置文件 assets/fm_config.properties（键 = 配置名，值 = URL）
 */
public class ConfigManager {

	private static final String CONFIG_ASSET = "fm_config.properties";

	private static ConfigManager instance;

	private final Properties config = new Properties();

	private ConfigManager(Context context) {
		try {
			InputStream in = context.getAssets().open(CONFIG_ASSET);
			try {
				config.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// On a load failure the stack trace is printed and the instance keeps whatever was
			// loaded, possibly nothing, so those lookups return null.
			e.printStackTrace();
		}
	}

	public static synchronized ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager(KGCommonApplication.getContext());
		}
		return instance;
	}

	/**
	 * 配置值，没有该项时为 null
	 */
	public String getConfig(ConfigKey key) {
		String value = config.getProperty(key.getKey());
		// A value written with trailing spaces in the file comes back without them.
		return value == null ? null : value.trim();
	}
}
