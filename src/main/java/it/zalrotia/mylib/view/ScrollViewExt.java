/*
 * Extends the horizontal scroll view so that one registered listener hears each scroll change,
 * after the superclass has handled it.
 */
package it.zalrotia.mylib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports every scroll to its ScrollViewListener.
 */
public class ScrollViewExt extends HorizontalScrollView {

	/**
	 * Only one listener is held; setting another replaces it, and null switches reporting off.
	 */
	private ScrollViewListener scrollViewListener = null;

	public ScrollViewExt(Context context) {
		super(context);
	}

	public ScrollViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The offsets are passed through unchanged, with this view as the source.
		if (scrollViewListener != null)
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
	}

}
