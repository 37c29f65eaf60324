/*
 * Shows a pager of news items that the LNotizie loader fetches, and hides the whole fragment when
 * no news list comes back. onCreateView saves the inflater, and DNewsBox later uses it to build
 * each page, so pages can only be built after the view exists. Each page is bound by an ItemCache:
 * it fills in the texts, opens ANewsDetail on tap, and asks ImageService for two images. The
 * replies come back to the holder through its receiver and are told apart by the "type" extra set
 * on each request.
 */
package it.zalrotia.mylib.beacons;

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
import it.zalrotia.mylib.intents.IntentExtender;
import it.zalrotia.mylib.services.ImageService;

import java.util.ArrayList;
import java.util.List;

public class FNews extends Fragment implements LoaderManager.LoaderCallbacks<NewsBean> {
	
	/**
	 * Inflates a new page for each position and removes it on destroy, so pages are rebuilt rather
	 * than reused.
	 */
	class DNewsBox extends PagerAdapter {
	
	    List<News> lNews;
	    
	    public DNewsBox(List<News> lNews){
	    	this.lNews =lNews;
	    }
	   
		@Override
		public int getCount() {
			return lNews.size();
		}
		       
		@Override
		public boolean isViewFromObject(View view, Object object) {
		    // instantiateItem returns the inflated page itself as its key, so a page matches its
		    // key by identity.
		    return (view == ((ViewGroup) object));
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final News news = lNews.get(position);
			// attachToRoot is false, so the page has to be added to the container explicitly
			// below.
			View container_item = FNews.this.inflater.inflate(R.layout.newsbox_item, container, false);
			it.zalrotia.mylib.beacons.FNews.ItemCache item = new it.zalrotia.mylib.beacons.FNews.ItemCache(container_item);
			item.populate(news);
			container.addView(container_item,0);
			return container_item;
		}
		
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        // The cast assumes the root of newsbox_item is a ViewGroup.
	        container.removeView((ViewGroup) object);
	    }
	}

    /**
     * Looks up the child views of one news page once, in the constructor, and binds a News to
     * them.
     */
    class ItemCache extends CacheBean<News> {

    	ImageView immagine, icona;
    	View calendario;
        TextView mese,
        		 giorno,
                 titolo,
        		 riepilogo;
        /**
         * ImageView.setAlpha(int) takes 0 to 255, so 40 draws the icon at about 16% opacity
         * (40/255).
         */
        int	alphaAmount = 40;
        
        
        public ItemCache(View view) {
            super(view);
            immagine = (ImageView)findView(R.id.immagine);
            calendario = findView(R.id.calendario);
            mese = (TextView)findView(R.id.mese);
            giorno = (TextView)findView(R.id.giorno);
            titolo = (TextView)findView(R.id.titolo);
            riepilogo = (TextView)findView(R.id.riepilogo);
            icona = (ImageView)findView(R.id.icona);
            icona.setAlpha(alphaAmount);
        }
                
        @Override
        protected void onPopulate(View v, News news, Object... args) {
        	Intent intent;
            setKey(news.getId());
            final Context context = v.getContext();
            // A final copy of the parameter so the anonymous click listener can capture it.
            final News news_ok=news;
            
            v.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
				     Intent intent = IntentExtender.build(FNews.this.getActivity(), ANewsDetail.class);
				     // The News goes in as the "news" extra for the detail screen, so it must be
				     // Serializable or Parcelable.
				     intent.putExtra("news", news_ok);
				     startActivity(intent);
			}});
            
            // Both views are hidden again on every populate, so earlier state is not carried over.
            calendario.setVisibility(View.GONE);
           
          

            this.icona.setVisibility(View.GONE);
            
        	// The category icon is requested only when the news has a category code that
        	// NewsHelper resolves; the "categoria" tag routes the reply, at a width of 30.
        	String cdType = news.getCdCategoria();
			if(cdType!=null){
				NewsType newsType = NewsHelper.getNewsType(cdType); 
				if (newsType!=null){
					intent = new Intent(context, ImageService.class);
				    intent.putExtra("type", "categoria");
					intent.putExtra("url", newsType.getIcona());
					intent.putExtra("receiver", getReceiver());
					intent.putExtra("width", 30);
					context.startService(intent);
				}
			}
			
			// This local shadows the icona field, which is why the field is written as this.icona
			// elsewhere in this class.
			String icona = news.getIcona();
			if (Strings.isNotBlank(icona)){
				// The news image is requested with the "icona" tag at a width of 70; a blank URL
				// sends no request, so the image keeps its layout state.
				intent = new Intent(context, ImageService.class);
			    intent.putExtra("type", "icona");
				intent.putExtra("url", icona);
				intent.putExtra("receiver", getReceiver());
				intent.putExtra("width", 70);
				context.startService(intent);
			}
			
           titolo.setText(news.getTitolo());
           // A missing summary, or the "not entered" placeholder, is not shown.
           if(riepilogo!=null && Strings.isNotBlank(news.getRiepilogo()) && !news.getRiepilogo().equalsIgnoreCase("<!-- DS non inserita -->")){
        	   riepilogo.setVisibility(View.VISIBLE);
        	   riepilogo.setText(news.getRiepilogo());
           }
           
           else if(riepilogo!=null) riepilogo.setVisibility(View.GONE);
             
        }
            

		@Override
		protected void onReceive(View v, Bundle resultData) {
			// The reply carries the bitmap and echoes the "type" tag; a missing tag would make
			// equals throw.
			Bitmap bmp = resultData.getParcelable("bitmap");
			String type = resultData.getString("type");
			// For the category reply, only a missing bitmap has an effect: the icon stays hidden.
			if (type.equals("categoria")){
				if(bmp == null){
					this.icona.setVisibility(View.GONE);
				}
			}
			else if (type.equals("icona")){
				// The news image is shown only when a bitmap actually arrived, and is hidden
				// otherwise.
				if(bmp == null){
					this.immagine.setVisibility(View.GONE);
				}else{
					this.immagine.setVisibility(View.VISIBLE);
					this.immagine.setImageBitmap(bmp);
				}
			}
		}


		@Override
        public void onReceiveFailure(View v) {
			// A failed request hides only the category icon and leaves the news image as it is.
			this.icona.setVisibility(View.GONE);
		}
             
        
    }

    private String locCd;

    public void setLocCd(String locCD) {
        this.locCd = locCD;
    }

	 /**
	  * Saved by onCreateView and read by DNewsBox when it inflates pages.
	  */
	 LayoutInflater inflater;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		this.inflater = inflater;
		return inflater.inflate(R.layout.newsbox,container,false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // Loader id 0; initLoader reuses an existing loader and hands its last result back to
	    // onLoadFinished.
	    getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<NewsBean> onCreateLoader(int id, Bundle args) {
		return new LNotizie(getActivity());
	}

	public void onLoadFinished(Loader<NewsBean> loader, NewsBean newsBean) {
		// A null bean or null list hides the fragment; an empty list still shows the pager, with
		// zero pages.
		if(newsBean == null || newsBean.getNews() == null){
			this.getView().setVisibility(View.GONE);
			return;
		}
		// The items are copied into a new list of the same size, so the adapter does not hold the
		// bean's list.
		List<News> news = new ArrayList<News>(newsBean.getNews().size());
		for (News n : newsBean.getNews()) {
			news.add(n);
		}
		this.getView().setVisibility(View.VISIBLE);
		ViewPager vp = (ViewPager) getView().findViewById(R.id.newsbox);
		// Each finished load installs a new adapter, so the pager starts again from the new list.
		vp.setAdapter(new DNewsBox(news));
	}

	@Override
	public void onLoaderReset(Loader<NewsBean> loader) {}
}
