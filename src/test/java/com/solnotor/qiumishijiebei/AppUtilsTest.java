/*
 * Exercises AppUtils through the activity that GameCase starts. It covers shared-preference
 * records, per-player records that switch with the signed-in openid, weekly and daily counters
 * that reset when their stored week or day is stale, device and app facts, and static helpers for
 * hashing, files, hex, XOR, number formatting, parsing and the week key. Some stored keys are
 * written directly, to plant stale or bad values before the getters read them.
 */
package com.solnotor.qiumishijiebei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;

public class AppUtilsTest extends GameCase {
    /**
     * The singleton that WorldcupPuzzle.onCreate has already initialised for this test's activity.
     */
    private final AppUtils app = AppUtils.instance();

    @Test
    public void playerRecordsAreKeptPerSignedInOpenId() {
        app.saveSharedString("c", "k", "v");
        app.saveSharedInteger("c", "n", 5);
        assertEquals("v", app.loadSharedString("c", "k", "d"));
        assertEquals(5, app.loadSharedInteger("c", "n", 0));
        // Signing in as openid me switches the records to that player, so hasLoginInfo is false
        // until this player's week login is written.
        AuthManager.instance().saveLoginResult("t1", "me", "7776000");
        assertFalse(app.hasLoginInfo());
        app.logInForThisWeek();
        assertTrue(app.hasLoggedInForThisWeek());
        // A lower score does not replace the high score: 30 then 20 leaves 30, which is returned
        // as a string.
        app.setPlayerHighScore(30);
        app.setPlayerHighScore(20);
        assertEquals("30", app.getPlayerHighScore());
        app.incDAUCount();
        app.incDAUCount();
        app.incInviteRewardCount();
        app.incSendGiftCount("f1");
        app.incSendGiftCount("f1");
        app.incAskGiftCount("f2");
        app.setQuestionPackChoice("history");
        // The expected counts: two DAU increments give 2, one invite reward gives 1, two gifts
        // sent to f1 give 2, none sent to f2 gives 0, one ask to f2 gives 1, and none to f1 gives
        // 0.
        assertEquals(Arrays.asList(2, 1, 2, 0, 1, 0), Arrays.asList(app.getDAUCount(), app.getInviteRewardCount(),
                app.getSendGiftCount("f1"), app.getSendGiftCount("f2"), app.getAskGiftCount("f2"), app.getAskGiftCount("f1")));
        assertEquals("history", app.getQuestionPackChoice());

        // A different openid sees its own empty records: no week login, high score 0, DAU 0 and an
        // empty pack choice.
        AuthManager.instance().saveLoginResult("t2", "other", "7776000");
        assertFalse(app.hasLoggedInForThisWeek());
        assertEquals("0", app.getPlayerHighScore());
        assertEquals(0, app.getDAUCount());
        assertEquals("", app.getQuestionPackChoice());
    }

    @Test
    public void staleWeekAndDayKeysStartOver() {
        // A week-login key from a past week counts as login info, but not as a login for this
        // week.
        app.saveSharedString(AppUtils.APPCategory, "Login_For_This_Week_", "2014_6_9_");
        assertTrue(app.hasLoginInfo());
        assertFalse(app.hasLoggedInForThisWeek());
        // A DAU date one less than getTimeInDay() makes the stored count of 5 stale, so it reads 0
        // and the next increment starts again at 1.
        app.saveSharedString(AppUtils.APPCategory, "DAUDate_", String.valueOf(AppUtils.getTimeInDay() - 1));
        app.saveSharedString(AppUtils.APPCategory, "DAU_", "5");
        assertEquals(0, app.getDAUCount());
        app.incDAUCount();
        assertEquals(1, app.getDAUCount());
        // A non-numeric gift count carrying today's date reads as 0.
        app.saveSharedString(AppUtils.APPCategory, "SendGiftCount_f", "x");
        app.saveSharedString(AppUtils.APPCategory, "SendGiftDate_f", String.valueOf(AppUtils.getTimeInDay()));
        assertEquals(0, app.getSendGiftCount("f"));
        app.setPlayerHighScore(7);
        app.setPlayerHighScore(8);
        assertEquals("8", app.getPlayerHighScore());
        // The weekly high score is stored under this week's first-date key in APPCategory; after 7
        // and then 8, it holds 8.
        String key = AppUtils.getFirstDateOfThisWeek();
        assertEquals("8", app.loadSharedString(AppUtils.APPCategory, key, ""));
    }

    @Test
    public void deviceAndAppFacts() {
        // The processes are registered with b first; the expected string lists a.proc first, each
        // name quoted and followed by a comma, with the trailing comma included.
        ActivityManager.RunningAppProcessInfo b = new ActivityManager.RunningAppProcessInfo("b.proc", 2, null);
        ActivityManager.RunningAppProcessInfo a = new ActivityManager.RunningAppProcessInfo("a.proc", 1, null);
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(b, a));
        assertEquals("{\"a.proc\",\"b.proc\",}", app.getRunningProgresses());
        assertEquals("com.solnotor.qiumishijiebei", app.getPackageName());
        assertEquals("1.0.0.0", app.getAppVersionName());
        assertEquals(1, app.getAppVersionCode());
        assertEquals("0", app.getChannelString());
        assertEquals("WorldcupPuzzle", app.getAppDisplayName());
        assertEquals(game.getFilesDir().getPath(), app.getAppFilesPath());
        // The scale is the shorter screen side divided by 320, minus 0.1; for example, a screen
        // 480 wide in portrait gives 1.5 - 0.1 = 1.4.
        assertEquals(Math.min(app.getScreenWidth(), app.getScreenHeight()) / 320.0 - 0.1, app.getScale(), 1e-9);
        assertTrue(app.isDebug());
        assertTrue(app.isNetworkReachabel());
        assertFalse(app.isUsingWifi());
        // Free memory is digits with thousands commas, optionally followed by (low).
        assertTrue(AppUtils.getRestMemorySize(game).matches("[0-9,]+(\\(low\\))?"));
        assertEquals(Build.VERSION.SDK_INT, app.getAndroidSDKVersion());
    }

    @Test
    public void hashFileAndFormatHelpers() throws Exception {
        // The uppercase hex MD5 of abc; a file holding abc must hash to the same value, and a
        // missing file hashes to an empty string.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", AppUtils.getMd5("abc"));
        File dir = AppUtils.createPath(app.getAppFilesPath() + "/d");
        File f = new File(dir, "a.txt");
        FileOutputStream out = new FileOutputStream(f);
        out.write("abc".getBytes());
        out.close();
        assertEquals("900150983CD24FB0D6963F7D28E17F72", AppUtils.getFileMD5String(f));
        assertEquals("", AppUtils.getFileMD5String(new File(dir, "missing")));
        // moveFileTo leaves no source file behind, and deletePath then removes the directory's
        // content.
        AppUtils.moveFileTo(f.getPath(), dir + "/b.txt");
        assertTrue(new File(dir, "b.txt").exists() && !f.exists());
        AppUtils.deletePath(dir.getPath());
        assertFalse(new File(dir, "b.txt").exists());

        // Each byte becomes two uppercase hex digits, so 0xAB followed by 5 gives AB05.
        assertEquals("AB05", AppUtils.byteArrayToHexString(new byte[] {(byte) 0xAB, 5}));
        // XOR with the same key twice gives back the original text.
        assertEquals("hello", AppUtils.xorString(AppUtils.xorString("hello", "k3y"), "k3y"));
        assertEquals("1,234,567", AppUtils.formatNumber(",###", 1234567));
        assertEquals(42, AppUtils.string2Int("42"));
        // string2Int returns the given default for text that isn't a whole number, including the
        // empty string.
        assertEquals(7, AppUtils.string2Int("4x", 7));
        assertEquals(7, AppUtils.string2Int("", 7));
        // The week key is the Monday of the current week, written as year_month_day_ with no zero
        // padding.
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        assertEquals(monday.getYear() + "_" + monday.getMonthValue() + "_" + monday.getDayOfMonth() + "_",
                AppUtils.getFirstDateOfThisWeek());
    }
}
