/*
 * Callback through which ScrollViewExt reports its new and previous scroll offsets.
 */
package it.zalrotia.mylib.view;

public interface ScrollViewListener {

	void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy);

}
