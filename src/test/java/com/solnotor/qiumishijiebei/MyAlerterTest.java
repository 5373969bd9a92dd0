/*
 * Runs a MyAlerter on a java.util.Timer thread and checks that its run finishes without throwing.
 */
package com.solnotor.qiumishijiebei;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class MyAlerterTest extends GameCase {
    @Test
    public void timerCallsTheEnginesTimesUp() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        Timer timer = new Timer();
        // as the engine does: MyAlerter on a Timer, timesUp bound to the library that the start loaded
        timer.schedule(new MyAlerter() {
            @Override
            public void run() {
                // Any Throwable from run, including a linkage error from a native call, is kept
                // for the test thread to check, since an exception on the Timer thread would not
                // fail the test.
                try {
                    super.run();
                } catch (Throwable t) {
                    failure.set(t);
                }
                ran.countDown();
            }
        }, 10);
        // Waits up to 10 s for the task, which is scheduled 10 ms out, to count down.
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        timer.cancel();
        assertNull(failure.get());
    }
}
