/*
 * Loads the image showcase in the background from a configured query URL, filling the SIZE, LOCALE
 * and BIB placeholders before the request. A good reply is parsed into an ImageShowCase and, when
 * showcase caching is on, its raw JSON is kept in shared preferences; any exception falls back to
 * that saved JSON. The last result is held in showCase so a restarted loader can deliver it at
 * once before reloading.
 */
package it.zalrotia.mylib.loaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.bean.ImageShowCase;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Preferences;
import it.zalrotia.mylib.control.Profile;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LImageShowCase extends AsyncTaskLoader<ImageShowCase> {

	public static final String PREFS_NAME = "MyPrefsFile";
	public static final String IMAGE_SHOWCASE_CACHE = "imageShowcase";

	ImageShowCase showCase;

	boolean cacheSaved = false;

	public LImageShowCase(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(ImageShowCase data) {
		// After a reset the held result is dropped instead of delivered; otherwise it is
		// remembered and passed on only while the loader is started.
		if (isReset() && showCase != null) {
			showCase = null;
		} else {
			showCase = data;
			if (isStarted()) {
				super.deliverResult(data);
			}
		}
	}

	@Override
	protected void onStartLoading() {

		if (showCase != null) {
			deliverResult(showCase);
		}

		// Reloads when content changed, when nothing is held yet, or when the polo code is VIA
		// ignoring case, in which case every start fetches again.
		if (takeContentChanged() || showCase == null || Profile.cdPolo().equalsIgnoreCase("VIA")) {
			forceLoad();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(ImageShowCase data) {

	}

	@Override
	public ImageShowCase loadInBackground() {

		SharedPreferences settings = this.getContext().getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();

		cacheSaved = settings.getBoolean("save", false);

		String query = Profile.topQuery();

		if (Strings.isBlank(query))
			throw new RuntimeException("TOP query is null");

		if (query.indexOf("SIZE") >= 0)
			query = query.replaceAll("SIZE", Profile.getShowCaseSize());

		if (query.indexOf("LOCALE") >= 0) {

			query = query.replaceAll("LOCALE", Locale.getDefault().getLanguage());
		}

		// Joins the preferred library codes with commas, so A, B, C becomes A,B,C; an empty list
		// replaces BIB with nothing.
		if (query.indexOf("BIB") >= 0) {

			String[] bibs = Preferences.getPrefLibs();
			String bibprefs = "";
			for (int i = 0; i < bibs.length; i++) {
				if (bibprefs.equalsIgnoreCase(""))
					bibprefs = bibs[i];
				else {
					bibprefs += "," + bibs[i];
				}
			}

			query = query.replaceAll("BIB", bibprefs);
		}

		HttpURLConnection urlConnection = null;
		InputStream in;

		try {

			URL url = new URL(query);
			SLog.d(url.toString());
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();

			// A non-200 status returns null here without trying the cached JSON; only exceptions
			// reach the fallback.
			if (urlConnection.getResponseCode() != 200) {
				SLog.e(urlConnection.getResponseMessage());
				return null;
			}
			in = urlConnection.getInputStream();

			String json = Strings.fetchFromStream(in, Strings.UTF8);

			JSONObject jResponse = new JSONObject(json);

			Response response = Response.get(jResponse);
			if (response instanceof KOResponse) {
				SLog.e(response.getReturnCode());
				return null;
			}

			// The raw JSON, not the parsed object, is cached so the fallback can rebuild it the
			// same way.
			if (Profile.getCacheVetrina()) {
				editor.putString(IMAGE_SHOWCASE_CACHE, json);
				editor.putBoolean("save", true);
				editor.commit();
			}

			return new ImageShowCase(jResponse);

		} catch (Exception e) {

			// in caso di errore si ricorre alla vetrina salvata in cache
			String jsonCache = settings.getString(IMAGE_SHOWCASE_CACHE, "");
			if (jsonCache != null && !jsonCache.isEmpty()) {
				JSONObject jResponse = null;
				try {
					jResponse = new JSONObject(jsonCache);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				Response response = Response.get(jResponse);
				if (response instanceof KOResponse) {
					SLog.e(response.getReturnCode());
					return null;
				}
				try {
					return new ImageShowCase(jResponse);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			SLog.e("Error fetching showCase", e);

		} finally {
			// Disconnect runs on every path, including early returns and the cache fallback.
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return null;
	}

}
