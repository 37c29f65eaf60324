/*
 * Shows the back camera's preview on a SurfaceView, tied to the surface's life: the camera opens
 * in surfaceCreated, picks a preview size and starts in surfaceChanged, and is released in
 * surfaceDestroyed. A null camera means setup failed or the surface is gone, and the later
 * callbacks then do nothing.
 */
package it.zalrotia.mylib.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.ar.AAugmentedReality;

import java.io.IOException;

/**
 * Anteprima della camera posteriore: la camera e' aperta quando la superficie e' creata e
 * rilasciata quando e' distrutta.
 */
public class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {

	private Camera camera = null;

	public CameraSurface(Context context) {
		super(context);
		getHolder().addCallback(this);
		// Older Android versions need this surface type before a camera can draw its preview onto
		// the surface.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
		camera.setDisplayOrientation(AAugmentedReality.portrait ? 90 : 0);
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			SLog.e("Anteprima della camera non disponibile", e);
			// Release the camera on failure so it is not left held, and null it so the other
			// callbacks skip it.
			camera.release();
			camera = null;
		}
	}

	/**
	 * Sceglie, tra le dimensioni di anteprima supportate (sempre orizzontali), quella piu' vicina
	 * alla superficie e avvia l'anteprima.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera == null)
			return;
		// Supported sizes are landscape, so the longer side of the surface is matched against
		// width.
		int w = Math.max(width, height), h = Math.min(width, height);
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size best = null;
		// The best size has the smallest sum of width and height differences. For a 720x1280
		// surface, w=1280 and h=720: 1280x720 scores 0, 1920x1080 scores 1000, and 1280x720 is
		// chosen.
		for (Camera.Size size : parameters.getSupportedPreviewSizes())
			if (best == null || Math.abs(size.width - w) + Math.abs(size.height - h) < Math.abs(best.width - w) + Math.abs(best.height - h))
				best = size;
		parameters.setPreviewSize(best.width, best.height);
		// The preview size cannot change while the preview runs, so it is stopped first.
		camera.stopPreview();
		camera.setParameters(parameters);
		camera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera == null)
			return;
		camera.stopPreview();
		camera.release();
		camera = null;
	}
}
