// Stand-in for Tencent's cloud SDK, which is not rebuilt here: it keeps the context.
package com.tencent.cloudsdk.tsocket;

import android.content.Context;

public class GlobalContext {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }
}
