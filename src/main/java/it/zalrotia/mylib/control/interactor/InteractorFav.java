package it.zalrotia.mylib.control.interactor;

import android.content.SharedPreferences;
import android.net.Uri;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.bean.FavoriteList;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.interfaces.WSCallback;

import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONObject;

/**
 * Server calls for the user's favorites list. Results are always delivered through the WSCallback
 * and never returned.
 */
public class InteractorFav {

	private static final String IF_MODIFIED_SINCE = "favorites_last_modified";

	private static final String ACTION_GET = "getBib";
	private static final String ACTION_SET = "setBib";

	private static final String PARAM_ADD = "add";
	private static final String PARAM_REMOVE = "rem";

	/**
	 * Add a doc to favorites
	 * 
	 * @param docName
	 *            doc to add
	 * @param callback
	 *            callback for the result
	 */
	public static void add(final String docName,
			final WSCallback<Boolean> callback) {
		add(new String[] { docName }, callback);
	}

	/**
	 * Add several docs to favorites
	 * 
	 * @param aDocName
	 *            docs to add
	 * @param callback
	 *            callback for the result
	 */
	public static void add(final String[] aDocName,
			final WSCallback<Boolean> callback) {
		// A null or empty array is reported to the callback as an error, and no request is sent.
		if (aDocName == null || aDocName.length == 0) {
			SLog.w("No docs to add");
			callback.sendError();
			return;
		}

		final Uri.Builder p = new Uri.Builder();
		if (!Credentials.get(p)) {
			callback.sendError();
			return;
		}

		final StringBuilder sb = new StringBuilder();
		// The doc names are joined with commas in one "add" parameter. A name that itself contains
		// a comma would be split by this format.
		for (int i = 0; i < aDocName.length; i++) {
			sb.append(aDocName[i]);
			if (i < aDocName.length - 1) {
				sb.append(",");
			}
		}

		p.appendQueryParameter(PARAM_ADD, sb.toString());
		new ServerTask(ACTION_SET, p, null, true) {
			@Override
			protected void onResponse(int code, JSONObject json) {
				if (code != HttpURLConnection.HTTP_OK || json == null
						|| !json.has("OK")) {
					callback.sendError();
				} else {
					callback.sendResponse(true);
				}
			}

			@Override
			protected void onError() {
				callback.sendError();
			}
		};
	}

	/**
	 * Remove a doc from favorites
	 * 
	 * @param docName
	 *            doc to remove
	 * @param callback
	 *            callback for the result
	 */
	public static void remove(final String docName,
			final WSCallback<Boolean> callback) {
		remove(new String[] { docName }, callback);
	}

	/**
	 * Remove several docs from favorites
	 * 
	 * @param aDocName
	 *            docs to remove
	 * @param callback
	 *            callback for the result
	 */
	public static void remove(final String[] aDocName,
			final WSCallback<Boolean> callback) {
		// Same empty-input rule as add. Removal uses the same "setBib" action with the "rem"
		// parameter.
		if (aDocName == null || aDocName.length == 0) {
			SLog.w("No docs to remove");
			callback.sendError();
			return;
		}

		final Uri.Builder p = new Uri.Builder();
		if (!Credentials.get(p)) {
			callback.sendError();
			return;
		}

		final StringBuilder sb = new StringBuilder();

		for (int i = 0; i < aDocName.length; i++) {
			sb.append(aDocName[i]);
			if (i < aDocName.length - 1) {
				sb.append(",");
			}
		}

		p.appendQueryParameter(PARAM_REMOVE, sb.toString());
		new ServerTask(ACTION_SET, p, null, true) {
			@Override
			protected void onResponse(int code, JSONObject json) {
				if (code != HttpURLConnection.HTTP_OK || json == null
						|| !json.has("OK")) {
					callback.sendError();
				} else {
					callback.sendResponse(true);
				}
			}

			@Override
			protected void onError() {
				callback.sendError();
			}
		};
	}

	/**
	 * Retrieve favorites
	 * 
	 * @param checkModified
	 *            check modification date
	 * @param callback
	 *            callback for new data {@link FavoriteList} if data has changed
	 *            or notified as not modified
	 */
	public static void retrieve(final boolean checkModified,
			final WSCallback<FavoriteList> callback) {
		final Uri.Builder p = new Uri.Builder();
		if (!Credentials.get(p)) {
			callback.sendError();
			return;
		}

		final SharedPreferences prefs = Profile.getSession();

		Date ims = null;

		if (checkModified) {
			// A stored 0 means no earlier fetch, so no If-Modified-Since date is sent.
			final long lastModified = prefs.getLong(IF_MODIFIED_SINCE, 0);

			if (lastModified > 0) {
				ims = new Date(lastModified);
			}
		}
		// The new timestamp is taken before the request and saved only once a list is received.
		final long requestTime = System.currentTimeMillis();

		new ServerTask(ACTION_GET, p, ims, true) {
			@Override
			protected void onResponse(int code, JSONObject json) {
				// 304 is passed on as not-modified, so the caller keeps its cached list.
				if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
					callback.sendNotModified();
				} else if (code != HttpURLConnection.HTTP_OK) {
					onError();
				} else {
					final FavoriteList favList = FavoriteList.get(json);

					if (favList != null) {
						if (checkModified) {
							prefs.edit()
									.putLong(IF_MODIFIED_SINCE, requestTime)
									.commit();
						}
						callback.sendResponse(favList);
					} else {
						callback.sendError();
					}
				}
			}

			@Override
			protected void onError() {
				callback.sendError();
			}
		};
	}
}
