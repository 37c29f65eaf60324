/*
 * Image-loading callbacks with do-nothing defaults. When onSuccess returns true, the caller sets
 * the bitmap on the view.
 */
package it.zalrotia.andlib.listener;

import android.widget.ImageView;

public class ImageListener {

	public boolean onSuccess(ImageView img, String fileName) {return true;}

	public void onFileNotFound(ImageView img, String fileName) {}

	public void onException(ImageView img, String fileName) {}

}
