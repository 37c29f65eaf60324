/*
 * Shows a document's summary page and routes each action on it to another screen or an outside
 * app. onCreate sets the layout unless the saved state holds a "STOP" key. onStart and onRestart
 * fill the header from the inherited doc through a DocBean, while onDocumentRetrieval passes the
 * Document to DocSummary.populateDett. Most handlers send doc in a "document" extra and play a
 * slide-up entry. Results from the location picker and the comment screen return through
 * onActivityResult.
 */
package it.zalrotia.mylib.activities.document;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.ABiblioMultipleAggiungi;
import it.zalrotia.mylib.activities.ACommentInsert;
import it.zalrotia.mylib.activities.ALink;
import it.zalrotia.mylib.activities.ALinkViewImage;
import it.zalrotia.mylib.activities.AWebviewImage;
import it.zalrotia.mylib.activities.localization.ALocList;
import it.zalrotia.mylib.activities.localization.ALocMapViewDispo2;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.Link;
import it.zalrotia.mylib.control.Comparators;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ADocSummary extends ADoc {
    /**
     * Header view holder, built in onStart and reused by onRestart when already set.
     */
    private DocBean cache;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Profile.getApp().trackEvent("app", "dettaglio", "dettaglio");
        // With a "STOP" key in the saved state, no layout or cover listener is set here; the null
        // checks on documentInfo in onStart and onRestart then skip the header.
        if (savedInstanceState != null && savedInstanceState.containsKey("STOP")) {

        } else {
            setContentView(R.layout.document_summary);
            // The header's layout is shared with the list rows, so the cover's click is set here.
            findViewById(R.id.dlCover).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doImage(v);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        final View view = findViewById(R.id.documentInfo);
        if (view != null) {
            // A fresh holder is built on each start and filled from the inherited doc.
            cache = new DocBean(view);
            cache.populateView(doc, this);
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        final View view = findViewById(R.id.documentInfo);
        if (view != null) {

            // Keeps the holder from an earlier start when one exists, then refills it so the
            // header shows doc on return.
            if (cache == null) {
                cache = new DocBean(view);
            }
            cache.populateView(doc, this);
        }
    }

    @Override
    protected void onDocumentRetrievalFailure() {
        final Toast toast = Toast.makeText(this, R.string.docError,
                Toast.LENGTH_SHORT);
        toast.show();
        // Unlike the list screens, a failure here also closes the summary after a short toast.
        finish();

    }

    @Override
    protected void onDocumentRetrieval(Document doc) {
        DocSummary.populateDett(doc, this);
    }

    /* Actions */

    public void doAbstract(View v) {
        final Intent intent = new Intent(this, ADocAbstract.class);
        intent.putExtra("document", doc);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up, 0);
    }

    public void doLocs(View v) {
        // The Profile.getPuntiPrestito() flag picks ADocInventoryPoints when true and
        // ADocInventory otherwise.
        if (Profile.getPuntiPrestito()) {
            final Intent intent = new Intent(this, ADocInventoryPoints.class);
            intent.putExtra("document", doc);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_up, 0);
        } else {
            final Intent intent = new Intent(this, ADocInventory.class);
            intent.putExtra("document", doc);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_up, 0);
        }
    }

    public void doLocsMaps(View v) {
        final List<String> locs = doc.getLocs();
        // Without locations the screen shows a KO toast and goes back instead of opening the map.
        if (locs == null) {
            Talk.sToast(this, R.string.KO);
            onBackPressed();

        } else {
            Collections.sort(locs, new Comparators.Locs());
            final Intent i = new Intent(this, ALocMapViewDispo2.class);
            // The cast needs getLocs() to return an ArrayList at runtime; any other List type
            // throws ClassCastException.
            i.putStringArrayListExtra("locs", (ArrayList) locs);
            i.putExtra("document", doc);
            startActivity(i);
        }
    }

    public void doEBookPreview(View v) {
        String url = doc.getAnteprima();
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
        finish();
    }

    public void doEBook(View v) {
        final Intent intent = new Intent(this, ADocDigital.class);
        intent.putExtra("document", doc);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up, 0);
    }

    public void doBiblioMultiple(View v) {
        final Intent intent = new Intent(this, ABiblioMultipleAggiungi.class);
        intent.putExtra("document", doc);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up, 0);
    }

    public void doPreferred(View v) {
        final Intent intent = new Intent(this, ALocList.class);
        // Starts the picker with no preselected locations; its result lands in onActivityResult.
        intent.putExtra("sel_locs", new String[]{});
        intent.putExtra("document", doc);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_up, 0);
    }

    public void doLink(View v) {

        final List<Link> link = doc.getLink();
        // Exactly one link is opened directly; a null list, no links or several links go to the
        // ALink screen. A single link must start with "http": .jpg or .png endings
        // (case-sensitive) open ALinkViewImage with the description as title, other URLs go to
        // ACTION_VIEW, and anything else only shows the nolink toast.
        if (link != null && link.size() == 1) {
            if (link.get(0).getUrl().startsWith("http")) {
                if (link.get(0).getUrl().endsWith(".jpg")
                        || link.get(0).getUrl().endsWith(".jpg")
                        || link.get(0).getUrl().endsWith(".png")) {
                    final Intent myIntent = new Intent(ADocSummary.this,
                            ALinkViewImage.class);
                    myIntent.putExtra("titolo", link.get(0).getDs());
                    myIntent.putExtra("link", link.get(0).getUrl());
                    startActivity(myIntent);
                } else {
                    final Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(link.get(0).getUrl()));
                    startActivity(i);
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.nolink), Toast.LENGTH_LONG).show();
            }
        } else {
            final Intent intent = new Intent(this, ALink.class);
            intent.putExtra("document", doc);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_up, 0);
        }
    }

    public void doComments(View v) {
        final Intent intent = new Intent(this, ADocComment.class);
        intent.putExtra("document", doc);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up, 0);
    }

    public void addComments(View v) {
        final Intent intent = new Intent(this, ACommentInsert.class);
        // Only the document name is passed, and the result returns through onActivityResult.
        intent.putExtra("document_name", doc.getName());
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_up, 0);

    }

    public void doReview(View v) {
        final Intent intent = new Intent(this, ADocReview.class);
        intent.putExtra("document", doc);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up, 0);
    }

    public void doSuggRead(View v) {
        final Intent intent = new Intent(this, ADocReadSugg.class);
        intent.putExtra("document", doc);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up, 0);
    }

    public void doMonSup(View v) {
        final Intent intent = new Intent(this, ADocMonSup.class);
        intent.putExtra("document", doc);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up, 0);
    }

    public void doPP(View v) {
        // Needs stored credentials; otherwise only Credentials.doLogin runs.
        if (Credentials.hold()) {
            final Intent intent = new Intent(this, ADocLoanPoints.class);
            intent.putExtra("document", doc.getName());
            // With no copies available and an end date D, "informativa" is ppnoprest +
            // ppnorientroprev + " D " + ppnoprestfine. Without a date, the copies message takes
            // the date's place. A positive count sends ppritira, and a null dispoPolo sends
            // neither the message nor "tipo".
            if (doc.getDispoPolo() != null && doc.getDispoPolo().getNrDispoPre() == 0) {

                if (doc.getDispoPolo().getDtFine() != null && !doc.getDispoPolo().getDtFine().isEmpty()) {
                    intent.putExtra("informativa", getString(R.string.ppnoprest) + getString(R.string.ppnorientroprev) + " "
                            + doc.getDispoPolo().getDtFine() + " " + getString(R.string.ppnoprestfine));
                } else {
                    intent.putExtra("informativa", getString(R.string.ppnoprest) + doc.getDispoPolo().getMsgCopiePreno() + " " + getString(R.string.ppnoprestfine));
                }

            } else if (doc.getDispoPolo() != null && doc.getDispoPolo().getNrDispoPre() > 0) {
                intent.putExtra("informativa", getString(R.string.ppritira));
            }
            intent.putExtra("password", Credentials.getPassword());
            intent.putExtra("user", Credentials.getUsername());
            if (doc.getDispoPolo() != null) {
                intent.putExtra("tipo", doc.getDispoPolo().getAzione());
            }
            startActivity(intent);
            overridePendingTransition(R.anim.slide_up, 0);
        } else {
            Credentials.doLogin(this);
        }
    }

    public void doSchedaCat(View v) {
        final Intent intent = new Intent(this, ADocSchedaCat.class);
        intent.putExtra("document", doc);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up, 0);
    }

    /* Listeners */

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        // Both startActivityForResult calls use request code 0, so reqCode is ignored. A result
        // code of 0 (RESULT_CANCELED) closes the summary. Any other code with data refreshes the
        // locations from the returned document, leaving the field doc unchanged.
        if (resCode == 0) {
            finish();
        }
        if (resCode != 0 && data != null) {
            Document doc = data.getParcelableExtra("document");
            DocSummary.populateLocs(doc, this);

        }
    }

    public void doShare(View v) {
        if (doc != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // With a permalink, the link is the body and "title / author" is the subject; without
            // one, "title / author" is the body.
            if (StringUtils.isNotEmpty(doc.getPermalink())) {
                intent.putExtra(Intent.EXTRA_TEXT, doc.getPermalink());
                intent.putExtra(Intent.EXTRA_SUBJECT, doc.getTitle() + " / " + doc.getAuthor());
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, doc.getTitle() + " / " + doc.getAuthor());
            }
            startActivity(Intent.createChooser(intent, getString(R.string.document_share)));
        }
    }

    public void doLinkSfx(View v) {
        String link = doc.getSfx();
        // Only links starting with "http" are opened; getSfx() must not be null.
        if (link.startsWith("http")) {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(link));
            startActivity(i);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.nolink), Toast.LENGTH_LONG).show();
        }
    }

    public void doBack(View v) {
        onBackPressed();
    }

    public void doImage(View v) {
        // Also reached by tapping the cover, which is wired in onCreate.
        final Intent intent = new Intent(this, AWebviewImage.class);
        intent.putExtra("document", doc);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up, 0);
    }
}
