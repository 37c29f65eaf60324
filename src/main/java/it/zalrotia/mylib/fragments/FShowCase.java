/*
 * Shows a showcase row of documents loaded through LShowCase. onLoadFinished fills the header from
 * the description and an HTML subtitle reduced to plain text. It then adds one inflated item per
 * document, up to Profile.getNumberOfShowcase(). An item is kept only if its cover is already in
 * the "images" BitmapCache or the polo code is "RMS". Each item's ItemCache shows a placeholder
 * cover, requests the real one from CoverService and hides itself on failure outside "RMS".
 */
package it.zalrotia.mylib.fragments;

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
import it.zalrotia.mylib.loaders.LShowCase;
import it.zalrotia.mylib.services.BitmapCache;
import it.zalrotia.mylib.services.CoverService;

public class FShowCase extends Fragment implements LoaderManager.LoaderCallbacks<ShowCase> {

	/**
	 * Saved in onCreateView for inflating items in onLoadFinished.
	 */
	LayoutInflater inflater;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        
        View view = inflater.inflate(R.layout.showcase, container, false);
        return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);		
	}

	@Override
	public Loader<ShowCase> onCreateLoader(int id, Bundle args) {
		return new LShowCase(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<ShowCase> loader, ShowCase showCase) {
		ViewGroup group = (ViewGroup) getView().findViewById(R.id.showcase);
		// Items from an earlier load are cleared first, so a repeated result does not stack
		// duplicates.
		group.removeAllViews();
		
		if (showCase==null || showCase.isEmpty()) {
			getView().setVisibility(View.GONE);
		} else {
			getView().setVisibility(View.VISIBLE);
			TextView ds = (TextView) getView().findViewById(R.id.ds);
			if (ds != null) {
				// A description starting with "???" is treated as missing and shown as empty text.
				if (showCase.getDs()!=null && !showCase.getDs().startsWith("???"))
					ds.setText(showCase.getDs());
				else
					ds.setText("");
			}
			
			TextView sottotitolo = (TextView) getView().findViewById(R.id.ds_sottotitolo);
			if (sottotitolo != null) {
				String sub_html = showCase.getSottotitolo();
				// Example: "<p>Nuovi<br>arrivi</p>" becomes "<p>Nuovi\narrivi</p>", then
				// "<p>Nuovi\narrivi\n". The loop strips "<p>", and trim leaves "Nuovi\narrivi".
				sub_html = sub_html.replaceAll("[\n\r]", "");
				if (sub_html.contains("<br>"))
					sub_html = sub_html.replaceAll("<br>", "\n");
				if (sub_html.contains("&nbsp;"))
					sub_html = sub_html.replaceAll("&nbsp;", "");
				if (sub_html.contains("</p>"))
					sub_html = sub_html.replaceAll("</p>", "\n");
				//rimuove i tag html rimanenti
				while (sub_html.indexOf("<")>=0){
					int start = sub_html.indexOf("<");
					int finish = sub_html.indexOf(">", start);
					// An unclosed "<" cuts the text there, so "a<b" becomes "a". Stopping here
					// also ends a loop that could not find a closing ">".
					if (finish < 0) {
						sub_html = sub_html.substring(0, start);
						break;
					}
					sub_html = sub_html.substring(0, start) + sub_html.substring (finish+1);
				}
				sub_html = sub_html.trim();
				sottotitolo.setText(sub_html);
			}
			
			BitmapCache cache = new BitmapCache("images");
			Document[] items = showCase.getItems();
			int count=0;
			for (final Document item : items) {
				// Pre-increment counts every slot, including null ones. With a limit of 5, the
				// sixth iteration makes count 6 and stops.
				if (++count>Profile.getNumberOfShowcase())
					break;
				if (item!=null) {
					Bitmap bm = cache.get(item.getCoverURL(), 80, 0);
					// Without a cached cover the item is skipped, unless the polo code is "RMS"
					// ignoring case.
					if (bm!=null || Profile.cdPolo().equalsIgnoreCase("RMS")) {
						View view = inflater.inflate(R.layout.showcase_item, null);
						ItemCache itemCache = new ItemCache(view);
						itemCache.populate(item);
						
						view.setTag(item.getName());
						view.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								Intent intent = IntentExtender.build(getActivity(), ADocSummary.class);
								intent.putExtra("document", item);
								startActivity(intent);
							}
						});
						group.addView(view);
					}
				}
			}			
		}
	}

	@Override
	public void onLoaderReset(Loader<ShowCase> arg0) {
	}
	
	//rimuove i listener prima di eliminare le viste
	@Override
	public void onDestroyView() {
		// The listeners hold the fragment and their Document, so they are cleared before the views
		// are dropped.
		ViewGroup group = (ViewGroup) getView().findViewById(R.id.showcase);
		for (int i=0; i<group.getChildCount(); i++) {
			View c = group.getChildAt(i);
			c.setOnClickListener(null);
		}
		group.removeAllViews();
		
		super.onDestroyView();
	}
	
	class ItemCache extends CacheBean<Document> {
		ImageView copertina = (ImageView) findView(R.id.copertina);
		TextView titolo = (TextView) findView(R.id.titolo);
		TextView autore = (TextView) findView(R.id.autore);
		
		public ItemCache(View view) {
			super(view);
		}

		@Override
		protected void onPopulate(View v, Document item, Object[] args) {
			setKey(item.getName());

			//copertina
			copertina.setImageResource(R.drawable.copertina_blu);
			
			// The placeholder stays until CoverService answers through the receiver sent as
			// "coverReceiver".
			Intent intent = new Intent(getActivity(), CoverService.class);
			intent.putExtra("document", item);
			intent.putExtra("coverReceiver", getReceiver());
			getActivity().startService(intent);
			
			//titolo
			titolo.setText(item.getTitle());
			
			//autore
			if (item.getAuthor()!=null) {
				autore.setText(item.getAuthor());				
			} else {
				// INVISIBLE, unlike GONE, keeps the author's space in the item layout.
				autore.setVisibility(View.INVISIBLE);
			}							
		}

		@Override
		protected void onReceive(View v, Bundle resultData) {
			// A null bitmap clears the cover image, placeholder included.
			final Bitmap bm = (Bitmap) resultData.getParcelable("coverBitmap");
			if(copertina != null) {
				copertina.setImageBitmap(bm);
			}
		}

		@Override
		protected void onReceiveFailure(View v) {
			// Outside "RMS" a failed cover hides the whole item, matching the load filter that
			// admits those items only with a cached cover.
			if (!Profile.cdPolo().equalsIgnoreCase("RMS")) {
				v.setVisibility(View.GONE);
			}
		}
		
	}
}
