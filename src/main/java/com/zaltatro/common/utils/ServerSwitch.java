/*
 * Reads the boolean "server_switch" from the shared app preferences and returns false when it is
 * unset.
 */
package com.zaltatro.common.utils;

import com.zaltatro.common.settings.CommonSettings;

/**
 * 服务器切换开关（应用设置 "server_switch"，默认关）
 */
public class ServerSwitch {

	public static boolean isOn() {
		return CommonSettings.preferences().getBoolean("server_switch", false);
	}
}
