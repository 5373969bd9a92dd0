/*
 * Forwards WebView page events to a Handler as empty messages and sends every link the user
 * follows to an external ACTION_VIEW activity. SetContext and SetHandler must both be called
 * before the WebView loads anything, because each callback uses these fields without a null check.
 */
package com.solnotor.qiumishijiebei;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tells DlgNotice's handler what the page does: 1 a page starts loading, 0 it has finished, 2 close
 * the dialog. A link the user follows is opened outside the game.
 */
public class MyWebViewClient extends WebViewClient {
	private Context mContext;
	private Handler mHandler;

	public void SetContext(Context context) {
		mContext = context;
	}

	public void SetHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		mHandler.sendEmptyMessage(1);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		mHandler.sendEmptyMessage(2);
		// Returning true stops the WebView from loading the URL itself; message 2 is sent only
		// after startActivity returns, so the dialog closes once the link has been handed off.
		return true;
	}
}
