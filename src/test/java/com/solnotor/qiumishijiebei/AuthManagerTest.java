/*
 * Drives the AuthManager singleton through QQ login, session restore and logout, background
 * relogin, shares and picture upload. Each request is answered by feeding a result into the game
 * activity's onActivityResult, the way the QQ app's return would arrive, and the shared listener
 * records each outcome in answers. Stored session values are read back from the auth category, and
 * SDK and analytics calls are checked through their log tags.
 */
package com.solnotor.qiumishijiebei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AuthManagerTest extends GameCase {
    private final AuthManager auth = AuthManager.instance();
    /**
     * Each listener callback is added here in order, as done, error or cancel text.
     */
    private final List<String> answers = new ArrayList<String>();
    private final IUiListener listener = new IUiListener() {
        public void onComplete(JSONObject response) {
            answers.add("done " + response);
        }

        public void onError(UiError error) {
            answers.add("error " + error.errorDetail);
        }

        public void onCancel() {
            answers.add("cancel");
        }
    };

    /** The QQ app's answer, as it reaches the game's activity. */
    private void qqAnswers(int resultCode, String response) {
        // The answer goes through the activity's onActivityResult just as a real one would, with
        // the JSON text in the response extra.
        game.onActivityResult(11101, resultCode, new Intent().putExtra("response", response));
    }

    @After
    public void cancelWhatWaits() {
        // The singleton lives across tests, so a cancel is sent to keep a request still waiting
        // from carrying into the next test.
        auth.onActivityResult(0, Activity.RESULT_CANCELED, null);
    }

    private static String stored(String key) {
        return WorldcupPuzzle.loadSharedString("auth", key, "");
    }

    @Test
    public void qqSessionLogsInRestoresAndLogsOut() throws Exception {
        auth.changeUser(game, listener);
        // A login answer without a token reaches the listener but does not make the session ready.
        qqAnswers(Activity.RESULT_OK, "{\"openid\":\"o1\"}");
        assertEquals("done {\"openid\":\"o1\"}", answers.get(0));
        assertFalse(auth.ready());

        // Saving a token and openid and then loading them back is what makes the session ready.
        auth.saveLoginResult("t1", "o1", "7776000");
        assertEquals("t1", auth.getToken());
        assertEquals("o1", auth.getOpenId());
        assertTrue(auth.loadLoginResult());
        assertTrue(auth.ready());
        // With a session in place, a full answer replaces the stored token, openid and expiry.
        qqAnswers(Activity.RESULT_OK, "{\"openid\":\"o2\",\"access_token\":\"t2\",\"expires_in\":\"600\"}");
        assertEquals("t2", auth.getToken());
        assertEquals("o2", stored("qqOpenid"));
        assertEquals("600", stored("expire"));

        // trackUserLogin marks only the given openid as having logged in before.
        auth.trackUserLogin("o2");
        assertTrue(auth.isUserLoginBefore("o2"));
        assertFalse(auth.isUserLoginBefore("o1"));
        // Logout clears the session: ready turns false and the token and openid read as empty.
        auth.logout();
        assertFalse(auth.ready());
        assertEquals("", auth.getToken());
        assertEquals("", auth.getOpenId());
    }

    @Test
    public void backgroundReloginKeepsTheSessionOnAnIncompleteAnswer() throws Exception {
        // With nothing stored, loading fails, and an answer with no data is not handled.
        assertFalse(auth.loadLoginResult());
        assertFalse(auth.onActivityResult(11101, Activity.RESULT_OK, null));

        auth.saveLoginResult("t1", "o1", "7776000");
        assertTrue(auth.loadLoginResult());
        // A second load adds no Tencent log entry, so two loads leave exactly one.
        assertTrue(auth.loadLoginResult());
        assertEquals(1, logs("Tencent").size());
        // An empty token, a missing token and a cancel each fail to replace the saved session, so
        // t1 and o1 remain while the Tencent log grows to three entries.
        qqAnswers(Activity.RESULT_OK, "{\"openid\":\"o2\",\"access_token\":\"\",\"expires_in\":\"600\"}");
        assertTrue(auth.loadLoginResult());
        qqAnswers(Activity.RESULT_OK, "{\"openid\":\"o3\"}");
        assertTrue(auth.loadLoginResult());
        qqAnswers(Activity.RESULT_CANCELED, null);
        assertEquals(3, logs("Tencent").size());
        assertEquals("t1", stored("qqToken"));
        assertEquals("o1", auth.getOpenId());
    }

    @Test
    public void sharesLogTheirEventAndHandTheAnswerOn() throws Exception {
        // Each share is answered in turn: JSON gives done, text that isn't JSON gives error with
        // that text, and a cancel gives cancel.
        auth.inviteFriend("来玩", "http://img", listener);
        qqAnswers(Activity.RESULT_OK, "{\"ret\":0,\"invited_openids\":[\"a\"]}");
        auth.sendChallenge("msg", "http://img", "r", listener);
        qqAnswers(Activity.RESULT_OK, "not json");
        auth.sendBrag("msg", "http://img", "r", listener);
        qqAnswers(Activity.RESULT_CANCELED, null);
        auth.sendQzone("T", "", null, "S", "", listener);
        qqAnswers(Activity.RESULT_OK, "{\"ret\":0}");
        auth.sendQQ("T", "S", "", listener);
        qqAnswers(Activity.RESULT_OK, "{}");

        assertEquals("[done {\"ret\":0,\"invited_openids\":[\"a\"]}, error not json, cancel, done {\"ret\":0}, done {}]",
                answers.toString());
        List<String> events = logs("MobclickAgent");
        // Every share logs an analytics event named after the share and its outcome, with an empty
        // value.
        for (String e : new String[] {"qqinvite_done", "SendChallenge_error", "SendBrag_cancel", "sendqzone_done", "sendqq_done"}) {
            assertTrue(e, events.contains("onEvent " + e + " "));
        }
        // The fourth Tencent entry is the Qzone share; arguments passed empty or null leave their
        // keys out of its parameters.
        String story = logs("Tencent").get(3);
        assertTrue(story, story.contains("title=T") && story.contains("summary=S"));
        assertFalse(story, story.contains("description") || story.contains("pics") || story.contains("act"));
        // The QQ share carries the app's display name and omits imageUrl when the image argument
        // is empty.
        String qq = logs("Tencent").get(4);
        assertTrue(qq, qq.contains("appName=WorldcupPuzzle") && !qq.contains("imageUrl"));
    }

    @Test
    public void pickedPictureIsUploadedWithAProgressDialog() throws Exception {
        auth.saveLoginResult("t1", "o1", "7776000");
        auth.loadLoginResult();
        Uri picture = Uri.parse("content://media/external/images/1");
        ByteArrayInputStream bytes = new ByteArrayInputStream(new byte[3000]);
        // The picture's content URI is served by a 3000-byte stream; reading it fully during the
        // upload leaves 0 available.
        shadowOf(game.getContentResolver()).registerInputStream(picture, bytes);
        game.onActivityResult(AuthManager.REQUEST_PICK_PICTURE, Activity.RESULT_OK, new Intent().setData(picture));

        assertEquals(0, bytes.available());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        // The upload finishes later, so waitFor runs the main looper until the progress dialog has
        // been dismissed.
        waitFor(() -> !dialog.isShowing());

        // With no active network a new dialog is still shown, and it closes as well.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        game.onActivityResult(AuthManager.REQUEST_PICK_PICTURE, Activity.RESULT_OK, new Intent().setData(picture));
        final Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(offline != dialog && offline.isShowing());
        waitFor(() -> !offline.isShowing());
    }
}
