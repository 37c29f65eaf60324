/*
 * A ViewPager that passes each page selection to a single OnPageSelectedListener, which may be
 * null.
 */
package it.zalrotia.mylib.picGallery.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that tells its OnPageSelectedListener which page has been selected.
 */
public class ImageViewTouchViewPager extends ViewPager {

	public interface OnPageSelectedListener {
		void onPageSelected(int position);
	}

	private OnPageSelectedListener onPageSelectedListener;

	public ImageViewTouchViewPager(Context context) {
		super(context);
		init();
	}

	public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// This forwarding is installed through setOnPageChangeListener, so another call to that
		// method replaces it and stops the callbacks.
		setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (onPageSelectedListener != null)
					onPageSelectedListener.onPageSelected(position);
			}
		});
	}

	public void setOnPageSelectedListener(OnPageSelectedListener listener) {
		onPageSelectedListener = listener;
	}

}
