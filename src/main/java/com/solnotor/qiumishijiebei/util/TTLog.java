/*
 * Forwards to the android.util.Log method of the same level only when WorldcupPuzzle.isDebug() is
 * true, returning Log's result, or 0 when logging is off.
 */
package com.solnotor.qiumishijiebei.util;

import android.util.Log;

import com.solnotor.qiumishijiebei.WorldcupPuzzle;

public class TTLog {
	public static int v(String tag, String msg) {
		if (WorldcupPuzzle.isDebug()) {
			return Log.v(tag, msg);
		}
		return 0;
	}

	public static int d(String tag, String msg) {
		if (WorldcupPuzzle.isDebug()) {
			return Log.d(tag, msg);
		}
		return 0;
	}

	public static int i(String tag, String msg) {
		if (WorldcupPuzzle.isDebug()) {
			return Log.i(tag, msg);
		}
		return 0;
	}

	public static int w(String tag, String msg) {
		if (WorldcupPuzzle.isDebug()) {
			return Log.w(tag,msg);
		}
		return 0;
	}

	public static int e(String tag, String msg) {
		if (WorldcupPuzzle.isDebug()) {
			return Log.e(tag, msg);
		}
		return 0;
	}
}
