/*
 * Adapter that shows a JSON array of reading lists as rows and lets the user open one for editing.
 * Each row displays the entry's "titolo" in the colour given by "colore", or in the OrangeRed
 * colour resource when that is empty. The edit icon checks connectivity first. With a connection
 * it copies the row's JSON and its separate fields into an intent for ABiblioMultipleModifica and
 * closes the current activity.
 */
package it.zalrotia.mylib.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.ABiblioMultipleModifica;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.util.Network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBiblioMultiple extends BaseAdapter implements ListAdapter {

	private final JSONArray jsonArray;
	private final Activity activity;

	public DBiblioMultiple(Activity activity, JSONArray jsonArray) {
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
		// optLong yields 0 when the row has no numeric "id".
		return getItem(position).optLong("id");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.bibliomultiple_list_item, null);
		}

		final TextView titolo = (TextView) convertView.findViewById(R.id.titolo);
		final ImageView modifica = (ImageView) convertView.findViewById(R.id.modifica);

		if (jsonArray != null){
			try {
				String tit = jsonArray.getJSONObject(position).optString("titolo");
				titolo.setText(tit);
				String colore =jsonArray.getJSONObject(position).optString("colore").toString();
				// A value such as "#FF8800" is parsed by Color.parseColor; an empty string falls
				// back to the OrangeRed colour resource.
				if (colore!=null && !colore .isEmpty()){
					titolo.setTextColor(Color.parseColor(colore));
				}else {
					titolo.setTextColor(activity.getResources().getColor(R.color.OrangeRed));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}	
			// The listener is set anew on every getView call, so a recycled row captures the
			// position it now shows.
			modifica.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if(!Network.checkStatus(activity)){
						Talk.sToast(activity, R.string.noConnection);
					}else{
						Intent intent = new Intent(activity, ABiblioMultipleModifica.class);		

						try {
							// The whole row travels as a JSON string under "resultJson", alongside
							// single fields read from the same object.
							intent.putExtra("resultJson", jsonArray.getJSONObject(position).toString());
							intent.putExtra("titolo", jsonArray.getJSONObject(position).optString("titolo"));
							intent.putExtra("note", jsonArray.getJSONObject(position).optString("note"));
							intent.putExtra("id", jsonArray.getJSONObject(position).optInt("id"));
							intent.putExtra("colore", jsonArray.getJSONObject(position).optString("colore"));
							intent.putExtra("ds", jsonArray.getJSONObject(position).optString("ds"));
							intent.putExtra("pubblica", jsonArray.getJSONObject(position).optString("pubblica"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						activity.startActivity(intent);
						// Closing this activity means going back from the edit screen does not
						// return to this list.
						activity.finish();

					}
				}
			});
		}
		return convertView;
	}
}
