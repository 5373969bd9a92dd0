/*
 * Checks that UmengUtils reports to MobclickAgent only for the outermost resume and for a direct
 * pause, that online config parameters are read from shared preferences, and that UsageLog events
 * reach MobclickAgent. The expected calls are read back from the MobclickAgent log tag, in order.
 */
package com.solnotor.qiumishijiebei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solnotor.qiumishijiebei.util.UmengUtils;

import java.util.Arrays;

import org.junit.Test;

/** One test: the resume and pause counts live in the process-wide UmengUtils. */
public class AnalyticsTest extends GameCase {
    @Test
    public void onlyTheOuterResumeAndALongPauseReport() throws Exception {
        UmengUtils umeng = UmengUtils.instance();
        umeng.onResume();
        controller.pause();
        controller.resume();
        umeng.onActivityChanged();
        controller.pause();
        controller.resume();
        Thread.sleep(1100);
        // Even after the sleep of more than a second, the controller's pause adds no MobclickAgent
        // call; only the direct onPause below adds one.
        controller.pause();
        assertEquals(Arrays.asList("onResume", "onError", "updateOnlineConfig"), logs("MobclickAgent"));
        umeng.onPause();
        assertEquals(Arrays.asList("onResume", "onError", "updateOnlineConfig", "onPause"), logs("MobclickAgent"));

        // With no stored value the default notice text comes back; committing a new value to
        // umeng_online_config changes the next answer, so the value is read on each call.
        assertEquals("请稍候", umeng.getWebParamStringForKey("notice"));
        game.getSharedPreferences("umeng_online_config", Context.MODE_PRIVATE).edit().putString("notice", "开赛了").commit();
        assertEquals("开赛了", umeng.getWebParamStringForKey("notice"));
        UsageLog.instance().sendMessage("share");
        assertTrue(logs("MobclickAgent").contains("onEvent share "));
    }
}
