package it.zalrotia.mylib.activities;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.control.Profile;

/**
 * Shows the image of the "document" extra, found on the server at linkImm + document name +
 * estensioniImm.
 */
public class AWebviewImage extends ALinkViewImage {

	/**
	 * The "document" extra is read from the intent on every call, so getTitolo and getLink always
	 * use the document the screen was started with.
	 */
	private Document getDocument() {
		return getIntent().getParcelableExtra("document");
	}

	@Override
	protected String getTitolo() {
		return getDocument().getTitle();
	}

	@Override
	protected String getLink() {
		// A blank linkImm gives no link at all. A null estensioniImm only adds nothing after the
		// name.
		if (Strings.isBlank(Profile.linkImm()))
			return null;
		String ext = Profile.estensioniImm();
		return Profile.linkImm() + getDocument().getName() + (ext == null ? "" : ext);
	}

	@Override
	public void finish() {
		super.finish();
		// This runs after super.finish(), so the screen closes with slide_down and no enter
		// animation.
		overridePendingTransition(0, R.anim.slide_down);
	}

}
