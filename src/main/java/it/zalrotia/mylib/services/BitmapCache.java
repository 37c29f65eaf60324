package it.zalrotia.mylib.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.MD5;
import it.zalrotia.andlib.util.Streams;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.control.Profile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Images by URL: a memory cache shared by all instances, then the downloaded files in a folder of
 * the application's cache dir, then the network.
 */
public class BitmapCache {

	/**
	 * Static, so instances with different subdirs share it. Soft references let the collector
	 * reclaim bitmaps when memory runs low.
	 */
	private static final Map<String, SoftReference<Bitmap>> memory = new HashMap<String, SoftReference<Bitmap>>();

	private final String subdir;

	public BitmapCache(String subdir) {
		this.subdir = subdir;
	}

	/**
	 * Scales the image to width and height; 0 leaves that side free and keeps the proportions.
	 * 
	 * @return null when the image cannot be obtained or decoded
	 */
	public Bitmap get(String url, int width, int height) {
		if (Strings.isBlank(url))
			return null;
		// The size is part of the key, so one URL requested at 100x0 and at 0x100 gives two
		// separate entries.
		String key = width + "x" + height + " " + url;
		synchronized (memory) {
			SoftReference<Bitmap> sr = memory.get(key);
			if (sr != null && sr.get() != null)
				return sr.get();
		}
		File file = file(url);
		if (file == null)
			return null;
		Bitmap bmp = decode(file, width, height);
		if (bmp != null) {
			synchronized (memory) {
				memory.put(key, new SoftReference<Bitmap>(bmp));
			}
		}
		return bmp;
	}

	/**
	 * The cached file of the URL, downloaded first when missing.
	 * 
	 * @return null when the download fails
	 */
	public File file(String url) {
		File dir = new File(Profile.getApp().getCacheDir(), subdir);
		// One file per distinct URL string, named by its MD5.
		File file = new File(dir, MD5.getInstance().calculate(url));
		if (file.isFile())
			return file;
		if (!dir.isDirectory() && !dir.mkdirs()) {
			SLog.w("Cannot create cache folder " + dir);
			return null;
		}
		// The download goes to a temporary file and is renamed only when complete, so a partial
		// download is never taken as cached.
		File tmp = new File(dir, file.getName() + ".tmp");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new URL(new URL(Profile.serverURL()), url).openStream();
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			// Closed before the rename so every byte is written out. The finally block deletes
			// tmp, which is already gone after a successful rename.
			out.close();
			if (tmp.renameTo(file))
				return file;
		} catch (Exception e) {
			SLog.e("Error downloading " + url, e);
		} finally {
			Streams.close(in);
			Streams.close(out);
			tmp.delete();
		}
		return null;
	}

	private Bitmap decode(File file, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			// Not an image: dropped so that the next request downloads it again.
			file.delete();
			return null;
		}
		// 0 means no side was requested, and the image is decoded at full size.
		float scale = 0;
		if (width > 0)
			scale = (float) width / opts.outWidth;
		// With both sides given, the smaller ratio wins so the image fits inside: 400x200 into
		// 100x100 gives 0.25, hence 100x50.
		if (height > 0 && (scale == 0 || (float) height / opts.outHeight < scale))
			scale = (float) height / opts.outHeight;
		// At least one pixel per side, even for very small scales.
		int w = Math.max(1, Math.round(opts.outWidth * scale));
		int h = Math.max(1, Math.round(opts.outHeight * scale));
		opts.inJustDecodeBounds = false;
		// Only a downscale subsamples: scale 0.25 gives 4. The exact size is reached below by
		// createScaledBitmap.
		if (scale > 0 && scale < 1)
			opts.inSampleSize = (int) (1 / scale);
		Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), opts);
		if (bmp == null || scale == 0)
			return bmp;
		return (w == bmp.getWidth() && h == bmp.getHeight()) ? bmp : Bitmap.createScaledBitmap(bmp, w, h, true);
	}

	/**
	 * Deletes the downloaded files and empties the memory cache.
	 */
	public void cleanDisk() {
		// This clears the memory entries of every instance, not only this subdir's.
		synchronized (memory) {
			memory.clear();
		}
		File[] files = new File(Profile.getApp().getCacheDir(), subdir).listFiles();
		if (files != null) {
			for (File file : files)
				file.delete();
		}
	}

}
