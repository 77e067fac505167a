/*
 * Null-safe emptiness check; a string of only whitespace is not treated as empty.
 */
package com.zaltatro.common.utils;

public class StringUtil {

	/** null 或长度为 0 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
