/*
 * Shows a document's suggested readings as a list sorted by affinity. The layout is set in
 * onCreate, and onDocumentRetrieval sorts the ReadSuggestion entries and binds them through
 * DReadSugg. Each row opens ADocSummary for its suggestion. A retrieval failure shows a long
 * toast, and closing always plays the slide-down exit.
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
import it.zalrotia.mylib.bean.ReadSuggestion;
import it.zalrotia.mylib.intents.IntentExtender;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ADocReadSugg extends ADoc {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_suggread);
    }

    @Override
    protected void onDocumentRetrieval(Document doc) {
        List<ReadSuggestion> suggs = doc.getSuggRead();
        // With no suggestions the adapter is never set and the list stays unbound.
        if (suggs != null && !suggs.isEmpty()) {
            Collections.sort(suggs, new Comparator<ReadSuggestion>() {
                @Override
                public int compare(ReadSuggestion s1, ReadSuggestion s2) {
                    // Sorts by descending affinity, then by title: affinities 2 and 7 put the 7
                    // first, and two suggestions at 3 titled "Z" and "M" are ordered "M", "Z".
                    // Titles must not be null when affinities match.
                    return s1.getAffinity() > s2.getAffinity() ? -1 : (s1.getAffinity() < s2.getAffinity() ? 1 : s1.getTitolo().compareTo(s2.getTitolo()));
                }
            });
            final ListLayout suggReadList = (ListLayout) findViewById(R.id.ddSuggReadList);
            final DReadSugg adapter = new DReadSugg(doc.getSuggRead());
            suggReadList.setAdapter(adapter);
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
        // The exit animation is set after super, so the screen leaves by sliding down with no
        // enter animation.
        overridePendingTransition(0, R.anim.slide_down);
    }

    private class DReadSugg extends ArrayAdapter<ReadSuggestion> {
        private LayoutInflater inflater = LayoutInflater.from(ADocReadSugg.this);

        public DReadSugg(List<ReadSuggestion> suggestions) {
            super(ADocReadSugg.this, R.layout.document_detail, suggestions);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DocBean cache;
            // New rows are inflated once and keep their DocBean as the tag; recycled rows reuse
            // that holder instead of looking views up again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.document_detail, null);
                cache = new DocBean(convertView);
                convertView.setTag(cache);
            } else {
                cache = (DocBean) convertView.getTag();
            }

            final ReadSuggestion sugg = getItem(position);
            cache.currentDocumentName = sugg.getNome();
            cache.populateView(sugg, ADocReadSugg.this);
            // The star from the shared detail row is hidden for every suggestion.
            cache.star.setVisibility(View.GONE);

            // Rebinding the click listener each time ties a recycled row to its current
            // suggestion.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = IntentExtender.build(ADocReadSugg.this, ADocSummary.class);
                    intent.putExtra("document", sugg.asDocument());
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }
}
