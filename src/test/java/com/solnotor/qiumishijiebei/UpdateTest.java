/*
 * Robolectric tests for the custom self-update flow. An offer is written as "custom_update" into
 * the "umeng_online_config" preferences, which the MobclickAgent stub returns as an online
 * parameter. UpdateUtil.CheckUpdate shows a dialog only for an open offer with a higher
 * versionCode and a non-empty apk_url, and otherwise falls back to UmengUpdateAgent.update, which
 * logs "update". Pressing the positive button downloads the APK from a local HTTP server and then
 * starts the installer intent, or shows a failure toast.
 */
package com.solnotor.qiumishijiebei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.solnotor.qiumishijiebei.util.UpdateUtil;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends GameCase {
    private void offer(String json) {
        // commit() writes the preference synchronously, so the next update check already reads the
        // new offer.
        game.getSharedPreferences("umeng_online_config", Context.MODE_PRIVATE).edit().putString("custom_update", json).commit();
    }

    /**
     * versionName is fixed at "2.0", and the dialog message is expected to begin with that version
     * line.
     */
    private static String update(int open, int versionCode, String apkUrl) {
        return "{\"open\":" + open + ",\"versionCode\":" + versionCode + ",\"versionName\":\"2.0\",\"apkSize\":\"1.68M\","
                + "\"update_content\":\"新题库\",\"apk_url\":\"" + apkUrl + "\"}";
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        String base = startServer();
        server.createContext("/app.apk", ex -> {
            // A declared length of 3 matches the three bytes "APK" written below, so the download
            // has a known size.
            ex.sendResponseHeaders(200, 3);
            OutputStream out = ex.getResponseBody();
            out.write("APK".getBytes());
            out.close();
        });
        offer(update(1, 2, base + "/app.apk"));
        // Setting up a fresh activity runs its startup code, and that startup code performs the
        // update check that shows the dialog asserted next.
        final WorldcupPuzzle started = Robolectric.buildActivity(WorldcupPuzzle.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("最新版本：2.0\n"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The download finishes off the test thread, so the test waits until an activity start has
        // been recorded.
        waitFor(() -> shadowOf(started).peekNextStartedActivity() != null);
        Intent install = shadowOf(started).getNextStartedActivity();
        // The APK is expected under the external storage directory, in a folder named after the
        // package, as "dtw.apk".
        File apk = new File(Environment.getExternalStorageDirectory(), "com.solnotor.qiumishijiebei/dtw.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + apk.getPath(), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("APK", new String(Files.readAllBytes(apk.toPath())));

        server.createContext("/chunked.apk", ex -> {
            // With com.sun.net.httpserver, a length of 0 means chunked transfer with no declared
            // size; the empty body sent this way is expected to end in the failure toast.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().close();
        });
        offer(update(1, 2, base + "/chunked.apk"));
        // The activity has already started, so this second check is triggered by calling
        // UpdateUtil directly.
        UpdateUtil.instance().CheckUpdate();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "更新版本失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void onlyAnOpenHigherVersionWithAnApkShowsTheDialogElseTheAgentIsAsked() {
        // No offer is stored at start, so the startup check has already fallen back to the Umeng
        // agent.
        assertTrue(logs("UmengUpdateAgent").contains("update"));
        // Port 1 is never contacted, because this offer is dismissed through the negative button.
        offer(update(1, 2, "http://127.0.0.1:1/app.apk"));
        UpdateUtil.instance().CheckUpdate();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Dismissing the dialog must also clear UpdateUtil.sIsShowing; otherwise later checks
        // would treat a dialog as still open.
        assertFalse(UpdateUtil.sIsShowing);

        // After the reset, the latest dialog stays null unless one of the checks below shows a new
        // one.
        ShadowAlertDialog.reset();
        // Each offer misses one condition for the dialog: open is 0, apk_url is empty, versionCode
        // 1 is not above the installed version (2 did show the dialog), or every field except open
        // is missing.
        for (String json : new String[] {update(0, 2, "u"), update(1, 2, ""), update(1, 1, "u"), "{\"open\":1}"}) {
            offer(json);
            UpdateUtil.instance().CheckUpdate();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // None of the four offers showed a dialog, and the agent's "update" line is counted across
        // this test's whole log.
        assertEquals(4, Collections.frequency(logs("UmengUpdateAgent"), "update"));
    }
}
