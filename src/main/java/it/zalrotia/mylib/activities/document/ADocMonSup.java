/*
 * Shows a document's superior monographs as a sorted, tappable list. onCreate sets the layout, and
 * onDocumentRetrieval orders the Document's MonografiaSuperiore entries by affinity and binds them
 * through DMonSup. Each row opens ADocSummary for the entry it shows. A retrieval failure only
 * shows a long toast, and closing always goes through onBackPressed so the slide-down exit plays.
 */
package it.zalrotia.mylib.activities.document;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import it.zalrotia.andlib.view.ListLayout;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.MonografiaSuperiore;
import it.zalrotia.mylib.intents.IntentExtender;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ADocMonSup extends ADoc {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_monsup);
    }

    @Override
    protected void onDocumentRetrieval(Document doc) {
        List<MonografiaSuperiore> mons = doc.getMonSup();
        // A null or empty list sets no adapter, so no rows are bound.
        if (mons != null && !mons.isEmpty()) {
            Collections.sort(mons, new Comparator<MonografiaSuperiore>() {
                @Override
                public int compare(MonografiaSuperiore s1, MonografiaSuperiore s2) {
                    // Higher affinity comes first and ties fall back to ascending title:
                    // affinities 5 and 3 put the 5 first, and two entries at 4 titled "B" and "A"
                    // come out as "A", "B". Titles must be non-null whenever affinities tie.
                    return s1.getAffinity() > s2.getAffinity() ? -1 : (s1.getAffinity() < s2.getAffinity() ? 1 : s1.getTitolo().compareTo(s2.getTitolo()));
                }
            });
            ListLayout monSupList = (ListLayout) findViewById(R.id.ddMonSupList);
            final DMonSup adapter = new DMonSup(doc.getMonSup());
            monSupList.setAdapter(adapter);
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
        // Called after super so it sets the finish transition: no enter animation, and the closing
        // screen slides down.
        overridePendingTransition(0, R.anim.slide_down);
    }

    private class DMonSup extends ArrayAdapter<MonografiaSuperiore> {
        private LayoutInflater inflater = LayoutInflater.from(ADocMonSup.this);

        public DMonSup(List<MonografiaSuperiore> titoli) {
            super(ADocMonSup.this, R.layout.document_detail, titoli);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DocBean cache;
            // A row is inflated and its DocBean stored as the tag only when no recycled view is
            // offered; reused rows get their holder back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.document_detail, null);
                cache = new DocBean(convertView);
                convertView.setTag(cache);
            } else {
                cache = (DocBean) convertView.getTag();
            }
            final MonografiaSuperiore mon = getItem(position);
            cache.currentDocumentName = mon.getNome();
            cache.populateView(mon, ADocMonSup.this);
            // The shared detail row carries a star view, which is hidden on every row of this
            // list.
            cache.star.setVisibility(View.GONE);

            // The listener is set again on every bind, so a recycled row opens the entry it shows
            // now and not the one it was first built for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = IntentExtender.build(ADocMonSup.this, ADocSummary.class);
                    intent.putExtra("document", mon.asDocument());
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }
}
