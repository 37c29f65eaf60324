package it.zalrotia.mylib.bean.parsers;

import it.zalrotia.mylib.bean.ImageVetrina;

import org.json.JSONObject;

/**
 * Turns one JSON entry into an ImageVetrina. Failure gives null instead of an exception.
 */
public interface ImageParser {

	/**
	 * @return the image, or null if jObj cannot be parsed
	 */
	ImageVetrina fromJSON(JSONObject jObj);

}
