/*
 * A ViewPager page that shows one image. newInstance stores the URL in the fragment arguments, and
 * onCreate reads it back. onActivityCreated starts a background load sized to the screen, and an
 * AsyncDrawable placeholder ties the ImageView to that task. onDestroyView cancels the work
 * through the same view. Tapping the image calls showCancelButton, so the host must be a
 * PictureGalleryActivity.
 */
package it.zalrotia.mylib.picGallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.picGallery.utils.AsyncDrawable;
import it.zalrotia.mylib.picGallery.utils.BitmapWorkerTask;
import it.zalrotia.mylib.services.BitmapCache;

import java.io.File;

/**
 * One page of the gallery: the image at the given URL, fitted to the screen.
 */
public class PictureGalleryFragment extends Fragment {

	private static final String IMAGE_URL = "url";

	private String url;
	private ImageView imageView;

	/**
	 * Only the URL is put into the arguments.
	 */
	public static Fragment newInstance(String url, int position) {
		PictureGalleryFragment fragment = new PictureGalleryFragment();
		Bundle args = new Bundle();
		args.putString(IMAGE_URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments survive re-creation of the fragment, so the URL is read from them rather than
		// kept from newInstance.
		url = getArguments().getString(IMAGE_URL);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.picgallery_fragment, container, false);
		imageView = (ImageView) v.findViewById(R.id.gallery_imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PictureGalleryActivity) getActivity()).showCancelButton();
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The load starts only when cancelPotentialWork returns true for this URL and view.
		if (BitmapWorkerTask.cancelPotentialWork(url, imageView)) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// The larger screen side is the size limit, so one decoded image fits either
			// orientation.
			BitmapWorkerTask task = new UrlWorkerTask(getActivity(), imageView, Math.max(dm.widthPixels, dm.heightPixels));
			// The placeholder holds only a weak reference to the task, so the task can be found
			// from the view without being kept alive by it.
			imageView.setImageDrawable(new AsyncDrawable(getResources(), null, task));
			task.execute(url);
		}
	}

	@Override
	public void onDestroyView() {
		// Runs before super so the task tied to the view is dealt with while the view still
		// exists.
		BitmapWorkerTask.cancelPotentialWork(null, imageView);
		super.onDestroyView();
	}

	/**
	 * Decodes the file that BitmapCache keeps for the URL, downloading it first when needed.
	 */
	private static class UrlWorkerTask extends BitmapWorkerTask {

		UrlWorkerTask(Context context, ImageView imageView, int maxDispSize) {
			super(context, imageView, maxDispSize);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// BitmapCache gives the local file for the URL, and null means no bitmap is decoded.
			File file = new BitmapCache("images").file(params[0]);
			return file == null ? null : super.doInBackground(file.getPath());
		}
	}

}
