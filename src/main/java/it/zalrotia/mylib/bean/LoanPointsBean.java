/*
 * Builds a list of LoanPoint objects from the PUNTOPRESTITO array of a JSON response, or wraps a
 * list supplied by the caller.
 */
package it.zalrotia.mylib.bean;

import it.zalrotia.andlib.SLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoanPointsBean {

	private List<LoanPoint> loanPoint; //(lista di oggetti LoanPoint)

	public LoanPointsBean() {
	}

	public LoanPointsBean(List<LoanPoint> loanPoint) {
		this.loanPoint 	= loanPoint;
	}

	public LoanPointsBean(JSONObject jBean) {
			this.loanPoint 	= parseLoanPoints(jBean);
	}

	private List<LoanPoint> parseLoanPoints(JSONObject jResponse) {
		JSONArray  array = jResponse.optJSONArray("PUNTOPRESTITO");
		List<LoanPoint> loanPoint = null;
		// A missing array leaves the list null rather than empty.
		if(array == null) {
			loanPoint = null;
		}else {
			loanPoint = new ArrayList<>(array.length());
			for(int i = 0; i < array.length(); i++) {
				JSONObject jLoanPoint = null;
				// A failing element is logged and skipped, so the list can be shorter than the
				// array.
				try {
					jLoanPoint = array.getJSONObject(i);
					loanPoint.add(new LoanPoint(jLoanPoint));
				} catch (Exception e) {
					SLog.e("Error parsing loan points", e);
				}
			}
		}

		return loanPoint;
	}


	public List<LoanPoint> getLoanPoints() {
		return this.loanPoint;
	}

}
