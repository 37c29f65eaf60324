/*
 * Marker whose symbol is a PoIAnnotationDrawable rendered to a bitmap; the bitmap sets the
 * marker's size and backs the PaintableIcon that the Marker superclass draws.
 */
package it.zalrotia.mylib.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import it.zalrotia.mylib.drawables.PoIAnnotationDrawable;
import it.zalrotia.mylib.ui.objects.PaintableIcon;
import it.zalrotia.mylib.view.utils.ViewUtilities;

public class IconMarker extends Marker {

	private Bitmap bitmap = null;
	private PoIAnnotationDrawable drawable = null;

	public IconMarker(String name, String cd, double latitude, double longitude, double altitude, int color, PoIAnnotationDrawable drawable) {

		super(name, cd, latitude, longitude, altitude, color);

		this.drawable = drawable;
		// markerHeight and markerWidth are taken from this first render only.
		this.bitmap = ViewUtilities.drawableToBitmap(drawable);
		markerHeight = bitmap.getHeight();
		markerWidth = bitmap.getWidth();
	}

	@Override
	public void drawIcon(Canvas canvas) {

		// After recycleBitmap, drawing throws until setSelected renders a new bitmap.
		if (canvas == null || this.bitmap == null)
			throw new NullPointerException();

		// The icon is built on the first draw and reused after that.
		if (this.gpsSymbol == null)
			this.gpsSymbol = new PaintableIcon(bitmap,
					bitmap.getWidth(), bitmap.getHeight());
		super.drawIcon(canvas);
	}

	public void recycleBitmap() {
		if (this.bitmap != null) {
			this.bitmap.recycle();
			this.bitmap = null;
		}
	}

	/**
	 * Sets the drawable's selected state, renders it again and replaces the icon, so the next draw
	 * shows the new look.
	 */
	public void setSelected(boolean b) {
		this.drawable.setSelected(b);
		this.bitmap = ViewUtilities.drawableToBitmap(this.drawable);
		this.gpsSymbol = new PaintableIcon(bitmap,
				bitmap.getWidth(), bitmap.getHeight());
	}
}
