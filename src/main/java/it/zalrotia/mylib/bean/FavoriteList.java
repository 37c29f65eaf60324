package it.zalrotia.mylib.bean;

import it.zalrotia.andlib.SLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * La bibliografia (lista dei preferiti) dell'utente, come la restituisce il server.
 */
public class FavoriteList {

	private Document[] docs;

	private FavoriteList(Document[] docs) {
		this.docs = docs;
	}

	/**
	 * Reads the reply's "RESULT" array with the same parser as a search; documents that fail to
	 * parse are left out.
	 * 
	 * @return the list, empty for an empty RESULT, or null when json has no RESULT or cannot be
	 *         parsed
	 */
	public static FavoriteList get(JSONObject json) {
		// A reply without RESULT gives null, which is distinct from an empty list for an empty
		// RESULT.
		if (json == null || !json.has("RESULT")) return null;
		try {
			List<Document> docs = new ArrayList<Document>();
			// A null array and null entries from parseDocuments both count as nothing.
			Document[] parsed = SearchResult.parseDocuments(json);
			if (parsed != null) {
				for (Document doc : parsed) {
					if (doc != null) docs.add(doc);
				}
			}
			return new FavoriteList(docs.toArray(new Document[docs.size()]));
		} catch (Exception e) {
			SLog.e("Error parsing favorites", e);
			return null;
		}
	}

	public Document[] getDocs() {
		return docs;
	}

}
