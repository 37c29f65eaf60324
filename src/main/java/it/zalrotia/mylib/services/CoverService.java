/*
 * Fetches a document's cover image and sends it back through the ResultReceiver in the intent.
 * Each request tries the in-memory soft-reference map first, then a JPEG file in the app cache
 * folder named by the MD5 of the cover URL, then the network. A network result is written to the
 * disk cache after replying. Relative cover URLs are resolved against the scheme and host of the
 * profile server URL, which is computed once and kept in serverName.
 */
package it.zalrotia.mylib.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ResultReceiver;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.stream.FlushedInputStream;
import it.zalrotia.andlib.util.MD5;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.control.Profile;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class CoverService extends IntentService {

	/**
	 * Scheme and host of the profile server URL, set on the first relative cover URL and reused
	 * afterwards.
	 */
	private String serverName;
	
	/**
	 * Keyed by cover URL; a soft reference can be cleared under memory pressure, so a hit may
	 * still yield null.
	 */
	private Map<String, SoftReference<Bitmap>> cache;
	
	public CoverService() {
		super("coverService");
	}

	/**
	 * Deletes each file directly inside the cover folder and does not descend into subfolders; it
	 * can be called from an activity without starting the service.
	 */
	public static void cleanCache(Activity activity) {
		File folder = new File(activity.getCacheDir(), "cover");
		if (folder.isDirectory()) {
			for (File file : folder.listFiles())
				file.delete();
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Document doc = intent.getParcelableExtra("document");
			// A request with no document, no cover URL or no receiver is dropped without any
			// reply.
			if (doc != null && doc.getCoverURL() != null) {
				ResultReceiver receiver = intent.getParcelableExtra("coverReceiver");
				if (receiver != null) {
					Bitmap bmp = null;
					if (cache == null)
						cache = new HashMap<String, SoftReference<Bitmap>>();
					// A cleared reference falls through to the disk cache.
					SoftReference<Bitmap> sr = cache.get(doc.getCoverURL());
					if (sr != null) {
						bmp = sr.get();
						if (bmp != null) {
							reply(intent, receiver, bmp);
							return;
						}
					}
					bmp = loadFromCache(doc);
					if (bmp != null) {
						reply(intent, receiver, bmp);
						return;
					}

					bmp = loadFromURL(doc);
					if (bmp != null) {
						reply(intent, receiver, bmp);
						// The reply goes out before the JPEG compression, so the caller does not
						// wait on the disk write.
						storeInCache(doc, bmp);
						return;
					}
					// Code 0 equals Activity.RESULT_CANCELED, so every failure looks the same to
					// the receiver.
					receiver.send(0, null);
				}
			}
		}
	}
	
	private Bitmap loadFromURL(Document doc) {
		Bitmap bmp = null;
		FlushedInputStream inpStr = null;
		String imgUrl = doc.getCoverURL();
		if (Strings.isBlank(imgUrl)) {
			return null;
		} else {
			if (!imgUrl.startsWith("http://") && !imgUrl.startsWith("https://")) {
				if (serverName == null) {
					serverName = Profile.serverURL();
					int pos = serverName.indexOf("/", serverName.indexOf("://") + 3);
					if (pos > 0)
						serverName = serverName.substring(0, pos);
				}
				imgUrl = serverName + (imgUrl.startsWith("/") ? "" : "/") + imgUrl;
			}
			SLog.d(imgUrl);
			try {
				URL aURL = new URL(imgUrl);
				inpStr = new FlushedInputStream(aURL.openStream());
				// decodeStream returns null on data it cannot decode, which counts as a miss.
				bmp = BitmapFactory.decodeStream(inpStr);
			} catch (Exception e) {
				SLog.e("Error retrieving cover from url", e);
			} finally {
				closeStream(inpStr);
			}
		}
		return bmp;
	}

	private Bitmap loadFromCache(Document doc) {
		FileInputStream inp = null;
		File coverCache = new File(getCacheDir(), "cover");
		Bitmap bmp = null;
		
		try {
			MD5 md5 = MD5.getInstance();
			// The file name is the MD5 of the full cover URL, the same name storeInCache writes.
			String md5URL = md5.calculate(doc.getCoverURL());
			File cachedFile = new File(coverCache, md5URL);
			if (cachedFile.isFile()) {
				SLog.d("Loaded from cache " + md5URL);
				inp = new FileInputStream(cachedFile);
				bmp = BitmapFactory.decodeStream(inp);
			}
		} catch (Exception e) {
			SLog.e("error reading cover cache file", e);
		} finally {
			closeStream(inp);
		}
		return bmp;
	}

	private void storeInCache(Document doc, Bitmap bmp) {
		File coverCache = new File(getCacheDir(), "cover");
		// The folder is created on first use; if that fails, nothing is stored.
		if (coverCache.isDirectory() || coverCache.mkdirs() ) {
			FileOutputStream out = null;
			try {
				MD5 md5 = MD5.getInstance();
				String md5URL = md5.calculate(doc.getCoverURL());
				File cacheFile = new File(coverCache, md5URL);
				// An existing file is never overwritten.
				if (!cacheFile.isFile()) {
					out = new FileOutputStream(cacheFile);
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
					SLog.d("Stored in cache " + md5URL);
				} else {
					SLog.w("Esiste il file, ma non sarebbe dovuto passare di qui");
				}
			} catch (Exception e) {
				SLog.e("Error storing cover cache file", e);
			} finally {
				closeStream(out);
			}
		} else
			SLog.w("Non rieco a creare la cartella per la cache delle cover");
	}
	
	private void reply(Intent intent, ResultReceiver receiver, Bitmap bmp) {
		// A bitmap one pixel high or less is answered with RESULT_CANCELED instead of being
		// delivered.
		if (bmp != null && bmp.getHeight() > 1) {
			// The reply carries the request extras plus the bitmap under "coverBitmap".
			Bundle extras = intent.getExtras();
			extras.putParcelable("coverBitmap", bmp);
			receiver.send(Activity.RESULT_OK, extras);
		} else
			receiver.send(Activity.RESULT_CANCELED, null);
	}
	
	/**
	 * Close errors are only logged, so they do not replace the load result.
	 */
	private void closeStream(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				SLog.e("Error closing stream", e);
			}
		}
	}
	
}
