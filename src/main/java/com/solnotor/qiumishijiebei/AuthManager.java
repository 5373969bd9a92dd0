/*
 * Wraps one shared QQ SDK session for the app: an eagerly built singleton holds the SDK instance,
 * the root activity and a login-in-progress flag, and callers reach it through instance(). setRoot
 * must run first, because init creates the SDK instance only once a root activity is known, and
 * most other methods dereference that instance. Login results are kept in the "auth" preferences
 * through WorldcupPuzzle helpers. loadLoginResult restores them into the SDK and then starts a
 * background login whose result overwrites them. Share, invite, challenge and brag calls each
 * build a Bundle, hand it to the SDK, log a usage event and relay every callback to the caller's
 * listener.
 */
package com.solnotor.qiumishijiebei;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.solnotor.qiumishijiebei.util.TTLog;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthManager {
	public interface IInviteFriendListener {
		
		void doComplete(ArrayList<String> openIds);
	}
	
	public static final int PROGRESS = 0;
	public static final int REQUEST_UPLOAD_PIC = 1000;
	public static final int REQUEST_PICK_PICTURE = 1001;
	private Activity mRootActivity = null;
	public String keysString = "";
	/**
	 * Handler() binds to the Looper of the thread that creates the singleton, which happens when
	 * this class is first used. That thread must have a Looper, or the constructor throws.
	 * hideProgressDialog posts its work onto that thread.
	 */
	private Handler mHandler = new Handler();
	private static final AuthManager manager = new AuthManager();
	/**
	 * Passed to every login request this class makes.
	 */
	private static final String SCOPE = "all";
	private Tencent mTencent;
	private Dialog mProgressDialog;
	/**
	 * Set when loadLoginResult starts its background login and cleared in each of that login's
	 * three callbacks, so a repeated loadLoginResult call does not start a second login while one
	 * is pending.
	 */
	private boolean mLoggingIn = false;
	public static AuthManager instance() {
		return manager;
	}
	
	private AuthManager() {
	}
	
	/**
	 * Each call replaces the stored activity, but the SDK instance is created only on the first
	 * call that finds it missing.
	 */
	public void setRoot(Activity root) {
		mRootActivity = root;
		init();
	}
	
	/**
	 * Does nothing until a root activity exists, and does nothing again once the SDK instance
	 * exists. The application context is handed to the SDK rather than the activity. The stats
	 * library is set to catch exceptions automatically and to send reports at once.
	 */
	public void init() {
		if ((mRootActivity != null) && (mTencent == null)) {
			mTencent = Tencent.createInstance("100727018", mRootActivity.getApplicationContext());
			StatConfig.setAutoExceptionCaught(true);
			StatConfig.setStatSendStrategy(StatReportStrategy.INSTANT);
			TTLog.i("auth", "腾讯SDK信息: " + mTencent.getSDKVersion());
		}
	}
	
	/**
	 * Clears the token and open id held by the SDK before logging in, so the new login does not
	 * start from the old session; the stored preferences are left untouched here.
	 */
	public void changeUser(Activity root, IUiListener listener) {
		mTencent.setAccessToken(null, null);
		mTencent.setOpenId(null);
		mTencent.login(root, SCOPE, listener);
	}
	
	/**
	 * Plain login that keeps whatever session the SDK already holds; loadLoginResult uses it to
	 * refresh a restored session.
	 */
	private void _DAU_login(Activity root, IUiListener listener) {
		mTencent.login(root, SCOPE, listener);
	}
	
	/**
	 * Stores a per-user flag, for example open id "abc" writes key dtwloginmark_abc = "1".
	 * isUserLoginBefore reads the same key with a default of "0", so an id that was never tracked
	 * reports false.
	 */
	public void trackUserLogin(String openid) {
		WorldcupPuzzle.saveSharedString("auth", "dtwloginmark_" + openid, "1");
	}
	
	public boolean isUserLoginBefore(String openid) {
		return WorldcupPuzzle.loadSharedString("auth", "dtwloginmark_" + openid, "0")
				.equals("1");
	}
	
	/**
	 * Blanks the three stored values, so a later loadLoginResult finds empty strings and returns
	 * false. The per-user flags from trackUserLogin are kept. Nothing happens when no root
	 * activity is set.
	 */
	public void logout() {
		if (mRootActivity != null) {
			WorldcupPuzzle.saveSharedString("auth", "qqToken", "");
			WorldcupPuzzle.saveSharedString("auth", "qqOpenid", "");
			WorldcupPuzzle.saveSharedString("auth", "expire", "");
			mTencent.logout(mRootActivity);
		}
	}
	
	/**
	 * Prefers the token the SDK holds in memory and falls back to the stored copy, with "" as the
	 * default when that is missing too.
	 */
	public String getToken() {
		String sToken = mTencent.getAccessToken();
		if (sToken == null || sToken.length() <= 0) {
			sToken = WorldcupPuzzle.loadSharedString("auth", "qqToken", "");
		}
		return sToken;
	}

	/**
	 * Same fallback as getToken: the in-memory open id first, then the stored one.
	 */
	public String getOpenId() {
		String sOpenid = mTencent.getOpenId();
		if (sOpenid == null || sOpenid.length() <= 0) {
			sOpenid = WorldcupPuzzle.loadSharedString("auth", "qqOpenid", "");
		}
		return sOpenid;
	}
	
	/**
	 * Records the current wall-clock time in milliseconds as lastLoginTime. commit writes it
	 * synchronously before returning.
	 */
	private void saveExpiretime(int expiretime) {
		if (mRootActivity != null) {
			SharedPreferences settings = mRootActivity.getSharedPreferences("auth", Context.MODE_PRIVATE);
			long lcurrtime = System.currentTimeMillis();
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("lastLoginTime", lcurrtime);
			editor.commit();
		}
	}
	
	/**
	 * The expiry string is stored exactly as given. Parsing only feeds saveExpiretime: "7776000"
	 * yields 7776000, while "" or "abc" falls to the catch and leaves 0.
	 */
	public void saveLoginResult(String stoken, String sopenid, String sexpires) {
		WorldcupPuzzle.saveSharedString("auth", "qqToken", stoken);
		WorldcupPuzzle.saveSharedString("auth", "qqOpenid", sopenid);
		WorldcupPuzzle.saveSharedString("auth", "expire", sexpires);
		int nExpires = 0;
		try {
			nExpires = Integer.parseInt(sexpires);
		} catch (NumberFormatException e) {
		}
		saveExpiretime(nExpires);
	}
	
	/**
	 * Returns true only when token, open id and expiry are all non-empty in storage; only then are
	 * they loaded into the SDK. The background login finishes later, so the return value reflects
	 * stored data only, not whether the refresh succeeds.
	 */
	public boolean loadLoginResult() {
		boolean ret = false;
		String sToken = WorldcupPuzzle.loadSharedString("auth", "qqToken", "");
		String sOpenid = WorldcupPuzzle.loadSharedString("auth", "qqOpenid", "");
		String sExpire = WorldcupPuzzle.loadSharedString("auth", "expire", "");
		if (!sToken.equals("") && !sOpenid.equals("") && !sExpire.equals("")) {
			mTencent.setAccessToken(sToken, sExpire);
			mTencent.setOpenId(sOpenid);
			ret = true;
		}
		
		// The flag is raised before the login call, so a second call made while the callbacks are
		// still pending skips this block.
		if (ret && !mLoggingIn) {
			mLoggingIn = true;
			TTLog.i("auth", "QQ_DAU_expire:" + sExpire + "_openid:" + sOpenid);
			if (mRootActivity != null) {
				_DAU_login(mRootActivity, new IUiListener() {
					
					@Override
					public void onError(UiError error) {
						mLoggingIn = false;
						if (error != null && error.errorMessage != null) {
							TTLog.w("auth", error.errorMessage);
						}
					}
					
					@Override
					public void onComplete(JSONObject response) {
						mLoggingIn = false;
						if (response != null) {
							// getString throws when a field is missing; the catch then leaves both
							// the stored session and the SDK session unchanged.
							try {
								String sOpenid = response.getString("openid");
								String saccess_token = response.getString("access_token");
								String sExpire = response.getString("expires_in");
								
								// Only a complete set of non-empty values is used. It is saved
								// first, so the stored copy and the SDK's copy end up the same.
								if ((sOpenid.length() > 0) && (saccess_token.length() > 0)
										&& (sExpire.length() > 0)) {
									TTLog.i("auth", "QQ_DAU_change_expire:" + sExpire + "_openid:" + sOpenid);
									saveLoginResult(saccess_token, sOpenid, sExpire);
									mTencent.setAccessToken(saccess_token, sExpire);
									mTencent.setOpenId(sOpenid);
								}
							} catch (Exception e) {
							}
						}
					}
					
					@Override
					public void onCancel() {
						mLoggingIn = false;
						TTLog.i("auth", "QQ_DAU_cancel");
					}
				});
			}
		}
		return ret;
	}
	
	/**
	 * The SDK's login and share callbacks depend on activity results being forwarded here; the
	 * boolean comes from the SDK.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return mTencent.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Does nothing without a root activity. The picture URL, description and a fixed action label
	 * go to the SDK's invite dialog. Every outcome is logged as a usage event and then passed to
	 * lstnr when it is non-null.
	 */
	public void inviteFriend(String appDescript, String image, final IUiListener lstnr) {
		if (mRootActivity != null) {
			Bundle params = new Bundle();
			params.putString("picurl", image);
			params.putString("desc", appDescript);
			params.putString("act", "进入应用");
			mTencent.invite(mRootActivity, params, new IUiListener() {
				@Override
				public void onError(UiError error) {
					UsageLog.instance().sendMessage("qqinvite_error");
					if (lstnr != null) {
						lstnr.onError(error);
					}
					TTLog.w("uiError", error.errorMessage + "," + error.errorCode + "," + error.errorDetail);
				}
				
				@Override
				public void onComplete(JSONObject response) {
					TTLog.i("uilog", response.toString());
					ArrayList<String> list = new ArrayList<String>();
					JSONArray jsondataArray = null;
					try {
						// invited_openids is read only when ret is 0. A missing or mistyped field
						// prints a stack trace, and the response is still logged and forwarded.
						if (response.getInt("ret") == 0) {
							jsondataArray = response.getJSONArray("invited_openids");
							for (int i = 0; i < jsondataArray.length(); i++) {
								list.add(jsondataArray.getString(i));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					UsageLog.instance().sendMessage("qqinvite_done");
					if (lstnr != null) {
						lstnr.onComplete(response);
					}
				}
				
				@Override
				public void onCancel() {
					UsageLog.instance().sendMessage("qqinvite_cancel");
					if (lstnr != null) {
						lstnr.onCancel();
					}
				}
			});
		}
	}
	
	/**
	 * Requires both a valid SDK session and a known open id; doUploadPic does nothing unless this
	 * is true.
	 */
	public boolean ready() {
		return (mTencent.isSessionValid() && (mTencent.getOpenId() != null));
	}
	
	public void hideProgressDialog(final String content) {
		// The SDK listeners that call this run outside the handler's thread, so the dismissal is
		// posted there. The isShowing check makes repeated calls harmless once the dialog is gone.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}

		});
	}

	/**
	 * Same wrapper pattern as inviteFriend, around the SDK's challenge call. The bundle carries
	 * receiver, message and image, plus a source entry that is the URL-encoding of an empty
	 * string.
	 */
	public void sendChallenge(String msg, String image, String receiver, final IUiListener lstnr) {
		if (mRootActivity != null) {
			Bundle b = new Bundle();
			b.putString("receiver", receiver);
			b.putString("msg", msg);
			b.putString("img", image);
			b.putString("source", URLEncoder.encode(""));
			mTencent.challenge(mRootActivity, b, new IUiListener() {
				@Override
				public void onError(UiError error) {
					UsageLog.instance().sendMessage("SendChallenge_error");
					TTLog.w("uiError", error.errorMessage + "," + error.errorCode + "," + error.errorDetail);
					if (lstnr != null) {
						lstnr.onError(error);
					}
				}
				
				@Override
				public void onComplete(JSONObject response) {
					UsageLog.instance().sendMessage("SendChallenge_done");
					TTLog.i("uilog", response.toString());
					if (lstnr != null) {
						lstnr.onComplete(response);
					}
				}
				
				@Override
				public void onCancel() {
					UsageLog.instance().sendMessage("SendChallenge_cancel");
					if (lstnr != null) {
						lstnr.onCancel();
					}
				}
			});
		}
	}
	
	/**
	 * Same as sendChallenge but through the SDK's brag call and with no source entry.
	 */
	public void sendBrag(String msg, String image, String receiver, final IUiListener lstnr) {
		if (mRootActivity != null) {
			Bundle b = new Bundle();
			b.putString("receiver", receiver);
			b.putString("msg", msg);
			b.putString("img", image);
			mTencent.brag(mRootActivity, b, new IUiListener() {
				@Override
				public void onError(UiError error) {
					UsageLog.instance().sendMessage("SendBrag_error");
					TTLog.w("uiError", error.errorMessage + "," + error.errorCode + "," + error.errorDetail);
					if (lstnr != null) {
						lstnr.onError(error);
					}
				}
				
				@Override
				public void onComplete(JSONObject response) {
					UsageLog.instance().sendMessage("SendBrag_done");
					TTLog.i("uilog", response.toString());
					if (lstnr != null) {
						lstnr.onComplete(response);
					}
				}
				
				@Override
				public void onCancel() {
					UsageLog.instance().sendMessage("SendBrag_cancel");
					if (lstnr != null) {
						lstnr.onCancel();
					}
				}
			});
		}
	}

	/**
	 * Runs only when ready() is true. The whole content URI is read into memory and posted
	 * asynchronously to photo/upload_pic. If reading fails, the trace is printed and the bundle
	 * carries a null picture.
	 */
	public void doUploadPic(Uri uri, Activity root) {
		if (ready()) {
			Bundle params = new Bundle();
			InputStream is = null;
			byte[] buff = null;
			try {
				is = mRootActivity.getContentResolver().openInputStream(uri);
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				// read returns -1 at end of stream, and each pass writes only the len bytes
				// actually read; a 2500-byte image goes in as 1024, 1024 and 452.
				while ((len = is.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				outStream.close();
				is.close();
				buff = outStream.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
			params.putByteArray("picture", buff);
			params.putString("photodesc", "QQ登陆SDK：UploadPic测试" + new Date());
			params.putString("title", "QQ登陆SDK：UploadPic测试" + System.currentTimeMillis() + ".png");
			params.putString("x", "0-360");
			params.putString("y", "0-360");
			mTencent.requestAsync("photo/upload_pic", params, "POST", new IRequestListener() {
				
				@Override
				public void onUnknowException(Exception exception, final Object obj) {
					hideProgressDialog(exception.toString());
				}
				
				@Override
				public void onSocketTimeoutException(SocketTimeoutException exception, final Object obj) {
					hideProgressDialog(exception.toString());
				}
				
				@Override
				public void onNetworkUnavailableException(NetworkUnavailableException exception,
						Object obj) {
					hideProgressDialog(exception.toString());
				}
				
				@Override
				public void onMalformedURLException(MalformedURLException exception, final Object obj) {
					hideProgressDialog(exception.toString());
				}
				
				@Override
				public void onJSONException(JSONException exception, final Object obj) {
					hideProgressDialog(exception.toString());
				}
				
				@Override
				public void onIOException(IOException exception, final Object obj) {
					hideProgressDialog(exception.toString());
				}
				
				@Override
				public void onHttpStatusException(HttpStatusException exception, Object obj) {
					hideProgressDialog(exception.toString());
				}
				
				@Override
				public void onConnectTimeoutException(ConnectTimeoutException exception,
						final Object obj) {
					hideProgressDialog(exception.toString());
				}
				
				@Override
				public void onComplete(JSONObject response, final Object obj) {
					hideProgressDialog("图片上传QQ空间成功！");
				}
			}, null);
			// The dialog is built on root, the activity passed in, and every one of the listener
			// callbacks above ends in hideProgressDialog.
			mProgressDialog = new ProgressDialog(root);
			mProgressDialog.show();
		}
	}
	
	/**
	 * Only non-null, non-empty arguments enter the bundle, and comment is sent under "description"
	 * and image under "pics". For example, ("T", "", null, "S", "go") sends title, summary and act
	 * only.
	 */
	public void sendQzone(String title, String comment, String image, String summary, String act, final IUiListener lstnr) {
		TTLog.i("uilog", "SendQzone");
		if (mRootActivity != null) {
			Bundle params = new Bundle();
			if ((title != null) && (title.length() > 0)) {
				params.putString("title", title);
			}
			if ((comment != null) && (comment.length() > 0)) {
				params.putString("description", comment);
			}
			if ((image != null) && (image.length() > 0)) {
				params.putString("pics", image);
			}
			if ((summary != null) && (summary.length() > 0)) {
				params.putString("summary", summary);
			}
			if ((act != null) && (act.length() > 0)) {
				params.putString("act", act);
			}
			mTencent.story(mRootActivity, params, new IUiListener() {
				@Override
				public void onError(UiError error) {
					UsageLog.instance().sendMessage("sendqzone_error");
					TTLog.w("uiError", error.errorMessage + "," + error.errorCode + "," + error.errorDetail);
					if (lstnr != null) {
						lstnr.onError(error);
					}
				}
				
				@Override
				public void onComplete(JSONObject response) {
					UsageLog.instance().sendMessage("sendqzone_done");
					TTLog.i("uilog", response.toString());
					if (lstnr != null) {
						lstnr.onComplete(response);
					}
				}
				
				@Override
				public void onCancel() {
					UsageLog.instance().sendMessage("sendqzone_cancel");
					if (lstnr != null) {
						lstnr.onCancel();
					}
				}
			});
		}
	}
	
	/**
	 * Target URL and app name are always sent, the name coming from string resources. Summary,
	 * image (as imageUrl) and title are added only when non-empty.
	 */
	public void sendQQ(String title, String summary, String image, final IUiListener lstnr) {
		TTLog.i("uilog", "SendQQ");
		if (mRootActivity != null) {
			String myName = mRootActivity.getString(R.string.app_name);
			Bundle params = new Bundle();
			params.putString("targetUrl", "http://download.example/app");
			params.putString("appName", myName);
			if ((summary != null) && (summary.length() > 0)) {
				params.putString("summary", summary);
			}
			if ((image != null) && (image.length() > 0)) {
				params.putString("imageUrl", image);
			}
			if ((title != null) && (title.length() > 0)) {
				params.putString("title", title);
			}
			mTencent.shareToQQ(mRootActivity, params, new IUiListener() {
				
				@Override
				public void onError(UiError error) {
					UsageLog.instance().sendMessage("sendqq_error");
					TTLog.w("uiError", error.errorMessage + "," + error.errorCode + "," + error.errorDetail);
					if (lstnr != null) {
						lstnr.onError(error);
					}
				}
				
				@Override
				public void onComplete(JSONObject response) {
					UsageLog.instance().sendMessage("sendqq_done");
					TTLog.i("uilog", response.toString());
					if (lstnr != null) {
						lstnr.onComplete(response);
					}
				}
				
				@Override
				public void onCancel() {
					UsageLog.instance().sendMessage("sendqq_cancel");
					if (lstnr != null) {
						lstnr.onCancel();
					}
				}
			});
		}
	}
}
