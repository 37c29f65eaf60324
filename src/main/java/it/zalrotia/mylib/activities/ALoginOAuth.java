/*
 * Runs a web-based OAuth login: onCreate clears all cookies, then loads the server's OAuth page in
 * a WebView with the app name put in for {APP_NAME}. After each page load the client scans the
 * cookies for oauth_token, stores the ciphered user name and token in the preferences, marks the
 * result OK, starts UserHandler and slides the view out. Both that path and the back key finish
 * through backListener, whose animation end calls back(), the superclass's back handling.
 */
package it.zalrotia.mylib.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.UserHandler;
import it.zalrotia.mylib.util.Anim;

public class ALoginOAuth extends MSActivity {
	
	WebView webView;
	WebViewClient wvClient = new WebViewClient() {
		@Override 
		public void	onPageStarted(WebView view, String url, Bitmap favicon) {
			// The window title follows the URL being loaded.
			setTitle(url);
		}
		
		public void onPageFinished(WebView view, String url) {
			CookieSyncManager.getInstance().sync();
			final String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) {
				final String[] pairs = cookie.split(";");
				for (int i = 0; i < pairs.length; i++) {
					final String[] parts = pairs[i].split("=",2);
					if ((parts.length == 2) && parts[0].trim().equalsIgnoreCase("oauth_token")) {
						// The cookie value is read as three #-separated parts with the first
						// ignored: for a#b#c, first is 1 and second is 3, so the user name is b
						// and the token c.
						int first = parts[1].indexOf("#");
						int second = parts[1].indexOf("#",first+1);
						String username = Credentials.cipher(parts[1].substring(first+1,second));
						String token = Credentials.cipher(parts[1].substring(second+1));
						Profile
						.getPreferences()
						.edit()
						.putString("USR", username)
						.putString("TOKEN", token)
						.commit();
						// RESULT_OK survives because the slide-out ends in back(), which bypasses
						// this class's onBackPressed and its RESULT_CANCELED.
						setResult(Activity.RESULT_OK);
						UserHandler task = new UserHandler(ALoginOAuth.this);
						task.execute();
						webView.post(new Runnable() {
							public void run() {
								Animation anim = Anim.slideToRight();
								anim.setAnimationListener(backListener);
								webView.startAnimation(anim);
							}
						});
					}
				}
			}
		}
	};
	
	private Animation.AnimationListener backListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
		}
		public void onAnimationRepeat(Animation animation) {
		}
		public void onAnimationEnd(Animation animation) {
			back();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CookieSyncManager.createInstance(getApplicationContext());
		// Clearing cookies first keeps a leftover oauth_token from ending the login before the
		// user signs in.
		CookieManager.getInstance().removeAllCookie();

		requestWindowFeature(Window.FEATURE_PROGRESS);

		
		webView = new WebView(this);
		setContentView(webView);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports 0 to 100 while the window progress bar runs to 10000, so 45
				// becomes 4500.
				setProgress(progress * 100);
			}
		});

		webView.setWebViewClient(wvClient);
		
		webView.post(new Runnable() {
			public void run() {
				Animation anim = Anim.slideFromLeft();
				webView.startAnimation(anim);
				webView.loadUrl(Profile.serverURL() + Profile.getOAuthURL().replace("{APP_NAME}", Profile.getOAuthAppName()));
			}
		});
	}

	@Override
	protected void onResume() {
		// System transitions are turned off because the view slides itself in and out; cookie
		// syncing runs only while the screen is in the foreground.
		overridePendingTransition(0,0);
		CookieSyncManager.getInstance().startSync();
		super.onResume();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0,0);
		CookieSyncManager.getInstance().stopSync();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		webView.loadUrl("");
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back is deferred: the result becomes cancelled now, and the real back happens in back()
		// once the slide-out finishes.
		setResult(RESULT_CANCELED);
		webView.post(new Runnable() {
			public void run() {
				Animation anim = Anim.slideToRight();
				anim.setAnimationListener(backListener);
				webView.startAnimation(anim);
			}
		});
	}
	
	private void back() {
		super.onBackPressed();
	}
}
