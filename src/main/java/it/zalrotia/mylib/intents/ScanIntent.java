package it.zalrotia.mylib.intents;

import android.app.Activity;

import it.zalrotia.mylib.R;

/**
 * Scanner intent whose install prompt (title, message, yes/no buttons) uses this library's
 * localized strings.
 */
public class ScanIntent extends IntentIntegrator {

	public ScanIntent(Activity activity) {
		super(activity);
		setTitleByID(R.string.barcode_install_title);
		setMessageByID(R.string.barcode_install_msg);
		setButtonYesByID(R.string.yes);
		setButtonNoByID(R.string.no);
	}

}
