/*
 * Shows a showcase of documents that the LTitoli loader provides, under a title and a subtitle
 * that has its HTML stripped. Each load clears the container and adds one row per document, up to
 * the limit set by Profile.getNumberOfShowcase(). A row is added only if its cover is already in
 * the "images" BitmapCache, or when Profile.cdPolo() equals "RMS", ignoring case. Each row's
 * ItemCache asks CoverService for the cover, and a tap opens ADocSummary. onDestroyView removes
 * the rows' click listeners before the view goes away.
 */
package it.zalrotia.mylib.beacons;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.zalrotia.andlib.bean.CacheBean;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.document.ADocSummary;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.ShowCase;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.intents.IntentExtender;
import it.zalrotia.mylib.services.BitmapCache;
import it.zalrotia.mylib.services.CoverService;

public class FTitoli extends Fragment implements LoaderManager.LoaderCallbacks<ShowCase> {
	
	/**
	 * Binds one Document to a showcase row and shows the cover once CoverService replies.
	 */
	class ItemCache extends CacheBean<Document> {

		ImageView copertina;	
		TextView titolo, autore;

		public ItemCache(View view) {
			super(view);
			copertina = (ImageView)findView(R.id.copertina);
			titolo = (TextView)findView(R.id.titolo);
			autore = (TextView)findView(R.id.autore);
		}

		@Override
		protected void onPopulate(View v, Document item, Object... args) {
			setKey(item.getName());
			// A placeholder cover shows until the service replies.
			copertina.setImageResource(R.drawable.copertina_blu);
			Intent intent = new Intent(getActivity(), CoverService.class);
			intent.putExtra("document", item);
			intent.putExtra("coverReceiver",getReceiver());
			getActivity().startService(intent);
			titolo.setText(item.getTitle());
			// A missing author uses INVISIBLE, which keeps the author's space in the layout.
			if(item.getAuthor()!= null)
				autore.setText(item.getAuthor());
			else
				autore.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected void onReceive(View v, Bundle resultData) {
			// The cover comes back under "coverBitmap"; a null bitmap clears the image.
			Bitmap bm = (Bitmap) resultData.getParcelable("coverBitmap");
			if (copertina != null)
				copertina.setImageBitmap(bm);
		}

		@Override
		protected void onReceiveFailure(View v) {
			// On failure the whole row is hidden, except when cdPolo is "RMS", where the
			// placeholder stays.
			if(!Profile.cdPolo().equalsIgnoreCase("RMS"))
				v.setVisibility(View.GONE);
		}
	}
	
	 LayoutInflater inflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		this.inflater = inflater;
		return inflater.inflate(R.layout.showcase,container,false); 
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<ShowCase> onCreateLoader(int id, Bundle args) {
		return new LTitoli(getActivity());
	}

	public void onLoadFinished(Loader<ShowCase> loader, ShowCase showCase) {
		ViewGroup parent = (ViewGroup) getView().findViewById(R.id.showcase);
		// Clearing first keeps repeated deliveries from stacking duplicate rows.
		parent.removeAllViews();

		
		if(showCase != null && !showCase.isEmpty()) {
			getView().setVisibility(View.VISIBLE);
			
			TextView ds = (TextView) getView().findViewById(R.id.ds);
			if(ds!=null){	
				// A null title, or one starting with "???", is shown blank.
				if((showCase.getDs()==null)||(showCase.getDs().startsWith("???"))){	
				   ds.setText("");
				}
				else{
				  ds.setText(showCase.getDs());
				}
			}
		
			
			TextView ds2 = (TextView) getView().findViewById(R.id.ds_sottotitolo);
			if(ds2!=null){
				
				// The subtitle must be non-null, because replaceAll is called on it without a
				// check.
				String sub_html = showCase.getSottotitolo();
		
				
				// Raw line breaks are dropped first, so only <br> and </p> make breaks:
				// "A<br>\nB</p>" becomes "A\nB\n", then "A\nB" after trim.
				sub_html = sub_html.replaceAll("[\n\r]", "");
				
				if(sub_html.contains("<br>"))
					sub_html = sub_html.replaceAll("<br>", "\n");
				if(sub_html.contains("&nbsp;"))
					sub_html = sub_html.replaceAll("&nbsp;", "");
				if(sub_html.contains("</p>"))
					sub_html = sub_html.replaceAll("</p>", "\n");

				/*
				 * Rimuove i tag HTML rimasti <xxx>
				 */
				while(sub_html.indexOf("<")>=0)
				{
				   // Removes each <...> in turn; a "<" with no closing ">" cuts off the rest of
				   // the text, so "x <b>y</b> <i" becomes "x y".
				   int start = sub_html.indexOf("<");
				   int finish = sub_html.indexOf(">", start);
				   if(finish<0){
					   sub_html = sub_html.substring(0, start);
					   break;
				   }
				   sub_html = sub_html.substring(0, start) + sub_html.substring(finish+1);
				}
				sub_html = sub_html.trim();
				ds2.setText(sub_html);
			}
			
			// The cache is only read here, to decide whether a document's cover is available
			// before its row is built.
			BitmapCache cache = new BitmapCache("images");
			int count = 0;
		    for (final Document item : showCase.getItems()) {
		    	// The count goes up before the null check, so null entries use up the limit: with
		    	// a limit of 3 and a null first item, at most 2 rows appear.
		    	count++;
		    	if(count>Profile.getNumberOfShowcase()) break;
		    	if(item==null) continue;
		    	Bitmap bm = cache.get(item.getCoverURL(),80,0);
		    	if(bm!=null || Profile.cdPolo().equalsIgnoreCase("RMS")){
					View view = inflater.inflate(R.layout.showcase_item, null);
					ItemCache item_ok = new ItemCache(view);
					item_ok.populate(item);
					// Each row is tagged with the document name.
					view.setTag(item.getName());
			    	view.setOnClickListener(new View.OnClickListener() { 
						@Override
						public void onClick(View v) {
						     Intent intent = IntentExtender.build(FTitoli.this.getActivity(), ADocSummary.class);
						     intent.putExtra("document", item);
						     startActivity(intent);
					}});
					parent.addView(view);
		    	}
		    }
		}else{
			this.getView().setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<ShowCase> loader) {
		
	}
	
	@Override
	public void onDestroyView() {
		// The anonymous listeners hold a reference to this fragment, so they are cleared before
		// the rows are removed and super runs.
		ViewGroup parent = (ViewGroup) getView().findViewById(R.id.showcase);
		for(int i = 0; i<parent.getChildCount();i++)
			parent.getChildAt(i).setOnClickListener(null);
		parent.removeAllViews();
		super.onDestroyView();
	}
}
