package it.zalrotia.mylib.view.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class ViewUtilities {

	/**
	 * Disegna il drawable in una bitmap grande quanto i suoi bounds; se i bounds sono vuoti usa la
	 * dimensione intrinseca.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// The bounds are set on the drawable itself and stay so afterwards. Without an intrinsic
		// size the value is -1, which createBitmap rejects.
		if (drawable.getBounds().isEmpty())
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		Rect bounds = drawable.getBounds();
		Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Shifts the canvas so that bounds not starting at 0,0 still land inside the bitmap.
		canvas.translate(-bounds.left, -bounds.top);
		drawable.draw(canvas);
		return bitmap;
	}
}
