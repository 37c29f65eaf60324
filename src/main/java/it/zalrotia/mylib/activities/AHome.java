/*
 * Entry screen: on creation it relaxes the main-thread network policy, initialises Profile and its
 * trackers, and may jump straight to the communications screen. Its button handlers open search,
 * favorites, barcode scan, settings, the user area, libraries and news. Login results come back
 * through onActivityResult, which doUser also calls directly when credentials are already held, so
 * the user panel opens by the same path either way.
 */
package it.zalrotia.mylib.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.localization.ALocList;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.ListHelper;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.intents.ScanIntent;

public class AHome extends FragmentActivity {
	protected static final String ragazzi = "ragazzi";
	protected static final String base = "base";

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Above API 8 the thread policy is replaced with one that permits network access on the
		// main thread.
		if (Build.VERSION.SDK_INT > 8) {
			final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitNetwork().build();
			StrictMode.setThreadPolicy(policy);
		}
		try {
			Profile.init(getApplication());
		} catch (Exception e) {
			SLog.e("Error starting app", e);
			// The alert's Runnable finishes the activity later; onCreate itself carries on, hence
			// the null check on getApp below.
			Talk.alert(AHome.this, null,
					R.string.genericError, new Runnable() {
				@Override
				public void run() {
					AHome.this.finish();
				}
			});
		}

		if(Profile.getApp()!=null){
			Profile.getApp().initTrackers();
			Profile.getApp().trackPageView(
					"/app_entry_point");
			Profile.getApp().trackEvent(
					"app", "launch", "Pagina iniziale");}

		// Opens the communications screen only when that module is active and the launching intent
		// carries message equal to comunicazioni in any letter case.
		if(Profile.isModActive(Profile.Module.COMUNICAZIONI) && getIntent().getExtras()!=null){
			String controllo=getIntent().getExtras().getString("message");
			if(controllo!=null && controllo.equalsIgnoreCase("comunicazioni")){
				final Intent i = new Intent(this,    
						AComunicazioni.class);
				startActivity(i);
			}

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the foreground, not only at creation.
		Profile.update();
	}

	public void doSearch(final View view) {
		onSearchRequested();
	}

	public void doBiblio(final View view) {
		final ListHelper helper = new ListHelper(this);
		try {
			// Favorites open only when the stored list is non-empty; the helper is closed in
			// finally whether or not the read throws.
			if (helper.getList().size() > 0) {
				final Intent intent = new Intent(this, AFavorites.class);
				startActivity(intent);
			} else
				Talk.alert(this, R.string.lsNoResults);
		} finally {
			helper.close();
		}
	}

	public void doBarcode(final View view) {
		final ScanIntent integrator = new ScanIntent(this);
		integrator.initiateScan(ScanIntent.BOOK_CODE_TYPES);
	}

	public void doSettings(final View view) {
		final Intent intent = new Intent(this, APreferences.class);
		startActivity(intent);
	}

	public void doUser(final View view) {
		// When already logged in, the login result path is reused by calling onActivityResult
		// directly; the literal 9 must equal MSActivity.REQUEST_LOGIN for the panel to open.
		if (Credentials.hold())
			// 9: login request code
			onActivityResult(9, Activity.RESULT_OK, getIntent());
		else {
			Credentials.doLogin(this);
		}
	}


	public void doLibraries(final View view) {

		final Intent intent = new Intent(this, ALocList.class);
		startActivity(intent);

	}


	public void doNews(final View view) {
		final Intent intent = new Intent(this, ANewsList.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Every result goes to MSActivity.scanAction first, whatever its request code, and the
		// login check follows.
		MSActivity.scanAction(requestCode, resultCode, intent, this);
		// 9: login request code, answered at once by doUser when already logged in
		if (requestCode == MSActivity.REQUEST_LOGIN && resultCode == Activity.RESULT_OK)
			startActivity(new Intent(this, AUserPanel.class));
	}

}
