/*
 * Adapter over the entries of a single reading list, each row showing title, description, optional
 * note, reading state and a cover. The cover starts as a placeholder drawable, and a CoverService
 * request follows when the row has a cover. That request carries a CoverReceiver, which updates
 * the row's ImageView on the main thread only if the view still belongs to the request. Delete
 * sends a setBib2 "del" request and then drops the row from the local array. Edit passes the row's
 * fields to ABiblioMultipleListaModifica and closes this activity.
 */
package it.zalrotia.mylib.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.ABiblioMultipleListaModifica;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.parsers.DocumentParser;
import it.zalrotia.mylib.bean.parsers.DocumentParserOpac;
import it.zalrotia.mylib.bean.parsers.DocumentParserSY;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.Interactor;
import it.zalrotia.mylib.services.CoverService;
import it.zalrotia.mylib.util.Network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBiblioMultipleLista extends BaseAdapter implements ListAdapter {

	private  JSONArray jsonArray;
   private final Activity activity;

	public DBiblioMultipleLista(Activity activity, JSONArray jsonArray) {
		assert activity != null;
     assert jsonArray != null;
     this.jsonArray = jsonArray;
     this.activity = activity;
	}

	@Override
	public int getCount() {
		return jsonArray == null ? 0 : jsonArray.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return jsonArray == null ? null : jsonArray.optJSONObject(position);
			
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).optLong("id");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

    if (convertView == null) {
      convertView = activity.getLayoutInflater().inflate(R.layout.bibliomultiple_lista_list_item, null);
    }

    final TextView titolo = (TextView) convertView.findViewById(R.id.dlTitle);
    final TextView autore = (TextView) convertView.findViewById(R.id.dlAuthor);
    final TextView note = (TextView) convertView.findViewById(R.id.note);
    final TextView pubblica = (TextView) convertView.findViewById(R.id.pubblica);
    final ImageView elimina = (ImageView) convertView.findViewById(R.id.elimina);
    final ImageView modifica = (ImageView) convertView.findViewById(R.id.modifica);
    final ImageView cover = (ImageView) convertView.findViewById(R.id.dlCover);
    // Clears any receiver left on a recycled view, so a cover still loading for the row's previous
    // item is ignored when it arrives.
    cover.setTag(null);
    
    
	try {
		if(jsonArray.getJSONObject(position).optString("cover") != null){
			// For the UM1 polo, rows whose "classes" contain "tmat-v" get the copertina_arc
			// drawable and no cover request.
			if(Profile.cdPolo().equalsIgnoreCase("UM1") && jsonArray.getJSONObject(position).optString("classes") != null && jsonArray.getJSONObject(position).optString("classes").contains("tmat-v")){
		        cover.setImageResource(R.drawable.copertina_arc);
		    }
	        else{
	        	// The blue placeholder stays until the receiver delivers a bitmap, and is set
	        	// again if the service reports failure.
	        	cover.setImageResource(R.drawable.copertina_blu);
	        	Document doc = new Document();
				DocumentParser parser;
				if (Profile.isZalrotiaYOU()){ 
					parser= new DocumentParserSY();
				}else{ 
					parser= new DocumentParserOpac();
				}
				// CoverService is given the parsed Document, built by the parser that matches the
				// current profile.
				doc = parser.fromJSON(jsonArray.getJSONObject(position));
				Intent intent = new Intent(activity, CoverService.class);
		    	intent.putExtra("document", doc);
		    	// The receiver keeps a reference to this ImageView and ignores its result if the
		    	// row has since been recycled for another item.
		    	intent.putExtra("coverReceiver", new CoverReceiver(cover));
		    	activity.startService(intent);	
	        }
		}else {
			if(Profile.cdPolo().equalsIgnoreCase("UM1") && jsonArray.getJSONObject(position).optString("classes").contains("tmat-v")){
		        cover.setImageResource(R.drawable.copertina_arc);
		    }
	        else{
	        	cover.setImageResource(R.drawable.copertina_blu);
	        }
		}
	} catch (JSONException e1) {
		e1.printStackTrace();
		// Any JSON error while choosing the cover is reported to the user with the no-connection
		// message.
		Talk.sToast(activity, R.string.noConnection);
	}
    
	 
    	if (jsonArray != null){
    		try {
    			String tit = jsonArray.getJSONObject(position).optString("title");
    			titolo.setText(tit);

    			String aut = jsonArray.getJSONObject(position).optString("descrizione");
                if (aut!=null)	
                   autore.setText(aut);

                String not = jsonArray.getJSONObject(position).optString("note");
            	// An empty note hides the view and clears its text, so a recycled row does not
            	// show the previous item's note.
            	if (not!=null && !not.isEmpty()){
            		note.setVisibility(View.VISIBLE);
            		note.setText(not);
            	}
            	else{
            		note.setVisibility(View.GONE);
            		note.setText("");
            	}
            	
            	// Matching ignores case; a state outside the four known codes, for example
            	// "sospeso", is shown as it arrives.
            	String sta = jsonArray.getJSONObject(position).optString("stato");
                if (sta!=null){
                   if (sta.equalsIgnoreCase("leggere")){
                	   pubblica.setText("Da leggere");
                   }
                   else if (sta.equalsIgnoreCase("corso")){
                     pubblica.setText("In corso di lettura");
                   } 
                   else if (sta.equalsIgnoreCase("prossima")){
                       pubblica.setText("Di prossima lettura");
                   } 
                   else if (sta.equalsIgnoreCase("letto")){
                	   pubblica.setText("Letto");
                   } else
                	   pubblica.setText(sta);
                   	}

    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		

    	elimina.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View arg0) {
    				if(!Network.checkStatus(activity)){
    					Talk.sToast(activity, R.string.noConnection);
    				}else{
    				Uri.Builder par = new Uri.Builder();
    				par.appendQueryParameter("ac", "setBib2");
    				par.appendQueryParameter("bb", "");
    				JSONObject json = new JSONObject();
    		    	JSONObject manJson = new JSONObject();
    		    	JSONArray array = new JSONArray();
    		    	try {
    					// Deletes by the row's own "id", sent as {"del":[{"id":...}]}.
    					manJson.put("id", jsonArray.getJSONObject(position).optString("id"));
    					array.put(manJson);
    					json.put("del", array);
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    		    	par.appendQueryParameter("json", json.toString());
    		    	Credentials.get(par);
    		    	 // The response is not read; the row is removed locally whatever the server
    		    	 // returns.
    		    	 Interactor.getNewSSL(par);	
    		    	 JSONArray list = new JSONArray();
    				 int len = jsonArray.length();

    				 
    		    	 if (jsonArray != null) { 
    		             // Rebuilds the array without the deleted index: with four rows and
    		             // position 1, indices 0, 2 and 3 are kept, in order.
    		             for (int i=0;i<len;i++){ 	
    		                 if(i != position){
    		            			 try {
    		          				    list.put(jsonArray.get(i));
    		          				    } catch (JSONException e) {
    		                             e.printStackTrace();
    		                             }
    		              } 
    		    	    }  
    		        }
    				 jsonArray = list;
    		    	// Positions shift down after the removal, and the redraw rebinds each row's
    		    	// listeners to its new position.
    		    	notifyDataSetChanged();
    				}
    		    }

    		});
    	modifica.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The "id" goes as an int here, while delete sends it as a string.
				Intent intent = new Intent(activity, ABiblioMultipleListaModifica.class);

				try {
					intent.putExtra("titolo", jsonArray.getJSONObject(position).optString("title"));
					intent.putExtra("id", jsonArray.getJSONObject(position).optInt("id"));
					intent.putExtra("note", jsonArray.getJSONObject(position).optString("note"));
					intent.putExtra("stato", jsonArray.getJSONObject(position).optString("stato"));			
				} catch (JSONException e) {
					e.printStackTrace();
				}
				activity.startActivity(intent);
				// Closes this activity after starting the editor, as DBiblioMultiple does.
				activity.finish();
			}
		});
    	
    		}

		return convertView;
	}
	
	/**
	 * Receives the CoverService result for one ImageView; the Handler is created in getView, so
	 * results are delivered on the main thread.
	 */
	private class CoverReceiver extends ResultReceiver {
		ImageView cover;
		
	    public CoverReceiver(ImageView v) {
	      super(new Handler());
	      cover = v;
	      // Tagging the view with this receiver marks it as the latest request for that view; a
	      // later request or the reset in getView replaces the tag.
	      v.setTag(this);
	    }

	    @Override
	    protected void onReceiveResult(int resultCode, Bundle resultData) {
	      // A different tag means the view was recycled or re-requested, so this older result is
	      // dropped.
	      if (cover.getTag() != this) {
	    	  return;
	      }
	      if (resultCode != Activity.RESULT_OK) {
	    	  cover.setImageResource(R.drawable.copertina_blu);
	      }
	      else {
	        // On success the bitmap arrives under "coverBitmap" in the result bundle.
	        Bitmap bm = (Bitmap)resultData.getParcelable("coverBitmap");
	        cover.setImageBitmap(bm);
	      }
	    }
	}
}
