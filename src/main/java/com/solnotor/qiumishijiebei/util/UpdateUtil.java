/*
 * Checks for a newer app version. CheckUpdate reads the "custom_update" remote parameter as JSON.
 * When it is switched on, names a higher versionCode and gives an apk_url, it shows its own
 * dialog, which downloads the package to external storage on a background thread and opens the
 * installer. If the entry is switched on but names no newer version, nothing more happens. In
 * every other case it falls back to umengCheckUpdate, which lets the update library check and show
 * its dialog. init must supply the Activity before CheckUpdate, because the dialogs, toasts and
 * install intent use it.
 */
package com.solnotor.qiumishijiebei.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.solnotor.qiumishijiebei.AppUtils;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtil  {	
	private final static UpdateUtil manager = new UpdateUtil();
	
	private Activity mRootActivity = null ;
	
	/**
	 * Set true once the custom dialog is shown, and cleared by its cancel button.
	 */
	public static boolean sIsShowing = false ;  
	
	public static UpdateUtil instance() {
		return manager;		
	}
	
	private UpdateUtil(){
	}
	public void init(Activity root){
		mRootActivity = root;
	}
	
	private void umengCheckUpdate(){
		//友盟更新
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		// Auto popup is off so that the listener below decides what to show; it shows the dialog
		// only for status 0.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateResponse) {
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(UpdateUtil.this.mRootActivity, updateResponse);
					break;
				}
			}
		});
		UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {
			
			@Override
			public void OnDownloadUpdate(int progress) {
				
			}
			
			@Override
			public void OnDownloadStart() {
			}
			
			@Override
			public void OnDownloadEnd(int result, String file) {
			}
		});
		UmengUpdateAgent.update(mRootActivity);
	}
	
	public void CheckUpdate(){
		boolean bCustomUpdate = false;
		// When the parameter is empty the placeholder text comes back instead; it fails to parse
		// as JSON, which leads to the library check.
		String updateString = UmengUtils.instance().getWebParamStringForKey("custom_update");
		if(updateString.length() > 0){
			try{
				JSONObject jsonObject = new JSONObject(updateString);
				if(jsonObject.getInt("open") == 1){
					// For example, installed versionCode 5 against a config versionCode 6 shows
					// the dialog, while 6 against 6 shows nothing and also skips the library
					// check.
					if(AppUtils.instance().getAppVersionCode() < jsonObject.getInt("versionCode")){
						final String new_versionName = jsonObject.getString("versionName");//"2.0";
						final String new_apkSize = jsonObject.getString("apkSize");//"1.68M";
						final String update_content = jsonObject.getString("update_content"); //"1.最新版本";
						final String apk_url = jsonObject.getString("apk_url");

						if(apk_url.length()>0){
						StringBuilder builder = new StringBuilder();
						builder.append("最新版本：").append(new_versionName).append("\n");		
						builder.append("最新版本大小：").append(new_apkSize).append("\n\n");
						builder.append("更新内容:").append("\n");
						builder.append(update_content);
						new AlertDialog.Builder(mRootActivity).setTitle("发现有更新").setMessage(builder.toString()).setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {								
								// Network and file work runs off the UI thread; only the failure
								// toast is sent back through runOnUiThread.
								new Thread(new Runnable() {									
									@Override
									public void run() {
										try {
									        AppUtils.createPath(Environment.getExternalStorageDirectory().getPath() + "/" + AppUtils.instance().getPackageName());
									        // The package is always saved as dtw.apk, in a folder
									        // named after the package under external storage,
									        // overwriting any earlier copy.
									        downFile(apk_url, Environment.getExternalStorageDirectory().getPath() + "/" + AppUtils.instance().getPackageName() + "/dtw" + ".apk");
									        Intent intent = new Intent(Intent.ACTION_VIEW);
									        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/" 
									        		+ AppUtils.instance().getPackageName() + "/dtw" + ".apk")), "application/vnd.android.package-archive");
									        mRootActivity.startActivity(intent);
							            }  
									    catch (IOException e)  
									    {  
									        e.printStackTrace();
									        mRootActivity.runOnUiThread(new Runnable() {
									            @Override
									            public void run() {
									                Toast.makeText(mRootActivity, "更新版本失败", Toast.LENGTH_SHORT).show();
									            }
									        });
							            }  
							        }
								}).start();								
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								sIsShowing = false ;
							}
						}).show();
						sIsShowing = true;
						}else{
						    // An enabled entry with an empty apk_url is handled like bad JSON, so
						    // bCustomUpdate stays false and the library check runs.
						    throw new JSONException(updateString);
						}
					}
					
					// Reached only when "open" is 1, so an entry that is switched off falls
					// through to the library check.
					bCustomUpdate = true;
				}
			}catch(JSONException ex){
				ex.printStackTrace();
			}
		}
		if(!bCustomUpdate){
		   umengCheckUpdate();
		}
	}
	
	/**
	 * Copies the URL's body to fileName in 1 KB chunks. A response with no positive content
	 * length, or no stream, throws IOException before the file is created.
	 */
	public void downFile(String url, String fileName) throws IOException 
	{
		URL fileUrl = AppUtils.newURL(url);
		URLConnection conn = fileUrl.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		int fileSize = conn.getContentLength();
		if (fileSize <= 0)
		{
			throw new IOException("无法获知文件大小 ");
		}
		if (is == null)
		{
			throw new IOException("无法获取文件");
		}
        
		FileOutputStream fos = new FileOutputStream(fileName);
		byte[] buf = new byte[1024];
		int numread = 0;
		while ((numread = is.read(buf)) != -1) 
		{
			fos.write(buf, 0, numread);
		}
		fos.flush();						
		fos.close();
		is.close();
	}
}
