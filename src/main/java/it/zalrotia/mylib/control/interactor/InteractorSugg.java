/*
 * Static, synchronous calls that manage reader suggestions on the server: submit one, cancel one,
 * list them, and list the locations returned for "bibAbiSugg". Each call builds its query with
 * Credentials.get and an "ac" action, sends it with Interactor.getNewSSL, and classifies the reply
 * with Response.get. Server messages reach the user through Talk.alert.
 */
package it.zalrotia.mylib.control.interactor;

import android.net.Uri;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Suggestion;
import it.zalrotia.mylib.bean.parsers.ReadSuggestionParser;
import it.zalrotia.mylib.bean.readersituation.SuggGroup;
import it.zalrotia.mylib.bean.response.OKResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Talk;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InteractorSugg {

	/**
	 * The outcome goes through r rather than a return value. Without credentials it calls
	 * r.run(false, null); otherwise r is marked true only for an OKResponse and is handed to
	 * Talk.alert with the server message.
	 */
	public static void insert(String locCD, Suggestion sugg, final MSActivity activity, final Response r)
	{
		Uri.Builder parameters = new Uri.Builder();
		
		if (!Credentials.get(parameters)) {
			r.run(false, null);
			return;
		}

		parameters.appendQueryParameter("ac", "sugg");
		parameters.appendQueryParameter("bb", locCD);
		parameters.appendQueryParameter("tt", sugg.getTitolo());
		parameters.appendQueryParameter("au", sugg.getAutore());
		parameters.appendQueryParameter("ed", sugg.getEditore());
		parameters.appendQueryParameter("an", sugg.getAnno());
		parameters.appendQueryParameter("pr", sugg.getPrezzo());
		parameters.appendQueryParameter("nt", sugg.getNotaUtente());

		Response response = Response.get(Interactor.getNewSSL(parameters));

		if (response instanceof OKResponse) {
			r.setResult(true);
		}
		
		Talk.alert(activity, null, response.getMessage(),r);
	}
	
	/**
	 * A blank id returns false without a request. Otherwise the server message is alerted, and the
	 * method returns true for an OKResponse.
	 */
	public static boolean remove(final Suggestion sugg, MSActivity activity) {
		boolean result = false;

		Uri.Builder parameters = new Uri.Builder();
		
		if (!Credentials.get(parameters)) {
			return result;
		}

		parameters.appendQueryParameter("ac", "cancSugg");

		String idSugg = sugg.getId();
		
		if (Strings.isBlank(idSugg)) {
			return result;
		}
		
		parameters.appendQueryParameter("is", idSugg);

		Response r = Response.get(Interactor.getNewSSL(parameters));

		if (r instanceof OKResponse) {
			Talk.alert(activity, r.getMessage());
			result = true;
		} else {
			Talk.alert(activity, r.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Returns the parsed group for an OKResponse; otherwise it alerts the message and returns
	 * null. Missing credentials return null without an alert.
	 */
	public static SuggGroup getSuggestions(MSActivity activity) throws JSONException {
		
		SuggGroup result = null;

		Uri.Builder parameters = new Uri.Builder();
		
		if (!Credentials.get(parameters)) {
			return result;
		}
		
		parameters.appendQueryParameter("ac", "listSugg");
		
		final JSONObject json = Interactor.getNewSSL(parameters);
		final Response r = Response.get(json);

		if (r instanceof OKResponse) {
			result = ReadSuggestionParser.getSuggestions(json);
		} else {
			Talk.alert(activity, r.getMessage());
		}

		return result;
	}
	
	/**
	 * Returns the location list that parseLocs reads from a successful reply, or null after
	 * alerting the server message.
	 */
	public static List<String> getLocs(MSActivity activity) {
		List<String> result = null;

		Uri.Builder parameters = new Uri.Builder();
		
		if (!Credentials.get(parameters)) {
			return result;
		}
		
		parameters.appendQueryParameter("ac", "bibAbiSugg");
		
		final JSONObject json = Interactor.getNewSSL(parameters);
		Response r = Response.get(json);

		if (r instanceof OKResponse) {
			result = ReadSuggestionParser.parseLocs(json);
		} else {
			Talk.alert(activity, r.getMessage());
		}
		
		return result;
	}
}
