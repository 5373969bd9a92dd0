/*
 * Schedules eight local reminders and shows each one when its alarm fires. doPushMessage sets one
 * RTC_WAKEUP alarm per reminder, keyed by its action string, for 20:00 on a fixed day offset.
 * onReceive maps the firing action back to the reminder's text and gold, stores a small JSON
 * payload under the shared "info"/"push" key, posts a notification through PushMessageReceiver and
 * logs usage. Calling doPushMessage again resets all eight alarms from the current time.
 */
package com.solnotor.qiumishijiebei;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solnotor.qiumishijiebei.util.TTLog;

import java.util.Calendar;

public class LocalPush extends BroadcastReceiver {

    /**
     * Each reminder is an id used as the intent action, a message, and a gold count written into
     * the payload's "c" field.
     */
    private static final String LOCAL_1_ID = "local_1";
    private static final String LOCAL_1_MSG = "体力恢复了，快来球谜世界杯！";
    private static final int LOCAL_1_GOLD = 0;

    private static final String LOCAL_2_ID = "local_2";
    private static final String LOCAL_2_MSG = "明月当空照，正好来猜谜！";
    private static final int LOCAL_2_GOLD = 0;

    private static final String LOCAL_3_ID = "local_3";
    private static final String LOCAL_3_MSG = "二狗子说，大财主在发元宝，每人50个，快来领！";
    private static final int LOCAL_3_GOLD = 50;

    private static final String LOCAL_4_ID = "local_4";
    private static final String LOCAL_4_MSG = "大财主又发50个元宝啦，快来领！";
    private static final int LOCAL_4_GOLD = 50;

    private static final String LOCAL_5_ID = "local_5";
    private static final String LOCAL_5_MSG = "大财主又发50个元宝啦，快来领！";
    private static final int LOCAL_5_GOLD = 50;

    private static final String LOCAL_6_ID = "local_6";
    private static final String LOCAL_6_MSG = "大财主又发50个元宝啦，快来领！";
    private static final int LOCAL_6_GOLD = 50;

    private static final String LOCAL_7_ID = "local_7";
    private static final String LOCAL_7_MSG = "大财主又发50个元宝啦，快来领！";
    private static final int LOCAL_7_GOLD = 50;

    private static final String LOCAL_8_ID = "local_8";
    private static final String LOCAL_8_MSG = "大财主又发50个元宝啦，快来领！";
    private static final int LOCAL_8_GOLD = 50;

    /**
     * Offsets are days from now: 1, 7, 14, then every 15 days up to 89.
     */
    public static void doPushMessage(Context context) {
        _doPushMsg(context, LOCAL_1_ID, LOCAL_1_MSG, LOCAL_1_GOLD, 1);
        _doPushMsg(context, LOCAL_2_ID, LOCAL_2_MSG, LOCAL_2_GOLD, 7);
        _doPushMsg(context, LOCAL_3_ID, LOCAL_3_MSG, LOCAL_3_GOLD, 14);
        _doPushMsg(context, LOCAL_4_ID, LOCAL_4_MSG, LOCAL_4_GOLD, 29);
        _doPushMsg(context, LOCAL_5_ID, LOCAL_5_MSG, LOCAL_5_GOLD, 44);
        _doPushMsg(context, LOCAL_6_ID, LOCAL_6_MSG, LOCAL_6_GOLD, 59);
        _doPushMsg(context, LOCAL_7_ID, LOCAL_7_MSG, LOCAL_7_GOLD, 74);
        _doPushMsg(context, LOCAL_8_ID, LOCAL_8_MSG, LOCAL_8_GOLD, 89);
    }

    private static void _doPushMsg(Context context, String strAction, String msg, int gold, int day) {
        Intent i = new Intent(context, LocalPush.class);
        i.setAction(strAction);
        // PendingIntents match on action and component, not on extras, so this one matches the
        // alarm set earlier for the same reminder, and cancelling it avoids a second copy.
        PendingIntent localPI = PendingIntent.getBroadcast(context, 0, i, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(localPI);

        Intent intent = new Intent(context, LocalPush.class);
        intent.setAction(strAction);
        intent.putExtra("com.solnotor.qiumishijiebei.LocalPush.msg", msg);
        intent.putExtra("com.solnotor.qiumishijiebei.LocalPush.gold", gold);
        // Request code 0 is shared by all reminders; only the distinct actions keep the eight
        // PendingIntents apart.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calculateTime(calendar, day);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        TTLog.i("LocalPush", "_doPushMsg: \""+strAction+"\", \""+msg+"\", "+gold+", "+day);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action makes the equals calls below throw, and the catch only logs it.
        if (context == null || intent == null)
            return;
        try {
            String msg = "";
            int gold = 0;
            // Text and gold come from the constants matched by action. An action that matches none
            // leaves msg empty, so the block below is skipped.
            if (intent.getAction().equals(LOCAL_1_ID)) {
                msg = LOCAL_1_MSG;
                gold = LOCAL_1_GOLD;
            } else if (intent.getAction().equals(LOCAL_2_ID)) {
                msg = LOCAL_2_MSG;
                gold = LOCAL_2_GOLD;
            } else if (intent.getAction().equals(LOCAL_3_ID)) {
                msg = LOCAL_3_MSG;
                gold = LOCAL_3_GOLD;
            } else if (intent.getAction().equals(LOCAL_4_ID)) {
                msg = LOCAL_4_MSG;
                gold = LOCAL_4_GOLD;
            } else if (intent.getAction().equals(LOCAL_5_ID)) {
                msg = LOCAL_5_MSG;
                gold = LOCAL_5_GOLD;
            } else if (intent.getAction().equals(LOCAL_6_ID)) {
                msg = LOCAL_6_MSG;
                gold = LOCAL_6_GOLD;
            } else if (intent.getAction().equals(LOCAL_7_ID)) {
                msg = LOCAL_7_MSG;
                gold = LOCAL_7_GOLD;
            } else if (intent.getAction().equals(LOCAL_8_ID)) {
                msg = LOCAL_8_MSG;
                gold = LOCAL_8_GOLD;
            }

            if (!msg.equals("")) {
                // Builds a payload such as {"m":"...","c":50} by hand; "m" is the same key
                // PushMessageReceiver.processMessage reads as the body of a remote push.
                String fullmsg = "{"
                        + "\"" + "m" + "\":" + "\"" + msg + "\""
                        + "," + "\"" + "c" + "\":" + gold
                        + "}";

                // This is the same shared key PushMessageReceiver writes a remote push to when the
                // app is in the background, so whichever arrives later overwrites the earlier one.
                WorldcupPuzzle.saveSharedString(context, "info", "push", fullmsg);
                PushMessageReceiver.addAppNotify(context, context.getString(R.string.app_name), msg);
                UsageLog.instance(context).sendMessage("local_push_received", fullmsg);
                TTLog.i("LocalPush", "onReceived: "+fullmsg);
            }
        }
        catch (Exception e) {
            TTLog.e("LocalPush", "onReceived Exception");
        }
    }

    /**
     * Moves the date forward by whole calendar days, rolling over months and years, then sets
     * 20:00:00; milliseconds keep their current value. Run at 09:15 with days 7, it gives 20:00:00
     * seven days later; run at 22:00 with days 1, the alarm is about 22 hours away.
     */
    private static void calculateTime(Calendar calendar, int days) {
        TTLog.i("LocalPush", String.format("before: %d-%d-%d %d:%d:%d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH)+1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)));
        calendar.add(Calendar.DATE, days);
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        TTLog.i("LocalPush", String.format("after:  %d-%d-%d %d:%d:%d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH)+1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)));
    }
}
