/*
 * Keeps a count of active screens so that the analytics session is reported resumed only when the
 * count goes from 0 to 1, and paused only when it returns to 0. Pauses within one second of the
 * last resume, and pairs flagged by onActivityChanged, are handled by dropping the matching later
 * call so the count stays balanced. setContext must be called before the first resume.
 */
package com.solnotor.qiumishijiebei.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.Date;

//数据分析
public class UmengUtils {
	//单例
	private final static UmengUtils s_umengUtils = new UmengUtils();
	
	private Context mContext = null;
	private int mAcCount = 0;
	private int mDropResume = 0;
	private int mDropPause = 0;
	private long mTime = 0;
	
	private UmengUtils(){
	}
	
	public void setContext(Context ctx){
		mContext = ctx;
	}

	/* 只有第一次计入的 resume 才上报 */
	public void onResume(){
		mTime = new Date().getTime();
		
		if(0 == mDropResume) {
			mAcCount++;
			
			if(1 == mAcCount){
				MobclickAgent.onResume(mContext);
				MobclickAgent.onError(mContext);
				MobclickAgent.updateOnlineConfig(mContext);
			}
		}else {
			--mDropResume;
		}
	}
	
	public void onPause(){
		if(0 == mDropPause){
			//如果处理时间小于1s，则丢弃之
			if(new Date().getTime() - mTime < 1000){
				++mDropResume;
			}else{
				mAcCount--;
				if(0 == mAcCount){
					MobclickAgent.onPause(mContext);
				}
			}
		}else{
			--mDropPause;
		}
	}

	//Activity 切换对进入后台的影响：丢弃 resume、pause 各一次的计数
	public void onActivityChanged(){
		++mDropPause;
		++mDropResume;
	}
	
	
	public static UmengUtils instance() {
		return s_umengUtils;
	}
	
	//获取umeng服务器参数 
	/*returns String 成功返回结果，否者返回“请稍候”  */
	public String getWebParamStringForKey(String key){
		String sValue = MobclickAgent.getConfigParams(mContext, key);
		if(sValue.length() <= 0){
			sValue = "请稍候";
		}
		
		return sValue;
	}
	
}
