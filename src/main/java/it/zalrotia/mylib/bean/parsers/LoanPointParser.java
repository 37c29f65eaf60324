/*
 * Maps one JSON loan point to a LoanPoint. DSDISPOMEDIA, INDIRIZZOBIB, CDBIB, NOMEPP and IDBIB are
 * required, and a missing one logs the error and returns null.
 */
package it.zalrotia.mylib.bean.parsers;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.bean.LoanPoint;
import it.zalrotia.mylib.interfaces.WSConstants;

import org.json.JSONObject;

public class LoanPointParser implements LPParser, WSConstants{

	@Override
	public LoanPoint fromJSON(JSONObject jObj) {
		LoanPoint point = new LoanPoint();
		try {
			point.setDispo(jObj.getString("DSDISPOMEDIA"));
			point.setIndirizzo(jObj.getString("INDIRIZZOBIB"));
			point.setCd(jObj.getString("CDBIB"));
			// Coordinates are optional; optDouble yields NaN when the key is absent.
			point.setLat(jObj.optDouble("LATITUDINE"));
			point.setNome(jObj.getString("NOMEPP"));
			point.setId(jObj.getInt("IDBIB"));
			point.setLon(jObj.optDouble("LONGITUDINE"));
		} catch (Exception e) {
			SLog.e("Error parsing loan point", e);
			point = null;
		}
		return point;
	}

}
