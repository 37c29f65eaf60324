package it.zalrotia.mylib.bean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Un capitolo di un audiolibro. Serializable because the list travels as the "capitoli" intent
 * extra.
 */
public class Capitoli implements Serializable {

	/**
	 * This must stay fixed, or lists serialized with the old value can no longer be read.
	 */
	private static final long serialVersionUID = 4739021586613730921L;

	private String tit;
	private String url;

	/**
	 * Reads the entries of a "CAPITOLI" array: "URL" is required, "TIT" optional.
	 */
	public static ArrayList<Capitoli> capitoliList(JSONArray a) throws JSONException {
		// A missing TIT becomes an empty string. A missing URL throws JSONException, and the whole
		// list then fails.
		ArrayList<Capitoli> list = new ArrayList<Capitoli>(a.length());
		for (int i = 0; i < a.length(); i++) {
			JSONObject jCap = a.getJSONObject(i);
			Capitoli cap = new Capitoli();
			cap.tit = jCap.optString("TIT");
			cap.url = jCap.getString("URL");
			list.add(cap);
		}
		return list;
	}

	public String getTit() {
		return tit;
	}

	public String getUrl() {
		return url;
	}

}
