package it.zalrotia.mylib.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentResult;

import it.zalrotia.andlib.SActivity;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.ASearchResult;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.FavoriteList;
import it.zalrotia.mylib.control.ListHelper;
import it.zalrotia.mylib.control.OptionMenu;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.InteractorFav;
import it.zalrotia.mylib.intents.ScanIntent;
import it.zalrotia.mylib.interfaces.WSCallback;

import java.util.List;

/**
 * Estensione di {@link SActivity} comune all'intera applicazione.
 *
 */
public class MSActivity extends SActivity {
    /**
     * Request code used when launching the login screen; onActivityResult treats a RESULT_OK with
     * this code as a completed login and merges or reloads favourites.
     */
    public static final int REQUEST_LOGIN = 9;
    protected ListHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Popola i valori della profilazione
        Profile.fastInit(this);

        // Created after Profile.fastInit so the helper is never null once onCreate returns;
        // onPause still guards against null in case onPause runs before it.
        helper = new ListHelper(this);
    }

    @Override
    protected void onPause() {
        // Se le liste erano state aperte, chiudi il database
        if (helper != null)
            helper.close();
        // The helper is closed before the superclass pause so the database is released on every
        // pause, not only when the activity is destroyed.
        super.onPause();
    }

    /**
     * Fornisce un'istanza del {@link ListHelper}
     */
    public ListHelper getListHelper() {
        return helper;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Prova a vedere se l'activity result riguarda lo scanner
        if (scanAction(requestCode, resultCode, data, this)) {
            // E' stato preso in carico da lui
        }
        // Oppure controlla se si è appena tornati dal login
        else if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && (data == null || !data.getBooleanExtra("alreadyLoggedIn", false))) {
            // Ci sono preferiti salvati da guest?
            if (helper.size("guest") > 0) {
                // Proponi di aggiungere i preferiti di guest e quindi caricare quelli del server
                Talk.alert(this, R.string.syncro_fav_title, R.string.syncro_fav_body,
                        new Runnable() {
                            // Guest favourites are copied into the user list before the guest list
                            // is flushed; reversing the order would lose them.
                            public void run() {
                                // Aggiungi i preferiti al database e quindi
                                // Una volta sincronizzati svuota la lista
                                List<Document> lDoc = helper.getList("guest");
                                // Converted to an array because addToList takes Document[]; an
                                // empty list gives a zero-length array.
                                Document[] aDocs = lDoc.toArray(new Document[0]);
                                helper.addToList(aDocs, true);
                                helper.flushList("guest", false);
                                // Poi Carica TUTTI i preferiti lato server
                                overwriteLocal();
                            }
                        },
                        new Runnable() {
                            public void run() {
                                // Non accettare i preferiti di guest e carica
                                // la lista salvata sul server
                                overwriteLocal();
                            }
                        });
            } else
                // Carica tutti i preferiti salvati nel server
                overwriteLocal();
        }
    }

    /**
     * Controlla se la activity result proviene dallo scan e proprogra un'intent ad
     * {@link ASearchResult} con i valori appena emersi.
     * 
     * @param requestCode - Il codice rappresentante l'activity.
     * @param resultCode - Il codice che rappresenta il tipo di risultato inviato. RESULT_OK o
     *            RESULT_CANCELLED
     * @param intent - L'activity result vera e propria
     * @param activity - L'activity corrente
     * @return True se la scanResult era stata gestita
     */
    public static boolean scanAction(int requestCode, int resultCode, Intent intent, Activity activity) {
        // Only this request code is treated as a scan result; every other code returns false so
        // callers can try their own handling.
        if (requestCode == 49374) {

            if (resultCode == RESULT_OK) {
                // Parsed only on RESULT_OK; a null parse result starts no search but the code is
                // still reported as handled.
                IntentResult scanResult = ScanIntent.parseActivityResult(requestCode, resultCode, intent);
                if (scanResult != null) {
                    String query = scanResult.getContents();
                    String format = scanResult.getFormatName();// Format type

                    // prepariamo l'intent per la ricerca
                    Intent searchIntent = new Intent(activity, ASearchResult.class);
                    // modifico l'intent passandogli l'azione
                    // Intent.ACTION_SEARCH che mi permette di
                    // differenziare le intenzioni da una normale query alla
                    // ricerca da codice a barre *importante
                    searchIntent.setAction(Intent.ACTION_SEARCH);
                    // setto il parametro del formato della query
                    // da barcode
                    searchIntent.putExtra("FIELD", format);
                    // setto il parametro del testo della query
                    searchIntent.putExtra("query", query);
                    // Both the barcode format and its contents are passed, so ASearchResult can
                    // tell a barcode search from a typed query through ACTION_SEARCH and FIELD.
                    activity.startActivity(searchIntent);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast toast = Toast.makeText(activity, R.string.barcode_noResults, Toast.LENGTH_SHORT);
                toast.show();
            }
            // Returned for any result code under this request, including cancel and unknown codes,
            // so the caller never reprocesses a scan result.
            return true;
        }
        else
            return false;
    }
    /**
     * Carica l'intera lista di preferiti salvata dall'utente dal server
     * sovrascrivendo quelli salvati localmente.
     * 
     */
    private void overwriteLocal() {
        // The local list is flushed only when the server returns a non-null list of documents; on
        // error or an empty response the local favourites stay untouched.
        InteractorFav.retrieve(false, new WSCallback<FavoriteList>() {
            public void onResponse(int httpStatusCode, FavoriteList data) {
                if (data != null && data.getDocs() != null) {
                    helper.flushList(false);
                    helper.addToList(data.getDocs(), false);
                }
            }

            @Override
            public void onError(String message) {
            }
        });
    }
    /**
     * Se il modulo di ricerca non è attivo, consuma la pressione del tasto di ricerca
     * 
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is swallowed only when the SEARCH module is off; every other key, and the
        // search key when searching is enabled, reaches the superclass.
        if (!Profile.isModActive(Profile.Module.SEARCH)) {
          if (keyCode == KeyEvent.KEYCODE_SEARCH) {
              return true;
          }
        }
        return super.onKeyDown(keyCode, event);
   }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The superclass menu is built first, but the returned value comes only from
        // OptionMenu.create.
        return OptionMenu.create(menu, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // The superclass result is ignored; only OptionMenu.selection decides whether the item was
        // consumed.
        return OptionMenu.selection(item, this);
    }
}
