package it.zalrotia.mylib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import it.zalrotia.mylib.ar.AAugmentedReality;
import it.zalrotia.mylib.data.ARData;
import it.zalrotia.mylib.ui.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Disegna i marker di ARData, entro il raggio, nel punto in cui la matrice di rotazione li porta
 * sull'anteprima della camera.
 */
public class AAugmentedView extends View {

	/** Angolo di vista della camera lungo il lato lungo dello schermo, in gradi. */
	private static final float VIEW_ANGLE = 60f;

	private static final Comparator<Marker> NEAREST_FIRST = new Comparator<Marker>() {
		public int compare(Marker m1, Marker m2) {
			return Double.compare(m1.getDistance(), m2.getDistance());
		}
	};

	public AAugmentedView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		List<Marker> markers = placeMarkers();
		// Farthest first, so that the nearest markers end up on top.
		for (int i = markers.size() - 1; i >= 0; i--)
			if (markers.get(i).isInView())
				markers.get(i).drawIcon(canvas);
	}

	/**
	 * The touch listener tests the markers' screen positions, so they are brought up to date with
	 * the current rotation first.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		placeMarkers();
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Projects each marker through the rotation matrix (device to world: east, north, up) onto the
	 * screen, the camera looking along the device's -Z axis. In landscape the screen's right is
	 * the device's -Y and its up is +X. Returns the markers nearest first.
	 */
	private List<Marker> placeMarkers() {
		float[] r = ARData.getRotationMatrix();
		int width = getWidth(), height = getHeight();
		// Focal length in pixels. On a 1920-pixel long side it is 960 / tan(30°), about 1663.
		float focal = Math.max(width, height) / (2 * (float) Math.tan(Math.toRadians(VIEW_ANGLE / 2)));
		float[] v = new float[3];

		List<Marker> markers = new ArrayList<Marker>(ARData.getMarkers());
		// Nearer markers are placed first, and farther ones are then moved off them by
		// avoidCollisions.
		Collections.sort(markers, NEAREST_FIRST);
		List<RectF> placed = new ArrayList<RectF>();
		for (Marker marker : markers) {
			marker.getLocation().get(v);
			// Marker's z points south, so north is -z.
			float east = v[0], north = -v[2], up = v[1];
			// Multiplies by the transpose of r, turning world (east, north, up) into device axes.
			float dx = r[0] * east + r[3] * north + r[6] * up;
			float dy = r[1] * east + r[4] * north + r[7] * up;
			float dz = r[2] * east + r[5] * north + r[8] * up;
			// Dividing by -dz gives perspective. A point straight ahead lands at the centre of the
			// view.
			float x = width / 2f + focal * (AAugmentedReality.portrait ? dx : -dy) / -dz;
			float y = height / 2f - focal * (AAugmentedReality.portrait ? dy : dx) / -dz;
			// dz < 0 keeps only points in front of the camera. Points behind would project
			// mirrored onto the screen.
			boolean inView = marker.isOnRadar() && dz < 0 && x >= 0 && x <= width && y >= 0 && y <= height;
			marker.setScreenPosition(x, y, inView);
			// Only markers in view join placed, so markers off screen never push others.
			if (inView && AAugmentedReality.useCollisionDetection)
				placed.add(avoidCollisions(marker, placed));
		}
		return markers;
	}

	/**
	 * Moves the marker up, above every nearer marker it overlaps, and returns its final area.
	 */
	private static RectF avoidCollisions(Marker marker, List<RectF> placed) {
		// Reset first, so that the search starts from the marker's new, unshifted position.
		marker.setCollisionOffset(0);
		RectF rect = marker.getScreenRect();
		float top = rect.top;
		boolean moved = true;
		// Repeats until a full pass moves nothing, since lifting above one area can land on
		// another already checked.
		while (moved) {
			moved = false;
			for (RectF other : placed) {
				if (RectF.intersects(rect, other)) {
					// The bottom moves to the other area's top, so each move raises the marker.
					rect.offsetTo(rect.left, other.top - rect.height());
					moved = true;
				}
			}
		}
		// Zero or negative, the lift in pixels.
		marker.setCollisionOffset(rect.top - top);
		return rect;
	}
}
