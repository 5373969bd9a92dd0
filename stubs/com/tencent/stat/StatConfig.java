// Stand-in for Tencent's statistics SDK, which is not rebuilt here; its settings have no effect.
package com.tencent.stat;

public class StatConfig {
    public static void setAutoExceptionCaught(boolean caught) {
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
    }
}
