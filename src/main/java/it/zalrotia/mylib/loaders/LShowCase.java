/*
 * Loads a ShowCase in the background: it fills placeholders in a query URL, fetches JSON over HTTP
 * and parses it. When caching is enabled it stores the raw JSON in shared preferences, and it
 * falls back to that copy when the fetch or parse throws. onStartLoading first redelivers any held
 * result, then forces a new load. deliverResult keeps the latest result in showCase and forwards
 * it only while the loader is started, and stopping or resetting cancels the load in flight.
 */
package it.zalrotia.mylib.loaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.bean.ShowCase;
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

public class LShowCase extends AsyncTaskLoader<ShowCase> {

    public static final String PREFS_NAME = "MyPrefsFile";
    public static final String SHOWCASE_CACHE = "showcase";
    /**
     * Read from the "save" preference at each load; that flag is written true together with the
     * cached JSON.
     */
    boolean hasSavedShowCase = false;
    /**
     * Last result given to deliverResult; onStartLoading redelivers it, and deliverResult clears
     * it after a reset.
     */
    ShowCase showCase;


    public LShowCase(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (showCase != null) {
            deliverResult(showCase);
        }

        // Reloads even when a result is held if content changed or the profile code equals "VIA"
        // (ignoring case).
        if (takeContentChanged() || showCase == null || Profile.cdPolo().equalsIgnoreCase("VIA")) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // A reset also cancels any load in progress.
        onStopLoading();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(ShowCase data) {
    }

    @Override
    public ShowCase loadInBackground() {
        SharedPreferences settings = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        hasSavedShowCase = settings.getBoolean("save", false);

        // The query is a URL template whose SIZE, LOCALE and BIB words are replaced in the text.
        // For example, "...?n=SIZE&lang=LOCALE" with size "10" and an English default locale
        // becomes "...?n=10&lang=en".
        String query = Profile.topQuery();
        if (Strings.isBlank(query)) {
            // Thrown before the try block, so a blank template skips the cache fallback.
            throw new RuntimeException("TOP query is null");
        }
        if (query.indexOf("SIZE") >= 0) {
            query = query.replaceAll("SIZE", Profile.getShowCaseSize());
        }
        if (query.indexOf("LOCALE") >= 0) {
            query =
                    query.replaceAll("LOCALE", Locale.getDefault().getLanguage());
        }
        if (query.indexOf("BIB") >= 0) {
            String bibprefs = "";
            String[] bibs = Preferences.getPrefLibs();
            // Joins the preferred libraries with commas: {"A","B"} gives "A,B", and an empty array
            // leaves "".
            for(int i = 0; i < bibs.length; i++) {
                if(bibprefs.equalsIgnoreCase("")) {
                    bibprefs = bibs[i];
                }
                else
                {
                    bibprefs = bibprefs + "," + bibs[i];
                }
            }
            // Only when no libraries are preferred and the profile code is exactly "VIA"
            // (case-sensitive here) does BIB become "VIA"; otherwise it gets the joined list,
            // which may be empty.
            if (Profile.cdPolo().equals("VIA") && bibprefs.equalsIgnoreCase(""))
                query = query.replaceAll("BIB", "VIA");
            else
                query = query.replaceAll("BIB", bibprefs);
        }
        HttpURLConnection urlConnection = null;
        try {
            final URL url = new URL(query);
            SLog.d(url.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            // A non-200 status returns null without consulting the cache; only exceptions reach
            // the fallback.
            if (urlConnection.getResponseCode() != 200) {
                SLog.e(urlConnection.getResponseMessage());
                return null;
            }

            InputStream stream = urlConnection.getInputStream();
            String json = Strings.fetchFromStream(stream, Strings.UTF8);
            final JSONObject jResponse = new JSONObject(json);


            Response response = Response.get(jResponse);
            // A KO response from the server also returns null and leaves the existing cache
            // untouched.
            if (response instanceof KOResponse) {
                SLog.e(response.getReturnCode());
                return null;
            }

            // The cache is written only after a successful response. commit writes synchronously,
            // which is acceptable on this background thread.
            if (Profile.getCacheVetrina()) {
                editor.putString(SHOWCASE_CACHE, json);
                editor.putBoolean("save", true);
                editor.commit();
            }

            return new ShowCase(jResponse);

        } catch (Exception e) {

            // fall back to the cached showcase, if any
            String json = settings.getString(SHOWCASE_CACHE, "");
            // Any exception from the try lands here, whether from the URL, the I/O or JSON
            // parsing, and the cached JSON is tried instead.
            if (json != null && !json.isEmpty()) {
                JSONObject jResponse = null;
                try {
                    jResponse = new JSONObject(json);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                Response response = Response.get(jResponse);
                if (response instanceof KOResponse) {
                    SLog.e(response.getReturnCode());
                    return null;
                } else {
                    try {
                        return new ShowCase(jResponse);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            // Reached when no cached JSON exists or building a ShowCase from it throws.
            SLog.e("Error fetching showCase", e);
            return null;
        } finally {
            // Runs on every return path, including those that use the cache.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    public void deliverResult(ShowCase data) {
        // After a reset, a held result is dropped and the incoming data is discarded rather than
        // stored.
        if (isReset() && showCase != null) {
            showCase = null;
            return;
        }

        showCase = data;

        // While stopped, data is only kept in showCase; the next onStartLoading delivers it.
        if (isStarted()) {
            super.deliverResult(data);
        }

    }
}
