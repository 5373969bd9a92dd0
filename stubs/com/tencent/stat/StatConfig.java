// Stand-in for Tencent's statistics SDK, which is not rebuilt here: it keeps its settings.
package com.tencent.stat;

public class StatConfig {
    private static boolean sAutoExceptionCaught;
    private static StatReportStrategy sStrategy;

    public static void setAutoExceptionCaught(boolean caught) {
        sAutoExceptionCaught = caught;
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
        sStrategy = strategy;
    }
}
