package it.zalrotia.mylib.activities.localization;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.control.Profile;

/**
 * The libraries page of the server's web site, opened from the systems list.
 */
public class ALocListWebSY extends MSActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.localization_webview);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this screen rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		// The page loads on every onCreate, so a recreated screen starts again from the site's
		// first page.
		webView.loadUrl(Profile.serverWebURL());
	}

}
