/*
 * Loads bitmaps from app assets or local files, optionally downsampled toward a target size, and
 * attaches them to ImageViews after a layout pass. It also downloads images from URLs into a
 * directory on a background thread and draws rounded-corner copies. The set* methods register a
 * one-shot layout listener. That listener decodes the bitmap, stores it in an optional cache keyed
 * by file name, and asks the optional ImageListener before setting it. getBounds reads only the
 * image header to pick a power-of-two sample size, which is why the get*Bitmap methods open the
 * source twice.
 */
package it.zalrotia.andlib.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.listener.ImageListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class ImageUtils {
	
	public static Bitmap getAssetsBitmap(String fileName, Activity activity) throws Exception {
		// A width and height of 0 skip scaling, so the image decodes at full size.
		return getAssetsBitmap(fileName, 0, 0, activity);
	}
	
	public static Bitmap getAssetsBitmap(String fileName, int width, int height, Activity activity) throws Exception {
		int scale = 1;
		InputStream is;
		// Both sizes must be positive to compute a sample size. The header pass consumes the
		// stream, so it is closed and the asset is opened again for the real decode.
		if (width > 0 && height > 0) {
			is = activity.getAssets().open(fileName, AssetManager.ACCESS_UNKNOWN);
			scale = getBounds(width, height, is);
			is.close();
		}
		is = activity.getAssets().open(fileName, AssetManager.ACCESS_UNKNOWN);
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// An inSampleSize of 2 keeps every second pixel on each axis; for example, 2000x1000
		// decodes to 1000x500.
		opt.inSampleSize = scale;
		opt.inTempStorage = new byte[65536];
		opt.inPurgeable = true;
		Bitmap bm = BitmapFactory.decodeStream(is, null, opt);
		is.close();
		return bm;
	}

	public static void setAssetsBitmap(ImageView imageView, String fileName, Activity activity) {
		setAssetsBitmap(imageView, fileName, null, null, activity);
	}
	
	public static void setAssetsBitmap(final ImageView imageView, final String fileName,
			final Map<String, Bitmap> cache, final ImageListener listener, final Activity activity) {
		ViewTreeObserver vto = imageView.getViewTreeObserver();
		// Later layout passes still call this listener, and done makes it do its work only once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    boolean done = false;
		
		    @Override
		    public void onGlobalLayout() {
		    	if (done) return;
		        done = true;
	        	SLog.d("OnGlobalLayoutListener"+fileName);
	            try {
	            	// The bitmap is decoded at full size; the view's dimensions are not used here.
	            	Bitmap bm = getAssetsBitmap(fileName, activity);
	            	if (cache != null) {
	            		cache.put(fileName, bm);
	            	}
	            	if (listener != null) {
	            		// If onSuccess returns false, the view is left unchanged, but the bitmap
	            		// is still cached.
	            		if (listener.onSuccess(imageView, fileName)) {
	            			imageView.setImageBitmap(bm);
	            		}
	            	} else {
	            		imageView.setImageBitmap(bm);
	            	}
	            } catch (FileNotFoundException e) {
	            	SLog.w("bitmap "+fileName+" non trovata");
	            	if (listener != null) {
	            		// A missing file triggers onFileNotFound and then onException; any other
	            		// failure triggers only onException.
	            		listener.onFileNotFound(imageView, fileName);
	            		listener.onException(imageView, fileName);
	            	}
	            } catch (Exception e) {
	    			SLog.e(e.getMessage(), e);
	    			if (listener != null) {
	    				listener.onException(imageView, fileName);
	    			}
	    		}
	        }
		});
	}
	
	public static Bitmap getLocalBitmap(String fileName, Activity activity) throws Exception {
		return getLocalBitmap(fileName, 0, 0, activity);
	}
	
	public static Bitmap getLocalBitmap(String fileName, int width, int height, Activity activity) throws Exception {
		File file = getLocalFile(fileName, activity);
		int scale = 1;
		if (width > 0 && height > 0) {
			FileInputStream fis = new FileInputStream(file);
			scale = getBounds(width, height, fis);
			fis.close();
		}
		FileInputStream fis = new FileInputStream(file);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = scale;
		opt.inTempStorage = new byte[65536];
		opt.inPurgeable = true;
		Bitmap bm = BitmapFactory.decodeStream(fis, null, opt);
		fis.close();
		return bm;
	}
	
	public static void setLocalBitmap(ImageView imageView, String fileName, Activity activity) {
		setLocalBitmap(imageView, fileName, null, null, activity);
	}
	
	public static void setLocalBitmap(final ImageView imageView, final String fileName,
			final Map<String, Bitmap> cache, final ImageListener listener, final Activity activity) {
		ViewTreeObserver vto = imageView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    boolean done = false;

			@Override
			public void onGlobalLayout() {
				if (done) return;
				done = true;
				try {
					Bitmap bm = getLocalBitmap(fileName, activity);
					if (cache != null) {
						cache.put(fileName, bm);
					}
					if (listener != null) {
						if (listener.onSuccess(imageView, fileName)) {
							imageView.setImageBitmap(bm);
						}
					} else {
						imageView.setImageBitmap(bm);
					}
				} catch (FileNotFoundException e) {
					SLog.w("bitmap "+fileName+" non trovata");
					if (listener != null) {
						listener.onFileNotFound(imageView, fileName);
						listener.onException(imageView, fileName);
	            	}
				} catch (Exception e) {
					SLog.e(e.getMessage(), e);
					if (listener != null) {
						listener.onException(imageView, fileName);
					}
				}
			}
		});
	}
	
	/**
	 * Maps a name to a file. A name of the form "dir/name" resolves inside the app's private
	 * directory for dir, which getDir creates if needed. A name without a slash is used as a plain
	 * path. A name with two or more slashes is logged and yields null. Example: "thumbs/a.png"
	 * gives a.png in the private "thumbs" directory.
	 */
	private static File getLocalFile(String fileName, Context context) {
		int sep = fileName.indexOf("/");
		File file;
		// indexOf and lastIndexOf differ only when the name has at least two slashes.
		if (sep != fileName.lastIndexOf("/")) {
			file = null;
			SLog.e("Error in fileName "+fileName);
		} else {
		    if (sep >= 0) {
		    	ContextWrapper cw = new ContextWrapper(context);
		    	File dir = cw.getDir(fileName.substring(0, sep), Context.MODE_PRIVATE);
		    	file = new File(dir, fileName.substring(sep+1));
		    } else {
		    	file = new File(fileName);
		    }
		}
		return file;
	}

	/**
	 * Returns the inSampleSize for decoding toward width x height. It decodes bounds only, so no
	 * pixels are allocated, and it leaves the stream consumed. Any failure yields 1.
	 */
	private static int getBounds(int width, int height, InputStream is) {
		int scale;
		try {
	        BitmapFactory.Options o3 = new BitmapFactory.Options();
	        o3.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(is, null, o3);
	
	        int diffY = 0;
	        // A target of 1 or less leaves the difference for that axis at 0.
	        if (height > 1) {
	            diffY = Math.abs(o3.outHeight - (height));
	        }
	        int diffX = 0;
	        if (width > 1) {
	            diffX = Math.abs(o3.outWidth - (width));
	        }
	        
	        // power-of-two sample size nearest to the target on the dimension that differs most
	        scale = 1;
	        // The axis whose size differs more from its target drives the scale, and ties go to
	        // height. Example: 1600x1200 toward 400x400 gives diffX 1200 and diffY 800, so width
	        // is used: log(400/1600)/log(0.5) = 2, giving scale 4.
	        if (diffY < diffX) {
	        	if (width > 0 && o3.outWidth > width) {
		        	// The exponent is rounded to the nearest integer, so the result can undershoot
		        	// the target. Example: 1000 toward 300 gives 1.74, which rounds to 2, so scale
		        	// is 4 and the decoded width is 250.
		        	scale = (int)Math.pow(2, (int) Math.round(Math.log((double) width / (double) o3.outWidth) / Math.log(0.5)));
		        }
	        } else {
	        	if (height > 0 && o3.outHeight > height) {
		        	scale = (int)Math.pow(2, (int) Math.round(Math.log((double) height / (double) o3.outHeight) / Math.log(0.5)));
		        }
	        }
		} catch (Exception e) {
			scale = 1;
			SLog.e(e.getMessage(), e);
		}
		return scale;
	}
	
	/**
	 * Does nothing for a blank URL and only logs a malformed one. The download runs on its own
	 * thread, and this returns at once without reporting the outcome.
	 */
	public static void fetchImageFromURL(String imageUrl, File dir) {
		try {
			if (!Strings.isBlank(imageUrl)) {
				SLog.d("fetching image "+imageUrl);
				URL url = new URL(imageUrl);
				// ImageDownloadThread is a non-static inner class, so an enclosing ImageUtils
				// instance is needed to create it.
				ImageUtils iu = new ImageUtils();
				iu.new ImageDownloadThread(url, dir).start();
			}
		} catch (MalformedURLException e) {
			SLog.w("Wrong URL "+imageUrl);
		}
	}

	/**
	 * Saves the URL's body into dir under the name getImageName derives from the URL path,
	 * overwriting any file with that name. Errors are only logged.
	 */
	private class ImageDownloadThread extends Thread {
		private URL url;
		private File dir;
		
		public ImageDownloadThread(URL url, File dir) {
			this.dir = dir;
			this.url = url;
		}
		
		@Override
		public void run() {
			try {
				URLConnection ucon = url.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is, 8192);
				
				File file = new File(dir, getImageName(url.getPath()));
				FileOutputStream fos = new FileOutputStream(file);
				int current;
				byte[] buff = new byte[8000];
				while ((current = bis.read(buff)) != -1) {
					fos.write(buff, 0, current);
				}
				fos.close();
				bis.close();
				SLog.d("Image fetched "+url.toString());
			} catch (Exception e) {
				SLog.e(e.getMessage(), e);
			}
		}
		
	}
	
	/**
	 * Drops everything from the first "|" onward, then keeps the text after the last "/". Example:
	 * "/img/photo.jpg|small" gives "photo.jpg".
	 */
	public static String getImageName(String imagePath) {
		int pipePos = imagePath.indexOf("|");
		if (pipePos >= 0) {
			imagePath = imagePath.substring(0, pipePos);
		}
		
		if (imagePath.indexOf("/") >= 0) {
			int slashPos = imagePath.lastIndexOf("/");
			return imagePath.substring(slashPos + 1);
		}
		
		return imagePath;
	}
	
	/**
	 * Draws a rounded rectangle of radius pixels in an opaque colour, then paints src with SRC_IN
	 * so only source pixels inside that shape remain. The corners become transparent, and only the
	 * colour's alpha matters.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap src, int pixels) {
	    Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);
	
	    final int color = 0xFF424242;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
	    final RectF rectF = new RectF(rect);
	    final float roundPx = pixels;
	
	    paint.setAntiAlias(true);
	    // Starts from a fully transparent canvas so that everything outside the rounded shape
	    // stays clear.
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(src, rect, rect, paint);
	    return output;
	}

}
