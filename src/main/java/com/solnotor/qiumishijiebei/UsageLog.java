/*
 * A process-wide singleton that writes each usage event to the log under the UsageLog tag and
 * reports it to MobclickAgent with the stored context. The context is set once, by the first
 * instance(Context) call that passes a non-null context.
 */
package com.solnotor.qiumishijiebei;

import android.content.Context;

import com.solnotor.qiumishijiebei.util.TTLog;
import com.umeng.analytics.MobclickAgent;

/**
 * The app's usage-event log: each event goes to the log and to the analytics service.
 */
public class UsageLog {
	private static final UsageLog s_usageLog = new UsageLog();
	private Context mContext = null;

	private UsageLog() {
	}

	public static UsageLog instance() {
		return s_usageLog;
	}

	// 接收器可能先于游戏运行，第一次给出的 context 被保留
	public static UsageLog instance(Context context) {
		if (s_usageLog.mContext == null && context != null) {
			// The application context is stored rather than the caller's, so keeping it in a
			// static holds no activity alive.
			s_usageLog.mContext = context.getApplicationContext();
		}
		return s_usageLog;
	}

	public void sendMessage(String event) {
		sendMessage(event, "");
	}

	public void sendMessage(String event, String value) {
		TTLog.i("UsageLog", event + ": " + value);
		MobclickAgent.onEvent(mContext, event, value);
	}
}
