/*
 * Keeps one process-wide profile JSON object and two JSON arrays, localizations and systems, which
 * all callers and the updater threads share. The profile is read from an app-private file, or from
 * a bundled asset if that file is absent. The arrays are rebuilt from per-cdPolo files, and are
 * taken out of the profile itself when those files give no localizations. updateProfile and
 * updateLocs limit refreshes using timestamps in the session preferences, then start a background
 * thread. That thread downloads JSON, writes parts of it to files via store, rebuilds the arrays
 * from those files and runs the caller's callbacks.
 */
package it.zalrotia.mylib.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.ImageUtils;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.base.MSApplication;
import it.zalrotia.mylib.util.Network;
import it.zalrotia.mylib.util.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ProfileHandler {
	protected static JSONObject profile;
	protected static JSONArray localizations;
	protected static JSONArray systems;
	/**
	 * The UPDATE keys hold the time of the last successful download, sent as If-Modified-Since;
	 * the CHECK keys hold the time of the last attempt, used to space out refreshes.
	 */
	private static final String LAST_UPDATE_PROFILE = "profile_last_update";
	private static final String LAST_CHECK_PROFILE = "profile_last_check";
	private static final String LAST_UPDATE_LOCS = "locs_last_update";
	private static final String LAST_CHECK_LOCS = "locs_last_check";

	/**
	 * Loads only on the first call; a JSONException is logged and null is returned, while a blank
	 * profile ends in the NullPointerException thrown by load, which is not caught here.
	 */
	public static JSONObject getProfileJSON() {
		if (profile == null)
			try {
				load();
			} catch (JSONException e) {
				SLog.e("Eccezione lettura json", e);
			}
		return profile;
	}

	/**
	 * Returns the array as last built, null until load or an updater has run.
	 */
	public static JSONArray getLocsJSON() {
		return localizations;
	}

	public static JSONArray getSysJSON() {
		return systems;
	}

	protected static void load() throws JSONException {
		// Passing true enables the asset fallback, so a profile bundled with the app is used
		// before anything has been downloaded.
		String data = load(Profile.profileKey(), true);
		if (Strings.isBlank(data))
			throw new NullPointerException("Missing profile file");
		profile = new JSONObject(data);
		setLocalizations();
		setSystems();
		// se localizations e' vuoto le prendo dal file di profilo
		if (localizations == null || localizations.length() <= 0) {
			SLog.d("Carico le biblioteche dal file di profilo");
			// Both arrays are replaced here, even if systems was already filled, and removing them
			// leaves the cached profile without these keys; remove returns null for an absent key,
			// leaving the field null.
			localizations = (JSONArray) profile.remove("localizations");
			systems = (JSONArray) profile.remove("systems");
		}
	}

	/**
	 * Any exception reading the private file, such as a missing file, counts as no data; only when
	 * defaults is true is the asset of the same name tried, and null is returned if both fail.
	 */
	private static String load(String key, boolean defaults) {
		String data = null;
		try {
			FileInputStream fis = Profile.getApp().openFileInput(key);
			data = Strings.fetchFromStream(fis, Strings.UTF8);
		} catch (Exception e) {
			SLog.w("Not found: " + key);
		}
		if (defaults && data == null)
			data = loadDefault(key);
		return data != null ? stripComments(data) : null;
	}

	/**
	 * Asset failures are logged and give null, so the caller sees the same result as a missing
	 * file.
	 */
	private static String loadDefault(String key) {
		AssetManager assets = Profile.getApp().getAssets();
		String data = null;
		try {
			InputStream is = assets.open(key, AssetManager.ACCESS_BUFFER);
			data = Strings.fetchFromStream(is, Strings.UTF8);
		} catch (Exception e) {
			SLog.e("Default not found: " + key);
		}
		return data;
	}

	protected static void updateProfile(Runnable onUpdate, Runnable onError, Context context) {
		boolean connected = Network.checkStatus(context);

		if (connected) {
			SharedPreferences preferences = Profile.getSession();

			// With no stored value the check time is 0 (the epoch), so the first call always
			// starts an update.
			Date lastCheck = new Date(preferences.getLong(LAST_CHECK_PROFILE, 0));
			// Example: with a 60-minute interval and a last check at 10:00, a call at 10:30 is
			// skipped because 11:00 is after 10:30, while a call at 11:05 goes ahead.
			if (DateUtils.addMinutes(lastCheck, Profile.getMinuteRefreshPda()).after(new Date())) {
				SLog.d("Controllo profilo : tempo trascorso inferiore a:" + Profile.getMinuteRefreshPda() + " minuti");
			} else {
				// The check time is saved before the thread starts, so a failed download still
				// waits a full interval before the next try.
				preferences.edit().putLong(LAST_CHECK_PROFILE, new Date().getTime()).commit();
				new ProfileUpdater(onUpdate, onError).start();
			}
		} else {
			SLog.d("Network is down");
		}
	}

	protected static void updateLocs(Runnable onUpdate, Runnable onError, Context context) {
		boolean connected = Network.checkStatus(context);

		if (connected) {
			SharedPreferences preferences = Profile.getSession();

			Date lastCheck = new Date(preferences.getLong(LAST_CHECK_LOCS, 0));
			// Unlike the profile check, an empty or null localizations array forces a refresh
			// whatever the interval.
			if (DateUtils.addMinutes(lastCheck, Profile.getMinuteRefreshPda()).after(new Date())
					&& localizations != null && localizations.length() > 0) {
				SLog.d("Controllo profilo : tempo trascorso inferiore a:" + Profile.getMinuteRefreshPda() + " minuti");
			} else {
				preferences.edit().putLong(LAST_CHECK_LOCS, new Date().getTime()).commit();
				new LocsUpdater(onUpdate, onError).start();
			}
		} else {
			SLog.d("Network is down");
		}
	}

	protected static void reset() {
	}

	/**
	 * Concatenates the pda file, then the server file, each optional and without removing
	 * duplicates; it then makes sure each entry's image exists in the private TMP directory,
	 * downloading only files not already there.
	 */
	private static void setLocalizations() {
		JSONArray arrLoc = new JSONArray();
		JSONArray tempArr;
		String dataTemp;
		JSONObject jsonTemp;
		try {
			dataTemp = load(Profile.cdPolo() + "_loc_pda", false);
			if (Strings.isNotBlank(dataTemp)) {
				tempArr = new JSONArray(dataTemp);
				if (tempArr != null) {
					for (int i = 0; i < tempArr.length(); i++) {
						arrLoc.put(tempArr.get(i));
					}
				}
			}
			dataTemp = load(Profile.cdPolo() + "_loc_server", false);
			if (Strings.isNotBlank(dataTemp)) {
				tempArr = new JSONArray(dataTemp);
				if (tempArr != null) {
					for (int i = 0; i < tempArr.length(); i++) {
						arrLoc.put(tempArr.get(i));
					}
				}
			}
			// leggo le immagini delle localizations e le salvo in directory TMP
			for (int i = 0; i < arrLoc.length(); i++) {
				// getJSONObject throws if an entry is not an object, which ends the image loop;
				// the array collected so far is still stored below.
				jsonTemp = arrLoc.getJSONObject(i);
				String nomeImmagine = jsonTemp.optString("url_image");
				// optString gives the text "null" for a JSON null value, which is skipped like a
				// missing URL.
				if (nomeImmagine != null && !nomeImmagine.equals("null")) {
					File direct = new File(Profile.getApp().getDir("TMP", Context.MODE_PRIVATE), ImageUtils
							.getImageName(nomeImmagine));
					if (!direct.exists()) {
						ImageUtils.fetchImageFromURL(nomeImmagine, Profile.getApp().getDir("TMP",
								Context.MODE_PRIVATE));
					}
				}
			}
		} catch (JSONException e) {
			SLog.e("Errore nel recupero delle localizations", e);
		}
		// Assigned even after an exception, so the field is never null once this has run.
		localizations = arrLoc;
	}

	/**
	 * Same merge as setLocalizations, pda file then server file, without the image step.
	 */
	private static void setSystems() {
		JSONArray arrSys = new JSONArray();
		JSONArray tempArr;
		String dataTemp;
		try {
			dataTemp = load(Profile.cdPolo() + "_sys_pda", false);
			if (Strings.isNotBlank(dataTemp)) {
				tempArr = new JSONArray(dataTemp);
				if (tempArr != null) {
					for (int i = 0; i < tempArr.length(); i++) {
						arrSys.put(tempArr.get(i));
					}
				}
			}
			dataTemp = load(Profile.cdPolo() + "_sys_server", false);
			if (Strings.isNotBlank(dataTemp)) {
				tempArr = new JSONArray(dataTemp);
				if (tempArr != null) {
					for (int i = 0; i < tempArr.length(); i++) {
						arrSys.put(tempArr.get(i));
					}
				}
			}
		} catch (JSONException e) {
			SLog.e("Errore nel recupero del systems", e);
		}
		systems = arrSys;
	}

	private static void store(Object obj, String key) {
		MSApplication app = Profile.getApp();
		try {
			// The old file is deleted first, so an IOException while writing can leave no file for
			// this key; the error is only logged.
			app.deleteFile(key);
			FileOutputStream fos = app.openFileOutput(key, Context.MODE_PRIVATE);
			fos.write(obj.toString().getBytes(Strings.UTF8.name()));
			fos.close();
		} catch (IOException e) {
			SLog.e(e.getMessage(), e);
		}
	}

	private static String stripComments(String json) {
		return json.replaceAll("/\\*(?:.|[\\n\\r])*?\\*/", "");
	}

	/**
	 * Downloads the full profile on its own thread; onUpdate or onError is run on that thread, not
	 * on the caller's.
	 */
	private static class ProfileUpdater extends Thread {
		private Runnable onUpdate;
		private Runnable onError;

		public ProfileUpdater(Runnable onUpdate, Runnable onError) {
			this.onUpdate = onUpdate;
			this.onError = onError;
		}

		public void run() {
			SLog.i("Begin to update profile");
			HttpURLConnection conn = null;
			String profileKey = Profile.profileKey();
			String spath = Profile.getProfileURL();

			// Fills the URL template; the signature is computed from the profile key.
			if (spath.indexOf("PROFILE") >= 0) {
				spath = spath.replaceAll("PROFILE", profileKey);
			}

			if (spath.indexOf("SIGNATURE") >= 0) {
				String comune = Signature.sign("<SIGNING_SECRET>", profileKey);
				spath = spath.replaceAll("SIGNATURE", comune);
			}

			try {
				SLog.d(spath);
				URL url = new URL(spath);
				conn = (HttpURLConnection) url.openConnection();
				SharedPreferences preferences = Profile.getSession();
				long time = preferences.getLong(LAST_UPDATE_PROFILE, 0);

				// If-Modified-Since is sent only after a previous successful download; a 304 reply
				// ends the run without calling either callback.
				if (time > 0) {
					conn.setIfModifiedSince(time);
					SLog.d("setIfModifiedSince");
				}
				conn.addRequestProperty("phone-model", Build.MODEL);
				conn.connect();

				if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
					SLog.d("Il file di profilo Ã¨ aggiornato");
					return;
				} else if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					SLog.e("Errore in connessione " + conn.getResponseMessage());
					return;
				}

				InputStream is = conn.getInputStream();
				// The profile reply is decoded as ISO, while the localizations reply below is
				// decoded as UTF-8.
				String response = Strings.fetchFromStream(is, Strings.ISO);

				if (StringUtils.isBlank(response)) {
					SLog.e("Il profilo remoto Ã¨ vuoto");
					return;
				}

				JSONObject fresh = new JSONObject(stripComments(response));

				// The arrays are split out before the profile is cached and stored, so the stored
				// profile file lacks them; setLocalizations then rereads the file just written,
				// together with any server file.
				if (fresh.has("localizations")) {
					store(fresh.remove("localizations"), Profile.cdPolo() + "_loc_pda");
					setLocalizations();
				}

				if (fresh.has("systems")) {
					store(fresh.remove("systems"), Profile.cdPolo() + "_sys_pda");
					setSystems();
				}

				// The cached profile changes only after both arrays are rebuilt, and
				// LAST_UPDATE_PROFILE is written only once every step has succeeded.
				ProfileHandler.profile = fresh;
				store(fresh, profileKey);

				preferences.edit().putLong(LAST_UPDATE_PROFILE, new Date().getTime()).commit();
				SLog.d("Updated profile from server");

				if (this.onUpdate != null)
					this.onUpdate.run();
			} catch (Exception e) {
				// Any failure, including invalid JSON or a failed connection, leads here and runs
				// onError.
				SLog.e("Errore nel recupero del nuovo profilo", e);
				if (this.onError != null)
					this.onError.run();
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}
	}

	/**
	 * Fetches localizations and systems for the current cdPolo into the _server files, which
	 * setLocalizations and setSystems append after the _pda ones.
	 */
	private static class LocsUpdater extends Thread {
		private Runnable onUpdate;
		private Runnable onError;

		public LocsUpdater(Runnable onUpdate, Runnable onError) {
			this.onUpdate = onUpdate;
			this.onError = onError;
		}

		public void run() {
			HttpURLConnection conn = null;
			String spath = Profile.getLocalizationsURL();
			String cdPolo = Profile.cdPolo();

			if (spath.indexOf("CDPOLO") >= 0) {
				// per il profilo POLO_UM1V3 si aggiunge il polo SAM
				if (Profile.profileKey().equalsIgnoreCase("POLO_UM1V3")) {
					cdPolo = cdPolo + ",SAM";
					spath = spath.replaceAll("CDPOLO", cdPolo);
				} else {
					spath = spath.replaceAll("CDPOLO", cdPolo);
				}

			}

			if (spath.indexOf("LOCALE") >= 0) {
				// Replaced with the device language code, such as "it".
				spath = spath.replaceAll("LOCALE", Locale.getDefault().getLanguage());
			}

			if (spath.indexOf("SIGNATURE") >= 0) {
				String firma = Signature.sign("<SIGNING_SECRET>", cdPolo);
				spath = spath.replaceAll("SIGNATURE", firma);
			}

			try {
				SLog.d(spath);
				URL url = new URL(spath);
				conn = (HttpURLConnection) url.openConnection();
				SharedPreferences preferences = Profile.getSession();
				long time = preferences.getLong(LAST_UPDATE_LOCS, 0);

				// With an empty cache no If-Modified-Since is sent, so the server returns the full
				// body instead of a 304.
				if (localizations != null && localizations.length() > 0 && time > 0) {
					conn.setIfModifiedSince(time);
					SLog.d("setIfModifiedSince");
				}

				conn.connect();

				if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
					SLog.d("Le localizazioni sono aggiornate");
					return;
				} else if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					SLog.e("Errore in connessione " + conn.getResponseMessage());
					return;
				}

				InputStream is = conn.getInputStream();
				String response = Strings.fetchFromStream(is, Strings.UTF8);

				if (StringUtils.isBlank(response)) {
					SLog.e("Nessuna localizzazione ricevuta");
					return;
				}

				// Unlike the profile reply, this one is parsed without stripping comments.
				JSONObject fresh = new JSONObject(response);

				if (fresh.has("localizations")) {
					// getJSONArray throws if the value is not an array, which sends the run to
					// onError before any timestamp is saved.
					store(fresh.getJSONArray("localizations"), Profile.cdPolo() + "_loc_server");
					setLocalizations();
				}

				if (fresh.has("systems")) {
					store(fresh.optJSONArray("systems"), Profile.cdPolo() + "_sys_server");
					setSystems();
				}
				// Saved only after both parts are stored, so a partial failure is retried in full
				// on the next run.
				preferences.edit().putLong(LAST_UPDATE_LOCS, new Date().getTime()).commit();
				SLog.d("Updated localizations from server");

				if (this.onUpdate != null)
					this.onUpdate.run();
			} catch (Exception e) {
				SLog.e("Errore nel recupero del nuovo profilo", e);
				if (this.onError != null)
					this.onError.run();
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}
	}
}
