/*
 * Shows a swipeable box of news: a loader delivers a NewsBean, onLoadFinished picks the list to
 * show, and DNewsBox builds one page per News. Each page is filled by an ItemCache that sets text
 * at once and asks ImageService for its images, passing its receiver. The results come back to
 * onReceive and are routed by their "type" tag. The NEWSBOXIMAGE module switches each page between
 * a title plus one large image, and a title, icons and summary. The same module check must hold in
 * onPopulate and onReceive, or the tags will not match.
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
import it.zalrotia.mylib.intents.IntentExtender;
import it.zalrotia.mylib.loaders.LNews;
import it.zalrotia.mylib.services.ImageService;

import java.util.List;

public class FNewsBoxHq extends Fragment implements LoaderManager.LoaderCallbacks<NewsBean> {

	/**
	 * Kept from onCreateView so DNewsBox can inflate pages; it is null until the view has been
	 * created.
	 */
	LayoutInflater inflater;
	/**
	 * Set through setLocCd before the load finishes. It is passed to every getNews4Box call, and
	 * when it is non-null the header text becomes R.string.newscasebib.
	 */
	private String locCd;

    public void setLocCd(String locCD) {
        locCd=locCD;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater; 
        
        View view = inflater.inflate(R.layout.newsbox, container, false);
        return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Loader id 0 with no arguments. Starting it here, after onCreateView, means getView() is
        // available when onLoadFinished runs.
        getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<NewsBean> onCreateLoader(int id, Bundle args) {
		return new LNews(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<NewsBean> loader, NewsBean newsBean) {
		// Up to three attempts: all flags false, then the first two true, then all three true. The
		// first non-null list is used. If all three return null, the whole fragment view is
		// hidden.
		List<News> lNews = NewsHelper.getNews4Box(newsBean, false, false, false, locCd);
		
		if (lNews==null) {
			lNews = NewsHelper.getNews4Box(newsBean, true, true, false, locCd);
			if (lNews==null) {
				lNews = NewsHelper.getNews4Box(newsBean, true, true, true, locCd);
			}
		}

		if (lNews==null) {
			getView().setVisibility(View.GONE);
		} else {
			getView().setVisibility(View.VISIBLE);
			if (locCd!=null) {
				TextView testo = (TextView) getView().findViewById(R.id.ds_news);
				testo.setText(R.string.newscasebib);
			}
			
	        ViewPager pager = (ViewPager) getView().findViewById(R.id.newsbox);
	        // Each load result installs a new adapter, replacing any earlier one.
	        pager.setAdapter(new DNewsBox(lNews));
		}
	}

	@Override
	public void onLoaderReset(Loader<NewsBean> arg0) {
	}
	
	/**
	 * Builds each page on demand from its News. The page view itself is the key object, so
	 * isViewFromObject is an identity check and destroyItem only removes that view.
	 */
	class DNewsBox extends PagerAdapter {
		List<News> lNews;
		
		public DNewsBox(List<News> lNews) {
			super();
			this.lNews = lNews;
		}

		@Override
		public int getCount() {
			return lNews.size();
		}

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.newsbox_item_hq, container, false);
            ItemCache item = new ItemCache(view);
            item.populate(lNews.get(position));
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ViewGroup) object);
        }

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==(ViewGroup)object;
		}		
	}
	
	/**
	 * Field initializers run after super(view) returns, so each findView lookup is made on this
	 * page's inflated view before the constructor body applies the alpha.
	 */
	class ItemCache extends CacheBean<News> {
		/**
		 * ImageView.setAlpha(int) takes 0–255, so 40 leaves the category icon mostly transparent.
		 */
		int alphaAmount = 40;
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

		@Override
		protected void onPopulate(View view, final News news, Object[] args) {
			setKey(news.getId());
			final Context context = view.getContext();
			
			// The listener captures this page's final news and opens ANewsDetail with it under the
			// "news" extra.
			view.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent intent = IntentExtender.build(getActivity(), ANewsDetail.class);
					intent.putExtra("news", news);
					startActivity(intent);
				}
			});
			
			// Large-image mode shows only the title and one image. The request is tagged
			// "immagine" and is skipped when getImgHQ is null or blank, so the page then keeps
			// only its title.
			if (Profile.isModActive(Profile.Module.NEWSBOXIMAGE)) {
				calendario.setVisibility(View.GONE);
				titolo.setText(news.getTitolo());
				riepilogo.setVisibility(View.GONE);
				
				//immagine larga
				String immagine = news.getImgHQ();
				if (immagine!=null && Strings.isNotBlank(immagine)) {
					Intent intent = new Intent(context, ImageService.class);
			    	intent.putExtra("type", "immagine");
					intent.putExtra("url", immagine);
			    	intent.putExtra("receiver", getReceiver());
			    	context.startService(intent);
				}							
			} else {
				// Otherwise up to two requests go out, each with a width extra. The category icon
				// is requested at 30, only when the category code resolves to a NewsType. The news
				// icon is requested at 70, only when it is not blank.
				calendario.setVisibility(View.GONE);
				icona.setVisibility(View.GONE);
				
				//categoria
				String cdType = news.getCdCategoria();
				if (cdType!=null) {
					NewsType newsType = NewsHelper.getNewsType(cdType);
					if (newsType!=null) {
						Intent intent = new Intent(context, ImageService.class);
				    	intent.putExtra("type", "categoria");
						intent.putExtra("url", newsType.getIcona());
				    	intent.putExtra("receiver", getReceiver());
				    	intent.putExtra("width", 30);
				    	context.startService(intent);
					}
				}
				
				//icona
				String icona = news.getIcona();
				if (Strings.isNotBlank(icona)) {
					Intent intent = new Intent(context, ImageService.class);
			    	intent.putExtra("type", "icona");
					intent.putExtra("url", icona);
			    	intent.putExtra("receiver", getReceiver());
			    	intent.putExtra("width", 70);
			    	context.startService(intent);
				}				
				
				//titolo
				titolo.setText(news.getTitolo());
				
				//riepilogo
				if (riepilogo==null || news.getRiepilogo()==null || news.getRiepilogo().equalsIgnoreCase("<!-- DS non inserita -->")) {
					//servono entrambe
					riepilogo.setVisibility(View.GONE);
				} else {
					riepilogo.setVisibility(View.VISIBLE);
					riepilogo.setText(news.getRiepilogo());					
				}
			}
		}

		@Override
		protected void onReceive(View v, Bundle resultData) {
			
			// The "type" string in the result bundle picks the target: "immagine" and "icona" go
			// to immagine, and "categoria" goes to icona. A null bitmap hides a view instead of
			// setting an empty image. Types not expected in the current mode are ignored.
			if (Profile.isModActive(Profile.Module.NEWSBOXIMAGE)) {
				final Bitmap bmp = (Bitmap) resultData.getParcelable("bitmap");
				if (resultData.getString("type").equals("immagine")) {
					if (bmp==null) {
						icona.setVisibility(View.GONE);
					} else {
						immagine.setVisibility(View.VISIBLE);
						immagine.setImageBitmap(bmp);
					}
				}
			} else {
				final Bitmap bmp = (Bitmap) resultData.getParcelable("bitmap");
				String type = resultData.getString("type");
				if (type.equals("categoria")) {
					if (bmp==null) {
						icona.setVisibility(View.GONE);
					} else {
						icona.setVisibility(View.VISIBLE);
						icona.setImageBitmap(bmp);
					}
				} else if (type.equals("icona")) {
					if (bmp==null) {
						immagine.setVisibility(View.GONE);
					} else {
						immagine.setVisibility(View.VISIBLE);
						immagine.setImageBitmap(bmp);
					}
				}
			}
		}

		@Override
		public void onReceiveFailure(View v) {
			// No type reaches this method, so every failed request runs the same step: only the
			// category icon is hidden.
			icona.setVisibility(View.GONE);
		}
		
	}
}
