package it.zalrotia.mylib.bean.parsers;

import it.zalrotia.mylib.bean.LoanPoint;

import org.json.JSONObject;

/**
 * Turns one JSON entry into a LoanPoint. Failure gives null instead of an exception.
 */
public interface LPParser {

	/**
	 * @return the loan point, or null if jObj cannot be parsed
	 */
	LoanPoint fromJSON(JSONObject jObj);

}
