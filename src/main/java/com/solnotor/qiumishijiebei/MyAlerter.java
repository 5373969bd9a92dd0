/*
 * TimerTask whose run forwards each timer tick to the native timesUp.
 */
package com.solnotor.qiumishijiebei;

import java.util.TimerTask;

public class MyAlerter extends TimerTask {

    @Override
    public void run() {
        timesUp();
    }

    public static native void timesUp();
}
