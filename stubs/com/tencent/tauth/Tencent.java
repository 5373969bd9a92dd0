// Stand-in for the Tencent QQ SDK's entry point (QQ sign-in and sharing), which is not rebuilt
// here. The session is kept in memory; a login or share waits for the QQ app's answer, which comes
// back through onActivityResult as on a phone. There is no QQ server here: a request answers that
// the network is unavailable when the device has none, else with an IOException.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.tencent.open.NetworkUnavailableException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private String mAccessToken;
    private String mOpenId;
    private long mExpiresAt;
    private IUiListener mWaiting;
    private final Context mContext;

    private Tencent(Context context) {
        mContext = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        // The appId is ignored here, while the real SDK ties the instance to that registered QQ
        // app id.
        return new Tencent(context);
    }

    public String getSDKVersion() {
        // Returns a fixed string, unlike the real SDK, which reports its version number.
        return "stand-in";
    }

    public void setAccessToken(String token, String expiresInSeconds) {
        mAccessToken = token;
        mExpiresAt = 0;
        try {
            mExpiresAt = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000;
        } catch (NumberFormatException e) {
        }
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public boolean isSessionValid() {
        return mAccessToken != null && mAccessToken.length() > 0 && System.currentTimeMillis() < mExpiresAt;
    }

    public void logout(Context context) {
        mAccessToken = null;
        mOpenId = null;
        mExpiresAt = 0;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        waitForQQ("login " + scope, listener);
    }

    public void invite(Activity activity, Bundle params, IUiListener listener) {
        waitForQQ("invite " + params, listener);
    }

    public void challenge(Activity activity, Bundle params, IUiListener listener) {
        waitForQQ("challenge " + params, listener);
    }

    public void brag(Activity activity, Bundle params, IUiListener listener) {
        waitForQQ("brag " + params, listener);
    }

    public void story(Activity activity, Bundle params, IUiListener listener) {
        waitForQQ("story " + params, listener);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        waitForQQ("shareToQQ " + params, listener);
    }

    private void waitForQQ(String what, IUiListener listener) {
        Log.i("Tencent", what);
        mWaiting = listener;
    }

    /** The QQ app's answer: RESULT_OK with its JSON text in the extra "response". */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        IUiListener listener = mWaiting;
        if (listener == null) {
            return false;
        }
        mWaiting = null;
        String response = data == null ? null : data.getStringExtra("response");
        if (resultCode == Activity.RESULT_OK && response != null) {
            try {
                listener.onComplete(new JSONObject(response));
            } catch (JSONException e) {
                listener.onError(new UiError(-4, "bad response", response));
            }
        } else {
            listener.onCancel();
        }
        return true;
    }

    public void requestAsync(final String path, Bundle params, String method, final IRequestListener listener,
            final Object state) {
        final NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (network == null || !network.isConnected()) {
                    listener.onNetworkUnavailableException(new NetworkUnavailableException("no network"), state);
                    return;
                }
                listener.onIOException(new IOException("no QQ server here: " + path), state);
            }
        }).start();
    }
}
