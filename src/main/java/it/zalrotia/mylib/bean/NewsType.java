package it.zalrotia.mylib.bean;

import it.zalrotia.andlib.util.Strings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tipologia (categoria) di news. Plain fields and a no-arg constructor, since NewsBean is stored
 * with Kryo.
 */
public class NewsType implements Comparable<NewsType> {

	private String cd;
	private String ds;
	private String icona;

	/**
	 * Kryo needs this constructor: it builds the object first and then fills the fields.
	 */
	public NewsType() {
	}

	/**
	 * An entry of the news reply's "tipologie" array: "cd" and "ds" are required, "icona" (the
	 * icon URL) optional.
	 */
	public NewsType(JSONObject jNewsType) throws JSONException {
		cd = jNewsType.getString("cd");
		ds = jNewsType.getString("ds");
		// The null fallback keeps a missing icona null, where plain optString would return an
		// empty string.
		icona = jNewsType.optString("icona", null);
	}

	/**
	 * Alphabetical by ds, ignoring case.
	 */
	@Override
	public int compareTo(NewsType another) {
		return Strings.compareTo(ds, another.ds, true);
	}

	public String getCd() {
		return cd;
	}

	public void setCd(String cd) {
		this.cd = cd;
	}

	public String getDs() {
		return ds;
	}

	public void setDs(String ds) {
		this.ds = ds;
	}

	/**
	 * @return the icon URL, or null
	 */
	public String getIcona() {
		return icona;
	}

}
