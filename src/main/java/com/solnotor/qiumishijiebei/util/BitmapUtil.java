/*
 * Decodes an image file to a full-size Bitmap with BitmapFactory's default options.
 */
package com.solnotor.qiumishijiebei.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {
	// null 表示文件不是图片
	public static Bitmap decodeBitmap_preview_new(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
