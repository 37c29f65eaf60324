/*
 * Loads the news list for an activity and hands it to a DataHandler, preferring the local copy
 * when a check was already made today. onPreExecute picks one of three paths: deliver the cached
 * bean and cancel, cancel with a "No network" exception, or lock rotation and show a cancellable
 * progress dialog. On that last path doInBackground downloads JSON with an If-Modified-Since
 * header, filters and reorders it per profile, and stores it. retrieve and store share the news
 * lists on the application object and a Kryo file named "news" in the cache directory. Session
 * keys record when a fetch was attempted ("news_last_check") and when one succeeded
 * ("news_last_update").
 */
package it.zalrotia.mylib.control;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import it.zalrotia.andlib.DataHandler;
import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.RotationUtils;
import it.zalrotia.andlib.util.Streams;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.andlib.util.Timer;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSApplication;
import it.zalrotia.mylib.bean.News;
import it.zalrotia.mylib.bean.NewsBean;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.util.Network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONObject;

public class NewsHandler extends AsyncTask<Void, Void, NewsBean>
{
    /**
     * dialog is set only on the fetch path, so a non-null value is what tells onPostExecute and
     * onCancelled to dismiss it and release the rotation lock.
     */
    private Activity                      activity;
    private DataHandler<NewsBean>         handler;
    private Dialog                        dialog;

    public NewsHandler(DataHandler<NewsBean> handler, Activity activity)
    {
        this.handler = handler;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute()
    {
        SharedPreferences session = Profile.getSession();
        long lastCheck = session.getLong("news_last_check", 0);
        // With testOnly the disk file is only checked for existence, not read, so this is a cheap
        // presence test; the full data is loaded by retrieve(false) below.
        NewsBean nb = retrieve(true);
        // lastCheck of 0 means no check was ever recorded, which forces a fetch; otherwise the
        // cache wins only when the last check fell on today's calendar day.
        if (nb != null && (lastCheck > 0 && DateUtils.isSameDay(new Date(lastCheck), new Date())))
        {
            // Called directly on the UI thread while dialog is still null, so nothing is dismissed
            // or unlocked. cancel(true) then routes the background result to onCancelled instead
            // of delivering it a second time.
            onPostExecute(retrieve(false));
            cancel(true);
        }
        else if (!Network.checkStatusWithDialog(activity))
        {
            // The handler is told through cancel, not receive, so it gets no bean on this path.
            handler.cancel(new Exception("No network"));
            cancel(true);
        }
        else
        {
            // Orientation lock
            RotationUtils.lock(activity);

            // Show dialog while retrieving data
            dialog = ProgressDialog.show(activity, "", activity.getString(R.string.wait4news), true, true, new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the dialog cancels the task, which ends in onCancelled and leaves
                    // the handler without a result.
                    NewsHandler.this.cancel(true);
                }
            });
        }
    }

    @Override
    protected NewsBean doInBackground(Void... v)
    {
        SharedPreferences session = Profile.getSession();
        // Stamped before the request, so even a failed attempt counts as today's check and later
        // launches the same day use the cache if one exists.
        session.edit().putLong("news_last_check", new Date().getTime()).commit();

        HttpURLConnection urlConnection = null;
        String urlString = Profile.getNewsURL();
        NewsBean newsBean;

        // Thrown before the try block, so unlike the failures below it does not fall back to the
        // cache.
        if (Strings.isBlank(urlString))
            throw new IllegalArgumentException();
        // Every occurrence of each placeholder is substituted, e.g. "list?n=SIZE&lang=LOCALE" with
        // a list size of 20 and an Italian locale becomes "list?n=20&lang=it".
        if (urlString.indexOf("SIZE") >= 0)
            urlString = urlString.replaceAll("SIZE", String.valueOf(Profile.getNewsListSize()));
        if (urlString.indexOf("LOCALE") >= 0)
            urlString = urlString.replaceAll("LOCALE", Locale.getDefault().getLanguage());

        try
        {
            final URL url = new URL(urlString);
            SLog.d(url.toString());

            urlConnection = (HttpURLConnection) url.openConnection();
            long lastupdate = session.getLong("news_last_update", 0);
            NewsBean nb = retrieve(true);
            if (nb != null && lastupdate > 0)
            { // Se ho già news su disco, e sono già state scaricate,
                // verifico se si sono aggiornate
                urlConnection.setIfModifiedSince(lastupdate);
            }

            urlConnection.connect();

            // 304 means nothing changed since news_last_update, so the cached bean is returned;
            // any other non-200 status also falls back to the cache, which may be null.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
            {
                SLog.d("Non ci sono nuove notizie");
                return retrieve(false);
            }
            else if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                SLog.e("Errore in connessione " + urlConnection.getResponseMessage());
                return retrieve(false);
            }

            InputStream in = urlConnection.getInputStream();
            String body = Strings.fetchFromStream(in, Strings.UTF8);
            JSONObject jResponse = new JSONObject(body);
            // A KOResponse is logged and the cache returned without storing anything.
            Response response = Response.get(jResponse);
            if (response instanceof KOResponse)
            {
                SLog.e("JSON Error " + response.getReturnCode());
                return retrieve(false);
            }

            newsBean = new NewsBean(jResponse);
            // For this profile only news whose sysb is "tv" are kept.
            if (Profile.profileKey().equals("POLO_VIATV"))
            {
                String cat = "tv";
                ArrayList<News> nelenco = new ArrayList<News>();
                for (News n : newsBean.getNews())
                {
                    if (cat.equals(n.getSysb()))
                    {
                        nelenco.add(n);
                    }
                }
                newsBean.setNews(nelenco);
            }

            // For polo "PAR" the server order is reversed in place before storing.
            if (Profile.cdPolo().equalsIgnoreCase("PAR"))
            {
                List<News> original = newsBean.getNews();
                Collections.reverse(original);
                newsBean.setNews(original);
            }

            // If store throws because the old file cannot be deleted, the catch below returns the
            // cache and news_last_update is not advanced; write errors inside store are only
            // logged, so the timestamp still advances.
            store(newsBean);
            session.edit().putLong("news_last_update", new Date().getTime()).commit();
        }
        catch (Exception e)
        {
            SLog.e("Error fetching news bean", e);
            return retrieve(false);
        }
        finally
        {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return newsBean;
    }

    @Override
    protected void onPostExecute(NewsBean result)
    {
        // On the cache path onPreExecute calls this with no dialog, so there is nothing to undo.
        if (dialog != null)
        {
            dialog.dismiss();
            RotationUtils.unlock(activity);
        }
        // result can be null when neither memory nor disk had news and the fetch failed.
        handler.receive(result);
    }

    @Override
    protected void onCancelled()
    {
        // The handler is not notified here, both after a dialog cancel and after the cache path in
        // onPreExecute.
        if (dialog != null)
        {
            dialog.dismiss();
            RotationUtils.unlock(activity);
        }
    }

    /** Memory/disk retriever * */
    private NewsBean retrieve(boolean testOnly)
    {
        // Memory takes precedence: when app.news is set a bean is built from the app lists
        // whatever testOnly says. Otherwise testOnly returns an empty NewsBean as a marker that
        // the file exists, and a full read deserialises it with Kryo. A missing or unreadable file
        // yields null.
        Timer t = new Timer(true);
        NewsBean nb = null;
        MSApplication app = Profile.getApp();
        if (null != app.news)
        {
            nb = new NewsBean(app.newsTypes, app.news);
        }
        else
        {
            File file = new File(app.getCacheDir(), "news");
            if (file.isFile())
            {
                if (testOnly)
                {
                    nb = new NewsBean();
                }
                else
                {
                    SLog.d("Retrieving news from disk");
                    Kryo kryo = new Kryo();
                    FileInputStream fis = null;
                    try
                    {
                        fis = new FileInputStream(file);
                        Input input = new Input(fis);
                        nb = kryo.readObject(input, NewsBean.class);
                        input.close();
                        // Copying into the app makes later retrieve calls and NewsHelper's getters
                        // use memory instead of re-reading the file.
                        app.news = nb.getNews();
                        app.newsTypes = nb.getNewsTypes();
                    }
                    catch (FileNotFoundException e)
                    {
                        SLog.d("News cache not present");
                        return null;
                    }
                    catch (Exception e)
                    {
                        SLog.d("Error retrieving news bean", e);
                        return null;
                    }
                    finally
                    {
                        Streams.close(fis);
                        SLog.d(t.getTimeISO());
                    }
                }
            }
            else
            {
                nb = null;
            }
        }
        return nb;
    }

    /** Memory/disk sync * */
    private void store(NewsBean nb)
    {
        // Memory is updated first, so the app lists hold the new news even if the disk write
        // fails.
        Timer t = new Timer(true);
        MSApplication app = Profile.getApp();
        app.news = nb.getNews();
        app.newsTypes = nb.getNewsTypes();

        File file = new File(app.getCacheDir(), "news");
        // An existing file is deleted before writing; a failed delete throws, and doInBackground
        // turns that into a cache fallback.
        if (file.isFile() && !file.delete())
            throw new RuntimeException("Cannot delete news file");

        SLog.d("Storing news to disk");

        FileOutputStream fos = null;
        Kryo kryo = new Kryo();
        try
        {
            fos = new FileOutputStream(file);
            Output output = new Output(fos);
            kryo.writeObject(output, nb);
            output.close();
        }
        catch (Exception e)
        {
            SLog.e("Error storing news bean", e);
        }
        finally
        {
            Streams.close(fos);
            SLog.d(t.getTimeISO());
        }
    }
}
