/*
 * Static, synchronous calls for a reader's movements: fetch the movement list, cancel one
 * movement, send a "richPror" request and send a "PB_DA_PREB" request. Each call first fills a
 * Uri.Builder through Credentials.get, then adds its action as "ac" and sends the query with
 * Interactor.getNewSSL. Most calls classify the reply with Response.get and show its message
 * through Talk.alert. The remove and richeb calls refresh the list on success by casting the
 * activity to AMovements.
 */
package it.zalrotia.mylib.control.interactor;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.AMovements;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Movement;
import it.zalrotia.mylib.bean.MovementType;
import it.zalrotia.mylib.bean.parsers.MovementParser;
import it.zalrotia.mylib.bean.readersituation.TLMGroup;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.OKResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Talk;

import org.json.JSONException;
import org.json.JSONObject;

public class InteractorMov {
	
/**
 * Returns the parsed group only for an OKResponse; it returns null when credentials are missing or
 * the reply is KO. A KO reply stores LOGINKO in "MyPrefsFile": 1 when ERROR.CD is
 * "error.authentication.ko", otherwise 0.
 */
public static TLMGroup getMovements(MSActivity activity) throws JSONException {

		TLMGroup mov = null;

		Uri.Builder params = new Uri.Builder();
		
		if (!Credentials.get(params)) {
			return null;
		}

		params.appendQueryParameter("ac", "situ");
		
		JSONObject json = Interactor.getNewSSL(params);
		Response r = Response.get(json);
		
		if (r instanceof OKResponse) {
			mov = MovementParser.getMovements(json, activity);
		}
		else if (r instanceof KOResponse) {

			// getJSONObject throws JSONException if ERROR is absent, and the method passes that
			// exception to its caller.
			JSONObject jObject = json.getJSONObject("ERROR");

			if (jObject != null) {
			    String motivo = jObject.getString("CD");
				SharedPreferences settings = activity.getSharedPreferences("MyPrefsFile", 0);

				SharedPreferences.Editor editor = settings.edit();
			if (motivo!=null&&motivo.contentEquals("error.authentication.ko"))
			{Log.e("ERROR", "autentication ko");
				editor.putInt("LOGINKO", 1);editor.commit();}
			else
				{editor.putInt("LOGINKO", 0);editor.commit();}}
		}
		
		return mov;
	}

	public static boolean remove(final Movement mov, final String locCD, MSActivity activity) {
		boolean result = false;

		Uri.Builder parameters = new Uri.Builder();
		
		if (!Credentials.get(parameters)) {
			return result;
		}
		
		// RPE and RPI movement types are cancelled with "cancPres"; every other type uses
		// "cancPren".
		if (mov.getCdTipoMovimento().equals(MovementType.TYPE.RPE.cd)
				|| mov.getCdTipoMovimento().equals(MovementType.TYPE.RPI.cd)) {
			parameters.appendQueryParameter("ac", "cancPres");
		} else {
			parameters.appendQueryParameter("ac", "cancPren");
		}

		String idMov = mov.getIdMovimento();
		
		// A blank movement id returns false before any request and without any alert.
		if (Strings.isBlank(idMov)) {
			return result;
		}
		
		parameters.appendQueryParameter("im", idMov);
		parameters.appendQueryParameter("bb", locCD);

		// Both outcomes alert the server message. On success, the cast to AMovements means the
		// caller must be that activity.
		Response r = Response.get(Interactor.getNewSSL(parameters));

		if (r instanceof OKResponse) {
			Talk.alert(activity, r.getMessage());
			((AMovements) activity).refreshMovs();
			result = true;
		} else {
			Talk.alert(activity, r.getMessage());
		}

		return result;
	}

	/**
	 * Returns the reply's DT_FINE on success. It returns null on any failure, and also when
	 * DT_FINE is missing, in which case the exception is logged.
	 */
	public static String prorogate(final Movement mov, final String locID,
			final String locCD, MSActivity activity) {
		String result = null;

		Uri.Builder parameters = new Uri.Builder();
		
		if (!Credentials.get(parameters)) {
			return result;
		}

		parameters.appendQueryParameter("ac", "richPror");

		String idMov = mov.getIdMovimento();
		
		if (Strings.isBlank(idMov)) {
			return result;
		}
		
		// "ib" defaults to "1" when locID is null or blank.
		if (locID != null && !Strings.isBlank(locID)) {
			parameters.appendQueryParameter("ib", locID);
		} else {
			parameters.appendQueryParameter("ib", "1");
		}

		parameters.appendQueryParameter("bb", locCD);
		parameters.appendQueryParameter("im", idMov);
		
		final JSONObject json = Interactor.getNewSSL(parameters);
		Response r = Response.get(json);

		if (r instanceof OKResponse) {
			Talk.alert(activity, r.getMessage());
			try {
				result = json.getString("DT_FINE");
			} catch (JSONException e) {
				SLog.e(e);
			}
		} else {
			Talk.alert(activity, r.getMessage());
		}

		return result;
	}

	/**
	 * Reads ESITO and MSG directly instead of using Response. It returns true only when ESITO is
	 * "OK", and any other non-KO value returns false with no alert.
	 */
	public static boolean richeb(final Movement mov,
			MSActivity activity) {
		boolean result = false;

		Uri.Builder parameters = new Uri.Builder();
		
		if (!Credentials.get(parameters)) {
			return result;
		}

		parameters.appendQueryParameter("ac", "PB_DA_PREB");

		String idMov = mov.getIdMovimento();
		
		if (Strings.isBlank(idMov)) {
			return result;
		}
		
		parameters.appendQueryParameter("im", idMov);

		final JSONObject json = Interactor.getNewSSL(parameters);

		// A null reply means the connection failed, so connectionError is shown.
		if (json == null) {
			final String replyMsg = activity.getString(R.string.connectionError);
			Talk.alert(activity, replyMsg);
			return result;
		}

		final String esito = json.optString("ESITO");
		final String msg = json.optString("MSG", null);

		if (esito == null || esito.equals("KO")) {
			if (msg != null) {
				final String replyMsg = msg;
				Talk.alert(activity, replyMsg);
			} else {
				final String replyMsg = activity.getString(R.string.genericError);
				Talk.alert(activity, replyMsg);
			}
			return result;
		}

		// The success alert shows MSG as received, and the list is refreshed through AMovements.
		if (esito.equals("OK")) {
			final String replyMsg = msg;
			Talk.alert(activity, replyMsg);
			((AMovements) activity).refreshMovs();
			result = true;
		}
		
		return result;
	}
}
