/*
 * Shows a document's catalogue cards, each a title and a description, in a list.
 * onDocumentRetrieval binds a non-empty SchedaCat list to SchedaCatAdapter, whose recycled rows
 * keep their two TextViews in a Cache tag. With nothing to show, the activity closes itself. A
 * failure shows a long toast, and closing plays the slide-down exit.
 */
package it.zalrotia.mylib.activities.document;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.SchedaCat;

import java.util.List;

public class ADocSchedaCat extends ADoc {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.document_schedacat);
	}

	@Override
	protected void onDocumentRetrieval(Document doc) {
		List<SchedaCat> schedaCat = doc.getSchedaCat();
		if (schedaCat != null && !schedaCat.isEmpty()) {
			ListView listView = (ListView) findView(R.id.schedaCatList);
			listView.setAdapter(new SchedaCatAdapter(schedaCat));
		} else {
			// A null or empty list finishes the screen at once instead of showing an empty list.
			finish();
		}
	}
	
	@Override
	protected void onDocumentRetrievalFailure() {
		final Toast toast = Toast.makeText(this, getString(R.string.docError),
				Toast.LENGTH_LONG);
		toast.show();

	}

	public void doClose(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.slide_down);
	}

	private class SchedaCatAdapter extends ArrayAdapter<SchedaCat> {

		public SchedaCatAdapter(List<SchedaCat> schedaCat) {
			super(ADocSchedaCat.this, R.layout.schedacat, schedaCat);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Cache cache;
			// Inflation and the findViewById lookups in Cache happen once per new row; recycled
			// rows reuse the tagged holder.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) ADocSchedaCat.this
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.schedacat, null);
				cache = new Cache(convertView);
				convertView.setTag(cache);
			} else {
				cache = (Cache) convertView.getTag();
			}

			SchedaCat scheda = getItem(position);
			cache.populate(scheda);

			return convertView;
		}

		private class Cache {

			public TextView schedaTit;
			public TextView schedaDs;

			public Cache(View view) {
				schedaTit = (TextView) view.findViewById(R.id.schedaTit);
				schedaDs = (TextView) view.findViewById(R.id.schedaDs);
			}

			/**
			 * Both fields are overwritten on every bind, so a recycled row never keeps the
			 * previous card's text.
			 */
			public void populate(SchedaCat scheda) {
				schedaTit.setText(scheda.getTit());
				schedaDs.setText(scheda.getDs());
			}
		}

	}
}
