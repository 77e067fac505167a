/*
 * Process-wide key-value store behind an eagerly created singleton; a put replaces any earlier
 * value for the same key.
 */
package com.zaltatro.common.module.fm;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局内存键值表
 */
public class BaseApplication {

	private static final BaseApplication INSTANCE = new BaseApplication();

	/**
	 * ConcurrentHashMap allows concurrent access but throws NullPointerException for a null key or
	 * value.
	 */
	private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

	public static BaseApplication getInstance() {
		return INSTANCE;
	}

	public void putValue(String key, Object value) {
		values.put(key, value);
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public Object getValue(String key) {
		return values.get(key);
	}
}
