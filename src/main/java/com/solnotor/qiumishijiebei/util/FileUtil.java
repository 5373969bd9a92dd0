/*
 * Small file helpers: an existence check, and a copy that streams one file into another in
 * 1024-byte chunks.
 */
package com.solnotor.qiumishijiebei.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static void copyFile(String from, String to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] b = new byte[1024];
				int n;
				while ((n = in.read(b)) != -1) {
					out.write(b, 0, n);
				}
			} finally {
				// The nested finally blocks close the output and then the input even when a read
				// or write throws; an existing target file is overwritten.
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
