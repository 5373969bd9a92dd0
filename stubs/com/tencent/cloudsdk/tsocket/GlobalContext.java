// Stand-in for Tencent's cloud SDK, which is not rebuilt here; it needs no context.
package com.tencent.cloudsdk.tsocket;

import android.content.Context;

public class GlobalContext {
    public static void setContext(Context context) {
    }
}
