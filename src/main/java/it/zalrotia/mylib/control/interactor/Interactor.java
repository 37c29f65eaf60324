/*
 * Posts form-encoded parameters to a server and returns the reply either as a raw stream
 * (getStream) or parsed into a JSONObject (getNewSSL). Both append the device language as lc
 * before sending. getNewSSL also loads a BKS trust store from the app assets, named by
 * Profile.getSSLKeyStore, so HTTPS connections trust its certificates. Failures are logged and
 * become a null result instead of an exception. The class extends AsyncTask, but every method here
 * is a static helper.
 */
package it.zalrotia.mylib.control.interactor;

import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.andlib.util.Timer;
import it.zalrotia.mylib.control.Profile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public abstract class Interactor<T> extends AsyncTask<Void, Integer, T> {


    /**
     * Does nothing for a blank store name or for a plain HTTP connection. If the trust setup
     * fails, the connection keeps the platform's default trust.
     */
    public static void setSslSocketFactory(HttpURLConnection conn, String sslTrustStore) {
        if (!Strings.isBlank(sslTrustStore) && conn instanceof HttpsURLConnection) {
            try {
                KeyStore ks = KeyStore.getInstance("BKS");
                InputStream is = Profile.getApp().getAssets().open(sslTrustStore, AssetManager.ACCESS_STREAMING);
                if (is != null) {
                    // The store is loaded with a fixed password and its asset stream is closed
                    // once loading finishes.
                    ks.load(is, "zalrotia".toCharArray());

                    is.close();

                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(ks);

                    SSLContext context = null;
                    context = SSLContext.getInstance("TLS");
                    // Null key managers and a null random source mean no client certificate is
                    // sent and the default SecureRandom is used.
                    context.init(null, tmf.getTrustManagers(), null);

                    ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
                }
            } catch (FileNotFoundException e) {
                // A missing asset is logged at debug level, the same as any other failure, and the
                // request goes ahead.
                SLog.d("Certificato " + sslTrustStore + " non presente: " + e);
            } catch (Exception e) {
                SLog.d("Errore gestione certificato: " + e, e);
            }
        }
    }

    public static JSONObject getNewSSL(Uri.Builder pairs) {
        return getNewSSL(Profile.serverSSLURL(), pairs);
    }

    /**
     * Same request as getNewSSL against the default server URL.
     */
    public static JSONObject getCredentialSSL(Uri.Builder pairs) {
        return getNewSSL(pairs);
    }

    /**
     * The stream is returned open and the caller must close it. It is null when the status is not
     * 200 or when the request failed.
     */
    public static InputStream getStream(String serverURL, Uri.Builder pairs) {
        InputStream inputStream = null;
        Timer timer = new Timer(true);
        // A null builder is replaced with an empty one so the lc parameter can still be sent.
        if (pairs == null) pairs = new Uri.Builder();
        addLocale(pairs);
        try {
            URL url = new URL(serverURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            SLog.d(serverURL.toString());
            SLog.d(timer.getTimeISO());

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The encoded query of the built Uri is the POST body in form encoding, for example
            // ac=check&lc=en.
            String query = pairs.build().getEncodedQuery();
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            os.close();

            SLog.i("Recupero aunica: " + url + "?" + query);

            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();

            } else {
                System.out.println(conn.getResponseMessage());
            }
        } catch (Exception e) {
            SLog.e(e.getMessage(), e);
        } finally {
            SLog.i("Recupero dati: " + timer.getTimeISO());
        }

        return inputStream;
    }

    private static void addLocale(Uri.Builder pairs) {
        Locale currentLocale = Locale.getDefault();
        if (currentLocale != null) pairs.appendQueryParameter("lc", currentLocale.getLanguage());
    }

    /**
     * Requires a non-empty query: with a null or empty builder nothing is sent and null is
     * returned. That is why lc is added only after this check.
     */
    public static JSONObject getNewSSL(String serverURL, Uri.Builder pairs) {
        JSONObject jsonObject = null;
        Timer timer = new Timer(true);
        if (pairs != null && pairs.build().getEncodedQuery() != null && !pairs.build().getEncodedQuery().isEmpty()) {
            addLocale(pairs);
            try {
                String sslTrustStore = Profile.getSSLKeyStore();
                SLog.d(sslTrustStore);
                URL url = new URL(serverURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                Interactor.setSslSocketFactory(conn, sslTrustStore);
                SLog.d(serverURL.toString());
                SLog.d(timer.getTimeISO());

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);


                String query = pairs.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();

                StringBuilder sb = new StringBuilder();

                // Reads the body line by line and adds a newline after each line. A non-200 reply
                // leaves the buffer empty, so null is returned below.
                if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    System.out.println(conn.getResponseMessage());
                }


                writer.close();
                os.close();
                // The exchange is already complete at this point, so connect has no further
                // effect.
                conn.connect();

                String result = sb.toString();
                // An empty or whitespace-only reply returns null without parsing. A reply that is
                // not JSON makes the constructor throw, which is logged and also yields null.
                if (Strings.isBlank(result)) return null;

                jsonObject = new JSONObject(result);

            } catch (Exception e) {
                SLog.e(e.getMessage(), e);
            } finally {
                // Runs even on the early return, so the elapsed time is always logged.
                SLog.i("Recupero dati: " + timer.getTimeISO());
            }
        }
        return jsonObject;
    }


}
