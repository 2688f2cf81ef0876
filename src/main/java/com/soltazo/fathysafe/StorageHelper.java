package com.soltazo.fathysafe;

import android.os.Environment;

public class StorageHelper {
	/** External storage is mounted and writable. */
	public static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
