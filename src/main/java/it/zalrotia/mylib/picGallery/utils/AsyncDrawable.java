package it.zalrotia.mylib.picGallery.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Placeholder set on an ImageView while its BitmapWorkerTask runs, so the task can be found and
 * cancelled from the view.
 */
public class AsyncDrawable extends BitmapDrawable {

	/**
	 * The reference is weak, so the drawable does not keep the task alive, and getBitmapWorkerTask
	 * may then return null.
	 */
	private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

	public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
		super(res, bitmap);
		bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
	}

	public BitmapWorkerTask getBitmapWorkerTask() {
		return bitmapWorkerTaskReference.get();
	}

}
