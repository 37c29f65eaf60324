package it.zalrotia.mylib.util;

import android.os.Environment;

import java.io.File;

public class Storage {

	public static boolean isExtWritable() {
		// A card mounted read-only does not count as writable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The public downloads folder on external storage; it may not exist yet.
	 */
	public static File download() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

}
