package it.zalrotia.mylib.bean.parsers;

import it.zalrotia.mylib.bean.Localization;

import org.json.JSONObject;

public abstract class SitLetParser {

	// general
	protected static final String
	BIB_ID 				= "BIB_ID",
	BIB 				= "BIB";
	
	/** parse il localization della biblioteca (id e codice) */
	protected static Localization parseLoc(JSONObject jObj) throws Exception {
		// Both fields default to empty strings when missing, so the library code may be empty.
		return new Localization(jObj.optString(BIB_ID), jObj.optString(BIB), null);
	}
}
