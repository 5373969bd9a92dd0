// Stand-in for Umeng's update SDK, which is not rebuilt here.
package com.umeng.update;

public class UpdateResponse {
}
