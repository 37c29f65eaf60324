/*
 * Shows a searchable list of news items in an Android activity. The items come from NewsHelper and
 * are narrowed by type codes, library code and parent id taken from the launching intent. The list
 * is started after NewsHandler runs, or from a retained NewsBean, through receive. Later changes
 * go through the adapter's Filter: a type selection returned by ANewsTypeList, text typed in the
 * search box, or a tap on the message view that clears both. The selection fields are shared state
 * that getFilteredNews reads both on the UI thread and inside the Filter's background pass. The
 * same method also sorts the result by start date and then by the keys from
 * Profile.getNewsListSort.
 */
package it.zalrotia.mylib.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.zalrotia.andlib.DataHandler;
import it.zalrotia.andlib.bean.CacheBean;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.bean.News;
import it.zalrotia.mylib.bean.NewsBean;
import it.zalrotia.mylib.bean.NewsType;
import it.zalrotia.mylib.control.NewsHandler;
import it.zalrotia.mylib.control.NewsHelper;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.intents.IntentExtender;
import it.zalrotia.mylib.services.ImageService;
import it.zalrotia.mylib.util.DateCompare;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * As a DataHandler of NewsBean it offers receive and cancel, and onCreate hands itself to
 * NewsHandler in that role.
 */
public class ANewsList extends MSActivity implements DataHandler<NewsBean> {

	NewsAdapter adapter;
	ListView listView;
	/**
	 * Selected category codes; null means no type filter. getFilteredNews sorts this array in
	 * place so it can binary-search it.
	 */
	String[] selCdType = null;
	/**
	 * Library code from the intent; null keeps news from every library.
	 */
	String selCdBibl = null;
	/**
	 * Parent id; null keeps only news that have no parent, and a value keeps only its children.
	 */
	Integer selIdPadre = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_list);
        Profile.getApp().trackPageView("/Eventi");
        Intent intent = getIntent();
        String[] cdTypes = intent.getStringArrayExtra("aCdType");
        if (cdTypes != null) {
        	selCdType = cdTypes;
        }
        String cdBibl = intent.getStringExtra("cdBibl");
        if (cdBibl != null) {
        	selCdBibl = cdBibl;
        }
        // The default of -1 stands for "not given", so any negative id leaves selIdPadre null and
        // the list shows top-level news only.
        int idPadre = intent.getIntExtra("idPadre", -1);
        if (idPadre >= 0) {
        	selIdPadre = idPadre; 
        } else {
        	selIdPadre = null;
        }
        // A NewsBean retained across a configuration change lets the list be rebuilt without
        // starting another load.
        NewsBean newsBean = (NewsBean) getLastNonConfigurationInstance();
        if (newsBean != null) {
        	receive(newsBean);
        } else {
        	new NewsHandler(this, this).execute();
        }
	}

    /**
     * Opens the type picker with the current selection, using request code 0; the chosen codes
     * come back through onActivityResult.
     */
    public void doTypes(View v) {
		Intent intent = new Intent(this, ANewsTypeList.class);
		if (selCdType != null && selCdType.length > 0) {
			intent.putExtra("aCdType", selCdType);
		}
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.slide_up, 0);
    }

    public void doExit(View v) {
    	onBackPressed();
    }

	/**
	 * The list is built from NewsHelper.getNews through getFilteredNews, not from the argument. If
	 * nothing survives the filters, the user is alerted and the activity closes before any view is
	 * wired.
	 */
	@Override
	public void receive(NewsBean newsBean) {
    	// A null constraint means only the selection fields filter here; no search text is applied
    	// yet.
    	List<News> fNews = getFilteredNews(null);
    	if (fNews == null || fNews.isEmpty()) {
    		Talk.alert(this, R.string.newsEmpty);
    		finish();
    		return;
    	}
        adapter = new NewsAdapter(fNews);
        listView = (ListView) findView(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View item, int pos, long id) {
				News news = (News) list.getItemAtPosition(pos);
	        	Intent intent = IntentExtender.build(ANewsList.this, ANewsDetail.class);
	        	intent.putExtra("news", news);
	        	startActivity(intent);
			}
        });
        final EditText search = (EditText) findView(R.id.search);
        search.addTextChangedListener(searchWatcher);
        final TextView message = (TextView) findView(R.id.message);
        // The message view doubles as a reset button: it drops the type selection and empties the
        // search box. Emptying the box goes through searchWatcher, which refilters the list.
        message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selCdType = null;
				search.setText(null);
				v.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void cancel(Exception e) {
		Talk.alert(this, null, R.string.newsEmpty, new Runnable() {public void run() {
			finish();
		}});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// scanAction, inherited from MSActivity, gets the first chance at the result; when it
		// claims it, nothing else happens.
		if (scanAction(requestCode, resultCode, intent, this)) return;
		// Any result other than a cancel replaces the selection. If the picker sent no aCdType
		// extra, the selection becomes null and the type filter is lifted. The refilter that
		// follows passes null text, so search text still in the box is not applied.
		if (resultCode != RESULT_CANCELED) {
			selCdType = intent.getStringArrayExtra("aCdType");
			((ArrayAdapter<?>) listView.getAdapter()).getFilter().filter(null);
		}
	}

	@Override
	protected void onDestroy() {
		EditText search = (EditText) findView(R.id.search);
		search.removeTextChangedListener(searchWatcher);
		// listView is still null when receive never ran or finished early on an empty list.
		if (listView != null) {
			listView.setOnItemClickListener(null);
		}
		super.onDestroy();
	}

	/**
	 * Returns null when NewsHelper has no list; otherwise it returns a new list that keeps each
	 * news item passing every check below, sorted as described in the comparator.
	 */
	private List<News> getFilteredNews(CharSequence constraint) {
		List<News> lNews = NewsHelper.getNews();
		if (lNews != null) {
			List<News> result = new ArrayList<News>(lNews.size());
			String textFilter = (constraint != null) ? constraint.toString() : null;
			// Only non-blank text is lowercased. An empty string still reaches containsIgnoreCase,
			// which matches every title.
			if (Strings.isNotBlank(textFilter)) {
				textFilter = textFilter.toLowerCase(Locale.ITALY);
			}
			if (selCdType != null) {
				// Sorting is required for Arrays.binarySearch below to give correct answers.
				Arrays.sort(selCdType);
			}
			for (News news : lNews) {
				String cdBibl = news.getCdBibl();
				String cdType = news.getCdCategoria();
				Integer idPadre = news.getIdPadre();
				Calendar calendar = Calendar.getInstance();
				Date today = calendar.getTime();
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				calendar.getTime();
				// today is the current instant, so an item whose end date falls earlier today is
				// already dropped.
				if (news.getDataA() != null && news.getDataA().before(today)) {
					continue;
				}
				if (selIdPadre == null && idPadre != null) {
					continue;
				}
				if (selIdPadre != null && !selIdPadre.equals(idPadre)) {
					continue;
				}
				if (selCdBibl != null && !selCdBibl.equals(cdBibl)) {
					continue;
				}
				if (selCdType != null && selCdType.length > 0) {
					// A single entry starting with "sysb:" selects by news.getSysb instead of by
					// category, and a null sysb counts as "polo". For example, a selection of
					// "sysb:polo" keeps items whose sysb is null or "polo".
					if (selCdType.length == 1 && selCdType[0].startsWith("sysb:")) {
						String sysb = news.getSysb();
						if (sysb == null) {
							sysb = "polo";
						}
						if (!selCdType[0].equals("sysb:" + sysb)) {
							continue;
						}
					} else {
						if (Arrays.binarySearch(selCdType, cdType) < 0) {
							continue;
						}
					}
				}
				String titolo = news.getTitolo().toLowerCase(Locale.ITALY);
				if (textFilter != null && !StringUtils.containsIgnoreCase(titolo, textFilter)) {
					continue;
				}
				result.add(news);
			}
			
			// Items with no start date come first. Dates that have already started are clamped to
			// now, so all ongoing items tie and the keys in parametri decide their order.
			final List<String> parametri = Profile.getNewsListSort();
			Collections.sort(result, new Comparator<News>() {
				@Override
				public int compare(News n1, News n2) {
					if (n1.getDataDa() == null && n2.getDataDa() != null) {
						return -1;
					} else if (n1.getDataDa() != null && n2.getDataDa() == null) {
						return 1;
					} else if (n1.getDataDa() != null && n2.getDataDa() != null) {
						// Example: n1 started last week and n2 starts tomorrow. n1 becomes now,
						// which is earlier than tomorrow, so n1 sorts first.
						Date today = new Date();
						Date n1DaTmp = n1.getDataDa().before(today) ? today : n1.getDataDa();
						Date n2DaTmp = n2.getDataDa().before(today) ? today : n2.getDataDa();
						if (n1DaTmp.compareTo(n2DaTmp) != 0) {
							return n1DaTmp.compareTo(n2DaTmp);
						}
					}
					// With no keys the comparator reports a tie, and Collections.sort, being
					// stable, keeps the filtered order.
					if (parametri == null || parametri.isEmpty()) {
						return 0;
					}

					int i = 0;
					
					// Keys are tried in list order. The first key that tells the two items apart
					// decides; a key that cannot decide moves i on to the next one.
					do {
						// POLO puts items with a blank library code ahead of items that have one.
						if (parametri.get(i).equalsIgnoreCase("POLO")) {
							if (Strings.isBlank(n1.getCdBibl()) == Strings.isBlank(n2.getCdBibl())) {
								i++;
								continue;
							} else if (Strings.isBlank(n1.getCdBibl())) {
								return -1;
							} else {
								return 1;
							}
						} else if (parametri.get(i).equalsIgnoreCase("BIBLIOTECA")) {
							if (Strings.isNotBlank(n1.getCdBibl()) && Strings.isNotBlank(n2.getCdBibl())) {
								i++;
								continue;
							} else if (Strings.isNotBlank(n1.getCdBibl())) {
								// n1 has a library and n2 does not. If both categories are listed,
								// the next key decides. If only n1's category is listed, n1 goes
								// after n2; otherwise n1 goes before.
								if (parametri.contains(n1.getCdCategoria()) && parametri.contains(n2.getCdCategoria())) {
									i++;
									continue;
								} else if (parametri.contains(n1.getCdCategoria()) && !parametri.contains(n2.getCdCategoria())) {
									return 1;
								} else if (!parametri.contains(n1.getCdCategoria()) && parametri.contains(n2.getCdCategoria())) {
									return -1;
								} else {
									return -1;
								}
								
							} else {
								// n1 has no library. Listed categories are weighed as above. When
								// neither category is listed, n1 goes after an n2 that has a
								// library; otherwise the next key decides.
								if (parametri.contains(n1.getCdCategoria()) && parametri.contains(n2.getCdCategoria())) {
									i++;
									continue;
								} else if (parametri.contains(n1.getCdCategoria()) && !parametri.contains(n2.getCdCategoria())) {
									return 1;
								} else if (!parametri.contains(n1.getCdCategoria()) && parametri.contains(n2.getCdCategoria())) {
									return -1;
								} else if (Strings.isNotBlank(n2.getCdBibl())) {
									return 1;
								} else {
									i++;
									continue;
								}
							}
						} else {
							// Any other key is a category code matched ignoring case. With keys A
							// then B, an A item precedes a B item, and two items that both match
							// or both miss move on to the next key.
							if (!parametri.get(i).equalsIgnoreCase(n1.getCdCategoria())
									&& !parametri.get(i).equalsIgnoreCase(n2.getCdCategoria())) {
								i++;
								continue;
							} else if (parametri.get(i).equalsIgnoreCase(n1.getCdCategoria())
									&& !parametri.get(i).equalsIgnoreCase(n2.getCdCategoria())) {
								return -1;
							} else if (!parametri.get(i).equalsIgnoreCase(n1.getCdCategoria())
									&& parametri.get(i).equalsIgnoreCase(n2.getCdCategoria())) {
								return 1;
							} else {
								i++;
								continue;
							}
						}

					} while (i < parametri.size());
					
					return 0;
				}
			});
			
			return result;
		}
		return null;
	}

	/**
	 * Each change to the search text refilters the adapter with the full text through
	 * newsTypeFilter.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			((ArrayAdapter<?>) listView.getAdapter()).getFilter().filter(s);
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Android runs performFiltering on a worker thread and publishResults on the UI thread.
	 */
	private Filter newsTypeFilter = new Filter(){
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The adapter's own list is emptied and refilled, so the shown rows always match the
			// latest filter result.
			adapter.clear();
			if (results.count > 0) {
				List<News> lNews = (ArrayList<News>) results.values;
					for(News news : lNews){
						adapter.add(news);
					}
				adapter.notifyDataSetChanged();
			} else {
				adapter.notifyDataSetInvalidated();
			}
		}
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			final List<News> lNews = getFilteredNews(constraint);
			final Boolean b;
			// The reset message stays visible while a type selection or non-blank search text is
			// active.
			if (selCdType != null || Strings.isNotBlank(constraint)) {
				b = true;
			} else {
				b = false;
			}
			// View changes must happen on the UI thread, so the visibility update is posted
			// through the list view.
			listView.post(new Runnable() {
				public void run() {
					TextView message = (TextView) findView(R.id.message);
					if (b) {
						message.setVisibility(View.VISIBLE);
					} else {
						message.setVisibility(View.GONE);
					}
				}
			});
			Filter.FilterResults results = new Filter.FilterResults();
			results.count = lNews.size();
			results.values = lNews;
			return results;
		}
	};

	/**
	 * The list is copied into a new ArrayList, so clear and add in publishResults never touch the
	 * list passed in.
	 */
	private class NewsAdapter extends ArrayAdapter<News> implements Filterable {
		LayoutInflater inflater = LayoutInflater.from(ANewsList.this);
		public NewsAdapter(List<News> lNews) {
			super(ANewsList.this, R.id.addToList, new ArrayList<News>(lNews));
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LICache testata;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.news_list_item, null);
				testata = new LICache(convertView);
				convertView.setTag(testata);
			} else {
				testata = (LICache) convertView.getTag();
			}
			News news = getItem(position);
			testata.populate(news, position);
			return convertView;
		}
		@Override
		public Filter getFilter() {
			return newsTypeFilter;
		}
	}

	/**
	 * Holds the views of one row and fills them for whatever news item the row shows; loaded icons
	 * arrive in onReceive.
	 */
	public static class LICache extends CacheBean<News> {
		View calendario = findView(R.id.calendario);
		TextView mese = (TextView) findView(R.id.mese);
		TextView giorno = (TextView) findView(R.id.giorno);
		TextView titolo  = (TextView) findView(R.id.titolo);
		TextView biblioteca = (TextView) findView(R.id.biblioteca);
		TextView riepilogo = (TextView) findView(R.id.riepilogo);
		ImageView icona = (ImageView) findView(R.id.icona);

		LICache(View view) {
			super(view);
		}

		@Override
		public void onPopulate(View v, News news, Object[] params) {
			setKey(news.getTitolo());
			Context context = v.getContext();
			
			// Rows are recycled, so the calendar badge and icon are hidden first and shown again
			// only when this item has the data for them.
			calendario.setVisibility(View.GONE);
			if (news.getDataDa() != null && news.getDataA() != null) {
    			Date data = news.getDataDa();
    			// One day is passed to DateCompare.isBefore. When the check holds, the calendar
    			// badge shows today's date instead of the start date.
    			if (DateCompare.isBefore(data, new Date(), DateCompare.DAY)) {
    				data = new Date();
    			}
    			
    			// The "BUS" profile formats month and day with French names; every other profile
    			// uses Italian.
    			if (!Profile.cdPolo().equalsIgnoreCase("BUS")) {
    				mese.setText(new SimpleDateFormat("MMM", Locale.ITALY).format(data));
    				giorno.setText(new SimpleDateFormat("d", Locale.ITALY).format(data));
    			} else {
    				mese.setText(new SimpleDateFormat("MMM", Locale.FRANCE).format(data));
    				giorno.setText(new SimpleDateFormat("d", Locale.FRANCE).format(data));
    			}
    			calendario.setVisibility(View.VISIBLE);
			}
			// Icona
			icona.setVisibility(View.GONE);
			String cdType = news.getCdCategoria();
			if (cdType != null) {
	        	NewsType newsType = NewsHelper.getNewsType(cdType);
	        	if (newsType != null) {
	        		icona.setVisibility(View.INVISIBLE);
	        			
	        		if(Profile.profileKey().equalsIgnoreCase("POLO_VIA")) {
	        			if("bl".equals(news.getSysb()))
	        				icona.setBackgroundColor(Color.parseColor("#a54173"));
	           			else if("tv".equals(news.getSysb()))
	           				icona.setBackgroundColor(Color.parseColor("#a9a9a9"));
	           			else
	           				icona.setBackgroundColor(Color.parseColor("#58aabf"));
	        		}
	        			
	        		if(Profile.profileKey().equalsIgnoreCase("POLO_VIATV"))
	        			icona.setBackgroundColor(Color.parseColor("#D41561"));
	        			
	        			
		        	// ImageService is asked for the type's icon at width 60; the results are
		        	// handled by onReceive and onReceiveFailure below.
		        	Intent intent = new Intent(context, ImageService.class);
		        	intent.putExtra("url", newsType.getIcona());
		        	intent.putExtra("receiver", getReceiver());
		        	intent.putExtra("width", 60);
		            context.startService(intent);
	        	}
			}
			
			titolo.setText(news.getTitolo());
			
			// The library name is looked up in Profile.getLocs by code, ignoring case. If nothing
			// matches, the view is left as it was.
			if(!Profile.cdPolo().equalsIgnoreCase("BUS") && biblioteca != null && news.getCdBibl() != null) {
				List<Localization> locs = Profile.getLocs();
				for(Localization l : locs){
					if(l.getCd().equalsIgnoreCase(news.getCdBibl()))
					{
						biblioteca.setText(l.getDs());
						biblioteca.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
			
			if (riepilogo != null ) {
				// A summary that is null or equals the placeholder comment text is hidden instead
				// of shown.
				if(news.getRiepilogo() != null && !news.getRiepilogo().equalsIgnoreCase("<!-- DS non inserita -->"))
				{
					riepilogo.setText(news.getRiepilogo());
					riepilogo.setVisibility(View.VISIBLE);
				}
				else
					riepilogo.setVisibility(View.GONE);
			}
			
		}

		@Override
		public void onReceive(View view, Bundle resultData) {
			// If no bitmap is in the result, the icon stays invisible.
			Bitmap bmp = resultData.getParcelable("bitmap");
			if (bmp != null) {
				icona.setVisibility(View.VISIBLE);
				icona.setImageBitmap(bmp);
			}
		}

		@Override
		public void onReceiveFailure(View view) {
			icona.setVisibility(View.GONE);
		}

	}

}
