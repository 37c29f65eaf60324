package it.zalrotia.mylib.bean;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.control.Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO che modella una risposta con le news.
 */
public class NewsBean {
	private List<NewsType> newsTypes;
	private List<News> news;

	public NewsBean() {
	}

	/**
	 * Costruisce un oggetto news a partire da una risposta in formato JSON
	 */
	public NewsBean(JSONObject jBean) {
		// Each list is null when its JSON key is absent, but an empty list when the key is present
		// with no usable entries.
		this.newsTypes = parseNewsTypes(jBean);
		this.news = parseNews(jBean);
	}

	public NewsBean(List<NewsType> newsTypes, List<News> news){
		this.newsTypes = newsTypes;
		this.news = news;
	}

	/**
	 * Estrae l'elenco delle news dall'oggetto json passato.
	 * @return L'elenco delle news o null se non ne sono state trovate
	 */
	private List<News> parseNews(JSONObject jResponse) {
		JSONArray aNews = jResponse.optJSONArray("news");
		List<News> news = null;
		if (aNews != null){
			news = new ArrayList<News>(aNews.length());
			// An entry that fails to parse is logged and skipped, so one bad item does not drop
			// the rest of the list.
			for (int i=0; i<aNews.length(); i++){
				try {
					JSONObject jNews = aNews.getJSONObject(i);
					// per il polo GAL viene esclusa una news specifica
					if (Profile.cdPolo().equalsIgnoreCase("GAL") && jNews.toString().contains("Conosci il grecanico?"))
						continue;
					news.add(new News(jNews));
				} catch (Exception e) {
					SLog.e("Error parsing news", e);
				}
			}
		}
		return news;
	}

	/**
	 * Estrae l'elenco delle tipologie di news dall'oggetto json passato.
	 * @return L'elenco delle tipologie o null se non ne sono state trovate
	 */
	private List<NewsType> parseNewsTypes(JSONObject jResponse) {
		JSONArray aNewsTypes = jResponse.optJSONArray("tipologie");
		List<NewsType> newsTypes = null;
		if (aNewsTypes != null){
			newsTypes = new ArrayList<NewsType>(aNewsTypes.length());
			for (int i=0; i<aNewsTypes.length(); i++){
				try {
					JSONObject jNewsType = aNewsTypes.getJSONObject(i);
					newsTypes.add(new NewsType(jNewsType));
				} catch (JSONException e) {
					SLog.e("Error parsing news types", e);
				}
			}
		}

		return newsTypes;
	}

	/**
	 * @return a list of available news topics
	 */
	public List<NewsType> getNewsTypes() {
		return newsTypes;
	}


	public List<News> getNews() {
		return news;
	}

	public void setNews(List<News> news) {
		this.news = news;
	}

}
