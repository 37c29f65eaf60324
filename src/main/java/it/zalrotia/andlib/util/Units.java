/*
 * Converts whole density-independent pixels to screen pixels for a context's display, dropping
 * fractions.
 */
package it.zalrotia.andlib.util;

import android.content.Context;
import android.util.TypedValue;

public class Units {

	public static int dip2Pixel(int dp, Context c) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
	}

}
