/*
 * Robolectric tests for push handling. Local reminder alarms, broadcasts carrying Baidu push
 * actions and direct calls to LocalPush should store the message JSON as the shared string "push"
 * in "info", raise notifications and log analytics events. The helpers read back that state: the
 * shadow NotificationManager's notifications, the stored push (an empty string when nothing was
 * stored) and the running-task list that decides whether the game counts as being in front. Every
 * broadcast is followed by draining the main looper, so each assertion sees the receiver's
 * finished work.
 */
package com.solnotor.qiumishijiebei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class PushTest extends GameCase {
    /**
     * The push service's action prefix; the tests append "MESSAGE", "RECEIVE",
     * "notification.CLICK" or an unknown suffix to it.
     */
    private static final String BAIDU = "com.baidu.android.pushservice.action.";

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String push() {
        return WorldcupPuzzle.loadSharedString("info", "push", "");
    }

    private void broadcast(Intent intent) {
        game.sendBroadcast(intent);
        // Robolectric delivers broadcasts through the main looper, so without this idle the
        // receiver would not have run when the assertions check its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void gameInFront(boolean front) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The top activity's package is what tells the game apart from another app: the game's own
        // package name stands for "in front", and "com.other" for "in the background".
        task.topActivity = new ComponentName(front ? game.getPackageName() : "com.other", "Main");
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
    }

    @Test
    public void reminderStoresThePushAndNotifies() throws Exception {
        AlarmManager am = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        // Only alarms due between 10 and 20 days from now are fired, with one day being 86400000
        // ms; of the reminder days 1, 7, 14, 29 and later, only day 14 falls in that window, so
        // exactly one notification is expected.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() < System.currentTimeMillis() + 20 * 86400000L
                    && alarm.getTriggerAtMs() > System.currentTimeMillis() + 10 * 86400000L) {
                // Sending the alarm's PendingIntent directly stands in for the AlarmManager firing
                // it at its time.
                alarm.operation.send();
            }
        }
        // The intent sent by the PendingIntent is only delivered once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        String expected = "{\"m\":\"二狗子说，大财主在发元宝，每人50个，快来领！\",\"c\":50}";
        assertEquals(expected, push());
        assertEquals(1, notifications().size());
        assertTrue(logs("MobclickAgent").contains("onEvent local_push_received " + expected));

        // Calling LocalPush directly with the action "local_9" must leave the stored push and the
        // single notification unchanged, so that action neither stores a push nor notifies.
        new LocalPush().onReceive(game, new Intent("local_9"));
        assertEquals(expected, push());
        assertEquals(1, notifications().size());
    }

    @Test
    public void remoteMessageGoesToTheGameOrIsStoredAndNotified() {
        gameInFront(true);
        // With the game in front, the plain JSON message is stored for the game, and the assertion
        // after it requires that no notification is raised.
        broadcast(new Intent(BAIDU + "MESSAGE").putExtra("message_string", "{\"m\":\"hi\"}"));
        assertEquals("{\"m\":\"hi\"}", push());
        assertTrue(notifications().isEmpty());

        gameInFront(false);
        String json = "{\"t\":\"球谜\",\"m\":\"来答题\"}";
        // In the background the message arrives Base64-encoded; the receiver has to decode it,
        // store the decoded JSON, and build a notification whose title comes from "t" and whose
        // ticker text comes from "m".
        broadcast(new Intent(BAIDU + "MESSAGE").putExtra("message_string", Base64.encodeToString(json.getBytes(), Base64.DEFAULT)));
        assertEquals(json, push());
        Notification n = notifications().get(0);
        assertEquals("球谜", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("来答题", n.tickerText.toString());
        assertTrue(logs("MobclickAgent").contains("onEvent push_received " + json));
    }

    @Test
    public void receiveKeepsTheUserIdAndClickOnlyLogs() {
        String content = "{\"response_params\":{\"user_id\":\"u42\"}}";
        // A "bind" reply carries its JSON as bytes in "content"; the user_id found under
        // response_params must end up both in the shared string "baiduUID" and in the static
        // PushMessageReceiver.BaiduID.
        broadcast(new Intent(BAIDU + "RECEIVE").putExtra("method", "bind").putExtra("content", content.getBytes()));
        assertEquals("u42", WorldcupPuzzle.loadSharedString("info", "baiduUID", ""));
        assertEquals("u42", PushMessageReceiver.BaiduID);

        // A notification click is only logged under the receiver's tag, and an unknown action is
        // ignored, so the push stays at its empty default and no notification appears.
        broadcast(new Intent(BAIDU + "notification.CLICK").putExtra("notification_title", "t"));
        broadcast(new Intent(BAIDU + "UNKNOWN").putExtra("message_string", "{\"m\":\"x\"}"));
        assertEquals("", push());
        assertTrue(notifications().isEmpty());
        assertTrue(logs(PushMessageReceiver.TAG).contains("onClick: title: t"));
    }
}
