/*
 * Loads the native game library when the class is first used; onCreate then sets up the app's
 * singletons in order and starts the update check. Resume and pause go to UmengUtils. Activity
 * results go to AuthManager: a successfully picked picture is uploaded, and any other result goes
 * to its general handler. The static methods give the engine and receivers access to shared
 * storage and app facts through AppUtils.
 */
package com.solnotor.qiumishijiebei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solnotor.qiumishijiebei.util.UmengUtils;
import com.solnotor.qiumishijiebei.util.UpdateUtil;

import java.io.File;

/**
 * The game's activity. The native engine that draws the game is not part of this project, so it
 * shows no view of its own; the static members are what the other classes call.
 */
public class WorldcupPuzzle extends Activity {

	static {
		// Runs once, when the class is initialised and before onCreate; if the library cannot be
		// loaded, class initialisation fails and the activity never starts.
		System.loadLibrary("game");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AppUtils is initialised first, so the static storage helpers below can use it; the
		// Context overload of saveSharedString covers callers that run before this.
		AppUtils.instance().init(this);
		AppUtils.initQCloud(this);
		UsageLog.instance(this);
		AuthManager.instance().setRoot(this);
		UmengUtils.instance().setContext(this);
		UpdateUtil.instance().init(this);
		LocalPush.doPushMessage(this);
		// The update check runs last, after UpdateUtil.init has received this activity.
		UpdateUtil.instance().CheckUpdate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UmengUtils.instance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		UmengUtils.instance().onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the picture request code together with RESULT_OK uploads, using the picked content
		// URI from data.getData(); every other result, including a cancelled pick, goes to
		// AuthManager's handler.
		if (requestCode == AuthManager.REQUEST_PICK_PICTURE && resultCode == RESULT_OK) {
			AuthManager.instance().doUploadPic(data.getData(), this);
		} else {
			AuthManager.instance().onActivityResult(requestCode, resultCode, data);
		}
	}

	public static boolean saveSharedString(String category, String key, String value) {
		return AppUtils.instance().saveSharedString(category, key, value);
	}

	// 接收器可能在游戏启动前运行
	public static boolean saveSharedString(Context context, String category, String key, String value) {
		if (!AppUtils.instance().hasInitiated()) {
			AppUtils.instance().init(context);
		}
		return saveSharedString(category, key, value);
	}

	public static String loadSharedString(String category, String key, String defaultString) {
		return AppUtils.instance().loadSharedString(category, key, defaultString);
	}

	public static boolean isDebug() {
		return AppUtils.instance().isDebug();
	}

	public static String getAppFilesPath() {
		return AppUtils.instance().getAppFilesPath();
	}

	public static String getFileMD5String(File file) {
		return AppUtils.getFileMD5String(file);
	}

	// 推送交给游戏：放在游戏读取推送的 info/push 下
	public static void processPushMessage(String message) {
		saveSharedString("info", "push", message);
	}
}
