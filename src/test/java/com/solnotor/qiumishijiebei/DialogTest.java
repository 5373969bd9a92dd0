/*
 * Covers BaseDialog's registry by name, its back-key handling and its analytics events, and
 * DlgNotice's notice and ad variants with their WebView content, buttons and link handling.
 * Dialogs are shown on the started game activity. Back presses are sent as key events, and the
 * main looper is idled afterwards so queued work runs before the checks.
 */
package com.solnotor.qiumishijiebei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class DialogTest extends GameCase {
    private final List<String> dismissed = new ArrayList<String>();

    private BaseDialog showDialog(String name, boolean backKey) {
        BaseDialog dlg = new BaseDialog(game, name, "test", false, backKey);
        // The dismiss listener records each closed dialog's name in dismissed, in order.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                dismissed.add(name);
            }
        });
        dlg.show();
        return dlg;
    }

    private static boolean back(BaseDialog dlg) {
        // The result says whether the dialog consumed the key; idling the main looper lets work
        // queued by the key run before the caller checks isShowing.
        boolean handled = dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    @Test
    public void namedDialogsAreFoundAndClosed() {
        BaseDialog dlg = showDialog("DlgScore", true);
        // Showing registers the dialog by name; an empty name finds nothing, and closing removes
        // the dialog from the registry.
        assertSame(dlg, BaseDialog.getDialog("DlgScore"));
        assertTrue(BaseDialog.dialogIsShowing("DlgScore"));
        assertNull(BaseDialog.getDialog(""));
        assertTrue(back(dlg));
        assertFalse(dlg.isShowing());
        assertNull(BaseDialog.getDialog("DlgScore"));
        assertEquals("[DlgScore]", dismissed.toString());

        BaseDialog server = showDialog("DlgServer", true);
        server.onClose("");
        List<String> events = logs("MobclickAgent");
        // Analytics get name_show with the dialog's text argument, and name_close with the cause,
        // such as onBackKey or onServerClose.
        assertTrue(events.contains("onEvent DlgScore_show test"));
        assertTrue(events.contains("onEvent DlgScore_close onBackKey"));
        assertTrue(events.contains("onEvent DlgServer_close onServerClose"));
    }

    @Test
    public void backKeyClosesOnlyWhenSupportedAndTheCallersListenerComesFirst() {
        // With backKey false the key is still consumed, but the dialog stays open.
        BaseDialog held = showDialog("DlgHeld", false);
        assertTrue(back(held));
        assertTrue(held.isShowing());

        BaseDialog own = showDialog("DlgOwn", true);
        // A caller's key listener that consumes the key runs before the dialog's own handling, so
        // the dialog stays open and no dismissal is recorded.
        own.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                return true;
            }
        });
        assertTrue(back(own));
        assertTrue(own.isShowing());
        assertTrue(dismissed.isEmpty());
    }

    private static WebView webView(DlgNotice dlg) {
        // The notice's WebView is the first child of the webcontainer layout.
        return (WebView) ((LinearLayout) dlg.findViewById(R.id.webcontainer)).getChildAt(0);
    }

    @Test
    public void noticeShowsTheHtmlAndClosesOnItsButton() {
        // A notice loads the given HTML, labels its single button 知道了 and hides the quit button.
        DlgNotice.show(game, "公告", "<p>新版本</p>");
        DlgNotice dlg = (DlgNotice) ShadowDialog.getLatestDialog();
        assertEquals("<p>新版本</p>", shadowOf(webView(dlg)).getLastLoadData().data);
        Button ret = (Button) dlg.findViewById(R.id.btn_ret_app);
        assertEquals("知道了", ret.getText().toString());
        assertEquals(View.GONE, dlg.findViewById(R.id.btn_quit_app).getVisibility());
        ret.performClick();
        assertFalse(dlg.isShowing());
        assertTrue(logs("MobclickAgent").contains("onEvent DlgNotice_close onButton"));
    }

    @Test
    public void adHoldsTheBackKeyQuitsAndOpensLinksOutside() {
        // An ad consumes the back key without closing and labels its return button 返回游戏.
        DlgNotice.showAd(game, "活动", "<a href='http://ad.example/x'>x</a>");
        DlgNotice dlg = (DlgNotice) ShadowDialog.getLatestDialog();
        assertEquals("返回游戏", ((Button) dlg.findViewById(R.id.btn_ret_app)).getText().toString());
        assertTrue(back(dlg));
        assertTrue(dlg.isShowing());

        WebView web = webView(dlg);
        // Following a link through the WebViewClient is consumed and starts an ACTION_VIEW
        // activity for it; once the looper delivers message 2, the dialog closes with the
        // webClient cause.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://ad.example/x"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://ad.example/x", opened.getDataString());
        assertFalse(dlg.isShowing());
        assertTrue(logs("MobclickAgent").contains("onEvent DlgNotice_close webClient"));

        // The quit button kills the app's own process.
        dlg.findViewById(R.id.btn_quit_app).performClick();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
