// Stand-in for Umeng's analytics SDK, which is not rebuilt here: it logs what it is told, and
// answers online parameters from the app's "umeng_online_config" preferences, where the service's
// values would be kept (a try or a test puts them there).
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause");
    }

    public static void onError(Context context) {
        Log.i(TAG, "onError");
    }

    public static void updateOnlineConfig(Context context) {
        Log.i(TAG, "updateOnlineConfig");
    }

    public static void onEvent(Context context, String event, String value) {
        Log.i(TAG, "onEvent " + event + " " + value);
    }

    public static String getConfigParams(Context context, String key) {
        return context.getSharedPreferences("umeng_online_config", Context.MODE_PRIVATE).getString(key, "");
    }
}
