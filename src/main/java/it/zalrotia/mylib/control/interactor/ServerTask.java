/*
 * Sends one POST request to the server's SSL endpoint as soon as a subclass is built, and returns
 * the parsed JSON reply through onResponse or reports failure through onError. The constructor
 * stores the action and parameters and starts an inner AsyncTask. Its onPreExecute adds the action
 * and locale to the parameters. doInBackground then writes them as the request body and reads the
 * reply, and onPostExecute passes the HTTP status and JSON on. A blank action only logs an error
 * and starts nothing.
 */
package it.zalrotia.mylib.control.interactor;

import android.net.Uri;
import android.os.AsyncTask;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.andlib.util.Timer;
import it.zalrotia.mylib.control.Profile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public abstract class ServerTask
{
   private String   action;
   private Uri.Builder params;
   private Date     ifModifiedSince;

   /**
    * When true, onPreExecute also calls Profile.getSSLKeyStore(). The request goes to the SSL URL
    * either way.
    */
   private boolean SSL = false;

   private static final DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.getDefault());

   public ServerTask(String action, Uri.Builder params)
   {
      // Defaults: no ifModifiedSince and SSL off.
      this(action, params, null);
   }

   public ServerTask(String action, Uri.Builder params, Date ifModifiedSince)
   {
      this(action, params, ifModifiedSince, false);
   }
   
   public ServerTask(String action, Uri.Builder params, Date ifModifiedSince, boolean SSL)
   {
      super();

      // With a blank action no task starts, so neither onResponse nor onError is ever called.
      if (Strings.isBlank(action))
      {
         SLog.e("Invalid server action");
      }
      else
      {
         this.action = action;

         this.params = params;
         this.ifModifiedSince = ifModifiedSince;
         this.SSL = SSL;

         // AsyncTask.execute must be called on the main thread, so these constructors must be too.
         new AsyncServerTask().execute();
      }
   }

   private class AsyncServerTask extends AsyncTask<Void, Void, JSONObject>
   {
      /**
       * The HTTP code of the reply; stays -1 when no reply arrives.
       */
      int statusCode = -1;

      @Override
      protected void onPreExecute()
      {
         if (params == null)
         {
            // A fresh builder lets the action and locale be appended when the caller passed none.
            params = new Uri.Builder();
         }

         try
         {
            // This changes the caller's builder in place. For null params the query becomes
            // "ac=<action>&lc=en" under an English locale.
            params.appendQueryParameter(Params.ACTION, action);
            Locale locale = Locale.getDefault();
            if (locale != null)
            {
               params.appendQueryParameter(Params.LOCALE, locale.getLanguage());
            }
            if(SSL) {
               Profile.getSSLKeyStore();
            }
         }
         catch (Exception e)
         {
            SLog.e("Error pre execute server task", e);
            // After this cancel, doInBackground returns null at once and onCancelled calls
            // onError.
            cancel(true);
         }
      }

      @Override
      protected JSONObject doInBackground(Void... args)
      {
         if (isCancelled())
         {
            cancel(true);
            return null;
         }

         JSONObject result = null;
         Timer t = new Timer(true);
         try
         {
            // The request always goes to the SSL endpoint
            String serverURL = Profile.serverSSLURL();
            String sslTrustStore = Profile.getSSLKeyStore();

            URL url = new URL(serverURL);
            
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            // The key store from Profile is handed to Interactor.setSslSocketFactory for this
            // connection.
            Interactor.setSslSocketFactory(http, sslTrustStore);
            
            SLog.d(serverURL.toString());
            SLog.d(t.getTimeISO());
            
            http.setRequestMethod("POST");
            http.setDoInput(true);
            http.setDoOutput(true);

            // The encoded query has no leading "?", so it is written as the form body.
            String query = params.build().getEncodedQuery();

            OutputStream os = http.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);

            writer.flush();
            
            SLog.i("Recupero bibliografie: " + url);
            
            StringBuilder sb = new StringBuilder();
            
            statusCode = http.getResponseCode();
            // Only a 200 reply is read. Any other status leaves the body empty, so onResponse gets
            // that status with a null result.
            if (statusCode == 200) {

               BufferedReader br = new BufferedReader(new InputStreamReader((http.getInputStream()), "utf-8"));
               
               String line = null;
               
               while ((line = br.readLine()) != null) {
                   // Lines are joined again with "\n" before parsing.
                   sb.append(line + "\n");
               }
               br.close();
               
            } else {
                System.out.println(http.getResponseMessage());
            }   
            
            writer.close();
            os.close();

            http.connect();
            
            String s = sb.toString();

            // An empty body gives a null result instead of a JSON parse error.
            if (Strings.isBlank(s))
               return null;
            result = new JSONObject(s);
         }
         catch (Exception e)
         {
            SLog.e("Error in server task", e);
            // Network and JSON parse errors both land here. Cancelling makes onError run instead
            // of onResponse.
            cancel(true);
         }
         finally
         {
            SLog.i("Recupero dati: " + t.getTimeISO());
         }

         return result;
      }

      @Override
      protected void onPostExecute(JSONObject result)
      {
         onResponse(statusCode, result);
      }

      @Override
      protected void onCancelled()
      {
         onError();
      }

   }

   /**
    * result is null when the reply was not 200 or had an empty body.
    */
   protected abstract void onResponse(int statusCode, JSONObject result);

   protected abstract void onError();
}
