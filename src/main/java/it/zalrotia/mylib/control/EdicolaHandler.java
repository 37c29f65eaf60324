/*
 * Fetches a newsstand URL from the service in the background and opens it with an ACTION_VIEW
 * intent. onPreExecute either cancels both the handler and the task when offline, or locks
 * rotation and shows a cancelable progress dialog. doInBackground makes the credentialed request
 * and keeps the "url" field in urlEdicola. onPostExecute removes the dialog, hands the JSON to the
 * handler, then launches the URL or shows a KO toast. onCancelled only removes the dialog.
 */
package it.zalrotia.mylib.control;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import it.zalrotia.andlib.DataHandler;
import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.RotationUtils;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.interactor.Interactor;
import it.zalrotia.mylib.util.Network;

import org.json.JSONObject;

public class EdicolaHandler extends AsyncTask<Void, Void, JSONObject> {

	private DataHandler<JSONObject> handler;
	private Dialog                  dialog;
	private Activity                activity;

	/**
	 * Written on the worker thread in doInBackground and read in onPostExecute; it stays null on
	 * any failure, which leads to the KO toast.
	 */
	String urlEdicola;

	public EdicolaHandler(DataHandler<JSONObject> handler, Activity activity) {
		super();
		this.handler = handler;
		this.activity= activity;
	}

	@Override
	protected void onPreExecute() {
		if (!Network.checkStatusWithDialog(activity)) {
			handler.cancel(new Exception("No network"));
			this.cancel(true);
		} else {
			RotationUtils.lock(activity);
			dialog = ProgressDialog.show(activity, "", activity.getString(R.string.wait4edicola), true, true, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					EdicolaHandler.this.cancel(true);
				}
			});
		}
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		
		String path = Profile.ediCredQuery();
		
		if (Strings.isBlank(path)) {
			// Thrown outside the try block, so it is not turned into a null result.
			throw new IllegalArgumentException();
		}

		JSONObject jResponse = null;

		try {
			Uri.Builder pairs = new Uri.Builder();

			// Credentials.get fills the query parameters; false skips the request and yields null.
			if (!Credentials.get(pairs)) {
				return null;
			}

			// connect & parse
			jResponse =  Interactor.getNewSSL(path, pairs);
			
			Response response = Response.get(jResponse);

			if (response instanceof KOResponse) {
				SLog.e("JSON Error " + response.getReturnCode());
				return null;
			}
			urlEdicola = jResponse.getString("url");

		} catch (Exception e) {
			SLog.e("Error fetching news bean", e);
			return null;
		}

		return jResponse;
	}

	@Override
	protected void onPostExecute(JSONObject result) {

		if (dialog != null) {
			dialog.dismiss();
			RotationUtils.unlock(activity);
		}

		// Called even when result is null, and before the URL check.
		handler.receive(result);
		
		if(urlEdicola!=null && urlEdicola.length()>0){
			urlEdicola+="&u=solsearch"+Profile.profileKey().toLowerCase().replaceAll("_", "")+"://home";  
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(urlEdicola));
			activity.startActivity(i);
		}else{
        	Toast.makeText(activity.getApplication(), R.string.KO, Toast.LENGTH_LONG).show();
		}
	
		
	}
	@Override
	protected void onCancelled() {
		// dialog is null when the task was cancelled in onPreExecute for lack of network; the
		// handler is not notified here.
		if (dialog != null) {
			dialog.dismiss();
			RotationUtils.unlock(activity);
		}
	}
}
