/*
 * Shows news in a swipeable pager, with the data loaded by LNews through loader 0. onLoadFinished
 * asks NewsHelper.getNews4Box up to three times with more flags set each time and keeps the first
 * non-null list. It hides the whole fragment when all three return null and otherwise installs a
 * DNewsBox adapter. Each page is filled by an ItemCache, which asks ImageService for images and
 * places the returned bitmaps in onReceive. locCd is passed to every query and switches the
 * heading text.
 */
package it.zalrotia.mylib.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.zalrotia.andlib.bean.CacheBean;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.ANewsDetail;
import it.zalrotia.mylib.bean.News;
import it.zalrotia.mylib.bean.NewsBean;
import it.zalrotia.mylib.bean.NewsType;
import it.zalrotia.mylib.control.NewsHelper;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Profile.Module;
import it.zalrotia.mylib.intents.IntentExtender;
import it.zalrotia.mylib.loaders.LNews;
import it.zalrotia.mylib.services.ImageService;

import java.util.List;

public class FNewsBox extends Fragment implements LoaderManager.LoaderCallbacks<NewsBean> {
	
	private String locCd;
	LayoutInflater inflater;
	
	/**
	 * Must be set before onLoadFinished runs to affect the query and heading; left null, the
	 * default heading stays.
	 */
	public void setLocCd(String locCD){
		this.locCd=locCD;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		return inflater.inflate(R.layout.newsbox, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader with id 0 across configuration changes and delivers
		// its last result again.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<NewsBean> onCreateLoader(int id, Bundle args) {
		return new LNews(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<NewsBean> loader, NewsBean newsBean) {
		
		// Each retry sets more flags to true; the first non-null list wins.
		List<News> lNews = NewsHelper.getNews4Box(newsBean, false, false, false, locCd);
        if (lNews == null) {
		    lNews = NewsHelper.getNews4Box(newsBean, true, true, false, locCd);
            if (lNews == null) {
                lNews = NewsHelper.getNews4Box(newsBean, true, true, true, locCd);
            }
        }

		// Only null hides the view; a non-null empty list still shows the box with an empty pager.
		if (lNews == null) {
			getView().setVisibility(View.GONE);
		} else {
			getView().setVisibility(View.VISIBLE);
			if(locCd!=null){
				TextView testo=(TextView)getView().findViewById(R.id.ds_news);
				testo.setText(R.string.newscasebib);
			}

			ViewPager pager = (ViewPager) getView().findViewById(R.id.newsbox);
			// Each finished load installs a fresh adapter, replacing any earlier pages.
			pager.setAdapter(new DNewsBox(lNews));
		}
	}

	@Override
	public void onLoaderReset(Loader<NewsBean> loader) {
	}

	// ------------------------------------------------------------------------------------
	// PagerAdapter
	// ------------------------------------------------------------------------------------
	class DNewsBox extends PagerAdapter {

		List<News> lNews;

		public DNewsBox(List<News> lNews) {
			this.lNews = lNews;
		}

		@Override
		public int getCount() {
			return lNews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page gets a new view and ItemCache; views are not reused between pages.
			View view = inflater.inflate(R.layout.newsbox_item, container, false);
			ItemCache item = new ItemCache(view);
			item.populate(lNews.get(position));
			container.addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// object is the view returned by instantiateItem, so the layout root is expected to be
			// a ViewGroup.
			container.removeView((ViewGroup) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by identity with the view that instantiateItem returned.
			return view == (ViewGroup) object;
		}
	}

	class ItemCache extends CacheBean<News> {

		/**
		 * ImageView.setAlpha(int) takes 0 to 255, so 40 makes the icon faint.
		 */
		int alphaAmount = 40;

		/**
		 * These initializers run right after super(view) returns and before the constructor body,
		 * so each lookup happens once per page.
		 */
		ImageView immagine = (ImageView) findView(R.id.immagine);
		View calendario = findView(R.id.calendario);
		TextView mese = (TextView) findView(R.id.mese);
		TextView giorno = (TextView) findView(R.id.giorno);
		TextView titolo = (TextView) findView(R.id.titolo);
		TextView riepilogo = (TextView) findView(R.id.riepilogo);
		ImageView icona = (ImageView) findView(R.id.icona);

		public ItemCache(View view) {
			super(view);
			icona.setAlpha(alphaAmount);
		}

		@Override protected void onPopulate(View view, final News news, Object[] args) {
			setKey(news.getId());

			final Context context = view.getContext();

			view.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					Intent i = IntentExtender.build(getActivity(), ANewsDetail.class);
					i.putExtra("news", news);
					startActivity(i);
				}
			});

			// Image mode shows only the title and the large image. The image is requested only
			// when the HQ URL is not blank, and the reply is tagged "immagine".
			if (Profile.isModActive(Module.NEWSBOXIMAGE)) {
				calendario.setVisibility(View.GONE);
				titolo.setText(news.getTitolo());
				riepilogo.setVisibility(View.GONE);

				String immagine = news.getImgHQ();
				if (immagine != null && Strings.isNotBlank(immagine)) {
					Intent i = new Intent(context, ImageService.class);
					i.putExtra("type", "immagine");
					i.putExtra("url", immagine);
					i.putExtra("receiver", getReceiver());
					context.startService(i);
				}
			} else {
				calendario.setVisibility(View.GONE);
				icona.setVisibility(View.GONE);

				// * Categoria News
				String cdType = news.getCdCategoria();
				// The category icon is requested at width 30 and the news icon at width 70. Both
				// replies go to the same receiver, and onReceive tells them apart by their "type"
				// extra.
				if (cdType != null) {
					NewsType newsType = NewsHelper.getNewsType(cdType);
					if (newsType != null) {
						Intent i = new Intent(context, ImageService.class);
						i.putExtra("type", "categoria");
						i.putExtra("url", newsType.getIcona());
						i.putExtra("receiver", getReceiver());
						i.putExtra("width", 30);
						context.startService(i);
					}
				}
				// Icona News
				String icona = news.getIcona();
				if (Strings.isNotBlank(icona)) {
					Intent i = new Intent(context, ImageService.class);
					i.putExtra("type", "icona");
					i.putExtra("url", icona);
					i.putExtra("receiver", getReceiver());
					i.putExtra("width", 70);
					context.startService(i);
				}

				// Titolo
				titolo.setText(news.getTitolo());
				// Riepilogo
				if (riepilogo != null && news.getRiepilogo() != null && !news.getRiepilogo().equalsIgnoreCase("<!-- DS non inserita -->")) {
					riepilogo.setVisibility(View.VISIBLE);
					riepilogo.setText(news.getRiepilogo());
				} else {
					riepilogo.setVisibility(View.GONE);
				}
			}
		}

		@Override protected void onReceive(View v, Bundle resultData) {
			// The mode is read again when the reply arrives, and the reply's "type" decides which
			// view gets the bitmap.
			if (Profile.isModActive(Module.NEWSBOXIMAGE)) {
				Bitmap bmp = resultData.getParcelable("bitmap");

				String type = resultData.getString("type");
				if (type.equals("immagine")) {
					if (bmp == null) {
						icona.setVisibility(View.GONE);
					} else {
						immagine.setVisibility(View.VISIBLE);
						immagine.setImageBitmap(bmp);
					}
				}
			} else {
				Bitmap bmp = resultData.getParcelable("bitmap");

				String type = resultData.getString("type");
				// The category bitmap goes into icona and the news icon into immagine; a null
				// bitmap hides the matching view.
				if (type.equals("categoria")) {
					if (bmp == null) {
						icona.setVisibility(View.GONE);
					} else {
						icona.setVisibility(View.VISIBLE);
						icona.setImageBitmap(bmp);
					}
				} else if (type.equals("icona")) {
					if (bmp == null) {
						immagine.setVisibility(View.GONE);
					} else {
						immagine.setVisibility(View.VISIBLE);
						immagine.setImageBitmap(bmp);
					}
				}
			}
		}

		@Override public void onReceiveFailure(View v) {
			// A failed fetch hides only the small icon.
			icona.setVisibility(View.GONE);
		}

	}
}
