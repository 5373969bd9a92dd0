/*
 * String checks that treat null as empty, plus the position of a path's last slash.
 */
package com.solnotor.qiumishijiebei.util;

public class StringUtil {
	public static boolean isEmpty(String str) {
		// Null is tested first, so length() is never called on a null string.
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	// 最后一个 '/' 的位置，没有时为 -1
	public static int getPathLastIndex(String path) {
		return path.lastIndexOf('/');
	}
}
