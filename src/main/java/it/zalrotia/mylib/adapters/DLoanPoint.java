/*
 * Draws loan points in rows of the loan_points layout, filling in name, address and availability
 * text. Each row also has a map icon, shown only for a point with coordinates, that opens the
 * location detail screen for that point.
 */
package it.zalrotia.mylib.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.localization.ALocDetail;
import it.zalrotia.mylib.bean.LoanPoint;

import java.util.List;

public class DLoanPoint extends ArrayAdapter<LoanPoint> {

    /**
     * The list given to the three-argument constructor; getView reads rows from it by position.
     */
    private List<LoanPoint> items;

    public DLoanPoint(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public DLoanPoint(Context context, int resource, List<LoanPoint> objects) {
        super(context, resource, objects);
        this.items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater lInflater = LayoutInflater.from(getContext());
            v = lInflater.inflate(R.layout.loan_points, null);
        }

        final LoanPoint p = items.get(position);

        if (p != null) {
            TextView nome = (TextView) v.findViewById(R.id.lpnome);
            TextView indirizzo = (TextView) v.findViewById(R.id.lpindirizzo);
            TextView dispo = (TextView) v.findViewById(R.id.lpdispo);

            // Each text view is filled only if the inflated layout contains it.
            if (nome != null)
                nome.setText(p.getNome());
            if (indirizzo != null)
                indirizzo.setText(p.getIndirizzo());
            if (dispo != null)
                dispo.setText(p.getDispo());

            ImageView map = (ImageView) v.findViewById(R.id.lpmap);
            // A latitude or longitude that is missing or exactly 0 hides the map icon. The
            // visibility is restored first for recycled rows, and the listener is not removed on the
            // hide path.
            map.setVisibility(View.VISIBLE);
            if (p.getLat() == null || p.getLat() == 0 || p.getLon() == null || p.getLon() == 0) {
                map.setVisibility(View.GONE);
            } else map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loan point code goes in the "cd" extra, the same key the inventory
                    // adapter uses for the location detail screen.
                    String codBiblio = p.getCd();

                    Intent intent = new Intent(getContext(), ALocDetail.class);
                    intent.putExtra("cd", codBiblio);
                    getContext().startActivity(intent);
                }
            });
        }

        return v;
    }
}
