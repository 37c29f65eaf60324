/*
 * Binds one Document to a list-row view. The constructor looks up the row's child widgets once and
 * stores this holder as the view's tag. populateView then fills or hides each widget from the
 * document's fields. Covers load asynchronously: populateView starts CoverService with the
 * document and a ResultReceiver, and the receiver applies the returned bitmap only if the row
 * still shows a document with the same name. The ReadSuggestion and MonografiaSuperiore overloads
 * convert their argument with asDocument and delegate to the Document overload.
 */
package it.zalrotia.mylib.activities.document;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.ABiblioMultipleAggiungi;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.MonografiaSuperiore;
import it.zalrotia.mylib.bean.ReadSuggestion;
import it.zalrotia.mylib.control.Preferences;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.services.CoverService;
import it.zalrotia.mylib.view.StarSwitch;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Classe che si occupa del popolamento della View di un Document.
 *
 * Per ogni Document deve essere istanziata una View che poi va popolata. In base al dato posseduto,
 * si invoca uno degli overload di {@link #populateView}
 */
public class DocBean {
	public View view;
    public ImageView cover;
    public ImageView starMulti;
    public StarSwitch star;
    public View prefLoc;
    public TextView title;
    public TextView author;
    public TextView publisher;
    public TextView date;
    public TextView tdoc;
    public RatingBar rating;
    /**
     * Document bound by the latest populateView call. The multi-list click listener reads this
     * field when clicked rather than capturing its own copy, so a reused row opens the document it
     * currently shows.
     */
    Document docDaPassare;
    public String currentDocumentName;
    /**
     * Receives CoverService results. The Handler is created together with the DocBean, so
     * callbacks are delivered on the looper of the thread that built the holder.
     */
    private ResultReceiver coverReceiver = new ResultReceiver(new Handler()) {

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// On any result code other than RESULT_OK the placeholder is shown and the bundle is
			// not read.
			if (resultCode != Activity.RESULT_OK) {
				cover.setImageResource(R.drawable.copertina_blu);
				return;
			}
			
			Document doc = resultData.getParcelable("document");
			// ignora copertine arrivate per un documento diverso da quello mostrato
			if (doc == null || doc.getName() == null || !doc.getName().equals(currentDocumentName))
				return;
			
			Bitmap bm = resultData.getParcelable("coverBitmap");
			if(cover!= null)
			cover.setImageBitmap(bm);
		}
	};

    
    /**
     * Each lookup may return null when the inflated layout lacks that id. populateView checks most
     * of these fields for null before using them.
     */
    public DocBean(View view) {
    	this.view = view;
        this.cover = (ImageView)view.findViewById(R.id.dlCover);
        this.starMulti = (ImageView)view.findViewById(R.id.dlStarMulti);
        this.star = (StarSwitch)view.findViewById(R.id.dlStar);
        this.prefLoc = view.findViewById(R.id.dlPrefLoc);
        this.title = (TextView)view.findViewById(R.id.dlTitle);
        this.author = (TextView)view.findViewById(R.id.dlAuthor);
        this.publisher = (TextView)view.findViewById(R.id.dlPublisher);
        this.date = (TextView)view.findViewById(R.id.dlDate);
        this.tdoc = (TextView)view.findViewById(R.id.dlTDoc);
        this.rating = (RatingBar)view.findViewById(R.id.dlRating);
	    // Storing the holder as the tag lets code that holds the view get this DocBean back with
	    // getTag().
	    view.setTag(this);   
    }

    /**
     * Popola la view a partire dal Document passato come argomento.
     */
    public void populateView(final Document doc, final MSActivity a) {
    	// A null document fails fast with an unchecked exception before any widget is touched.
    	if (doc == null)
    		throw new RuntimeException("Doc is null");
    	
    	this.docDaPassare = doc;
    	currentDocumentName = doc.getName();
    	
    	// Affinity values 1 to 5 pick a background colour. Any other non-null value leaves the
    	// background as it was, while null sets it to transparent.
    	if (doc.getAffinity() != null) {
    		switch (doc.getAffinity()) {
    		case 1:
    			view.setBackgroundColor(a.getColorRinominato(R.color.affinity1));
    			break;
    			
    		case 2:
    			view.setBackgroundColor(a.getColorRinominato(R.color.affinity2));
    			break;

    		case 3:
    			view.setBackgroundColor(a.getColorRinominato(R.color.affinity3));
    			break;

    		case 4:
    			view.setBackgroundColor(a.getColorRinominato(R.color.affinity4));
    			break;

    		case 5:
    			view.setBackgroundColor(a.getColorRinominato(R.color.affinity5));
    			break;
    		}
    	} else
    		view.setBackgroundColor(a.getColorRinominato(android.R.color.transparent));
    	
    	// With the UM1 polo and a "tmat-v" class, a fixed drawable is used whether or not a cover
    	// URL exists. Otherwise the placeholder is shown, and CoverService is asked for the real
    	// image only when a URL is present.
    	if (doc.getCoverURL() != null) {
            if (Profile.cdPolo().equalsIgnoreCase("UM1") && doc.getClasses() != null  && doc.getClasses().contains("tmat-v") ) {
                cover.setImageResource(R.drawable.copertina_arc);
            } else {
                cover.setImageResource(R.drawable.copertina_blu);
                Intent coverIntent = new Intent(a, CoverService.class);
                coverIntent.putExtra("document", doc);
                // The receiver travels in the intent so the service can report back to this row.
                // Because it is a field, each DocBean reuses one receiver for all its requests.
                coverIntent.putExtra("coverReceiver", coverReceiver);
                a.startService(coverIntent);
            }
    	} else {
                if (Profile.cdPolo().equalsIgnoreCase("UM1") && doc.getClasses() != null && doc.getClasses().contains("tmat-v") ) {
            cover.setImageResource(R.drawable.copertina_arc);
        } else {
            cover.setImageResource(R.drawable.copertina_blu);
        }
        }
            

        if(!Profile.getBibMultiLogin()){
            if(star != null)
                star.setDocument(doc, a);
        } else {
            if(star != null)
                star.setVisibility(View.GONE);
     }


        if(Profile.getBibMultiLogin())
        {
               // The multi star only reflects whether the document already belongs to any list.
               // Tapping it opens ABiblioMultipleAggiungi with the bound document.
               if(doc.hasBiblioMultiListe())
            starMulti.setBackgroundResource(R.drawable.ic_star_on);
        else
            starMulti.setBackgroundResource(R.drawable.ic_star_off);
        starMulti.setVisibility(View.VISIBLE);
        
            starMulti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intentMulti = new Intent(a, ABiblioMultipleAggiungi.class);
                    intentMulti.putExtra("document", docDaPassare);
                    a.startActivity(intentMulti);
                }
            });
        }
    	
    	if (author != null) {
    		if (Strings.isBlank(doc.getAuthor()))
    			author.setVisibility(View.GONE);
    		else {
    			author.setText(doc.getAuthor());
    			author.setVisibility(View.VISIBLE);
    		}
    	}
    	
       	if (title != null) {
    		if (Strings.isBlank(doc.getTitle()))
    			title.setVisibility(View.GONE);
    		else {
    			// titleFromISBD is called on the document itself before getTitle is read, so the
    			// title shown is the one left after that call.
    			if( !Profile.ISBD() )
    				doc.titleFromISBD();
    			title.setText(doc.getTitle());
    			title.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	if (publisher != null) {
    		if (Strings.isBlank(doc.getPublisher()))
    			publisher.setVisibility(View.GONE);
    		else {
    			publisher.setText(doc.getPublisher());
    			publisher.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	if (date != null) {
    		if (Strings.isBlank(doc.getDate()))
    			date.setVisibility(View.GONE);
    		else {
    			date.setText(doc.getDate());
    			date.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	// Like the other fields, tdoc is made visible again here, so a recycled row hidden
    	// once can show the type later.
    	if (tdoc != null) {
    		if (doc.getDsTipo()!=null) {
    			tdoc.setText(doc.getDsTipo());
    			tdoc.setVisibility(View.VISIBLE);
    		} else
    			tdoc.setVisibility(View.GONE);
    	}
    	
    	
    	if (rating != null) {
    		
    		if(doc.getRating() == null)
    			rating.setVisibility(View.GONE);
    		else {
    			rating.setRating(doc.getRating());
    			rating.setVisibility(View.VISIBLE);
    		}
    	}
    	
		// The marker is hidden by default so a recycled row never keeps it. It becomes visible
		// only when preferred-library filtering is off and a location matches.
		if (prefLoc != null)
			prefLoc.setVisibility(View.GONE);
		if( !Preferences.getFilterByPrefLibs() ) {
			String [] pla = Preferences.getPrefLibs();
			if( pla.length!=0 && doc.getLocs()!=null && !doc.getLocs().isEmpty() ) {
				// binarySearch requires a sorted array. For example, preferences {"B","A"} sort to
				// {"A","B"}, a location "B" is found at index 1, and the marker shows before the
				// method returns at once.
				Arrays.sort(pla);
				for( String cd: doc.getLocs() )
					if( Arrays.binarySearch(pla, cd)>=0 ) {
						prefLoc.setVisibility(View.VISIBLE);
						return;
					}
				// None of the document's locations is a preferred one.
				prefLoc.setVisibility(View.GONE);
			}
		}    	
    }

    
    /**
     * Both conversion overloads pass on the result of asDocument, so if that returns null the
     * Document overload throws.
     */
    public void populateView(ReadSuggestion sugg, MSActivity a) {
    	populateView(sugg.asDocument(), a);
    }
    

    public void populateView(MonografiaSuperiore mon, MSActivity a) {
    	populateView(mon.asDocument(), a);
    }
}
