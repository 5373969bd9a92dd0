/*
 * Handles broadcasts from a push service and turns push payloads into either in-app handling or a
 * status-bar notification. onReceive sorts by action: a message goes to processMessage, a
 * registration reply yields a user id kept in shared prefs and in BaiduID, and a notification
 * click is only logged. processMessage reads plain or Base64 JSON. It then hands the text to
 * WorldcupPuzzle when the app is in front, or saves it and calls addAppNotify, which LocalPush
 * also uses for its reminders.
 */
package com.solnotor.qiumishijiebei;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.Base64;

import com.solnotor.qiumishijiebei.util.TTLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends BroadcastReceiver {
    public final static String TAG = PushMessageReceiver.class.getSimpleName();
    /**
     * BaiduID is set from a registration reply in onReceive and lasts only while the process
     * lives.
     */
    public static String BaiduID = "";
    public static String PushMessage = "";

    /**
     * Reports whether the front task's top activity belongs to this package; getRunningTasks(1)
     * asks for just the front task. A SecurityException is logged and yields false, so the caller
     * treats the app as being in the background.
     */
    public boolean isAppActive(Context context) {
        boolean isActive = false;

        try {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);

            List<RunningTaskInfo> list = am.getRunningTasks(1);

            if (null != list) {
                RunningTaskInfo temp = list.get(0);

                if (null != temp) {
                    String strTopActivity = temp.topActivity
                            .getPackageName();

                    if (context.getPackageName().equals(strTopActivity))
                        isActive = true;
                }
            }
        } catch (SecurityException e) {
            TTLog.i(TAG, "isAppActive: error啦!");
            e.printStackTrace();
        }

        return isActive;
    }

    public static void addAppNotify(Context context, String strTitle,
            String strContent) {
        TTLog.i(TAG, "get time");
        Time time = new Time();
        time.setToNow();
        TTLog.i(TAG, "addAppNotify 1");
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 派发通知
        TTLog.i(TAG, "addAppNotify 2");
        int icon = R.drawable.icon;
        CharSequence tickerText = strContent;

        Notification notification = new Notification();
        notification.icon = icon;
        notification.tickerText = tickerText;
        // Sound is off from 23:00 to 07:59 and the default sound plays otherwise: hour 22 sounds,
        // while hours 23 and 7 are silent.
        notification.defaults = (time.hour < 8 || time.hour >= 23) ? 0
                : Notification.DEFAULT_SOUND;
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        // The notification clears itself when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        TTLog.i(TAG, "addAppNotify 3");

        // Tapping starts WorldcupPuzzle as a launcher main intent with extra push = 1; NEW_TASK is
        // needed to start an activity from a non-activity context such as a receiver.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("push", 1);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        TTLog.i(TAG, "addAppNotify 4");
        String sPackName = context.getPackageName();
        TTLog.i(TAG, "addAppNotify 5");
        intent.setComponent(new ComponentName(sPackName,
                "com.solnotor.qiumishijiebei.WorldcupPuzzle"));
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        notification.setLatestEventInfo(context, strTitle, strContent,
                contentIntent);
        TTLog.i(TAG, "addAppNotify 6");
        // The fixed id 2 means each new notification replaces the previous one instead of
        // stacking.
        nm.notify(2, notification);
        TTLog.i(TAG, "addAppNotify 7");
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (null == intent) {
            return;
        }
        if (null == intent.getAction()) {
            return;
        }
        // Every branch below reads extras, so a broadcast without a bundle is dropped.
        if (null == intent.getExtras())
            return;
        String extra;
        try {

            if (intent.getAction().equals(
                    "com.baidu.android.pushservice.action.MESSAGE")) {
                String message = intent.getExtras().getString(
                        "message_string");
                if (message != null)
                {
                    TTLog.i(TAG, "onMessage: msg: " + message);
                    processMessage(context, message);
                }
            }
            else if (intent.getAction().equals(
                    "com.baidu.android.pushservice.action.RECEIVE")) {
                // Registration reply: content holds JSON whose response_params.user_id is kept,
                // and any parse failure is swallowed, leaving the stored id unchanged.
                String method = intent
                        .getStringExtra("method");
                int result = intent.getIntExtra(
                        "error_msg", 0);
                byte[] content = intent
                        .getByteArrayExtra("content");
                String str = new String(content);
                TTLog.i(TAG, "onMessage: method: " + method);
                TTLog.i(TAG, "onMessage: result : " + result);
                TTLog.i(TAG, "onMessage: content : " + str);
                try {
                    JSONObject json = new JSONObject(str);

                    if (null != json) {
                        if (json.has("response_params")) {
                            JSONObject response_params = json
                                    .getJSONObject("response_params");
                            if (null != response_params) {
                                if (response_params.has("user_id")) {
                                    String userId = response_params
                                            .getString("user_id");
                                    // An empty user_id is ignored, so an earlier stored value is
                                    // not overwritten with nothing.
                                    if (null != userId
                                            && userId.length() > 0)
                                    {
                                        WorldcupPuzzle.saveSharedString(
                                                context, "info",
                                                "baiduUID", userId);
                                        BaiduID = userId;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            else if (intent.getAction().equals(
                    "com.baidu.android.pushservice.action.notification.CLICK")) {
                // Notification clicks are only logged; nothing is stored or launched here.
                String title = intent
                        .getStringExtra("notification_title");
                String content = intent
                        .getStringExtra("notification_content");
                extra = intent.getExtras().getString(
                        "extra_extra_custom_content");
                TTLog.i(TAG, "onClick: title: " + title);
                TTLog.i(TAG, "onClick: content : " + content);
                TTLog.i(TAG, "onClick: extra : " + extra);
            }
        } catch (Exception e) {
            // Any exception in the branches, including one thrown from processMessage, ends the
            // broadcast with a log line.
            TTLog.i(TAG, "onReceive: error啦!");
            e.printStackTrace();
            return;
        }
    }

    private void processMessage(Context context, String message)
    {
        if (null == message || null == context)
        {
            return;
        }
        JSONObject json = null;
        String title = context.getString(R.string.app_name);
        String content = "";

        // Plain JSON is tried first. If that fails, the text is Base64-decoded and parsed again,
        // and message becomes the decoded text only when that parse succeeds, so later steps see
        // readable JSON. Invalid Base64 makes Base64.decode throw, and that reaches the catch in
        // onReceive.
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            json = null;
        }
        if (null == json) {
            String sData = new String(Base64.decode(message, Base64.DEFAULT));
            try {
                json = new JSONObject(sData);
                if (null != json) {
                    message = sData;
                }
            } catch (JSONException e) {
                json = null;
            }

        }

        // Title falls back to the app name and content to empty: for example,
        // {"t":"News","m":"Hello"} gives title News and content Hello.
        if (null != json) {
            try {
                if (json.has("t"))
                {
                    title = json.getString("t");
                }
                if (json.has("m"))
                {
                    content = json.getString("m");
                }
            } catch (JSONException e) {
            }
        }
        // When the app is in front, it handles the whole message itself and no notification is
        // shown.
        if (isAppActive(context))
        {
            try {
                TTLog.i(TAG, "WorldcupPuzzle.onReceivePushMessage");
                WorldcupPuzzle.processPushMessage(message);
            } catch (Exception e) {
                TTLog.i(TAG, "WorldcupPuzzle.onReceivePushMessage: error啦!");
                e.printStackTrace();
            }
        } else {
            try {
                TTLog.i(TAG, "WorldcupPuzzle.saveSharedString");
                // Stored under the same "info"/"push" key LocalPush uses, replacing whatever was
                // there.
                WorldcupPuzzle.saveSharedString(context, "info", "push",
                        message);
                // A message without "m" is saved but shows no notification.
                if (null != content && content.length() > 0)
                {
                    addAppNotify(context, title, content);
                    TTLog.i(TAG, "addAppNotify end");
                }
            } catch (Exception e) {
                TTLog.i(TAG, "addAppNotify: error啦!");
                e.printStackTrace();
            }
        }

        // Logged in both cases, with the decoded text when Base64 was used.
        UsageLog.instance(context).sendMessage("push_received", message);
    }
}
