/*
 * Base class for the Robolectric tests: each test gets a freshly built and resumed WorldcupPuzzle,
 * plus an optional local HTTP server that is stopped afterwards. waitFor polls a condition while
 * running the main looper, for results that arrive from other threads, and logs reads messages
 * back from a log tag.
 */
package com.solnotor.qiumishijiebei;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as Android does; helpers for answers that come from other threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCase {
    protected ActivityController<WorldcupPuzzle> controller;
    protected WorldcupPuzzle game;
    protected HttpServer server;

    @Before
    public void startGame() {
        // setup() runs create, start and resume, so every test begins with onCreate's singletons
        // initialised.
        controller = Robolectric.buildActivity(WorldcupPuzzle.class).setup();
        game = controller.get();
    }

    @After
    public void stopServer() {
        // Only tests that called startServer have a server to stop; stop(0) does not wait for
        // exchanges in progress.
        if (server != null) {
            server.stop(0);
        }
    }

    /** A server of the test's own on 127.0.0.1; returns its base URL. */
    protected String startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the main looper until the condition holds (10 s at the most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round idles the main looper and then sleeps 10 ms; the condition is checked once
        // more after the loop, so a result that arrives during the last sleep still passes.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        // Collects only the message text of each entry logged under the tag, in logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
