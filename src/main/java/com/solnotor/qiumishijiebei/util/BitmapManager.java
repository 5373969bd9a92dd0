/*
 * Downloads images into a cache folder under the app files path on a five-thread pool and reports
 * each result through IBitmapRequestListener on the handler's thread. requestBitmap ignores null
 * URLs and URLs already being fetched. downloadBitmap maps a URL to a cache file named by its
 * hash, and _downloadBitmap reuses that file unless it is missing or its MD5 is listed in
 * DEFAULT_QQIMAGE_MD5. A fetched file that BitmapUtil cannot decode is deleted and reported as an
 * empty path, and ClearCache empties the same folder in the background.
 */
package com.solnotor.qiumishijiebei.util;

import android.os.Handler;

import com.solnotor.qiumishijiebei.AppUtils;
import com.solnotor.qiumishijiebei.WorldcupPuzzle;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum BitmapManager {

	INSTANCE;
	
	
	public interface IBitmapRequestListener {
        public void onBitmapRequestComplete(String sFile, int idTag, int nIndex);
	}
	
	public static final String PIC_SIZE_LARGE = "/100";
	public static final String PIC_SIZE_NORMAL = "/50";
	/**
	 * Cached files whose MD5 matches any entry here are treated as absent and downloaded again.
	 */
	public static final ArrayList<String> DEFAULT_QQIMAGE_MD5 = new ArrayList<String>();
	static {
		DEFAULT_QQIMAGE_MD5.add("FD75D44886A55B24742A66AFBC69BA4B");
		DEFAULT_QQIMAGE_MD5.add("E6490A372D5D155E5BE38DC22E43D3DE");
		DEFAULT_QQIMAGE_MD5.add("A1AE775870349B7F72B694D0313004C4");
		DEFAULT_QQIMAGE_MD5.add("970E77297C4B6971BF91D102AF752A4B");
		DEFAULT_QQIMAGE_MD5.add("E33507FCAAE925F55368632AA1021906");
}
	
    /**
     * The no-argument Handler binds to the looper of the thread that first touches INSTANCE, so
     * that thread must have a looper, and it is where listeners are called.
     */
    private Handler mHandler = new Handler();
	private final ExecutorService mThreadPool = Executors.newFixedThreadPool(5);
	/**
	 * Holds the URLs with a download in progress; it is guarded by its own monitor because pool
	 * threads remove entries while callers add them.
	 */
	private ArrayList<String> mDownloadingUrls = new ArrayList<String>();
	
	public void ClearCache(){
	    new Thread(new Runnable() {

			// Deletes only plain files directly inside the folder; subfolders stay, and any error
			// ends the sweep quietly.
			private void _DeleteFolder(String folder) {
				try {
					File file = new File(folder);
					if (file.isDirectory()) {
						File[] fileList = file.listFiles();
						for (File f : fileList) {
							if (!f.isDirectory()) {
								f.delete();
							}
						}
					}
				} catch (Exception e) {
				}
			}

			public void run() {
				String sFolder = WorldcupPuzzle.getAppFilesPath()+"/image";
				_DeleteFolder(sFolder);
			}
		}).start();
	}
	
	public void requestBitmap(final String url, final int id, final int index, 
			final IBitmapRequestListener listener) {
		synchronized (mDownloadingUrls) {
			// A null URL, or one already in flight, returns at once and its listener is never
			// called.
			if (null == url || mDownloadingUrls.contains(url)) return;
			mDownloadingUrls.add(url);
		}
		mThreadPool.submit(new Runnable() {		
			public void run() {
				String path = downloadBitmap(url);
				// An empty path means the download failed.
				if (path.length() > 0) {
					// a file that cannot be decoded is dropped
					if (BitmapUtil.decodeBitmap_preview_new(path) == null) {
						try {
							AppUtils.deleteFile(new File(path));
						} catch (Exception ex) {
						}
						path = "";
					}
				}
				final String _path = path;
				mHandler.post(new Runnable() {
					public void run() {
						if (listener!=null) {
							listener.onBitmapRequestComplete(_path, id, index);
						}
					}
				});
				// The URL stays marked until after the callback is posted, so repeat requests made
				// during the download are ignored.
				synchronized (mDownloadingUrls) {
					mDownloadingUrls.remove(url);
				}
			}
		});
	}
	
	public void requestBitmapNormalSize(final String url, final int id, final int index, 
			final IBitmapRequestListener listener) {
		// For example, a URL ending in "/face" is requested as one ending in "/face/50".
		requestBitmap(url + PIC_SIZE_NORMAL, id, index, listener);
	}
	
	private String _downloadBitmap(String strURI, String strFolder, String strLocalURI) {
		// Downloads when no cached file exists or the cached file's MD5 is listed; otherwise the
		// cached path is returned untouched.
		if(!FileUtil.fileExists(strLocalURI) || DEFAULT_QQIMAGE_MD5.contains(WorldcupPuzzle.getFileMD5String(new File(strLocalURI)))){
			ConnectionUtil connection = new ConnectionUtil();
			boolean bsuc;
			File file = new File(strFolder);
			if(!file.isDirectory()){
				file.mkdirs();
			}
			bsuc = connection.download(strURI, strLocalURI);
			if(!bsuc){
				strLocalURI = "";
			}			
		}
		
		return strLocalURI;	
	}
	
	private String downloadBitmap(String url)  {
		String strFolder = WorldcupPuzzle.getAppFilesPath()+"/image";
		// String.hashCode may be negative, giving names like "-1234", and URLs with equal hashes
		// map to the same cache file.
		String strPath  = strFolder+"/"+String.valueOf(url.hashCode());
		return _downloadBitmap(url, strFolder, strPath);
	}
}
