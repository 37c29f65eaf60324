/*
 * Loads the showcase in the background and keeps the last result in showCase for redelivery. It
 * sends the same query as LNotizie, built from the same preferences file. If the network returns
 * nothing, or the reply is a KOResponse, it falls back to the asset beacons.json. The result is
 * parsed into a ShowCase, which is null on a JSONException. onStartLoading hands back the cached
 * value at once and reloads when the content has changed, when there is no cache, or when cdPolo
 * is "VIA".
 */
package it.zalrotia.mylib.beacons;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.bean.ShowCase;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.interactor.Interactor;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LTitoli extends AsyncTaskLoader<ShowCase> {
	
	/**
	 * The same preferences file name that LNotizie uses as a literal.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	public static final String TITOLI_CACHE = "titoli";
	
	String bib;
	String json = "";
	boolean beac_tit;
	boolean beac_news;
	ShowCase showCase;

	public LTitoli(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		// Cached data goes to the UI at once, before any reload.
		if(this.showCase != null)
			deliverResult(showCase);
		
		// When cdPolo is "VIA" a reload is forced on every start, even with cached data.
		if(takeContentChanged() || this.showCase==null || (Profile.cdPolo().equalsIgnoreCase("VIA"))){
			forceLoad();
		}
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		// Resetting also cancels any load in progress, through onStopLoading.
		this.onStopLoading();
	}
	
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
	@Override
	public void onCanceled(ShowCase data) {
	}
	
	boolean cart1 = false;

	@Override
	public ShowCase loadInBackground(){
		SharedPreferences settings = getContext().getSharedPreferences(PREFS_NAME, 0);
	    settings.edit();
	    
        bib = settings.getString("beacons_bib", "");
        beac_tit = settings.getBoolean("beacons_titoli", true);
        beac_news = settings.getBoolean("beacons_news", true);
       
        Uri.Builder par = new Uri.Builder();
		if(Credentials.hold())
			par.appendQueryParameter("ac", "prox");
		else
			par.appendQueryParameter("ac", "proxnu");
		
		//titoli
		if(beac_tit)
			par.appendQueryParameter("titoli", "S");
		else
			par.appendQueryParameter("titoli", "N");
		
		//news
		if(beac_news)
			par.appendQueryParameter("news", "S");
		else
			par.appendQueryParameter("news", "N");
		
		par.appendQueryParameter("bb", bib);
	
		par.appendQueryParameter("lc", "it"); 
		JSONObject jtitoli = Interactor.getNewSSL(par);

		// A null network reply is replaced by the asset JSON, which then goes through the same KO
		// check below.
		if (jtitoli==null) {
			jtitoli = loadBeanFromFile();
		}
		
		Response r2 = Response.get(jtitoli);
		if(r2 instanceof KOResponse){
			// ERRORE RISPOSTA NON OK
			SLog.e(r2.getReturnCode());
			// On a KO reply the asset is read again; if it cannot be read, null goes to ShowCase.
			jtitoli = loadBeanFromFile();
		}
		
		// Stays null if parsing throws, and null is then delivered to FTitoli, which hides itself.
		ShowCase sc = null;
		try {
			sc = new ShowCase(jtitoli);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return sc;		
	}
	
	private JSONObject loadBeanFromFile(){
		
		JSONObject jTitoli = null;
		AssetManager am = this.getContext().getAssets();
		InputStream is = null;
		
		try {
			is = am.open("beacons.json");
			 if(is != null){
			  String news = Strings.fetchFromStream(is, Strings.UTF8);
			  jTitoli = new JSONObject(news);
			 }
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jTitoli;
	}
	
	@Override
	public void deliverResult(ShowCase data) {
		// A reset with a cache only clears the cache and delivers nothing; in every other case the
		// data, even null, is stored and then delivered if started.
		if (isReset() && this.showCase != null) {
			this.showCase=null;
        }else{
        	this.showCase = data;
        	if (isStarted()) {
        		super.deliverResult(data);
        	}
        }
	}
}
