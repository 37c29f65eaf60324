package it.zalrotia.andlib.bean;

import android.view.MotionEvent;

/**
 * Pointer position of a touch event, in the coordinates of the touched view.
 */
public class TouchPosition {

	public final float x;
	public final float y;

	/**
	 * Only the first pointer is read; the other pointers of a multi-touch event are ignored.
	 */
	public TouchPosition(MotionEvent event) {
		x = event.getX();
		y = event.getY();
	}

}
