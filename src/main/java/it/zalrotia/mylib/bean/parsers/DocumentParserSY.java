/*
 * Builds a Document from one JSON search result, adding classes, locsEB entries and, while the
 * BIBLIOMULTIPLE module is on, the liste entries. source and title are required; any exception is
 * logged and yields null rather than a partly filled document.
 */
package it.zalrotia.mylib.bean.parsers;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.bean.BiblioMultiListe;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.interfaces.WSConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentParserSY implements DocumentParser, WSConstants {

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
			doc.setClasses(jObj.optString("classes"));

			JSONArray locsArr = jObj.optJSONArray("locs");
				// The null test sits in the loop condition, so an absent locs key just skips the
				// loop; the loop over locsEB below works the same way.
				for(int j=0; locsArr != null && j<locsArr.length(); j++) {
					doc.addLoc(locsArr.getString(j));
				}

			locsArr = jObj.optJSONArray("locsEB");
				for(int j=0; locsArr != null && j<locsArr.length(); j++) {
					doc.addLocEB(locsArr.getString(j));
				}

				// Lists are read only while the module is active. Each entry must be a JSON object
				// or the whole document is dropped, and a missing id becomes 0.
				if (Profile.isModActive(Profile.Module.BIBLIOMULTIPLE)) {
					JSONArray arrayListe = jObj.optJSONArray("liste");
					if (arrayListe != null) {
						for (int i = 0; i < arrayListe.length(); i++) {
							JSONObject jObj3 = arrayListe.getJSONObject(i);
							BiblioMultiListe liste = new BiblioMultiListe();
							liste.setTit(jObj3.optString("tit"));
							liste.setId(jObj3.optInt("id"));
							liste.setColor(jObj3.optString("color"));
							doc.addBiblioMultiListe(liste);
						}
					}
				}

				doc.setCdTipo(jObj.optString("tdoc"));
				doc.setDsTipo(jObj.optString("tdocds"));

		} catch (Exception e) {
			SLog.e("Error parsing document", e);
			doc = null;
		}
		return doc;
	}

}
