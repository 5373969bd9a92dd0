/*
 * Robolectric startup test for the game activity: AppUtils must be initialised with the display's
 * pixel size, eight reminder alarms must be scheduled for 20:00 local time on fixed day offsets,
 * and the analytics onResume call must be logged.
 */
package com.solnotor.qiumishijiebei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.util.DisplayMetrics;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class WorldcupPuzzleTest extends GameCase {
    @Test
    public void startReadiesAppUtilsAndSchedulesTheEightReminders() {
        DisplayMetrics dm = game.getResources().getDisplayMetrics();
        assertTrue(AppUtils.instance().hasInitiated());
        assertEquals(dm.widthPixels, AppUtils.instance().getScreenWidth());
        assertEquals(dm.heightPixels, AppUtils.instance().getScreenHeight());

        AlarmManager am = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        // A TreeSet sorts the day offsets so the comparison does not depend on alarm order; alarms
        // falling on the same day would collapse into one entry and fail the eight-day list.
        TreeSet<Long> days = new TreeSet<Long>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochMilli(alarm.getTriggerAtMs()), ZoneId.systemDefault());
            // withNano(0) drops sub-second noise, and LocalTime prints 20:00:00 as "20:00" because
            // its seconds are zero.
            assertEquals("20:00", at.toLocalTime().withNano(0).toString());
            // Days are counted from today's date to the trigger's date, so an alarm tomorrow at
            // 20:00 gives 1.
            days.add(ChronoUnit.DAYS.between(LocalDate.now(), at.toLocalDate()));
        }
        // The expected offsets are 1, 7, 14, then every 15 days up to 89.
        assertEquals(Arrays.asList(1L, 7L, 14L, 29L, 44L, 59L, 74L, 89L), Arrays.asList(days.toArray()));
        assertTrue(logs("MobclickAgent").contains("onResume"));
    }
}
