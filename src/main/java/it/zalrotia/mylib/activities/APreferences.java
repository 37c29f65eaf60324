/*
 * Builds the settings screen in two passes. onCreate hides sections according to profile modules
 * and values and sets up the fixed controls once. refresh redraws the changeable values and runs
 * again after each activity result, result size change, library removal and logout. Library and
 * category pickers open with the current selection, but only the categories come back to be stored
 * here. Beacon switches write straight to the MyPrefsFile preferences, and logout unregisters push
 * in a background task before resetting the credentials.
 */
package it.zalrotia.mylib.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import it.zalrotia.andlib.util.RotationUtils;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.localization.ALocList;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.NewsType;
import it.zalrotia.mylib.bean.SearchFilter;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.NewsHelper;
import it.zalrotia.mylib.control.Preferences;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Profile.Module;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.interfaces.Callback;
import it.zalrotia.mylib.services.CoverService;
import it.zalrotia.mylib.services.ImageService;

/**
 * Settings: login and logout, preferred libraries, news categories, result size, search filter,
 * personal data, cache, beacons, tutorial, server, privacy and credits. Each section shows only
 * when its module or profile value is there.
 */
public class APreferences extends MSActivity {

	/**
	 * Request codes that tell the two picker screens' results apart in onActivityResult.
	 */
	private static final int REQUEST_LOCS = 1;
	private static final int REQUEST_NEWS_TYPES = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);

		// With a single library there is nothing to choose, so the library group is hidden.
		show(R.id.prefLocalizationGroup, !Profile.isSingleLocalization());
		show(R.id.prefNewsTypeGroup, Profile.isModActive(Module.NEWS));
		show(R.id.prefCache, Profile.isModActive(Module.CACHE));
		// The tutorial shows only with its module on and both title and text non-empty, since
		// doTutorial uses both.
		show(R.id.prefTutorialGroup, Profile.isModActive(Module.TUTORIAL)
				&& !Strings.isEmpty(Profile.titoloTUT()) && !Strings.isEmpty(Profile.dsTUT()));
		show(R.id.prefPrivacy, Strings.isNotBlank(Profile.privacyHtml()));
		show(R.id.prefDMGroup, Strings.isNotBlank(Profile.creditsHtml()));

		((TextView) findView(R.id.prefServerName)).setText(Profile.dsPolo());
		show(R.id.prefServerLink, Strings.isNotBlank(Profile.serverWebURL()));

		// Mode 0 is MODE_PRIVATE; both beacon flags read as true until a switch stores a value.
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
		((CompoundButton) findView(R.id.sw_beacons_news)).setChecked(settings.getBoolean("beacons_news", true));
		((CompoundButton) findView(R.id.sw_beacons_titoli)).setChecked(settings.getBoolean("beacons_titoli", true));

		if (Profile.isModActive(Module.SEARCH)) {
			// The filter controls start from the stored filter, and the callback stores whatever
			// filter it is given.
			ASearchAdvanced.doSearchFilter(Preferences.getSearchFilter(), this, new Callback<SearchFilter>() {
				@Override
				public void run(SearchFilter t) {
					Preferences.setSearchFilter(t);
				}
			});
		} else
			show(R.id.filters, false);

		refresh();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ALocList stores the chosen libraries itself; the news categories are stored here.
		if (requestCode == REQUEST_NEWS_TYPES && resultCode == RESULT_OK)
			Preferences.setNewsTypes(data.getStringArrayExtra(ANewsTypeList.SEL_TYPES));
		// refresh runs for every request code and result, cancelled ones included, since ALocList
		// writes the libraries on its own.
		refresh();
	}

	private void show(int id, boolean visible) {
		findView(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the values that other screens can change: login, libraries, categories, result size.
	 */
	private void refresh() {
		// Credentials.hold decides both the label shown here and what the button does in
		// doCredentials.
		boolean logged = Credentials.hold();
		TextView credentials = findView(R.id.prefCredentials);
		if (logged) {
			// The session's display name wins; the login username is used when that name is blank
			// or absent.
			String name = Profile.getSession().getString("user_name_displayed", null);
			credentials.setText(getString(R.string.pref_credentials_ilTuoUtente) + " "
					+ (Strings.isBlank(name) ? Credentials.getUsername() : name));
		}
		show(R.id.prefCredentials, logged);
		((Button) findView(R.id.prefCredentialsButton)).setText(logged ? R.string.pref_remove_credentials_button
				: R.string.pref_credentials_button);
		show(R.id.prefDatiUtente, logged && Profile.isModActive(Module.DATIUTENTE));

		StringBuilder libs = new StringBuilder();
		// Codes with no description in the profile are skipped: codes A, B and C, where only A and
		// C are known, show "descA, descC"; none known shows the no-library text.
		for (String cd : Preferences.getPrefLibs()) {
			String ds = Profile.getLocDs(cd);
			if (ds != null)
				libs.append(libs.length() > 0 ? ", " : "").append(ds);
		}
		((TextView) findView(R.id.prefLocalizationDS)).setText(libs.length() > 0 ? libs.toString()
				: getString(R.string.pref_localization_noBibDef));

		StringBuilder types = new StringBuilder();
		String[] cdTypes = Preferences.getNewsTypes();
		if (cdTypes != null) {
			for (String cd : cdTypes) {
				// Unlike libraries, a category code with no known type is shown as the code
				// itself.
				NewsType type = NewsHelper.getNewsType(cd);
				types.append(types.length() > 0 ? ", " : "").append(type == null ? cd : type.getDs());
			}
		}
		((TextView) findView(R.id.prefNewsTypeDs)).setText(types.length() > 0 ? types.toString()
				: getString(R.string.pref_newstype_ds_empty));

		((TextView) findView(R.id.prefResultSizeText)).setText(getString(R.string.pref_resultSize_text,
				Preferences.getMaxRes()));
	}

	public void doCredentials(View v) {
		// The same button logs out when credentials are held and starts the login otherwise.
		if (Credentials.hold())
			new LogoutTask().execute();
		else
			Credentials.doLogin(this);
	}

	public void doLocalization(View v) {
		// With no library chosen, the picker opens at once; otherwise a dialog offers to change or
		// clear the choice.
		if (Preferences.getPrefLibs().length == 0) {
			chooseLocs();
			return;
		}
		new AlertDialog.Builder(this).setTitle(R.string.pref_localization_title)
				.setPositiveButton(R.string.pref_localization_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						chooseLocs();
					}
				})
				.setNegativeButton(R.string.pref_localization_remove_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clearing stores an empty array, which refresh shows as no default
						// library.
						Preferences.setPrefLibs(new String[0]);
						refresh();
					}
				}).show();
	}

	private void chooseLocs() {
		Intent intent = new Intent(this, ALocList.class);
		intent.putExtra(ALocList.SEL_LOCS, Preferences.getPrefLibs());
		// This result is not read back; the libraries are reloaded from Preferences in refresh.
		startActivityForResult(intent, REQUEST_LOCS);
	}

	public void doNewsTypes(View v) {
		Intent intent = new Intent(this, ANewsTypeList.class);
		intent.putExtra(ANewsTypeList.SEL_TYPES, Preferences.getNewsTypes());
		startActivityForResult(intent, REQUEST_NEWS_TYPES);
	}

	/**
	 * Asks for the number of results; like the advanced search, it is at least 10.
	 */
	public void doResultSize(View v) {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setText(String.valueOf(Preferences.getMaxRes()));
		new AlertDialog.Builder(this).setTitle(R.string.pref_resultSize_title).setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String text = input.getText().toString();
						// Only digit strings pass, so empty text is ignored; the value is raised
						// to at least 10, e.g. "5" stores 10 and "25" stores 25.
						if (text.matches("[0-9]+")) {
							Preferences.setMaxRes(Math.max(10, Integer.parseInt(text)));
							refresh();
						}
					}
				})
				.setNegativeButton(R.string.cancel, null).show();
	}

	public void doDatiUtente(View v) {
		startActivity(new Intent(this, ADatiUtente.class));
	}

	public void doCache(View v) {
		// Confirming clears both the image cache, through ImageService started with clean, and the
		// cover cache; the second Runnable makes declining do nothing.
		Talk.alert(this, R.string.cache_title, R.string.cache_message, new Runnable() {
			public void run() {
				Intent intent = new Intent(APreferences.this, ImageService.class);
				intent.putExtra("clean", true);
				startService(intent);
				CoverService.cleanCache(APreferences.this);
			}
		}, new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * The switches write the flags that ABeacons and the beacon boxes read.
	 */
	public void doBeacons(View v) {
		// Any view other than the news switch counts as the titles switch; the keys match those
		// read in onCreate.
		String key = v.getId() == R.id.sw_beacons_news ? "beacons_news" : "beacons_titoli";
		getSharedPreferences("MyPrefsFile", 0).edit().putBoolean(key, ((CompoundButton) v).isChecked()).commit();
	}

	public void doTutorial(View v) {
		new AlertDialog.Builder(this).setTitle(Profile.titoloTUT()).setIcon(R.drawable.icona)
				.setMessage(Html.fromHtml(Profile.dsTUT())).setPositiveButton(R.string.tutorial_ok, null).show();
	}

	public void doServerLink(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Profile.serverWebURL())));
	}

	public void doPrivacy(View v) {
		showHtml(R.string.pref_privacy_title, Profile.privacyHtml());
	}

	public void doCredits(View v) {
		showHtml(R.string.pref_dm_title, Profile.creditsHtml());
	}

	private void showHtml(int title, String html) {
		WebView webView = new WebView(this);
		// Relative links and images in the HTML resolve against the server URL.
		webView.loadDataWithBaseURL(Profile.serverURL(), html, "text/html", "UTF-8", null);
		new AlertDialog.Builder(this).setTitle(title).setView(webView).setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Removes the push registration from the server while the credentials are still there, then
	 * forgets them.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Void> {

		Dialog dialog;

		@Override
		protected void onPreExecute() {
			// Rotation stays locked for the whole task so the dialog and callbacks belong to this
			// activity instance.
			RotationUtils.lock(APreferences.this);
			dialog = ProgressDialog.show(APreferences.this, "", getString(R.string.slWait), true);
		}

		@Override
		protected Void doInBackground(Void... arg) {
			// Push is unregistered only with the COMUNICAZIONI module on and a non-empty
			// registration id; otherwise the task only leads to the reset.
			if (Profile.isModActive(Module.COMUNICAZIONI)) {
				String regId = GCMRegistrar.getRegistrationId(APreferences.this);
				if (!Strings.isEmpty(regId))
					ALoginSOL.unregister(regId);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The session's display name is removed along with the credentials, since refresh
			// prefers it over the username.
			Credentials.reset(APreferences.this);
			Profile.getSession().edit().remove("user_name_displayed").commit();
			dialog.dismiss();
			RotationUtils.unlock(APreferences.this);
			// refresh now shows the logged-out state: the credentials label and personal data
			// hidden, and the login text on the button.
			refresh();
		}
	}

}
