/*
 * Shows an image showcase loaded by a loader. When loading finishes, the fragment hides itself if
 * there is nothing to show. Otherwise it fills in a title, a plain-text subtitle derived from
 * HTML, and one view per item up to the profile's showcase limit. Each item view gets its title
 * and a thumbnail downloaded in the background by ItemCache. A click opens PictureGalleryActivity
 * with the URLs and titles of all non-null items and the clicked slot. The inflater saved in
 * onCreateView is reused to build the item views, and onDestroyView detaches listeners and views.
 */
package it.zalrotia.mylib.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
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
import it.zalrotia.mylib.bean.ImageShowCase;
import it.zalrotia.mylib.bean.ImageVetrina;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.loaders.LImageShowCase;
import it.zalrotia.mylib.picGallery.PictureGalleryActivity;
import it.zalrotia.mylib.services.BitmapCache;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class FImageShowCase extends Fragment implements LoaderManager.LoaderCallbacks<ImageShowCase> {

	/**
	 * Kept from onCreateView for inflating item views in onLoadFinished.
	 */
	LayoutInflater inflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater=inflater;
		return inflater.inflate(R.layout.image_showcase, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Loader id 0 with no arguments; initLoader reuses an existing loader across configuration
		// changes, so onLoadFinished may run again with an earlier result.
		getLoaderManager().initLoader(0, null, this);
	}
	@Override
	public Loader<ImageShowCase> onCreateLoader(int id, Bundle args) {
		return new LImageShowCase(getActivity());
	}
	@Override
	public void onLoadFinished(Loader<ImageShowCase> loader, ImageShowCase showCase) {
		ViewGroup group=(ViewGroup)getView().findViewById(R.id.showcase);
		// Cleared first so a repeated load replaces the items rather than appending to them.
		group.removeAllViews();
		
		if (showCase != null && !showCase.isEmpty()) {
			getView().setVisibility(View.VISIBLE);
			
			TextView ds = (TextView)getView().findViewById(R.id.ds);
			if (null != ds) {
				// A null title, or one beginning with "???", is shown as empty.
				if (showCase.getDs() != null && ! showCase.getDs().startsWith("???")) {
					ds.setText(showCase.getDs());
				}
				else {
					ds.setText("");
				}
			}

			TextView sottotitolo = (TextView)getView().findViewById(R.id.ds_sottotitolo);
			if (null != sottotitolo) {
				String sub_html = showCase.getSottotitolo();
				// Line breaks in the source are dropped first, so only <br> and </p> produce
				// newlines. Example: "<p>Hi<br>there</p>" becomes "Hi\nthere" after the steps
				// below and the trim.
				sub_html = sub_html.replaceAll("[\n\r]", "");
				if (sub_html.contains("<br>")) {
					sub_html = sub_html.replaceAll("<br>", "\n");
				}
				if (sub_html.contains("&nbsp;")) {
					// Non-breaking spaces are removed outright, not turned into spaces.
					sub_html = sub_html.replaceAll("&nbsp;", "");
				}
				if (sub_html.contains("</p>")) {
					sub_html = sub_html.replaceAll("</p>", "\n");
				}
				// strip the remaining html tags
				int p1,p2;
				while (sub_html.indexOf("<") >= 0) {
					p1 = sub_html.indexOf("<");
					p2 = sub_html.indexOf(">", p1);
					// An unmatched "<" ends the stripping, leaving the rest of the text as it is.
					if (p2 < 0) break;
					sub_html = sub_html.substring(0,p1) + sub_html.substring(p2 + 1);
				}
				sub_html = sub_html.trim();
				sottotitolo.setText(sub_html);
			}

			BitmapCache cache = new BitmapCache("images");
			int index=0;
			ImageVetrina[] items = showCase.getItems();
			for (final ImageVetrina item : items) {
				// Evitiamo di scaricare troppe immagini...
				if (++index > Profile.getNumberOfShowcase()) break;
				if (item == null) continue;
				// The cached bitmap only decides whether the item gets a view; the image shown
				// comes from ItemCache's own download.
				final Bitmap bm = cache.get(item.getUrlThumb(), 80,0);
				if (bm != null){
					View view = inflater.inflate(R.layout.image_showcase_item, null);
					ItemCache itemCache=new ItemCache(view);
					itemCache.populate(item);
					// The item's slot in the items array, captured for the click handler.
					final int position = index - 1;
					view.setTag(item.getTitolo());
					view.setOnClickListener(new View.OnClickListener(){
					    @Override
					    public void onClick(View v) {
							Intent intent = new Intent(getActivity().getApplicationContext(),PictureGalleryActivity.class);

							ArrayList<String> urls = new ArrayList<String>();
							ArrayList<String> titles = new ArrayList<String>();

							int uid=item.getUid();
							// The lists are rebuilt on each click from every non-null item, not
							// only from the displayed ones.
							for (final ImageVetrina item : items) {
								if (item == null) continue;
								urls.add(item.getUrlImg());
								titles.add(item.getTitolo());
							}

							intent.putExtra("com.example.testpictures.picsGallery.PICSLIST", urls);
							intent.putExtra("com.example.testpictures.picsGallery.CURIMG", position);
							intent.putExtra("com.example.testpictures.picsGallery.UID", uid);
							intent.putExtra("com.example.testpictures.picsGallery.PICSTITLE", titles);
							
							startActivityForResult(intent, 255);
					    }
					});		
					group.addView(view);
				}
			}
		} else {
			getView().setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<ImageShowCase> loader) {
	}
	
	@Override
	public void onDestroyView() {
		ViewGroup group=(ViewGroup)getView().findViewById(R.id.showcase);
		// Listeners are cleared before the views are removed, so the anonymous handlers, which
		// hold this fragment, are released.
		for (int i=0; i<group.getChildCount(); i++) {
			group.getChildAt(i).setOnClickListener(null);	
		}
		group.removeAllViews();
		super.onDestroyView();
	}
	
	class ItemCache extends CacheBean<ImageVetrina> {
		/**
		 * Field initializers run after super(view) returns, so these lookups happen once per item
		 * view.
		 */
		ImageView copertina=(ImageView)findView(R.id.copertina);
		TextView titolo=(TextView)findView(R.id.titolo);
		
		public ItemCache(View view) {
			super(view);
		}
		
		@Override
		protected void onPopulate(View v, ImageVetrina item, Object[] args) {
			setKey(item.getTitolo());
			copertina.setImageResource(R.drawable.copertina_blu);
			// The thumbnail is downloaded off the UI thread and replaces the placeholder when it
			// arrives.
			new AsyncTask<String, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(String... thumb) {
					URL url = null;
					try {
						// A malformed URL leaves url null, and the task then returns null without
						// connecting.
						url = new URL(thumb[0]);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					Bitmap bmp = null;
					if (url != null) {
						try {
							bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return bmp;
				}

				@Override
				protected void onPostExecute(Bitmap bmp) {
					// A null result from a failed download replaces the placeholder with no image.
					copertina.setImageBitmap(bmp);
				}
			}.execute(item.getUrlThumb());
			titolo.setText(item.getTitolo());
		}
		@Override
		protected void onReceive(View v, Bundle resultData) {
			// Replaces the cover with the "coverBitmap" parcelable from the result bundle.
			Bitmap bm=(Bitmap)resultData.getParcelable("coverBitmap");
			if (copertina!=null) copertina.setImageBitmap(bm);
		}
		@Override
		protected void onReceiveFailure(View v) {
			// On failure the whole item view is hidden.
			v.setVisibility(View.GONE);
		}
	}

}
