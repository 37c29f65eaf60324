/*
 * Turns one catalogue search result in JSON into a Document, or null when parsing fails. Only
 * source and title are required; the other text fields fall back to the empty string that
 * optString gives for absent keys.
 */
package it.zalrotia.mylib.bean.parsers;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.interfaces.WSConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentParserOpac implements DocumentParser, WSConstants{
	@Override
	public Document fromJSON(JSONObject jObj) {
		Document doc = new Document();
		try {
			doc.setName(jObj.getString("source"));
			doc.setTitle(jObj.getString("title"));
			doc.setAuthor(jObj.optString("descrizione"));
			doc.setPublisher(jObj.optString("publisher"));
			doc.setDate(jObj.optString("date"));
			doc.setCoverURL(jObj.optString("cover"));
			// optJSONArray gives null when locs is absent or not an array, so this check keeps the
			// loop from failing on results without locations.
			JSONArray locsArr = jObj.optJSONArray("locs");
				if(locsArr != null) {
				for(int j=0; j<locsArr.length(); j++) {
					doc.addLoc(locsArr.getString(j));
						}
				}

			doc.setCdTipo(jObj.optString("tdoc"));
			doc.setDsTipo(jObj.optString("tdocds"));

		} catch (Exception e) {
			SLog.e(e);	
			doc = null;
		}
		return doc;
	}
}
