/*
 * Supplies inline images to Html.fromHtml from the "images" BitmapCache, looked up by each image
 * source string.
 */
package it.zalrotia.mylib.services;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

public class ImageGetter implements Html.ImageGetter {

	private BitmapCache cache;
	
	public ImageGetter() {
		cache = new BitmapCache("images");
	}	
	
	@Override
	public Drawable getDrawable(String source) {
		Drawable d = null;
		// Returns null when no bitmap is found; otherwise the bounds equal the bitmap's pixel
		// size.
		Bitmap bmp = cache.get(source, 0, 0);
		if (bmp == null) {
			d = null;
		} else {
			d = new BitmapDrawable(bmp);
			d.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
		}
		return d;
	}

}
