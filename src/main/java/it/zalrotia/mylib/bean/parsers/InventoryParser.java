/*
 * Turns the JSON copy data of one location into Inventory objects. getInventoriesContainer wraps
 * getInventories, which walks the INV array and calls getInventory per entry, and adds the SEGN
 * and SINT strings. The location code passed in is stored on every Inventory through
 * setBiblioteca.
 */
package it.zalrotia.mylib.bean.parsers;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.bean.InventoriesContainer;
import it.zalrotia.mylib.bean.Inventory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryParser {
	
	private static final String 
		SEGN = "SEGN",
		SINT = "SINT",
		INV_TAG = "INV",
		SERIE = "SERIE",
		NUMERO = "NR",
		DISP_CD = "DISP",
		NOTE = "NOTE",
		APPENDICE = "APP",
		DISP_DS = "DISP_DS",
		DT_FINE = "DT_FINE",
		PREN_NUM_DS = "PREN_NUM_DS",
		PREN_NUM = "PREN_NUM",
		RICH_NUM = "RICH_NUM",
		AZIONE = "AZIONE",
		AZIONE_DS = "AZIONE_DS",
		AZIONE_URL = "AZIONE_URL",
		COLL = "COLL";
	
	/**
	 * Public action codes; within this class the AZIONE value is only copied as read, never
	 * compared with these.
	 */
	public static final String 
	AZIONE_RPE = "PREST",
	AZIONE_RPI = "PREST:NO-CIRC",
	AZIONE_PRENO = "PRENO";
	
	
	public static InventoriesContainer getInventoriesContainer(JSONObject jObj,String locCD) throws JSONException{
		InventoriesContainer invc = new InventoriesContainer();
		// getInventories returns null when INV is missing, so the container can hold a null array
		// rather than an empty one.
		invc.setInventories(getInventories(jObj, locCD));
		invc.setSegn(jObj.optString(SEGN));
		invc.setSint(jObj.optString(SINT));
		
		return invc;
	}
	
	public static Inventory[] getInventories(JSONObject jObj, String locCD) throws JSONException{
		JSONArray jArray = jObj.optJSONArray(INV_TAG);
		Inventory[] invs = null;
		
		if(jArray==null) {
			SLog.e("Wrong JSON");
		} else{
			// The array is sized to INV up front; an entry that is not a JSON object is logged and
			// its slot left null, e.g. three entries with a bad second one give inv, null, inv.
			invs = new Inventory[jArray.length()];
			for(int i=0; i<jArray.length(); i++) {
				try {
					invs[i] = getInventory(jArray.getJSONObject(i), locCD);
				} catch (JSONException e) {
					SLog.e("Error parsing inventory", e);
				}
			}
		}
		return invs;
	}
	
	/**
	 * ritorna l'oggetto inventory creato a partire dal json
	 * @param jObj i dati in json
	 * @throws JSONException 
	 */
	public static Inventory getInventory(JSONObject jObj, String locCD) throws JSONException {
		// Every field is optional and becomes an empty string when absent, so none of these reads
		// throws.
		Inventory inv = new Inventory();
		inv.setBiblioteca(locCD);
		inv.setSerie(jObj.optString(SERIE));
		inv.setNumero(jObj.optString(NUMERO));
		inv.setDispCD(jObj.optString(DISP_CD));
		inv.setNote(jObj.optString(NOTE));
		inv.setAppendice(jObj.optString(APPENDICE));
		inv.setDispDS(jObj.optString(DISP_DS));
		inv.setDataFine(jObj.optString(DT_FINE));
		inv.setPrenoNumDs(jObj.optString(PREN_NUM_DS));
		inv.setPrenoNum(jObj.optString(PREN_NUM));
		inv.setRichNum(jObj.optString(RICH_NUM));
		inv.setAzione(jObj.optString(AZIONE));
		inv.setAzioneDs(jObj.optString(AZIONE_DS));
		inv.setAzioneUrl(jObj.optString(AZIONE_URL));
		inv.setCollocazione(jObj.optString(COLL));
		return inv;
	}
	
}
