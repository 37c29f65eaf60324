/*
 * Shows Link items as rows of the link_list_item layout, putting each link's description into its
 * linkds text view.
 */
package it.zalrotia.mylib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.Link;

import java.util.List;

public class DLink extends ArrayAdapter<Link> {
    private List<Link> link;

    public DLink(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public DLink(Context context, int resource, List<Link> objects) {
        super(context, resource, objects);
        this.link = objects;
    }

    /**
     * Reuses convertView when one is given. The item comes from the list passed to the
     * three-argument constructor; the two-argument constructor does not set it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater lInflater = LayoutInflater.from(getContext());
            v = lInflater.inflate(R.layout.link_list_item, null);
        }

        Link p = link.get(position);

        if (p != null) {
            TextView tt = (TextView) v.findViewById(R.id.linkds);
            if (tt != null) {
                tt.setText(p.getDs());
            }
        }

        return v;
    }
}
