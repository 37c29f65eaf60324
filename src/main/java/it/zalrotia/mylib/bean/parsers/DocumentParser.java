package it.zalrotia.mylib.bean.parsers;

import it.zalrotia.mylib.bean.Document;

import org.json.JSONObject;

/**
 * Turns one JSON entry into a Document. Failure gives null instead of an exception.
 */
public interface DocumentParser {

	/**
	 * @return the document, or null if jObj cannot be parsed
	 */
	Document fromJSON(JSONObject jObj);

}
