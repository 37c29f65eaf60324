/*
 * Runs a search request built by SearchParams and turns the JSON reply into a SearchResult,
 * returning null on any failure.
 */
package it.zalrotia.mylib.control;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.andlib.util.Timer;
import it.zalrotia.mylib.bean.SearchParams;
import it.zalrotia.mylib.bean.SearchResult;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.interfaces.WSConstants;

import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Search calls webservice for research
 */
public class Searcher implements WSConstants {
	/**
	 * Invoke webservice with search params and returns originally designed
	 * SearchResult
	 * 
	 * @param params
	 * @return the search result, or null on error
	 */
	public static SearchResult search(SearchParams params) {
		// Null is returned for a blank query, an empty body, a KOResponse (its message is logged),
		// a reply without RESULT, or any I/O or JSON error; the fetch time is logged.
		SearchResult res = null;
		String query = params.getQuery();
		if (Strings.isBlank(query))
			SLog.d("search, query is null");
		else {
			URL url = params.getURL();
			try {
				SLog.d("Fetching: " + url.toString());
				Timer t = new Timer(true);
				String sJSON = Strings.fetchFromStream(url, Strings.UTF8);
				if (Strings.isBlank(sJSON))
					throw new IOException();
				SLog.d("Fetching time: " + t.getTimeISO());
				JSONObject json = new JSONObject(sJSON);

				Response resp = Response.get(json);
				if (resp instanceof KOResponse)
					throw new Exception(resp.getMessage());
				else {
					if (!json.has("RESULT"))
						throw new Exception("Empty result");
					res = new SearchResult(json);
				}
			} catch (Exception e) {
				SLog.e(e);
			}
		}
		return res;
	}
}
