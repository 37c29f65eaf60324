package it.zalrotia.mylib.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.control.Talk;

/**
 * Shows the image at the "link" extra in a zoomable WebView, under the "titolo" extra.
 */
public class ALinkViewImage extends MSActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_image_webview);

		String link = getLink();
		// A blank link finishes the screen at once, before any view is filled.
		if (Strings.isBlank(link)) {
			Talk.lToast(this, R.string.nolink);
			finish();
			return;
		}
		((TextView) findViewById(R.id.titolo)).setText(getTitolo());

		WebView webView = (WebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		// The image starts fitted to the screen and can be zoomed.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		// Built-in zoom turns on pinch zoom, so the fitted image can be enlarged.
		settings.setBuiltInZoomControls(true);
		webView.loadUrl(link);
	}

	/**
	 * Subclasses can override getTitolo and getLink to supply values other than the intent extras.
	 */
	protected String getTitolo() {
		return getIntent().getStringExtra("titolo");
	}

	protected String getLink() {
		return getIntent().getStringExtra("link");
	}

	public void doClose(View v) {
		finish();
	}

}
