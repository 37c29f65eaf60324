/*
 * Loads the news list for the app, keeping the latest copy in MSApplication fields and in a Kryo
 * file in the cache directory. The constructor seeds those fields from the file, loadInBackground
 * reuses them when fresh or when the server reports no change, and otherwise downloads, filters,
 * stores and timestamps a new list. Failures fall back to the previous list or to the bundled
 * news.json asset, and deliverResult copies each non-null result back into the application.
 */
package it.zalrotia.mylib.loaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.support.v4.content.AsyncTaskLoader;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Streams;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.base.MSApplication;
import it.zalrotia.mylib.bean.News;
import it.zalrotia.mylib.bean.NewsBean;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.util.Network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LNews extends AsyncTaskLoader<NewsBean> {

	MSApplication app;

	public LNews(Context context) {
		super(context);

		app = Profile.getApp();

		// Only reads the disk copy when the application has no news yet, so one file read serves
		// later loader instances.
		if (app.news == null) {
			NewsBean previous = retrieve();
			if (previous != null) {
				app.news = previous.getNews();
				app.newsTypes = previous.getNewsTypes();
			}
		}

	}

	@Override
	protected void onStartLoading() {
		// Without a network connection the load is never started and nothing is delivered.
		if (Network.checkStatus(this.getContext())) {
			forceLoad();
		}
	}

	@Override
	public NewsBean loadInBackground() {

		SharedPreferences prefs = Profile.getSession();

		NewsBean oldBean = null;
		if (app.news != null)
			oldBean = new NewsBean(app.newsTypes, app.news);

		// le notizie gia' caricate nella stessa ora non vengono riscaricate
		long lastCheck = prefs.getLong("news_last_check", 0);
		// Skips the request when a check happened in the same clock hour: 10:05 and 10:55 match,
		// 10:55 and 11:01 do not.
		if (oldBean != null && lastCheck > 0
				&& DateUtils.truncatedEquals(new Date(lastCheck), new Date(), Calendar.HOUR_OF_DAY))
			return oldBean;

		String path = Profile.getNewsURL();

		if (Strings.isBlank(path))
			throw new IllegalArgumentException();

		if (path.indexOf("LOCALE") >= 0)
			path = path.replaceAll("LOCALE", Locale.getDefault().getLanguage());

		if (path.indexOf("SIZE") >= 0)
			path = path.replaceAll("SIZE", String.valueOf(Profile.getNewsListSize()));

		HttpURLConnection urlConnection = null;
		InputStream in;

		try {
			URL url = new URL(path);
			SLog.d(url.toString());
			urlConnection = (HttpURLConnection) url.openConnection();

			long lastUpdate = prefs.getLong("news_last_update", 0);
			// Sends If-Modified-Since only when there is a previous list to return on a 304 reply.
			if (oldBean != null && lastUpdate > 0) {
				urlConnection.setIfModifiedSince(lastUpdate);
			}

			urlConnection.connect();

			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
				SLog.d("Non ci sono nuove notizie");
				return oldBean;
			}

			// Non-OK and KO replies return oldBean, which can be null when nothing was cached.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				SLog.e("Errore in connessione " + urlConnection.getResponseMessage());
				return oldBean;
			}

			in = urlConnection.getInputStream();

			String json = Strings.fetchFromStream(in, Strings.UTF8);

			JSONObject jResponse = new JSONObject(json);
			Response response = Response.get(jResponse);
			if (response instanceof KOResponse) {
				SLog.e("JSON Error " + response.getReturnCode());
				return oldBean;
			}

			NewsBean newsBean = new NewsBean(jResponse);

			// An empty or missing list from the server is replaced by the bundled asset, which is
			// neither stored nor timestamped.
			if(newsBean.getNews() == null || newsBean.getNews().isEmpty()) {
				oldBean = loadBeanFromFile();
				return oldBean;
			}
			
			
			// For this profile key only items whose sysb is tv are kept, before storing.
			if(Profile.profileKey().equals("POLO_VIATV")){
				ArrayList<News> news = new ArrayList<>();
				for(News n: newsBean.getNews()){
					if("tv".equals(n.getSysb()))
						news.add(n);
				}
				newsBean.setNews(news);
			}
			
			store(newsBean);
			
			// The update time is saved only after a full download, for the next If-Modified-Since.
			prefs.edit().putLong("news_last_update", new Date().getTime()).commit();
			return newsBean;
		} catch (Exception e) {

			SLog.e("Error fetching news bean", e);

			if (oldBean != null)
				return oldBean;

			oldBean = loadBeanFromFile();

			return oldBean;

		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	/**
	 * Reads the bundled news.json asset; returns null if it is missing or not valid JSON.
	 */
	private NewsBean loadBeanFromFile() {

		AssetManager am = getContext().getAssets();

		NewsBean newsBean = null;

		InputStream is;
		try {
			is = am.open("news.json");
			if (is != null) {
				String json = Strings.fetchFromStream(is, Strings.UTF8);

				JSONObject jResponse = new JSONObject(json);
				newsBean = new NewsBean(jResponse);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return newsBean;

	}

	@Override
	public void deliverResult(NewsBean data) {
		// A reset loader first clears its consumer with null; non-null data is then still copied
		// into the application even if not delivered.
		if (isReset()) {
			super.deliverResult(null);
		}

		if (data != null) {
			app.news = data.getNews();
			app.newsTypes = data.getNewsTypes();

			if (isStarted()) {
				super.deliverResult(data);
			}
		}
	}

	private NewsBean retrieve() {

		SLog.d("Retrieving news from disk");

		File file = new File(app.getCacheDir(), "news");
		if (!file.isFile()) {
			SLog.d("Cannot find old news file");
			return null;
		}

		Kryo kryo = new Kryo();

		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(file);

			Input input = new Input(inStream);
			// Reads back the object graph written by store with the same class, so both must agree
			// on NewsBean's fields.
			NewsBean news = kryo.readObject(input, NewsBean.class);
			input.close();

			return news;

		} catch (FileNotFoundException e) {

			SLog.d("News cache not present");

		} catch (Exception e) {

			SLog.d("Error retrieving news bean", e);

		} finally {
			Streams.close(inStream);
		}

		return null;
	}

	private void store(NewsBean newsBean) {

		SLog.d("Storing news to disk");

		File file = new File(app.getCacheDir(), "news");
		// The old file must be deleted first; if that fails, nothing is written and the previous
		// copy stays.
		if (file.isFile()) {
			if (!file.delete()) {
				SLog.e("Cannot delete old news file");
				return;
			}
		}

		Kryo kryo = new Kryo();

		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(file);

			Output output = new Output(outStream);
			kryo.writeObject(output, newsBean);
			output.close();

		} catch (Exception e) {

			SLog.e("Error storing news bean", e);

		} finally {
			Streams.close(outStream);
		}

	}

}
