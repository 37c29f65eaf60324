package it.zalrotia.mylib.beacons;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.RotationUtils;
import it.zalrotia.andlib.util.Streams;
import it.zalrotia.andlib.util.Timer;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.ABiblioMultipleLista;
import it.zalrotia.mylib.adapters.DBiblioMultiple;
import it.zalrotia.mylib.base.MSApplication;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.Interactor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lista le liste provenienti dalla chiamata al servizio di prossimità
 * 
 */
public class ABeacons
    extends FragmentActivity
{
    DBiblioMultiple jSONAdapter;
    private ListView listView;
    boolean beac_news;
    boolean beac_tit;
    String valueBib = "";
    String ds = "";

    /**
     * Inizializza la schermata
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beacons);
        // recupera il bundle
        Bundle b = getIntent().getExtras();
        // controlla se nel bundle ci sono dati
        if (b != null) {
            // recupero il valore di bib
            valueBib = b.getString("region");
            // recupero il valore di ds
            ds = b.getString("bib_ds");
        }
        // Recupero l'oggetto TextView e gli assegno l'intestazione come titolo
        TextView testoTitolo = (TextView) findViewById(R.id.testoTitolo);
        // setText dell'oggetto theTextView
        testoTitolo.setText(getString(R.string.testoTitolo) + " " + ds);
        // Recupero l'oggetto TextView e gli assegno l'intestazione per le news
        // che vengono inviate da beacon
        TextView testoNews = (TextView) findViewById(R.id.ds_news);
        // setText dell'oggetto theTextView
        testoNews.setText(getString(R.string.titoloNewsBeacons));
        // mi salvo l'orario corrente
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Each opening of this screen records its time under beaconsTime.
        long now = System.currentTimeMillis();
        editor.putLong("beaconsTime", now);
        // LNotizie and LTitoli read the beacon's library from here.
        editor.putString("beacons_bib", valueBib);
        editor.commit();
        // Both display options default to true when they have never been set.
        beac_tit = settings.getBoolean("beacons_titoli", true);
        beac_news = settings.getBoolean("beacons_news", true);
        new BibliografieTask().execute();
    }
	
	/**
     * Tenta il recupero delle notifiche da beacons, se necessario utilizzando
     * cache pre-esistenti
     * 
     * @param testOnly Vero se ci si basa sui beacons in cache.
     * @return Null in caso di errore o l'oggetto JSONArray.
    */
    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    private JSONArray retrieve(boolean testOnly) {
        Timer t = new Timer(true);
        MSApplication app = Profile.getApp();
        JSONArray beacons = null;
        String cachedBib = Profile.getSession().getString("beacons_cache_bib", null);
        if (cachedBib == null || !cachedBib.equals(valueBib))
            return null;

        // Lookup order is the in-memory copy first, then the disk file. With testOnly, an existing
        // file gives an empty array instead of being read, so callers can test whether a cache
        // exists.
        if (app.beacons != null) {
            beacons = app.beacons;
        } else {
            File f = new File(app.getCacheDir(), "beacons");
            if (!f.isFile())
                beacons = null;
            else if (testOnly)
                beacons = new JSONArray();
            else {
                SLog.d("Retrieving beacons from disk");
                Kryo kryo = new Kryo();
                Input input = null;
                FileInputStream fin = null;
                try {
                    fin = new FileInputStream(f);
                    input = new Input(fin);
                    beacons = kryo.readObject(input, JSONArray.class);
                    input.close();
                    // The in-memory copy is filled only after a successful disk read, so later
                    // calls skip the file.
                    app.beacons = beacons;
                } catch (FileNotFoundException e) {
                    SLog.d("Beacons cache not present");
                } catch (Exception e) {
                    SLog.d("Error retrieving beacons bean", e);
                    beacons = null;
                } finally {
                    Streams.close(fin);
                    SLog.d(t.getTimeISO());
                }
            }
        }

        return beacons;
    }
    
    /**
     * Salva in cache a sua volta il JSON di risposta del servizio
     */
    private void store(JSONArray result) {
        Timer t = new Timer(true);
        MSApplication app = Profile.getApp();
        // Memory is updated even if the disk write below fails.
        app.beacons = result;
        Profile.getSession().edit().putString("beacons_cache_bib", valueBib).commit();

        File f = new File(app.getCacheDir(), "beacons");
        // The old file is deleted before writing so no stale bytes remain; if deletion fails the
        // method throws instead of writing.
        if (f.isFile() && !f.delete())
            throw new RuntimeException("Cannot delete beacons file");

        SLog.d("Storing beacons to disk");
        Kryo kryo = new Kryo();
        Output output = null;
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(f);
            output = new Output(fout);
            kryo.writeObject(output, result);
            output.close();
        } catch (Exception e) {
            SLog.e("Error storing dizionario bean", e);
        } finally {
            Streams.close(fout);
            SLog.d(t.getTimeISO());
        }
    }
	
    /**
     * Task asincrono per il recupero nel background dei dati
     * 
     */
    private class BibliografieTask
        extends AsyncTask<Void, Void, JSONArray>
    {
        Dialog dialog;

        /**
         * Blocca il rotation util e manda la progressDialog
         */
        protected void onPreExecute() {
            // Settato per non fare cadere l'asynctask dopo una rotazione
            RotationUtils.lock(ABeacons.this);
            // mostro la busy bee
            dialog = ProgressDialog.show(ABeacons.this, "", getString(R.string.slWait), true);
        }

        @Override
        protected JSONArray doInBackground(Void... nothing) {
            // Mi salvo nelle sessions l'ora in cui viene fatta la
            // richiesta
            SharedPreferences prefs = Profile.getSession();
            // Stores the request time of every attempt, while beacons_last_update is set only
            // after a successful store.
            prefs.edit().putLong("beacons_last_check", new Date().getTime()).commit();

            // Inserisco nell'uri l'azione del servizio,
            // diversa se l'utente è loggato.
            Uri.Builder par = new Uri.Builder();
            // The service action depends on whether the user holds credentials.
            if (Credentials.hold())
                par.appendQueryParameter("ac", "prox");
            else
                par.appendQueryParameter("ac", "proxnu");
            // Inserisco nell'uri il tipo di visualizzazione per le
            // notifiche
            if (beac_tit)
                par.appendQueryParameter("titoli", "S");
            else
                par.appendQueryParameter("titoli", "N");
            if (beac_news)
                par.appendQueryParameter("news", "S");
            else
                par.appendQueryParameter("news", "N");
            par.appendQueryParameter("bb", valueBib);
            // Returns null without a network call when Credentials.get fails; onPostExecute then
            // shows the no-results toast and closes the screen.
            if (!Credentials.get(par))
                return null;

            JSONArray result;
            // A null or empty response, a JSON error, or a KO response all fall back to the cache,
            // which can itself be null.
            JSONObject jResponse = Interactor.getNewSSL(par);
            if (jResponse == null) {
                // controllo da cache.
                return retrieve(false);
            }
            else
                try {
                    if (jResponse == null || jResponse.toString().equalsIgnoreCase("{}") || jResponse.toString().isEmpty())
                        return retrieve(false);
                    result = jResponse.getJSONArray("liste");
                } catch (JSONException e) {
                    e.printStackTrace();
                    SLog.e("Error fetching news bean", e);
                    return retrieve(false);
                }

            // The KO check runs after the liste array has been extracted, so a KO response without
            // liste has already fallen back to the cache through the JSONException path.
            Response beacon = Response.get(jResponse);
            if (beacon instanceof KOResponse) {
                SLog.e("JSON Error " + beacon.getReturnCode());
                return retrieve(false);
            } else {
                // Salvo il risultato in cache
                if (result != null) {
                    store(result);
                    prefs.edit().putLong("beacons_last_update", new Date().getTime()).commit();
                }
            }

            return result;
        }

        /**
         * In caso di annullamento chiude la progressDialog
         */
        @Override
        protected void onCancelled() {
            if (dialog != null)
                dialog.dismiss();
        }

        /**
         * Qui controllo il risultato e all'eventuale cancellazione, tolgo la
         * lock e la progressdialog
         */
        @Override
        protected void onPostExecute(final JSONArray result) {
            // onPreExecute always creates the dialog, so it is non-null here; the rotation lock
            // taken there is released here.
            dialog.dismiss();
            RotationUtils.unlock(ABeacons.this);
            if (result == null) {
                // mostro l'eventuale box in caso di risultato
                // vuoto
                Talk.lToast(ABeacons.this, R.string.lsNoResults);
                finish();
            } else {
                if (listView == null)
                    listView = (ListView) findViewById(R.id.listView);
                // Se l'array è pieno
                if (result.length() > 0) {
                    // creo un adapter con il
                    // risultato della query
                    jSONAdapter = new DBiblioMultiple(ABeacons.this, result);
                    listView.setAdapter(jSONAdapter);
                    listView.setClickable(true);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                            // mi preparo l'intent per la lista
                            // solo
                            Intent intent = new Intent(ABeacons.this, ABiblioMultipleLista.class);
                            // Creo un intent esplicito di una activity
                            // della stessa app
                            try {
                                // L'intent
                                // esplicito
                                // mi passa
                                // i valori
                                // degli
                                // oggetti
                                // del mio
                                // json
                                intent.putExtra("titolo", result.getJSONObject(position).optString("titolo").toString());
                                intent.putExtra("colore", result.getJSONObject(position).optString("colore").toString());
                                intent.putExtra("ds", result.getJSONObject(position).optString("ds").toString());
                                intent.putExtra("link", result.getJSONObject(position).optString("link").toString());
                                // getJSONArray throws instead of returning null, so a missing
                                // RESULT ends the try and the intent starts without biblioLista or
                                // any extras placed after it.
                                if (result.getJSONObject(position).getJSONArray("RESULT") != null)
                                    intent.putExtra("biblioLista", result.getJSONObject(position).getJSONArray("RESULT").toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Faccio partire
                            // l'oggetto intent
                            // con la mia
                            // chiamata.
                            ABeacons.this.startActivity(intent);
                            // Closes this screen so going back from the list skips it.
                            finish();

                        }
                    });
                }
                else
                    Talk.lToast(ABeacons.this, R.string.slMovementEmpty);
            }
        }
    }
    
    /**
     * Metodo richiamato dal bottone del header per
     * costruire l'intent per il back al parent Activity
     * @param v
     */
    public void doBack(View v) {
        onBackPressed();
    }
}
