package com.solnotor.qiumishijiebei;

import java.io.File;

import org.junit.Test;

public class MyAlerterTest extends GameCase {
    @Test
    public void timerCallsTheEnginesTimesUp() {
        // the engine loads its library; here that is the stand-in built from stubs/engine
        System.load(new File("target/libgame.so").getAbsolutePath());
        new MyAlerter().run();
    }
}
