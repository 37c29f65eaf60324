/*
 * Parses a reader's suggestions into a SuggGroup keyed by library code, using parseLoc from
 * SitLetParser to read each library's id and code. getSuggestions reads every INFO_UTE entry and
 * adds its SUGG items through getSuggestion, which drops items without a title. parseLocs
 * separately extracts the BIB codes the current Profile has, sorted.
 */
package it.zalrotia.mylib.bean.parsers;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.bean.Suggestion;
import it.zalrotia.mylib.bean.readersituation.SuggGroup;
import it.zalrotia.mylib.control.Comparators;
import it.zalrotia.mylib.control.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadSuggestionParser extends SitLetParser{
	
	// Tag relativi alla lista delle segnalazioni
	private static final String
	SUGG_TAG			= "SUGG",
	INFOUTE_TAG 		= "INFO_UTE",
	TITOLO				= "TIT",
	AUTORE				= "AU",
	EDITORE				= "EDIT",
	ANNO				= "ANNO",
	DATA				= "DT",
	PREZZO				= "PREZZO",
	NOTA				= "NT",
	NOTA_BIB			= "NTB",
	STATO_CD			= "STATO",
	STATO_DS			= "STATO_DS",
	ID					= "ID",
	CANCELLABILE		= "CANC";
	
	
	public static SuggGroup getSuggestions(JSONObject jObj) throws JSONException{
		SuggGroup suggGroup = new SuggGroup();
		// Fewer than two keys, or a null object, gives an empty group; past this point a missing
		// INFO_UTE array throws to the caller since it is outside the try.
		if (jObj==null || jObj.length()<2)
			return suggGroup;
		
		JSONArray jLocs = jObj.getJSONArray(INFOUTE_TAG);
		for (int i = 0; i < jLocs.length(); i++) {
			try {
				JSONObject jLoc = jLocs.getJSONObject(i);
				Localization loc = parseLoc(jLoc);
				// recupero il gruppo relativo alla biblioteca
				String locCD = loc.getCd(); 				
				// An existing group is reused, so two INFO_UTE entries with the same code add to
				// one list.
				SuggGroup.LocGroup locGroup = suggGroup.get(locCD);
				if (locGroup==null){
					locGroup = suggGroup.new LocGroup(locCD);
					suggGroup.set(locCD, locGroup);
				}
				
				// recupero l'array delle segnalazioni
				JSONArray jSugg = jLoc.getJSONArray(SUGG_TAG);
				for (int j = 0; j < jSugg.length(); j++) {
					Suggestion sugg = getSuggestion(jSugg.getJSONObject(j));
					if (sugg!=null)// se è andato tutto ok la aggiungo al gruppo della biblioteca
						locGroup.suggs.add(sugg);
				}
			} catch (Exception e) {
				SLog.e(e);
				return null;
			}
		}
			
		return suggGroup;	
	}
	

	
	private static Suggestion getSuggestion(JSONObject jObj){
		Suggestion sugg = new Suggestion();
		try {
			sugg.setTitolo(jObj.getString(TITOLO));
			sugg.setAutore(jObj.optString(AUTORE));
			sugg.setEditore(jObj.optString(EDITORE));
			sugg.setAnno(jObj.optString(ANNO));
			sugg.setData(jObj.optString(DATA));
			sugg.setPrezzo(jObj.optString(PREZZO));
			sugg.setNotaUtente(jObj.optString(NOTA));
			sugg.setNotaBibliotecario(jObj.optString(NOTA_BIB));
			sugg.setCdStato(jObj.optString(STATO_CD));
			sugg.setDsStato(jObj.optString(STATO_DS));
			sugg.setId(jObj.optString(ID));
			// optBoolean yields false when CANC is missing.
			sugg.setCancellabile(jObj.optBoolean(CANCELLABILE));
		} catch (Exception e) {
			SLog.e("Error parsing suggestion", e);
			sugg = null;
		}
		return sugg;
	}

	public static List<String> parseLocs(JSONObject jObj) {
		List<String> locs = new ArrayList<String>();
		try {
			JSONArray jArray = jObj.getJSONArray(BIB);
			int length = jArray.length();
			String locCD;
			for (int i = 0; i < length; i++) {
				// Each BIB element must be an object with a CD value; codes Profile.hasLoc rejects
				// are left out, and any failure returns null instead of a partial list.
				locCD = jArray.getJSONObject(i).getString("CD");
				if (Profile.hasLoc(locCD)){
					locs.add(locCD);
				}
			}
			Collections.sort(locs, new Comparators.Locs());
			
		} catch (Exception e) {
			SLog.e(e);
			return null;
		}
		return locs;
	}
}
