/*
 * Adapter that lists the user's reading lists for one document and lets the user add the document
 * to a list or remove it from one. Each row shows only the add icon or only the delete icon,
 * depending on whether contieneDocumento finds the document in that row. Either click sends a
 * setBib2 request with an "add" or "del" payload, passing the builder through Credentials.get. It
 * then replaces the whole array with the "liste" array from the response, so the redraw follows
 * the server's copy.
 */
package it.zalrotia.mylib.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.interactor.Interactor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBiblioMultipleAggiungi extends BaseAdapter implements ListAdapter {

	private JSONArray jsonArray;
	private final Activity activity;
	/**
	 * Reassigned to the current row's icons on every getView call, so they point only at the row
	 * drawn last.
	 */
	ImageView aggiungi;
	ImageView elimina;
	ImageView cover;
	Document doc;

	public String  currentDocumentName;

	public DBiblioMultipleAggiungi(Activity activity, JSONArray jsonArray, Document document) {
		assert activity != null;
		assert jsonArray != null;

		this.jsonArray = jsonArray;
		this.activity = activity;
		this.doc = document;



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

	/**
	 * Scans the row's "RESULT" array for an entry whose "source" equals the document name,
	 * ignoring case; a missing array or no match gives false. For example, a RESULT of
	 * [{"source":"ab1"}] matches a document named "AB1".
	 */
	private boolean contieneDocumento(JSONObject lista) {
		JSONArray documento = lista.optJSONArray("RESULT");
		if (documento == null) {
			return false;
		}
		for (int i = 0; i < documento.length(); i++) {
			JSONObject entry = documento.optJSONObject(i);
			if (entry != null && entry.optString("source").equalsIgnoreCase(doc.getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.bibliomultiple_list_aggiungi_item, null);
		}

		final TextView titolo = (TextView) convertView.findViewById(R.id.titolo);
		aggiungi = (ImageView) convertView.findViewById(R.id.aggiungi);
		elimina = (ImageView) convertView.findViewById(R.id.elimina);

		if (jsonArray != null){
			try {
				String tit = jsonArray.getJSONObject(position).optString("titolo");
				titolo.setText(tit);
				String colore =jsonArray.getJSONObject(position).optString("colore").toString();
				if (colore!=null && !colore .isEmpty()){
					titolo.setTextColor(Color.parseColor(colore));
				}else {
					titolo.setTextColor(activity.getResources().getColor(R.color.OrangeRed));
				}

				// Membership means an entry in the row's "RESULT" whose "source" matches the
				// document name.
				if (contieneDocumento(jsonArray.getJSONObject(position))){
					aggiungi.setVisibility(View.GONE);
					elimina.setVisibility(View.VISIBLE);
				} else{
					aggiungi.setVisibility(View.VISIBLE);
					elimina.setVisibility(View.GONE);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}	

			aggiungi.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {

					Uri.Builder par = new Uri.Builder();
					// Both clicks use the same action and differ only in the "add" or "del" key of
					// the json parameter.
					par.appendQueryParameter("ac", "setBib2");
					par.appendQueryParameter("bb", "");


					JSONObject json = new JSONObject();
					JSONObject manJson = new JSONObject();
					JSONArray array = new JSONArray();

					try {

						manJson.put("idList", jsonArray.getJSONObject(position).optString("id"));

						manJson.put("idDoc", doc.getName());


						array.put(manJson);

						json.put("add", array);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					par.appendQueryParameter("json", json.toString());
					Credentials.get(par);

					JSONObject jResponse = Interactor.getNewSSL(par);		

					try {
						// If the response has no "liste" array, the exception is printed and the
						// old array stays, so the icons do not change.
						jsonArray = jResponse.getJSONArray("liste");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Redraws the rows so each add or delete icon matches the new membership.
					notifyDataSetChanged();
				}

			});

			elimina.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {


					Uri.Builder par = new Uri.Builder();
					par.appendQueryParameter("ac", "setBib2");
					par.appendQueryParameter("bb", "");


					JSONObject json = new JSONObject();
					JSONObject manJson = new JSONObject();
					JSONArray array = new JSONArray();

					try {
						// Removal needs the membership entry's own id, not the list id.
						// getJSONArray throws when RESULT is absent, which leaves the json
						// parameter as an empty object.
						JSONArray documento =jsonArray.getJSONObject(position).getJSONArray("RESULT");
						String id ="";
						int len = documento.length();
						if (documento != null) { 
							// The last matching entry wins: with RESULT
							// [{"source":"X","id":"3"},{"source":"x","id":"9"}] and document name
							// "X", the id sent is "9".
							for (int i=0;i<len;i++){ 						
								if (documento.getJSONObject(i).optString("source").equalsIgnoreCase(doc.getName())){
									id=documento.getJSONObject(i).optString("id");

								}

							}

						}


						// Builds {"del":[{"id":<entry id>}]}.
						manJson.put("id", id);


						array.put(manJson);

						json.put("del", array);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					par.appendQueryParameter("json", json.toString());

					Credentials.get(par);

					JSONObject jResponse = Interactor.getNewSSL(par);		

					try {
						jsonArray = jResponse.getJSONArray("liste");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					notifyDataSetChanged();

				}
			});

		}


		return convertView;
	}

}
