/*
 * Loads the news list in the background, only when Network.checkStatus reports a connection. The
 * query parameters come from the saved beacon preferences and from whether Credentials are held.
 * The request goes through Interactor.getNewSSL. When the reply is a KOResponse, or it gives no
 * news, the bundled asset beacons.json is parsed instead. deliverResult passes on only non-null
 * data, and only while the loader is started.
 */
package it.zalrotia.mylib.beacons;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.bean.NewsBean;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.interactor.Interactor;
import it.zalrotia.mylib.util.Network;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LNotizie extends AsyncTaskLoader<NewsBean> {

	String bib;
	String json="";
	boolean beac_tit,
			beac_news;
	
	public LNotizie(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		// Without a connection no load is forced, so onLoadFinished is not called and the fragment
		// keeps its inflated state.
		if (Network.checkStatus(this.getContext()))
			forceLoad();
	}
	
	@Override
	public NewsBean loadInBackground(){
		SharedPreferences settings = getContext().getSharedPreferences("MyPrefsFile", 0);
	    settings.edit();
		
        // The defaults are an empty "bb" value and both flags on when the preferences were never
        // written.
        bib = settings.getString("beacons_bib", "");
        beac_tit = settings.getBoolean("beacons_titoli", true);
        beac_news = settings.getBoolean("beacons_news", true);
        
        
        Uri.Builder par = new Uri.Builder();
		// The "ac" value depends on whether Credentials.hold() is true.
		if(Credentials.hold())
			par.appendQueryParameter("ac", "prox");
		else
			par.appendQueryParameter("ac", "proxnu");
		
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
		
		par.appendQueryParameter("lc", "it"); // lingua
		JSONObject pNotizie = Interactor.getNewSSL(par);
		JSONObject jNotizie = pNotizie;
		
		if(jNotizie!=null){
			json = jNotizie.toString();
		}
	
	Response response = Response.get(pNotizie);
	
	NewsBean nBean;
	
	if (response instanceof KOResponse){
		SLog.e("JSON Error "+response.getReturnCode());
		nBean = loadBeanFromFile();
	}
	else{
		nBean = new NewsBean(jNotizie);
		
		// An empty list also falls back to the asset, not just a missing one.
		if (nBean.getNews()==null||nBean.getNews().isEmpty())
			nBean = loadBeanFromFile();
	}
	
	 return nBean;
		
	}
	
	/**
	 * Returns null when the asset cannot be opened or parsed; the errors are only printed.
	 */
	private NewsBean loadBeanFromFile(){
		
		AssetManager am = this.getContext().getAssets();
		InputStream is = null;
		NewsBean nNewsBean = null;
		
		try {
			
			is = am.open("beacons.json");
			 if(is != null){
			  String news = Strings.fetchFromStream(is, Strings.UTF8);
			  JSONObject jNews = new JSONObject(news);
			  nNewsBean = new NewsBean(jNews);
			 }
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	  return nNewsBean;
	}
	
	@Override
	public void deliverResult(NewsBean data) {
		// A null result is never delivered while started, so if the asset fallback fails the
		// fragment gets no callback.
		if (isReset()) {
			super.deliverResult(null);
        }
		if (data != null && isStarted()) {
            super.deliverResult(data);
        }

	}
}
