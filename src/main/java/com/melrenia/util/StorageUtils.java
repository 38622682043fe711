package com.melrenia.util;

import android.os.StatFs;

import java.io.File;

public class StorageUtils {

	/** The path (or its nearest existing parent) is on a writable volume with free space. */
	public static boolean checkAvailableStorage(String path) {
		File f = existing(path);
		return f != null && f.canWrite() && getAvailableStorage(path) > 0;
	}

	/** Free bytes on the volume of the path; 0 when unknown. */
	public static long getAvailableStorage(String path) {
		File f = existing(path);
		if (f == null) return 0;
		try {
			return new StatFs(f.getAbsolutePath()).getAvailableBytes();
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	private static File existing(String path) {
		File f = path == null ? null : new File(path);
		while (f != null && !f.exists()) f = f.getParentFile();
		return f;
	}
}
