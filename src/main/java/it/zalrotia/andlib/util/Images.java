/*
 * Fetches bitmaps from URLs off the UI thread, reads and writes bitmaps as files, and shrinks
 * bitmaps toward a size given in dips. fromURL waits for the ImageView's first layout, then runs a
 * FetchTask whose onPostProcessing hook resizes the download to the view's size. The view is shown
 * with the result, or hidden when no bitmap is obtained. fromFile and toFile return null or false
 * instead of throwing on I/O errors.
 */
package it.zalrotia.andlib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.stream.FlushedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class Images {

	/**
	 * Downloads and decodes the image at params[0] in the background. When no bitmap results, the
	 * task is cancelled, so onCancelled runs instead of onPostExecute. Subclasses override
	 * onPostProcessing to transform the bitmap on the background thread.
	 */
	public static class FetchTask extends AsyncTask<String, Void, Bitmap> {
	
		@Override
		protected Bitmap doInBackground(String... params) {
			if (params == null || params.length == 0 || Strings.isBlank(params[0])) {
				throw new IllegalArgumentException();
			}
			Bitmap bm = null;
			FlushedInputStream in = null;
			try {
				// Spaces are percent-encoded; every other character is passed through as given.
				URL sURL = new URL(params[0].replace(" ", "%20"));
				in = new FlushedInputStream(sURL.openStream());
				bm = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				SLog.e(e);
			} finally {
				Streams.close(in);
			}
			if (bm != null) {
				bm = onPostProcessing(bm);
			} else {
				cancel(true);
			}
			return bm;
		}
		
		protected Bitmap onPostProcessing(Bitmap bm) {
			return bm;
		}
	
	}

	public static void fromURL(final ImageView imageView, final String sURL) {
		if (imageView == null || Strings.isBlank(sURL)) {
			throw new IllegalArgumentException();
		}
    	ViewTreeObserver vto = imageView.getViewTreeObserver();
    	vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    		boolean done = false;

			@Override
			public void onGlobalLayout() {
				if (done) return;
				done = true;
				FetchTask task = new FetchTask() {
		            
		            @Override
		            protected Bitmap onPostProcessing(Bitmap bm) {
		                // The view size in pixels is turned into dips, since resizeTo expects dips.
		                float density = imageView.getContext().getResources().getDisplayMetrics().density;
		                // Example: on a density-2 screen a 600x400 view becomes 300x200 dips,
		                // which resizeTo turns back into 600x400 pixels.
		                bm = resizeTo(bm, Math.round(imageView.getWidth() / density), Math.round(imageView.getHeight() / density), imageView.getContext());
		                return bm;
		            }
		            
		            @Override
		            protected void onPostExecute(Bitmap result) {
		                imageView.setVisibility(View.VISIBLE);
		                imageView.setImageBitmap(result);
		                imageView.setAdjustViewBounds(true);
		            }
		            
		            @Override
		            protected void onCancelled() {
		                imageView.setVisibility(View.GONE);
		            }
		            
		        };

				task.execute(sURL);
				}
    	});
	}
	
	
	public static Bitmap fromFile(File f) {
		Bitmap bm = null;
		// Returns null when f is not a regular file, cannot be opened, or does not decode.
		if (f.isFile()) {
			SLog.d("Loading from disk "+f.getPath());
			FileInputStream in = null;
			try {
				in = new FileInputStream(f);
				bm = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				SLog.e("Error loading bitmap from file", e);
			} finally {
				Streams.close(in);
			}
		}
		return bm;
	}
	
	public static boolean toFile(File f, Bitmap bm) {
		SLog.d("Storing to disk "+f.getPath());
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			// The bitmap is always written as JPEG at quality 80, whatever the file name, so any
			// transparency is lost.
			bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
			return true;
		} catch (IOException e) {
			SLog.e("Error storing bitmap to file", e);
		} finally {
			Streams.close(out);
		}
		return false;
	}
	
	
	/**
	 * Downsamples by re-encoding result as PNG, reading its bounds, and decoding again with a
	 * power-of-two inSampleSize chosen the same way as in ImageUtils.getBounds. scWidth and
	 * scHeight are in dips and are converted to pixels. A scale of 1 returns the input unchanged,
	 * and any exception returns null.
	 */
	public static Bitmap resizeTo(Bitmap result, int scWidth, int scHeight, Context context) {
		try {
			int scale = 1;
	
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        // PNG is lossless, so the quality argument 0 has no effect.
	        result.compress(Bitmap.CompressFormat.PNG, 0, baos);
			byte[] bytes = baos.toByteArray();
			BitmapFactory.decodeByteArray(bytes, 0,  bytes.length, o);
	
	        int diffY = 0;
	        // A target of 1 or less is neither converted nor compared.
	        if (scHeight > 1) {
	        	scHeight = dip2Pixels(scHeight, context);
	            diffY = Math.abs(o.outHeight - (scHeight));
	        }
	        int diffX = 0;
	        if (scWidth > 1) {
	        	scWidth = dip2Pixels(scWidth, context);
	            diffX = Math.abs(o.outWidth - (scWidth));
	        }
	
	        if (diffY < diffX) {
	        	if (scWidth > 0 && o.outWidth > scWidth) {
		        	scale = (int)Math.pow(2, (int) Math.round(Math.log((double) scWidth / (double) o.outWidth) / Math.log(0.5)));
		        }
	        } else {
	        	if (scHeight > 0 && o.outHeight > scHeight) {
		        	scale = (int)Math.pow(2, (int) Math.round(Math.log((double) scHeight / (double) o.outHeight) / Math.log(0.5)));
		        }
	        }
	
	        if (scale != 1) {
	            o.inJustDecodeBounds = false;
	            o.inSampleSize = scale;
	            // The result is a new decode of the PNG bytes; the input bitmap itself is not
	            // modified.
	            result = BitmapFactory.decodeByteArray(bytes, 0,  bytes.length, o);
	        }
		} catch (Exception e) {
			result = null;
			SLog.e(e.getMessage(), e);
		}
		return result;
	}
	
    /**
     * Converts dips to pixels using the display density, truncating the result; for example, 10 dp
     * at density 1.5 gives 15 pixels.
     */
    public static int dip2Pixels(int dp, Context c) {
    	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics()); 
	}

}
