/*
 * Lists Localization items by their description in rows of the localization layout, with a per-row
 * Cache holding the text view.
 */
package it.zalrotia.mylib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.Localization;

import java.util.List;

public class DLocalization extends ArrayAdapter<Localization> {
    private Context context;

    public DLocalization(List<Localization> locs, Context context) {
        super(context, R.layout.localization, locs);
        this.context = context;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        Cache cache;

        // New rows are inflated and tagged with a Cache, and recycled rows reuse the tagged Cache,
        // so findViewById runs once per inflated row.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.localization, null);
            cache = new Cache(row);
            row.setTag(cache);
        } else {
            cache = (Cache) row.getTag();
        }

        // Items come from the list given to the ArrayAdapter constructor, in the same order.
        Localization loc = getItem(position);
        cache.ds.setText(loc.getDs());

        return row;
    }

    private class Cache {
        public TextView ds;

        public Cache(View row) {
            ds = (TextView) row.findViewById(R.id.locDs);
        }

    }
}
