/*
 * Loads an image file into an ImageView on a background thread. The file is decoded at a reduced
 * size so its longer side lands near max_disp_size. The result is shown with a fade, but only if
 * the task was not cancelled and the view still exists. cancelPotentialWork finds the task tied to
 * a view through its AsyncDrawable, so a caller can skip a repeat load of the same path or cancel
 * a stale one.
 */
package it.zalrotia.mylib.picGallery.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

@SuppressLint("NewApi")
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	
	/**
	 * Held weakly so a pending task does not keep a discarded view alive; the view may be gone
	 * when the result arrives.
	 */
	private final WeakReference<ImageView> imageViewReference;
	/**
	 * Stays null until doInBackground runs; cancelPotentialWork compares it against the requested
	 * path.
	 */
	public String picPath;
	private final Context context;
	private final int max_disp_size;

	public BitmapWorkerTask (Context context, ImageView imageView, int max_disp_size) {
		this.max_disp_size = max_disp_size;
		this.context = context;
		imageViewReference = new WeakReference<ImageView>(imageView);
		picPath = null;
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		picPath = params[0];
		return getResizedPic(params[0]);
	}

	private Bitmap getResizedPic(String picPath){

		Bitmap bitmap = null;
		if (picPath == null) return null;

		
		// read the bounds first to pick a sample size
		BitmapFactory.Options out = new BitmapFactory.Options();
		out.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picPath, out);
		int max_pic_size = Math.max(out.outWidth, out.outHeight);
		// Integer division gives the sample size: a 4000x3000 file with max_disp_size 800 gives 5,
		// and a 600-pixel picture gives 1.
		if (max_pic_size > max_disp_size) {
			out.inSampleSize = max_pic_size / max_disp_size;
		} else {
			out.inSampleSize = 1;
		}
		out.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(picPath, out);
		
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled()) {
			bitmap = null;
		}
		
		if (imageViewReference != null && bitmap != null) {
			ImageView imageView = imageViewReference.get();
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
				if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB_MR1){
					imageView.animate().alpha(1f).setDuration(300).setListener(null);
				} else{
					imageView.setAlpha(255);
				}
			}
		}
	}
	
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}

		}
		return null;
	}

	/* Cancels any pending work attached to the provided ImageView */
	public static boolean cancelPotentialWork(String picPath, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.picPath;
			// A task whose path is still null has not started yet, so it is cancelled even when it
			// was queued for the same path.
			if (bitmapData == null || !bitmapData.equals(picPath)) {
				bitmapWorkerTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}
}
