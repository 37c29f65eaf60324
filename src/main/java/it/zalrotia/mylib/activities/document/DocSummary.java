/*
 * Fills the detail screen of a Document. populateDett shows or hides each section according to the
 * profile's enabled summary items, the active modules and what the document contains, while the
 * helpers fill the abstract, location and review labels. A local counter tallies the sections made
 * visible. When it stays at zero the user gets a toast and, unless the profile allows empty
 * details, the activity is finished. All methods are static and work on views found through the
 * passed activity, so its layout must already be set.
 */
package it.zalrotia.mylib.activities.document;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.BiblioMultiListe;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.control.Preferences;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.intents.IntentExtender;

import java.util.Arrays;
import java.util.List;

/**
 * Classe che si occupa del popolamento delle sezioni di dettaglio di un Document.
 */
public class DocSummary {

	/**
	 * The rating bar and SFX button are shown here but do not count toward the visible total, so a
	 * document that has only these still counts as empty.
	 */
	public static void populateDett(final Document doc, final MSActivity a) {

		
		if (doc.getRating() != null) {
			RatingBar r = ((RatingBar) a.findViewById(R.id.dlRating));
			r.setRating(doc.getRating());
			r.setVisibility(View.VISIBLE);
		}
		
		if( Profile.isModActive(Profile.Module.SFX) && doc.getSfx() != null && !Strings.isBlank(doc.getSfx()) ) {
			ImageButton sfx = (ImageButton)a.findViewById(R.id.ddsfx);
			sfx.setVisibility(View.VISIBLE);
		}
		
		int visible = 0;
		// Sections keyed by name, such as "abstract" or "locsgroup", show only if that key appears
		// in the profile's summary items. The list is a fixed-size view of the array and is used
		// only for contains.
		String[] gruppiAbilitati = Profile.summaryItems();
		List<String> abilitazioni = Arrays.asList(gruppiAbilitati);
		
		// fa parte di
		ViewGroup faParteDi = (ViewGroup)a.findView(R.id.ddFaParteDiGroup);
		if (abilitazioni.contains("fapartedi") && doc.getParteDi() != null) {
			Button parteDiText = ((Button) a.findView(R.id.ddFaParteDiText));
			parteDiText.setText(doc.getParteDi().getDs());
			faParteDi.setVisibility(View.VISIBLE);
			
			// The click handler is attached only when the parent has a source. It builds a minimal
			// Document from the parent's name, title, description, cover and classes, and opens a
			// new summary screen for it.
			if (doc.getParteDi().getSource() != null && !doc.getParteDi().getSource().isEmpty()) {		
			parteDiText.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					Intent intent = IntentExtender.build(a, ADocSummary.class);
					Document docu = new Document();
					docu.setName(doc.getParteDi().getSource());
					docu.setTitle(doc.getParteDi().getDs());
					docu.setAuthor(doc.getParteDi().getDescrizione());
					docu.setCoverURL(doc.getParteDi().getCover());
					docu.setClasses(doc.getParteDi().getClasses());
					
					intent.putExtra ("document", docu);
		    		a.startActivity(intent);
				}
			});
			}
		}

		TextView ddAbstract = (TextView) a.findView(R.id.ddAbstract);
		if (abilitazioni.contains("abstract") && Strings.isNotBlank(doc.getAbstract()) ) {
			populateAbstract(doc, ddAbstract, a);
			ddAbstract.setVisibility(View.VISIBLE);
			visible++;
		}
		
		ViewGroup ddPPrestito = (ViewGroup)a.findView(R.id.ddPuntiPrestito);
		// The section needs the loan-points profile flag, a ddPuntiPrestito view and a non-empty
		// action description in the document's polo availability.
		if (ddPPrestito != null && Profile.getPuntiPrestito() && doc.getDispoPolo()!= null && doc.getDispoPolo().getAzioneDs()!= null && !doc.getDispoPolo().getAzioneDs().equalsIgnoreCase("") ) {
			ddPPrestito.setVisibility(View.VISIBLE);
			
			if(doc.getDispoPolo() !=null) {
				Button richiedi = (Button) a.findViewById(R.id.ddPuntiPrestitoButton);
				if (doc.getDispoPolo().getAzioneDs()!= null)
					richiedi.setText(doc.getDispoPolo().getAzioneDs());
					
				richiedi.setVisibility(View.VISIBLE);
				
				// The button is hidden again for document types REB and RMV, leaving only the
				// label.
				if (doc.getCdTipo() != null && (doc.getCdTipo().equals("REB") || doc.getCdTipo().equals("RMV")) )
					richiedi.setVisibility(View.GONE);
			}
			
			TextView testo = (TextView) a.findViewById(R.id.ddPuntiPrestitoLabel);
			if( doc.getDispoPolo() != null )
			{
				if( doc.getDispoPolo() != null )
				{
					// The label joins the non-empty messages in the order loan copies, available
					// copies, reservations, separated by two spaces, then appends the action
					// message after four spaces (three after reservation-only text). Example: "2
					// copies", "1 available", no reservation and action "Request" give "2 copies
					// 1 available    Request". When no copy message exists, the action message
					// alone is set.
					testo.setText("");
					if(doc.getDispoPolo().getMsgCopiePrest() != null && !doc.getDispoPolo().getMsgCopiePrest().isEmpty() )
					{
						if(doc.getDispoPolo().getMsgCopieDispPrest() != null && !doc.getDispoPolo().getMsgCopieDispPrest().isEmpty())
						{
							if(doc.getDispoPolo().getMsgCopiePreno() != null && !doc.getDispoPolo().getMsgCopiePreno().isEmpty())
								testo.setText(doc.getDispoPolo().getMsgCopiePrest() + "  " + doc.getDispoPolo().getMsgCopieDispPrest() + "  " + doc.getDispoPolo().getMsgCopiePreno() );
							else
								testo.setText(doc.getDispoPolo().getMsgCopiePrest() + "  " + doc.getDispoPolo().getMsgCopieDispPrest() );
						}
						else
						{
							if(doc.getDispoPolo().getMsgCopiePreno() != null && !doc.getDispoPolo().getMsgCopiePreno().isEmpty())
								testo.setText(doc.getDispoPolo().getMsgCopiePrest() + "  " + doc.getDispoPolo().getMsgCopiePreno() );
							else
								testo.setText(doc.getDispoPolo().getMsgCopiePrest());
						}
						
						if(doc.getDispoPolo().getAzioneMsg() != null && !doc.getDispoPolo().getAzioneMsg().isEmpty())
							testo.setText(testo.getText() + "    " + doc.getDispoPolo().getAzioneMsg());
					}
					else
					{
						if(doc.getDispoPolo().getMsgCopieDispPrest() != null && !doc.getDispoPolo().getMsgCopieDispPrest().isEmpty())
						{
							if(doc.getDispoPolo().getMsgCopiePreno() != null && !doc.getDispoPolo().getMsgCopiePreno().isEmpty())
								testo.setText(doc.getDispoPolo().getMsgCopieDispPrest() + "  " + doc.getDispoPolo().getMsgCopiePreno() );
							else
								testo.setText(doc.getDispoPolo().getMsgCopieDispPrest());
							
							if(doc.getDispoPolo().getAzioneMsg() != null && !doc.getDispoPolo().getAzioneMsg().isEmpty())
								testo.setText(testo.getText() + "    " + doc.getDispoPolo().getAzioneMsg());
						}
						else
						{
							if(doc.getDispoPolo().getMsgCopiePreno() != null && !doc.getDispoPolo().getMsgCopiePreno().isEmpty())
							{
								testo.setText(doc.getDispoPolo().getMsgCopiePreno());
								if(doc.getDispoPolo().getAzioneMsg() != null && !doc.getDispoPolo().getAzioneMsg().isEmpty())
									testo.setText(testo.getText() + "   " + doc.getDispoPolo().getAzioneMsg());
							}
							else
								testo.setText(doc.getDispoPolo().getAzioneMsg());
						}
					}
					
				}
			}	
			 
			visible++;
		}
		
		
		
		ViewGroup locsGroup = (ViewGroup)a.findView(R.id.ddLocsGroup);
		
		// Locations are shown only for non-e-books with at least one location. E-books are handled
		// by the ebook section below instead.
		if (abilitazioni.contains("locsgroup") && !doc.isEBook() && doc.getLocs() != null  && !doc.getLocs().isEmpty() ) {
			populateLocs(doc, a);
			locsGroup.setVisibility(View.VISIBLE);
			visible++;
		}
		
		if(Profile.isModActive(Profile.Module.MAPDISPO)){
			Button mappadispo = (Button) a.findViewById(R.id.ddLocsMapLabel);
			mappadispo.setVisibility(View.VISIBLE);
			visible ++;
		}
		
		TextView ebookAnteprima = (TextView) a.findView(R.id.ddEBookAnteprima);
		if (Profile.isModActive(Profile.Module.PREVIEW)) {
			if ( !Strings.isEmpty(doc.getAnteprima()) && doc.getAnteprima() != null ) {
				ebookAnteprima.setVisibility(View.VISIBLE);
				visible ++;
			}
		}
		
		TextView ebook = (TextView) a.findView(R.id.ddEBook);
		// The label becomes ddMatMultLabel unless the type is REB. It is then replaced by the loan
		// action description when loan points are enabled and a description exists.
		if (abilitazioni.contains("ebook") && doc.isEBook() && doc.getLocsEB() != null && !doc.getLocsEB().isEmpty()) {
			if( doc.getCdTipo() != null && !doc.getCdTipo().equals("REB"))
				ebook.setText(R.string.ddMatMultLabel);
			ebook.setVisibility(View.VISIBLE);
			
			if(Profile.getPuntiPrestito() && doc.getDispoPolo()!=null && doc.getDispoPolo().getAzioneDs()!=null)
				ebook.setText(doc.getDispoPolo().getAzioneDs());
			
			visible++;
			}
		
		TextView monSup = (TextView) a.findView(R.id.ddMonSup);
		if (doc.hasMonSup()) {
			monSup.setVisibility(View.VISIBLE);
			visible++;
		}
		
		TextView link = (TextView) a.findView(R.id.ddlink);
		if (abilitazioni.contains("link") && doc.hasLink()) {
			if (Profile.isModActive(Profile.Module.LINK)) {			 
				link.setVisibility(View.VISIBLE);
				visible++;
			}
		}
		
		// This block looks up the same ddlink view as the block above, so the IMAGELINK module
		// alone also makes it visible.
		TextView imagelink = (TextView) a.findView(R.id.ddlink);
		if (abilitazioni.contains("link") && doc.hasLink()) {
			if (Profile.isModActive(Profile.Module.IMAGELINK)) {
				imagelink.setVisibility(View.VISIBLE);
				visible++;
			}
		}
		
		TextView ddSuggRead = (TextView) a.findView(R.id.ddSuggRead);
		if (abilitazioni.contains("suggread") && doc.hasSuggRead()) {
			if (Profile.isModActive(Profile.Module.READSUGGESTIONS)) {
				ddSuggRead.setVisibility(View.VISIBLE);
				visible++;
			}
		}
		
		
		TextView biblioMultiLabel;
		if (Profile.getBibMultiLogin()) {
			biblioMultiLabel = (TextView) a.findView(R.id.ddBiblioMulti);
			// List titles are joined with ", ", so lists "A" and "B" give "A, B", appended to the
			// ddBiblioMultiLabelConListe string. With no lists the plain label is used. The label
			// counts as visible in every multi-login case.
			String risultato = "";
			if(doc.hasBiblioMultiListe()) {
				List<BiblioMultiListe> liste = doc.getBiblioMultiListe();
				for (BiblioMultiListe b: liste) {
					if( !risultato.isEmpty() )
						risultato = risultato.concat(", ");
					risultato = risultato.concat(b.getTit());
				}
			}
			
			if( risultato.isEmpty() )
				biblioMultiLabel.setText(R.string.ddBiblioMultiLabel);
			else
				biblioMultiLabel.setText(a.getString(R.string.ddBiblioMultiLabelConListe) + risultato);
			
			biblioMultiLabel.setVisibility(View.VISIBLE);
			visible ++;
		}		
		
		TextView ddCommentLabel = (TextView) a.findView(R.id.ddCommentLabel);
		if(abilitazioni.contains("comment") && doc.hasComment()) {
			 if(Profile.isModActive(Profile.Module.COMMENTS)){
				 ddCommentLabel.setVisibility(View.VISIBLE);
				 visible ++;
				}
		}
		
		TextView review = (TextView)a.findView(R.id.ddReview);
		if (abilitazioni.contains("review") && doc.hasReview()) {
			populateReview(doc, a);
			review.setVisibility(View.VISIBLE);
			visible++;
		}

		TextView schedacat = (TextView)a.findView(R.id.ddSchedaCat);
		if (abilitazioni.contains("schedacat") && Profile.isModActive(Profile.Module.SCHEDACATALOG) && doc.hasSchedaCat()) {
			schedacat.setVisibility(View.VISIBLE);
			visible++;
		}
		
		if (Profile.isModActive(Profile.Module.COMMENTS)&& (!Profile.cdPolo().equalsIgnoreCase("RMB") && !Profile.profileKey().equalsIgnoreCase("POLO_UM1MEMO") )) {
			Button addComment = (Button) a.findViewById(R.id.addComment);
			addComment.setVisibility(View.VISIBLE);
			visible ++;
		}
		
		// With no counted section, getVisDettVuoto decides between closing the screen with an
		// error toast and staying open with an empty-details toast.
		if (visible == 0) {
			SLog.w("nessun dettaglio disponibile");
			if (!Profile.getVisDettVuoto()) {
				Talk.sToast(a, R.string.docError);
				a.finish();
			} else
				Talk.sToast(a, R.string.docDetEmpty);
		}
		
		
	}

	/**
	 * Abstracts over 300 characters are passed to Strings.cut with 300, and the "more" string is
	 * appended, so a 450-character text is shortened before display. The text is rendered with
	 * Html.fromHtml, so markup in it is interpreted rather than shown literally. A blank text
	 * hides the view.
	 */
	public static void populateAbstract(Document doc, TextView ddAbstract, MSActivity a) {
		String text = doc.getAbstract();
		if (Strings.isBlank(text))
			ddAbstract.setVisibility(View.GONE);
		else {
			if (text.length() > 300) {
				text = Strings.cut(text, 300) + a.getString(R.string.more);
			}
			
			ddAbstract.setText(Html.fromHtml(text));
		}
	}
	

	protected static void populateLocs(Document doc, MSActivity a) {
		String label;
		List<String> locs = doc.getLocs();
		TextView locsLabel = (TextView) a.findView(R.id.ddLocsLabel);
		// In single-localization mode the singular label is set as is, without the NUM
		// substitution used below.
		if (Profile.isSingleLocalization()) {
			locsLabel.setText(R.string.ddLocLabel);
		} else {
			if (locs.size() == 1)
				label = a.getString(R.string.ddLocLabel);
			else
				label = a.getString(R.string.ddLocsLabel);
			// replaceAll swaps the NUM placeholder for the count. For example, three locations
			// pick the plural ddLocsLabel and NUM becomes "3".
			label = label.replaceAll("NUM", locs.size() + "");
			locsLabel.setText(label);
		}
		
		TextView ddPreferred = (TextView)a.findView(R.id.ddPreferred);
		// The view is hidden when settings are off or localization is single, yet its text is
		// still set below when preferences exist.
		if( !Profile.isModActive(Profile.Module.SETTINGS) || Profile.isSingleLocalization() ) 
			ddPreferred.setVisibility(View.GONE);

		String [] pla = Preferences.getPrefLibs();
		// The text starts as "not present", and any location found in the sorted preferences
		// switches it to "present". Nothing resets it afterwards, so the loop needs no break.
		if( pla.length>0 ) { 
			ddPreferred.setText(R.string.dd_defBib_notPresent);
			Arrays.sort(pla);
			for( String cd: locs )
				if( Arrays.binarySearch(pla, cd)>=0 )
					ddPreferred.setText(R.string.dd_defBib_present);
		}
		else
			ddPreferred.setVisibility(View.GONE);
	}
	
	
	private static void populateReview(Document doc, MSActivity a) {
		TextView tv = (TextView)a.findView(R.id.ddReview);
		
		String label;

		// This is called only when hasReview is true. One review uses the singular label and more
		// use the plural, with NUM replaced by the count, for example "3" for three reviews.
		if (doc.getReview().size() > 1)
			label = a.getString(R.string.ddReviewsLabel);
		else
			label = a.getString(R.string.ddReviewLabel);
		label = label.replaceAll("NUM", doc.getReview().size() + "");
		tv.setText(label);
		
	}
}
