/*
 * Wraps the array of LoanPoint objects parsed from a service response, building each element
 * through LoanPointParser. Parsing runs only when the response carries a RESULT key, and size()
 * counts a missing array as zero points.
 */
package it.zalrotia.mylib.bean;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.bean.parsers.LoanPointParser;
import it.zalrotia.mylib.interfaces.WSConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoanPoints implements WSConstants {

	private LoanPoint[] loanPoints;

	public LoanPoints(JSONObject jResponse) throws Exception {
		if (jResponse == null) throw new IllegalArgumentException("jResponse is null");
		// Without RESULT the array stays null, so get() returns null.
		if (jResponse.has("RESULT")) 
			loanPoints = parseLoanPoints(jResponse);
	}

	public LoanPoint[] get() {
		return loanPoints;
	}
	
	public static LoanPoint[] parseLoanPoints(JSONObject jResponse) throws Exception {
		LoanPoint[] loanPoints = null;
		LoanPointParser parser = new LoanPointParser();
		try {
			JSONArray jPoints = jResponse.getJSONArray("PUNTOPRESTITO");
			// An empty PUNTOPRESTITO array yields null, not a zero-length array. A missing or
			// non-array key makes getJSONArray throw; the exception is logged and rethrown.
			if (jPoints.length() == 0) loanPoints = null;
			else {
				loanPoints = new LoanPoint[jPoints.length()];
				for (int i = 0; i < jPoints.length(); i++) {
					loanPoints[i] = parser.fromJSON(jPoints.getJSONObject(i));
				}
			}
		} catch (JSONException e) {
			SLog.e("Error parsing documents");
			throw e;
		}
		return loanPoints;
	}

	public int size() {
		return loanPoints != null ? loanPoints.length : 0;
	}
}
