/*
 * Serves bitmaps from the "images" BitmapCache to the ResultReceiver in the intent, or empties
 * that cache's disk store when the "clean" flag is set.
 */
package it.zalrotia.mylib.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ResultReceiver;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;

public class ImageService extends IntentService {
	
	private BitmapCache cache;
	
	public ImageService() {
		super("imageService");
		cache = new BitmapCache("images");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// A clean request only empties the disk cache and sends no reply, even when a receiver
			// is present.
			boolean clean = intent.getBooleanExtra("clean", false);
			if (clean) {
				cache.cleanDisk();
				return;
			}
			String remote = intent.getStringExtra("url");
			// A missing url or receiver ends the request with only a log entry.
			if (Strings.isBlank(remote)) {
				SLog.w("Missing url");
				return;
			}
			ResultReceiver receiver = intent.getParcelableExtra("receiver");
			if (receiver == null) {
				SLog.e("Missing receiver");
				return;
			}
			
			// Width and height are 0 when absent and are passed to the cache unchanged.
			int width = intent.getIntExtra("width", 0);
			int height = intent.getIntExtra("height", 0);
			
			try {
				Bitmap bmp = cache.get(remote, width, height);
				if (bmp != null) {
					// The reply is the request extras plus the bitmap under "bitmap".
					Bundle data = intent.getExtras();
					data.putParcelable("bitmap", bmp);
					receiver.send(Activity.RESULT_OK, data);
					return;
				}
			} catch (Exception e) {
				SLog.e("Error retrieving: " + remote, e);
			}
			// Reached on a null bitmap or any exception, so once url and receiver are present the
			// receiver gets exactly one answer.
			receiver.send(Activity.RESULT_CANCELED, null);
		}
	}
		
}
