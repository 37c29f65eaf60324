package it.zalrotia.mylib.ui.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Icona di un marker: la bitmap scalata a width x height.
 */
public class PaintableIcon {

	private final Bitmap bitmap;

	public PaintableIcon(Bitmap bitmap, int width, int height) {
		// Scaled once here, so paint only draws.
		this.bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public void paint(Canvas canvas, float left, float top) {
		canvas.drawBitmap(bitmap, left, top, null);
	}
}
