package it.zalrotia.mylib.interfaces;

import org.json.JSONObject;

/**
 * A bean built from a JSON object, which it keeps.
 */
public abstract class JSONSource {

	/**
	 * The object is kept as given, and subclasses read their fields from it.
	 */
	protected final JSONObject json;

	public JSONSource(JSONObject json) {
		this.json = json;
	}

}
