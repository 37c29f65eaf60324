/*
 * Shows news as a swipeable box of small cards. A loader delivers a NewsBean, onLoadFinished
 * chooses the list, and DNewsBox inflates one newsbox_item page per News. Each page's ItemCache
 * sets the title and summary at once. It asks ImageService for a category icon and a news icon,
 * and onReceive sorts the results by their "type" tag. When no list is found without the broadest
 * fallback and no location code is set, a toast reports it.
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
import android.widget.Toast;

import it.zalrotia.andlib.bean.CacheBean;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.ANewsDetail;
import it.zalrotia.mylib.bean.News;
import it.zalrotia.mylib.bean.NewsBean;
import it.zalrotia.mylib.bean.NewsType;
import it.zalrotia.mylib.control.NewsHelper;
import it.zalrotia.mylib.intents.IntentExtender;
import it.zalrotia.mylib.loaders.LNews;
import it.zalrotia.mylib.services.ImageService;

import java.util.List;

public class FNewsBoxVIA extends Fragment implements LoaderManager.LoaderCallbacks<NewsBean> {

	/**
	 * Kept from onCreateView for DNewsBox to inflate pages; it is null before the view exists.
	 */
	LayoutInflater inflater;
	/**
	 * Assigned through setLocCd before loading finishes. It goes into each getNews4Box call, and
	 * when non-null it also sets the header to R.string.newscasebib.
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
        
        // Loader id 0 with no arguments. Started after onCreateView so onLoadFinished can use
        // getView().
        getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<NewsBean> onCreateLoader(int id, Bundle args) {
		return new LNews(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<NewsBean> loader, NewsBean newsBean) {
		// Tries all flags false, then the first two true, then all three true, keeping the first
		// non-null list. A null result from all three hides the fragment view.
		List<News> lNews = NewsHelper.getNews4Box(newsBean, false, false, false, locCd);
		
		if (lNews==null) {
			lNews = NewsHelper.getNews4Box(newsBean, true, true, false, locCd);
			if (lNews==null) {
				lNews = NewsHelper.getNews4Box(newsBean, true, true, true, locCd);
				// The toast fires when the second attempt fails and locCd is null, even if the
				// third attempt then returns a list.
				if (locCd == null) {
					Toast.makeText(this.getActivity(), R.string.noTypeInNewsBox, Toast.LENGTH_LONG).show();
				}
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
	        pager.setAdapter(new DNewsBox(lNews));
		}
	}

	@Override
	public void onLoaderReset(Loader<NewsBean> arg0) {
	}
	
	/**
	 * One page per News, built when the pager asks for it. The page view doubles as its key
	 * object, compared by identity in isViewFromObject.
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
            View view = inflater.inflate(R.layout.newsbox_item, container, false);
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
	 * Field initializers run after super(view), so the findView lookups act on the page view
	 * passed in.
	 */
	class ItemCache extends CacheBean<News> {
		/**
		 * On the 0–255 scale of ImageView.setAlpha(int), 40 makes the icon mostly transparent.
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
			
			// Opens ANewsDetail for the news captured by this page, passed as the "news" extra.
			view.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent intent = IntentExtender.build(getActivity(), ANewsDetail.class);
					intent.putExtra("news", news);
					startActivity(intent);
				}
			});
			
			// calendario and icona start hidden on every page; only an image result can change
			// what is shown afterwards.
			calendario.setVisibility(View.GONE);
			icona.setVisibility(View.GONE);

			//categoria
			String cdType = news.getCdCategoria();
			// The category icon is requested at width 30 only when the code maps to a NewsType.
			// The news icon is requested at 70 only when it is not blank. Each request carries a
			// "type" tag that onReceive uses for routing.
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
			if (riepilogo==null) {
				// no summary view in this layout
			} else if (Strings.isBlank(news.getRiepilogo()) || news.getRiepilogo().equalsIgnoreCase("<!-- DS non inserita -->")) {
				// A blank summary, or the literal "<!-- DS non inserita -->" compared ignoring
				// case, hides the summary view.
				riepilogo.setVisibility(View.GONE);
			} else {
				riepilogo.setVisibility(View.VISIBLE);
				riepilogo.setText(news.getRiepilogo());					
			}
		}

		@Override
		protected void onReceive(View v, Bundle resultData) {
			
			// "icona" results fill or hide immagine. "categoria" results only hide icona when the
			// bitmap is null, so a received category bitmap is not drawn. Other types are ignored.
			final Bitmap bmp = (Bitmap) resultData.getParcelable("bitmap");
			String type = resultData.getString("type");
			if (type.equals("categoria")) {
				if (bmp==null) {
					icona.setVisibility(View.GONE);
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

		@Override
		public void onReceiveFailure(View v) {
			// Receives no type, so any failed request hides only the category icon.
			icona.setVisibility(View.GONE);
		}
		
	}

}
