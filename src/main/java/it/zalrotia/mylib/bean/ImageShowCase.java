/*
 * Parses a showcase block from JSON: a description, a subtitle taken from the html key, and the
 * array of cards under schede. ImageParserSY turns each card into an ImageVetrina. The raw object
 * is also passed to JSONSource.
 */
package it.zalrotia.mylib.bean;

import it.zalrotia.mylib.bean.parsers.ImageParser;
import it.zalrotia.mylib.bean.parsers.ImageParserSY;
import it.zalrotia.mylib.interfaces.JSONSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Oggetto contenitore di immagini delle vetrine.
 */
public class ImageShowCase extends JSONSource {

	private String ds;
	private String sottotitolo;
	private ImageVetrina[] items;

	public ImageShowCase(JSONObject j) throws JSONException {
		super(j);
		ds = j.optString("DS_RESULT");
		sottotitolo = j.optString("html");
		// getJSONArray throws when schede is missing. DS_RESULT and html instead default to an
		// empty string through optString.
		JSONArray jArray = j.getJSONArray("schede");
		ImageParser parser = new ImageParserSY();
		items = new ImageVetrina[jArray.length()];
		for (int i = 0; i < jArray.length(); i++) {
			items[i] = parser.fromJSON(jArray.getJSONObject(i));
		}
	}
	
	/**
	 * e' vuoto se non ha nemmeno un'immagine
	 */
	public boolean isEmpty() {
		// Also true when items was set to null through setItems.
		return items == null || items.length == 0;
	}
	
	public String getDs() {
		return ds;
	}
	public void setDs(String ds) {
		this.ds = ds;
	}
	public String getSottotitolo() {
		return sottotitolo;
	}
	public void setSottotitolo(String sottotitolo) {
		this.sottotitolo = sottotitolo;
	}
	public ImageVetrina[] getItems() {
		return items;
	}
	public void setItems(ImageVetrina[] items) {
		this.items = items;
	}
}
