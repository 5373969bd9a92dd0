// Stand-in for Umeng's update SDK, which is not rebuilt here. There is no update service: update
// answers the listener "no update" (status 1; 0 would be "has update"), and nothing is downloaded.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
    private static final String TAG = "UmengUpdateAgent";
    private static UmengUpdateListener sUpdateListener;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        Log.i(TAG, "setUpdateOnlyWifi " + onlyWifi);
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        Log.i(TAG, "setUpdateAutoPopup " + autoPopup);
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sUpdateListener = listener;
    }

    public static void setDownloadListener(UmengDownloadListener listener) {
    }

    public static void update(Context context) {
        Log.i(TAG, "update");
        if (sUpdateListener != null) {
            sUpdateListener.onUpdateReturned(1, null);
        }
    }

    public static void showUpdateDialog(Context context, UpdateResponse response) {
        // Only logs, whereas Umeng's real agent shows its update dialog for the response.
        Log.i(TAG, "showUpdateDialog");
    }
}
