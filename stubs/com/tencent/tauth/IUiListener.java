// Stand-in for the Tencent QQ SDK (sign-in and sharing), which is not rebuilt here.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
    void onComplete(JSONObject response);

    void onError(UiError error);

    void onCancel();
}
