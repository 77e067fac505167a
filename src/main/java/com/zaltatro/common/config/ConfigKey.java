/*
 * Immutable name of one config entry, used by ConfigManager.getConfig as the property key.
 */
package com.zaltatro.common.config;

/**
 * 一个配置项的名字（如 "listen.fm.channel.default"）
 */
public class ConfigKey {

	private final String key;

	public ConfigKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
