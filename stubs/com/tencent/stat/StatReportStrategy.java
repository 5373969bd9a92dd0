// Stand-in for Tencent's statistics SDK, which is not rebuilt here.
package com.tencent.stat;

public enum StatReportStrategy {
    INSTANT
}
