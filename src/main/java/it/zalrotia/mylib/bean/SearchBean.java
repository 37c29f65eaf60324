package it.zalrotia.mylib.bean;

/**
 * Un risultato di ricerca insieme ai parametri che lo hanno prodotto.
 */
public class SearchBean {

	public SearchResult documents;
	public SearchParams params;

	/**
	 * Both references are stored as given, with no null check.
	 */
	public SearchBean(SearchResult documents, SearchParams params) {
		this.documents = documents;
		this.params = params;
	}

}
