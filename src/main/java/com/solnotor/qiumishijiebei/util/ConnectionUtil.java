/*
 * Wraps HttpURLConnection for text requests and file downloads, applying the headers in
 * httpHeaders to every connection. post and openUrl3 build the URL as the request prefix followed
 * by encodeUrl(params). Both retry within a time budget that a "_ts" long can anchor to an earlier
 * start, and both return the body text, or "" when every attempt fails. download fetches into a
 * uniquely named temp file through _download and copies it to the destination only after a
 * complete transfer. _download records the reason for any failure in downloadstate and stops early
 * once canceldown sets canceldownload, so one instance should serve one download at a time.
 */
package com.solnotor.qiumishijiebei.util;

import android.os.Bundle;
import android.util.Log;

import com.solnotor.qiumishijiebei.AppUtils;
import com.solnotor.qiumishijiebei.WorldcupPuzzle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

public class ConnectionUtil {
	
	public String deviceId;
	public String clientName = "BalloonAndroid";
	public String clientVersion = "1";
	/**
	 * Set by _download: "" on success, otherwise a short reason such as a failed connection, zero
	 * content length, a read error or cancellation.
	 */
	public String	downloadstate; // in some case can get cause of downloadfail
	/**
	 * Read on every chunk in _download and reset to false when _download starts, so canceldown
	 * only stops a transfer that is already running.
	 */
	public Boolean canceldownload = false;
	private HashMap<String, String> httpHeaders = new HashMap<String, String>();
	
	/**
	 * Stores the agent and adds it to the headers sent on later connections; connections opened
	 * earlier are unaffected.
	 */
	public void initUserAgent(String userAgent) {
		this.userAgent = userAgent;
		httpHeaders.put("User-Agent", this.userAgent);
	}
	
	private void setHeaders(HttpURLConnection conn) {
		for (String key : httpHeaders.keySet()) {
			conn.setRequestProperty(key, httpHeaders.get(key));
		}
	}

	private static final int IO_BUFFER_SIZE = 1024;
	/**
	 * The whole call, retries included, is limited to read_write_timeout * retryTime * 1.2 seconds
	 * from the start time. For example, timeout 10 and retryTime 3 give 36000 ms. Each failed
	 * attempt counts one error, and the loop ends after retryTime errors or on the first success.
	 */
	public String post(String request, Bundle params, String postbody, double read_write_timeout, double retryTime) {
		long lStartTime = new Date().getTime();
		// A "_ts" long in params moves the start time back, so a stale value can use up the budget
		// before any attempt is made. The key is also sent in the URL, because encodeUrl includes
		// every key.
		if (params!=null&&params.containsKey("_ts")) {
			lStartTime = params.getLong("_ts");
		}
		String strResult = "";
		double derrcount = 0.f;
		while (!(new Date().getTime()-lStartTime>read_write_timeout*retryTime*1200.f))
		{
		try {	
			String fullRequest = request + encodeUrl(params);
			Log.i("HttpRequest", "Post URL: " + fullRequest);
			URL url = new URL(fullRequest);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			setHeaders(conn);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout((int)(1000*read_write_timeout));
			conn.setReadTimeout((int)(1000*read_write_timeout));
			OutputStream out = conn.getOutputStream();
			// getBytes encodes the body with the platform default charset.
			out.write(postbody.getBytes());
			out.flush();
			out.close();
			InputStream input = conn.getInputStream();
			strResult = read(input);
			conn.disconnect();
			break;
		} catch (Exception e) {
			derrcount = derrcount + 1.0f;
			e.printStackTrace();
			// Retries at once, with no pause; retryTime 3 allows three attempts.
			if (derrcount<retryTime) {
				continue;
			}else{
			    break;
			}
		}
		}
		return strResult;
	}

	
	/**
	 * Copies until end of stream in IO_BUFFER_SIZE chunks; neither stream is closed here.
	 */
	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	private String getBytesByStream(InputStream inputStream) throws IOException {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		ByteArrayOutputStream dataStream = null;
		String data = null;
		try {
			in = new BufferedInputStream(inputStream, IO_BUFFER_SIZE);
			dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			copy(in, out);
			out.flush();
			// Decodes the bytes with the platform default charset.
			data = dataStream.toString();
			return data;
		} catch (IOException e) {
			// The cause is dropped, so callers only see a bare IOException.
			throw new IOException();
		} finally {
			try {
				inputStream.close();
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				throw new IOException();
			}
		}
	}
	    public String userAgent;
	private String read(InputStream in) throws IOException {
		return getBytesByStream(in);
	}

	/**
	 * Returns key=value pairs joined by "&" with no leading "?", so the request prefix must supply
	 * it. For example, a=1 and b="x y" give "a=1&b=x+y", in the Bundle's unspecified key order.
	 */
	public String encodeUrl(Bundle parameters) {
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : parameters.keySet()) {
			if (first)
				first = false;
			else
				sb.append("&");
			String sValue = parameters.get(key).toString();
			sb.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(sValue));
		}
		return sb.toString();
	}
    
	public void canceldown(){
		canceldownload = true;
	}
	
	public Boolean download(String strURL, String path) {
		String strFolder = WorldcupPuzzle.getAppFilesPath()+"/temp";
		File file = new File(strFolder);
		if(!file.isDirectory()){
			file.mkdirs();
		}
		Date date  =new Date();
		// The temp name joins the URL hash and the current millisecond, so repeated downloads of
		// one URL do not share a temp file.
		String stempfile  = strFolder+"/"+String.valueOf(strURL.hashCode())+String.valueOf(date.getTime());
		boolean bsuc =  _download(strURL,stempfile);
		if(bsuc){
			try{
				// The destination is written only after the whole body has arrived; if copying or
				// removing the temp file fails, the call reports false.
				FileUtil.copyFile(stempfile, path);
				AppUtils.deletePath(stempfile);
			}catch(Exception ex){
				bsuc = false;
			}
		}
		
		return bsuc;
	}
	/**
	 * Writes the response body to path and returns true only if it was read to the end without
	 * cancellation.
	 */
	private Boolean _download(String strURL, String path) 
	{
		downloadstate = "";
		canceldownload = false;
		HttpURLConnection conn = null;
		try {
		conn = (HttpURLConnection) new URL(strURL).openConnection();
		} catch (IOException e) {
			downloadstate = "openConnection IOException";
			return false;
		}
		setHeaders(conn);
		conn.setConnectTimeout(15 * 1000);
		conn.setReadTimeout(30 * 1000);

		int fileSize = conn.getContentLength();
		// A response with no declared length reports -1 and is rejected like an empty one.
		if(fileSize <=0 ){
			downloadstate = "getContentLength size =0";
			return  false;
		}
		int nPos = 0;
		InputStream input = null;
		RandomAccessFile oSavedFile = null;
		try {
			input = conn.getInputStream();
			nPos = 0;
			int nlast = StringUtil.getPathLastIndex(path);
			if(nlast>0){
				String strFolder = path.substring(0, nlast);
				File file = new File(strFolder);
				if(!file.isDirectory()){
					file.mkdirs();
				}
			}
			File file = new File(path);
			if(file.exists()){					
				file.delete();
			}
			file.createNewFile();
			oSavedFile = new RandomAccessFile(file, "rw");
			// Writing always starts at offset 0 of a freshly created file.
			oSavedFile.seek(nPos);				
			byte b[] = new byte[IO_BUFFER_SIZE];
			int nRead;
			boolean bcancel = false;
			while ((nRead = input.read(b, 0, IO_BUFFER_SIZE)) > 0) {
				// Cancellation is noticed between chunks, and the partial file is deleted.
				if(canceldownload){
					file.delete();
					conn.disconnect();
					bcancel = true;
					break;
				}
				oSavedFile.write(b, 0, nRead);
			}
			if(bcancel){
				downloadstate = "canceldownload";
				return  false;
			}
			
		}catch (IOException e) {
			downloadstate = "InputStream read IOException";
			return false;
		}
		finally {
			try {
				if (input != null)
					input.close();
				if (oSavedFile != null)
					oSavedFile.close();
				if (conn != null)
					conn.disconnect();
			} catch (Exception ex) {
			}
		}

		return true;
	}
	
	/**
	 * Tries up to retry_connect_count times and stops on the first 200 response. The loop also
	 * stops once (timeoutseconds * retry_connect_count + 1) seconds have passed since the start;
	 * 10 s and 3 tries allow 31000 ms.
	 */
	public String openUrl3(String url, Bundle params, int timeoutseconds, int retry_connect_count, Bundle tsBundle) {
		String strResult = "";
		String fullUrl = url + encodeUrl(params);
		long lStartTime = new Date().getTime();		
		if (tsBundle!=null&&tsBundle.containsKey("_ts")) {
			lStartTime = tsBundle.getLong("_ts");
		}
		for (int i=0; i<retry_connect_count && new Date().getTime()-lStartTime<=(timeoutseconds*retry_connect_count+1)*1000; ++i) {
			HttpURLConnection conn = null;
			int code = -1;
			// Reset on each attempt, so the returned text comes from the last attempt made.
			strResult = "";
			try {
				conn = (HttpURLConnection) new URL(fullUrl).openConnection();
				setHeaders(conn);
				conn.setConnectTimeout(timeoutseconds * 1000);
				conn.setReadTimeout(timeoutseconds * 1000);
				conn.connect();
				code = conn.getResponseCode();
				// For server errors the error body is read, and it is returned if no later attempt
				// gets a 200.
				if (500 <= code) {
					InputStream es = conn.getErrorStream();
					strResult = read(es);
				} else {
					// Let the input stream handle it itself
					InputStream in = conn.getInputStream();
					strResult = read(in);
				}
				
			} catch (Exception e) {
			} finally {
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception ex) {
					}
				}
			}
			if (200 == code) {
				break;
			}
		}
		return strResult;
	}
	
	/**
	 * params also serves as the "_ts" source, so a "_ts" key in params both anchors the time
	 * budget and is sent in the URL.
	 */
	public String openUrl(String url, Bundle params, int timeoutseconds, int retry_connect_count, boolean bEncrypt) {
		return openUrl3(url,params,timeoutseconds,retry_connect_count,params);
	}
}
