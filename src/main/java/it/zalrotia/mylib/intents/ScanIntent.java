/*
 * Barcode scan launcher that reuses the ZXing integrator and only swaps in this library's string
 * resources for its install prompt; BOOK_CODE_TYPES lists the scan formats read as book codes.
 */
package it.zalrotia.mylib.intents;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;

import it.zalrotia.mylib.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class ScanIntent extends IntentIntegrator {

	/** The formats that SearchParams.isISBN treats as an ISBN. */
	public static final Collection<String> BOOK_CODE_TYPES = Collections.unmodifiableList(Arrays.asList("EAN_8", "EAN_13"));

	public ScanIntent(Activity activity) {
		super(activity);
		setTitleByID(R.string.barcode_install_title);
		setMessageByID(R.string.barcode_install_msg);
		setButtonYesByID(R.string.yes);
		setButtonNoByID(R.string.no);
	}

}
