/*
 * List adapter that shows each chapter as a row holding its title.
 */
package it.zalrotia.mylib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.Capitoli;

import java.util.List;

public class DAudioLibro extends ArrayAdapter<Capitoli> {
	private List<Capitoli> cap;
	
	public DAudioLibro( Context context, int textViewResourceId) {
	  super(context, textViewResourceId);
  }

	public DAudioLibro( Context context, int rowId, List<Capitoli> items) {
		super(context, rowId, items);
		cap = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		// Inflates the row layout only when no recycled view is offered; a reused view keeps its
		// layout and only gets its text replaced.
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.audiolibro_list_item, null);
		}
		// Reads from the list given to the three-argument constructor; a null entry leaves the
		// row's text untouched.
		Capitoli c = cap.get(position);
		if (c != null) {
			
			TextView tt = (TextView) v.findViewById(R.id.titolo);
			if (tt != null)
				tt.setText(c.getTit());
		}
		return v;
	}
}
