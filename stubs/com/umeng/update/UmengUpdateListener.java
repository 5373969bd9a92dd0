// Stand-in for Umeng's update SDK, which is not rebuilt here.
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateResponse);
}
