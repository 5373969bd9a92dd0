/*
 * Singleton helper that, once init receives a Context, reads screen, device and network facts,
 * opens app-private files and assets, and keeps per-user values in SharedPreferences. Static
 * helpers cover hashing, date strings, file deletion and moves, number parsing and URL creation.
 * Instance methods that check mContext fall back to "", false, null or the given default until
 * init has run. Per-user keys join a fixed prefix with the open id from AuthManager. Daily
 * counters also store a day index from getTimeInDay, and weekly keys use getFirstDateOfThisWeek.
 */
package com.solnotor.qiumishijiebei;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.solnotor.qiumishijiebei.util.StringUtil;
import com.tencent.cloudsdk.http.TURLStreamHandler;
import com.tencent.cloudsdk.tsocket.GlobalContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUtils {
	// 通用工具类的实现，把通用的函数都放在这里
	public static final String APPCategory  	  		  = "application_persist";
	public static final String APPSettingCategory 		  = "appsetting_persist";
	public static final String LuaCategory				  = "lua++";
	public static final String PackageCategory	   		  = "package";
	public static final String GameData					  = "game_data";
	
	// instance variable
	private final String login_for_this_week       			  = "Login_For_This_Week_";			// 本周登陆过
	/**
	 * Key prefix; the current open id is appended so each signed-in user keeps a separate choice.
	 */
	private final String question_pack_choice      = "question_pack_choice_";   // 选择的题库
	/**
	 * Set only by init, from the shorter screen side; see the worked value there.
	 */
	private double mScale;
	private double mXOffset;
	private Context mContext;
	private int mWidth;
	private int mHeight;
	/**
	 * Private so the single instance below is the only one. A null context makes hasInitiated
	 * false until init is called.
	 */
	private AppUtils() {
        this.mContext = null;
        this.mWidth = 0;
        this.mHeight = 0;
    }
	
	/**
	 * Created eagerly when the class loads, so instance() never returns null.
	 */
	private static final AppUtils appUtils = new AppUtils();
	public  static AppUtils instance() {
		return appUtils;
	}
	
	
	/**
	 * Scans every installed package and stops at the first whose name matches the fixed package
	 * name, ignoring case.
	 */
	public static boolean hasQZoneAPP(Context context) {
		boolean bExist = false;
		List<PackageInfo> list = context.getPackageManager().getInstalledPackages(0);
		String str = "com.qzone";
		for (PackageInfo packInfo : list) {
			if (str.equalsIgnoreCase(packInfo.packageName)) {
				bExist = true;
				break;
			}
		}
		return bExist;
	}
	
	
	/**
	 * Available memory in bytes with grouping separators, e.g. 1234567 becomes "1,234,567" in an
	 * English locale. "(low)" is appended when the system reports low memory.
	 */
	public static String getRestMemorySize(Context context){
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        return formatNumber(",###", outInfo.availMem) + (outInfo.lowMemory ? "(low)" : "");
	}
	
	
	public static String getCellphoneInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
	
	/**
	 * Name carries a timestamp to the second, so two captures in the same second get the same
	 * path. Without mounted external storage the result is a bare relative file name.
	 */
	public static String getSaveAlbumPath() {
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HH_mm_ss",Locale.getDefault());
		String strImgPath = "";
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			strImgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera/Balloon_screenshot_" + sdf.format(d) + ".png";
		} else {
			strImgPath = "Balloon_screenshot_" + sdf.format(d) + ".png";
		}
		return strImgPath;
	}
	
	
	/**
	 * Each character is XORed with the key character at the same position modulo the key length.
	 * For example 'A' (0x41) with key char 0x01 gives '@'. Running it again with the same key
	 * restores the input. The key must be non-empty, or i % 0 throws ArithmeticException.
	 */
	public static String xorString(String str, String key) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			sb.append((char) (str.charAt(i) ^ key.charAt(i % key.length())));
		}
		return sb.toString();
	}

	/**
	 * True when any location provider is enabled, not only GPS. Requires init first, because
	 * mContext is used without a null check.
	 */
	public boolean isGpsEnabled() {
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE); 
		List<String> accessibleProviders = locationManager.getProviders(true); 
		return accessibleProviders != null && accessibleProviders.size() > 0;
	}
	
	public boolean isWifiEnabled() {
		ConnectivityManager mgrConn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager mgrTel = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	    // True when the active network of any type is connected, or when the telephony network
	    // type is UMTS. Requires init first.
	    return ((mgrConn.getActiveNetworkInfo() != null && mgrConn.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) || mgrTel.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS);
	}

	public boolean hasInitiated() {
		return (mContext != null);
	}
	
	
	// 初始化应用管理器实例
	public void init(Context root) {
		// Keeps the application context rather than the given one, so the singleton does not hold
		// on to an Activity.
		mContext = root.getApplicationContext();
		DisplayMetrics dm = root.getResources().getDisplayMetrics();
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
        // Magic number adjust
		mScale = Math.min(mWidth,mHeight) / 320.0 - 0.1;
		mXOffset = 15.0;
	}

	// 获取屏幕宽度
	public int getScreenWidth() {
		return mWidth;
	}

	// 获取屏幕高度
	public int getScreenHeight() {
		return mHeight;
	}

	// 获取比例
	public double getScale() {
		return mScale;
	}

	public double getXoffset() {
		return mXOffset;
	}
	
	// 获取包名
	public String getPackageName() {

		return (mContext != null) ? mContext.getPackageName() : "";
	}

	// 获取包资源路径
	public String getPackageResourcePath() {

		return (mContext != null) ? mContext.getPackageResourcePath() : "";
	}
	
	// 返回应用文件读写目录，目录路径不要以'/'结尾
	public String getAppFilesPath() {
		if (mContext != null) {
			File file = mContext.getFilesDir();
			return (file != null) ? file.getPath() : "";
		}
		return "";
	}

	// 返回SDCard目录
	public String getSDCardPath() {

		// Concatenating with "" turns the File into its path string.
		return (mContext != null) ? Environment.getExternalStorageDirectory()
				+ "" : "";
	}

	/*
	 * 文件打开操作
	 */

	// 打开应用内文件用以读取
	public FileInputStream openAppInputFile(String filePath) {
		try {
			if (mContext != null) {
				// A missing file makes openFileInput throw. The exception is swallowed and null is
				// returned, so callers must check for null.
				return mContext.openFileInput(filePath);
			}
		} catch (Exception e) {
		}
		return null;
	}

	// 打开应用内文件用以覆盖写
	public FileOutputStream openAppOutputFile(String filePath) {
		try {
			if (mContext != null) {
				// The private mode overwrites the file rather than appending.
				return mContext.openFileOutput(filePath, Context.MODE_PRIVATE);
			}
		} catch (Exception e) {
		}
		return null;
	}

	// 读应用包内assets资源
	public InputStream openAppAsset(String filename) {
		try {
			if (mContext != null) {
				// A missing asset also yields null, not an exception.
				return mContext.getResources().getAssets().open(filename);
			}
		} catch (Exception e) {
		}
		return null;
	}

	// 删除应用内的一个文件，参数以应用文件目录为根目录
	public void deleteAppFile(String filePath) {
		if (mContext != null) {
			mContext.deleteFile(filePath);
		}
	}

	/**
	 * mkdir creates only the last path level, so the parent directories must already exist. The
	 * File is returned whether or not creation succeeded.
	 */
	public static File createPath(String path){
		File file = new File(path);
		if(!file.exists()){
			file.mkdir();
		}
		return file;
	}
	
	/**
	 * Shared digest used by getFileMD5String. It stays null if MD5 is unavailable.
	 */
	protected static MessageDigest messagedigest = null;

	static {
		try {
			messagedigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ne) {
			Log.e("AppUtils", "MD5FileUtil messagedigest初始化失败",ne);
		}
	}

	/**
	 * Appends two uppercase hex digits for one byte. The byte is sign-extended to int, so the
	 * masks are needed. For example -1 (0xFF) >>> 4 is 0x0FFFFFFF, which masks to 0x0F and gives
	 * "FF".
	 */
	private static void byteToHexString(byte ib, StringBuffer stringBuffer) {
		char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9','A', 'B', 'C', 'D', 'E', 'F' };
		char[] ob = new char[2];
		ob[0] = digits[(ib >>> 4) & 0X0F];
		ob[1] = digits[ib & 0X0F];
		stringBuffer.append(ob[0]);
		stringBuffer.append(ob[1]);
	}

	// 本周一的日期，格式为 年_月_日_
	public static String getFirstDateOfThisWeek() {
		Calendar c = Calendar.getInstance();
		Date date = c.getTime();
		// Stepping back one day first makes a Sunday (DAY_OF_WEEK 1) fall into the week that began
		// the previous Monday.
		date.setDate(date.getDate() - 1);
		c.setTime(date);
		// Moves by 2 - DAY_OF_WEEK of the shifted date. Wednesday shifts to Tuesday (3), which
		// moves -1 to Monday. Sunday shifts to Saturday (7), which moves -5 to Monday. Monday
		// shifts to Sunday (1), which moves +1 back to Monday. Date.setDate rolls across month and
		// year ends.
		date.setDate(date.getDate() + 2 - c.get(Calendar.DAY_OF_WEEK));
		c.setTime(date);

		// Month is 1-based, and month and day are not zero-padded. The trailing "_" lets callers
		// append an open id directly.
		String sDateString = String.valueOf(c.get(Calendar.YEAR)) + "_"
				+ String.valueOf(c.get(Calendar.MONTH) + 1) + "_"
				+ String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "_";
		return sDateString;
	}
	/**
	 * Same year_month_day_ format as getFirstDateOfThisWeek, but for the current day.
	 */
	public static String getDateOfToday() {
		Calendar c = Calendar.getInstance();
		String sDateString = String.valueOf(c.get(Calendar.YEAR)) + "_"
				+ String.valueOf(c.get(Calendar.MONTH) + 1) + "_"
				+ String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "_";
		return sDateString;
	}
	public void setQuestionPackChoice(String qType) {
		String key = question_pack_choice + AuthManager.instance().getOpenId();
		saveSharedString(AppUtils.APPCategory, key, qType);
	}
	public String getQuestionPackChoice() {
		String key = question_pack_choice + AuthManager.instance().getOpenId();
		return loadSharedString(AppUtils.APPCategory, key, "");
	}
	
	/**
	 * The key is this week's Monday string plus the open id, so each new week starts from "0". A
	 * score is written only if it beats the stored one. A stored value that is not an integer
	 * makes parseInt throw.
	 */
	public void setPlayerHighScore(int score) {
		String sDateString = getFirstDateOfThisWeek() + AuthManager.instance().getOpenId();
		String last = loadSharedString(AppUtils.APPCategory, sDateString, "0");
		if (score > Integer.parseInt(last)) {
			saveSharedString(AppUtils.APPCategory, sDateString,
					String.valueOf(score));
		}
	}
	
	public String getPlayerHighScore() {
		String sDateString = getFirstDateOfThisWeek() + AuthManager.instance().getOpenId();
		return loadSharedString(AppUtils.APPCategory, sDateString, "0");
	}
	
	/**
	 * True once the key has ever been written, whatever week it holds. hasLoggedInForThisWeek
	 * compares the stored week instead.
	 */
	public boolean hasLoginInfo() {
		String sKey = login_for_this_week + AuthManager.instance().getOpenId();
		return hasSharedKey(AppUtils.APPCategory, sKey);
	}
	
	public boolean hasLoggedInForThisWeek() {
		String sDateString = getFirstDateOfThisWeek();
		String sKey = login_for_this_week + AuthManager.instance().getOpenId();
		return loadSharedString(AppUtils.APPCategory, sKey, "")
				.equals(sDateString);
	}
	
	/**
	 * Stores this week's Monday string, which hasLoggedInForThisWeek later compares for equality.
	 */
	public void logInForThisWeek() {
		
		String sDateString = getFirstDateOfThisWeek();
		String sKey = login_for_this_week + AuthManager.instance().getOpenId();
		saveSharedString(AppUtils.APPCategory,
				sKey, sDateString);
	}
	
	/**
	 * The day index is milliseconds divided by DAY_IN_MILLIS, the same unit getTimeInDay returns, so
	 * the two values compare directly.
	 */
	public void incDAUCount() {
		// getDAUCount returns 0 when the stored day is before today, so the first increment on a
		// new day stores 1.
		saveSharedString(AppUtils.APPCategory,
				"DAU_"+AuthManager.instance().getOpenId(), String.valueOf(getDAUCount()+1));
		saveSharedString(AppUtils.APPCategory,
				"DAUDate_"+AuthManager.instance().getOpenId(), String.valueOf(getTimeInMillisecond()/DateUtils.DAY_IN_MILLIS));
	}
	
	/**
	 * A stored day index equal to today (or later) keeps the stored count, otherwise the result is
	 * 0. The day index counts whole UTC days since the epoch, so the count resets at UTC midnight,
	 * not local midnight. Any missing or unparsable value also yields 0.
	 */
	public int getDAUCount() {
		int i = 0;
		try {
			long date = Long.parseLong(loadSharedString(
					AppUtils.APPCategory, "DAUDate_"+AuthManager.instance().getOpenId(),
					"0"));
			if (date >= getTimeInDay()) {
				i = Integer.parseInt(loadSharedString(
						AppUtils.APPCategory, "DAU_"+AuthManager.instance().getOpenId(),
						"0"));
			}
		} catch (Exception e) {

		}
		return i;
	}
	
	/**
	 * Same read-increment-store pattern as incDAUCount, but the date is written as getTimeInDay
	 * directly.
	 */
	public void incInviteRewardCount() {
		saveSharedString(AppUtils.APPCategory, "InviteRewardCount_"+AuthManager.instance().getOpenId(),
				String.valueOf(getInviteRewardCount()+1));
		saveSharedString(AppUtils.APPCategory,
				"InviteRewardDate_"+AuthManager.instance().getOpenId(), String.valueOf(getTimeInDay()));
	}

	public int getInviteRewardCount() {
		int i = 0;
		try {
			long date = Long.parseLong(loadSharedString(
					AppUtils.APPCategory, "InviteRewardDate_"+AuthManager.instance().getOpenId(),
					"0"));
			if (date >= getTimeInDay()) {
				i = Integer.parseInt(loadSharedString(
						AppUtils.APPCategory, "InviteRewardCount_"+AuthManager.instance().getOpenId(),
						"0"));
			}
		} catch (Exception e) {

		}
		return i;
	}

	/**
	 * The key joins the current user's open id with the target openid, so each sender/receiver
	 * pair has its own daily count.
	 */
	public void incSendGiftCount(String openid) {
		saveSharedString(AppUtils.APPCategory,
				"SendGiftCount_"+AuthManager.instance().getOpenId() + openid, String.valueOf(getSendGiftCount(openid)+1));
		saveSharedString(AppUtils.APPCategory,
				"SendGiftDate_"+AuthManager.instance().getOpenId() + openid, String.valueOf(getTimeInDay()));
	}

	public int getSendGiftCount(String openid) {
		int i = 0;
		try {
			long date = Long.parseLong(loadSharedString(
					AppUtils.APPCategory, "SendGiftDate_"+AuthManager.instance().getOpenId() + openid,
					"0"));
			if (date >= getTimeInDay()) {
				i = Integer.parseInt(loadSharedString(
						AppUtils.APPCategory, "SendGiftCount_"+AuthManager.instance().getOpenId() + openid,
						"0"));
			}
		} catch (Exception e) {

		}
		return i;
	}
	
	public void incAskGiftCount(String openid) {
		saveSharedString(AppUtils.APPCategory,
				"AskGiftCount_"+AuthManager.instance().getOpenId() + openid, String.valueOf(getAskGiftCount(openid)+1));
		saveSharedString(AppUtils.APPCategory,
				"AskGiftDate_"+AuthManager.instance().getOpenId() + openid, String.valueOf(getTimeInDay()));
	}

	public int getAskGiftCount(String openid) {
		int i = 0;
		try {
			long date = Long.parseLong(loadSharedString(
					AppUtils.APPCategory, "AskGiftDate_"+AuthManager.instance().getOpenId() + openid,
					"0"));
			if (date >= getTimeInDay()) {
				i = Integer.parseInt(loadSharedString(
						AppUtils.APPCategory, "AskGiftCount_"+AuthManager.instance().getOpenId() + openid,
						"0"));
			}
		} catch (Exception e) {

		}
		return i;
	}
	
	/**
	 * Two uppercase hex characters per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF". An empty array
	 * gives "".
	 */
	public static String byteArrayToHexString(byte[] bytearray) {
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < bytearray.length; i++) {
			byteToHexString(bytearray[i], stringBuffer);
		}
		return stringBuffer.toString();
	}
	
	// 计算失败就直接返回源字符串
	public static String getMd5(String origin) {
		// Uses a new digest on each call, so no state is shared with getFileMD5String. getBytes
		// uses the platform default charset. The result is 32 uppercase hex characters.
		String resultString = origin;
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if (null != md) {
			resultString = byteArrayToHexString(md.digest(resultString
					.getBytes()));
		}
		return resultString;
	}
	/**
	 * Maps the whole file read-only and hashes it, returning "" on an IOException. digest() resets
	 * the shared digest for the next call; calls from several threads take turns on it.
	 */
	public static synchronized String getFileMD5String(File file) {

		String s = "";
		// 取得文件输入流，将会通过它读入文件的内容
		try {
			FileInputStream in = new FileInputStream(file);
			// NIO的内存映射文件对象
			FileChannel ch = in.getChannel();
			// 内存映射文件的一部分或全部映射为一个直接的字节缓冲区。第一个参数有FileChannel.MapMode.READ_ONLY、MapMode.READ_WRITE和MapMode.PRIVATE三种类型，分别表示只读、可读可写和写入时拷贝；第二个参数表示映射到内存的文件起始位置（相对于文件的起始位置）；第三个参数为要映射到内存的字节数。
			MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
			// The mapped buffer is fed to the shared digest in full. digest() then finishes the
			// hash and resets it.
			messagedigest.update(byteBuffer);
			in.close();
			ch.close();
			// A 16-byte MD5 value becomes 32 uppercase hex characters.
			s = byteArrayToHexString(messagedigest.digest());
		} catch (IOException e) {

		}
		return s;
	}   

	/**
	 * Accepts a file or a directory, which is removed with everything below it.
	 */
	public static void deletePath(String path){
		deleteFile(new File(path));
	}

	/**
	 * Does nothing for a missing path. It recurses into directories to delete the files they
	 * contain, then the directory itself.
	 */
	public static void deleteFile(File file){
		if ( file.exists() ) {                    // 判断文件是否存在
			if ( file.isFile() ) {                // 判断是否是文件
				file.delete();                       // 删除文件
			} else if ( file.isDirectory() ) {            // 否则如果它是一个目录
				File[] files = file.listFiles();               // 声明目录下所有的文件 files[];
				for ( int i = 0 ; i < files.length ; i++ ) {  // 遍历目录下所有的文件
					deleteFile( files[ i ] );             // 把每个文件用这个方法进行迭代
				}
				file.delete();
			}
		}
	}
	
	/**
	 * Nothing happens when the source is missing. An existing target is deleted first, then the
	 * source is renamed onto its path.
	 */
	public static void moveFileTo(String path, String to){
		File file = new File(path);
		if(file.exists()){
			File fileTo = new File(to);
			if(fileTo.exists()){
				fileTo.delete();
			}
			file.renameTo(new File(to));
		}
	}
	
	
	/**
	 * False before init, as well as when the key is absent.
	 */
	public boolean hasSharedKey(String category, String key) {
		if (mContext != null) {
			SharedPreferences data = mContext.getSharedPreferences(category,
					Context.MODE_PRIVATE);
			return data.contains(key);
		}
		return false;
	}
	
	
	/**
	 * commit writes synchronously and returns whether the write succeeded. Before init nothing is
	 * written and false is returned.
	 */
	public boolean saveSharedString(String category, String key,
			String value) {
		if (mContext != null) {
			SharedPreferences data = mContext.getSharedPreferences(category,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = data.edit();
			editor.putString(key, value);
			return editor.commit();
		}
		return false;
	}
	public String loadSharedString(String category, String key,
			String defaultString) {
		if (mContext != null) {
			SharedPreferences data = mContext.getSharedPreferences(category,
					Context.MODE_PRIVATE);
			return data.getString(key, defaultString);
		}
		return defaultString;
	}

	/**
	 * Stores an int value. Reading the same key with loadSharedString, or a string key with
	 * loadSharedInteger, makes SharedPreferences throw ClassCastException.
	 */
	public void saveSharedInteger(String category, String key, int value) {
		if (mContext != null) {
			SharedPreferences data = mContext.getSharedPreferences(category,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = data.edit();
			editor.putInt(key, value);
			editor.commit();
		}
	}

	public int loadSharedInteger(String category, String key,
			int defValue) {
		if (mContext != null) {
			SharedPreferences data = mContext.getSharedPreferences(category,
					Context.MODE_PRIVATE);
			return data.getInt(key, defValue);
		}
		return defValue;
	}

	/**
	 * Returns null before init, so callers must check for null.
	 */
	public SharedPreferences getSharedPreferences(String category) {
		if (mContext != null) {
			return mContext.getSharedPreferences(category,
					Context.MODE_PRIVATE);
		}
		return null;
	}

	public void removeSharedKey(String category, String key) {
		if (mContext != null) {
			SharedPreferences data = mContext.getSharedPreferences(category,
					Context.MODE_PRIVATE);
			data.edit().remove(key).commit();
		}
	}
	
	
	/**
	 * True only when there is an active network that reports connected, of any type.
	 */
	public boolean isNetworkReachabel() {
		boolean is = false;
		if (mContext != null) {
			ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
			if (activeInfo != null && activeInfo.isConnected()) {
				is = true;
			}
		}
		return is;
	}
	
	/**
	 * Same check as isNetworkReachabel, plus the active network must be Wi-Fi.
	 */
	public boolean isUsingWifi() {
		boolean is = false;
		if (mContext != null) {
			ConnectivityManager connMgr = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
			if (activeInfo != null
					&& activeInfo.isConnected()
					&& ConnectivityManager.TYPE_WIFI == activeInfo
							.getType()) {
				is = true;
			}
		}
		return is;
	}
	
	/**
	 * Cached state: 0 means not yet known, 1 means debuggable, 2 means release. It stays 0 before
	 * init or after a failed lookup, so the next call tries again.
	 */
	static int s_debug = 0;
	public boolean isDebug() {
		if (0 == s_debug) {
			try {
				if (mContext != null) {
					PackageManager mgr = mContext.getPackageManager();
					ApplicationInfo appInfo = mgr.getApplicationInfo(mContext.getPackageName(), 0);
					s_debug = ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) ? 1: 2;
				}
			} catch (Exception ex) {
			}
		}
		return 1 == s_debug;
	}
	
	/**
	 * Encryption is required except in builds flagged debuggable.
	 */
	public boolean needEncryptNetworkConnection() {
		return !isDebug();
	}
	
	/**
	 * Returns null before init, and null when the platform reports no MAC. In debuggable builds
	 * that null is replaced by a fixed string.
	 */
	public String getMacAddress() {
		String sMac = null;
		if (mContext != null) {
			WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			sMac = info.getMacAddress();
			if (null != sMac) {
				Log.d("didmac", sMac);
			}
			if (isDebug() && null == sMac) {
				// 调试环境下没有WiFi时，使用固定的标识
				sMac = "[[UIDevicecurrentDevice]uniqueGlobalDeviceId";
			}
		}
		return sMac;
	}

	public String getAndroidId() {
		if (mContext != null) {
			return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID); 
		}
		return "";
	}

	public String getDiviceUserName() {
		return "";
	}

	public String getDiviceName() {
		return Build.MODEL;
	}

	private static String s_appVersion = null;
	public String getAppVersionName() {
		if ((null == s_appVersion) && (mContext != null)) {
			try {
				s_appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
			} catch (Exception ex) {
				s_appVersion = null;
			}
		}
		return (s_appVersion == null) ? "1.0.0.0" : s_appVersion;
	}
	
	/**
	 * -1 means not yet read. It is also returned before init or when the package lookup fails.
	 */
	private static int s_appVersionCode = -1;
	public  int getAppVersionCode() {
		if ((-1 == s_appVersionCode) && (mContext != null)) {
			try {
				s_appVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionCode;
			} catch (PackageManager.NameNotFoundException exNameNotFound) {
				s_appVersionCode = -1;
			}
		}
		return s_appVersionCode;
	}

	private static String s_channelString = null;
	public String getChannelString() {
		if (null == s_channelString) {
			String version = getAppVersionName();
			String[] codes = version.split("\\.");
			if (4 == codes.length) {
				s_channelString = codes[2];
			}
		}
		return (null == s_channelString ? "0" : s_channelString);
	}

	public String getAppDisplayName() {
		String ret = "";
		if (mContext != null) {
			ret = mContext.getString(R.string.app_name);
		}
		return ret;
	}

	/**
	 * Sorts the process list in place by name and builds a Lua table literal such as {"a","b",}.
	 * Lua accepts the trailing comma.
	 */
	public String getRunningProgresses() {
		if (mContext != null) {
			ActivityManager amActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> infos = amActivityManager.getRunningAppProcesses();
			Collections.sort(infos, new Comparator<ActivityManager.RunningAppProcessInfo>() {
				@Override
				public int compare(ActivityManager.RunningAppProcessInfo arg0,
						ActivityManager.RunningAppProcessInfo arg1) {
					return arg0.processName.compareTo(arg1.processName);
				}
			});
			String lua = "{";
			for (ActivityManager.RunningAppProcessInfo info : infos) {
				lua += "\"" + info.processName + "\",";
			}
			lua += "}";

			return lua;
		}
		return "";
	}
	
	/**
	 * Formats the current time with the given SimpleDateFormat pattern in the default locale.
	 */
	public static String getTimeString(String formatString){
		SimpleDateFormat sdf = new SimpleDateFormat(formatString, Locale.getDefault());
		return sdf.format(new Date());
	}

	/**
	 * Parses the string SDK level from Build.VERSION.SDK. 0 means it could not be parsed.
	 */
	public int getAndroidSDKVersion() {
		int version = 0;
		try {
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
		}
		return version;
	}
	
	
	public static String formatNumber(String pattern,double number){
		return new DecimalFormat(pattern).format(number);
	}
	
	/**
	 * Returns the default for null, empty or unparsable input, e.g. "12a" gives defaultValue.
	 */
	public static int string2Int(String str, int defaultValue) {
		int ret = defaultValue;
		if (StringUtil.isNotEmpty(str)) {
			try {
				ret = Integer.valueOf(str);
			} catch (Exception e) {

			}
		}
		return ret;
	}

	public static int string2Int(final String str) {
		return string2Int(str, 0);
	}
	
	public static long getTimeInSecond(){
		return new Date().getTime()/1000;
	}
	
	public static long getTimeInMillisecond(){
		return new Date().getTime();
	}
	
	/**
	 * Whole UTC days since the epoch. It is the unit stored by the daily counters above.
	 */
	public static long getTimeInDay(){
		return new Date().getTime()/DateUtils.DAY_IN_MILLIS;
	}
	
	public static void gc() {
		System.gc();
	}
	
	static private boolean s_supportCloud = false;
	static private boolean s_initCloud = false;
	/**
	 * Acts only when s_supportCloud is true, and only once. After that, newURL routes URLs through
	 * the SDK stream handler.
	 */
	public static void initQCloud(Context context) {
		if (s_supportCloud && !s_initCloud) {
			GlobalContext.setContext(context);
			s_initCloud = true;
		}
	}
	/**
	 * Uses TURLStreamHandler only after initQCloud has run, and a plain URL otherwise. Malformed
	 * input throws in both cases.
	 */
	static public URL newURL(String url) throws MalformedURLException {
		URL ret = null;
		if (s_initCloud) {
			ret = new URL(null, url, new TURLStreamHandler());
		} else {
			ret = new URL(url);
		}
		return ret;
	}
}
