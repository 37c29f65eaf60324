/*
 * Loads loan-point data for one document in the background and delivers it as a LoanPointsBean to
 * a DataHandler. setParametri must be called before execute, since doInBackground builds the
 * request path from docNome. onPreExecute either cancels the handler and the task when offline, or
 * locks rotation and shows a cancelable progress dialog. onPostExecute removes the dialog and
 * passes the bean, or null on any failure, to the handler.
 */
package it.zalrotia.mylib.control;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;

import it.zalrotia.andlib.DataHandler;
import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.RotationUtils;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.LoanPointsBean;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.interactor.Interactor;
import it.zalrotia.mylib.util.Network;

import org.json.JSONObject;

public class LoanPointsHandler extends AsyncTask<Void, Void, LoanPointsBean> {

	private DataHandler<LoanPointsBean> handler;
	private Dialog                  	dialog;
	private Activity                	activity;

	/**
	 * Set by setParametri and read only by doInBackground to build the request path.
	 */
	private String docNome;

	public LoanPointsHandler(DataHandler<LoanPointsBean> handler, Activity activity) {
		super();
		this.handler = handler;
		this.activity= activity;
	}


	/** Imposta i parametri per la query */
	public void setParametri(String docNome) {
		this.docNome = docNome;
	}

	@Override
	protected void onPreExecute() {
		if (!Network.checkStatusWithDialog(activity)) {
			handler.cancel(new Exception("No network"));
			this.cancel(true);
		} else {
			RotationUtils.lock(activity);
			dialog = ProgressDialog.show(activity, "", activity.getString(R.string.wait4news), true, true, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					LoanPointsHandler.this.cancel(true);
				}
			});
		}
	}

	@Override
	protected LoanPointsBean doInBackground(Void... params) {
		
		String path = Retriever.loanPoints(docNome);
		
		if (Strings.isBlank(path)) {
			// A blank path raises outside the try block, so it surfaces as an exception rather
			// than a null result.
			throw new IllegalArgumentException();
		}

		LoanPointsBean ret = null;

		try {
			Uri.Builder pairs = new Uri.Builder();

			if (!Credentials.get(pairs)) {
				return null;
			}
			
			// connect & parse
			JSONObject jResponse =  Interactor.getNewSSL(path, pairs);

			Response response = Response.get(jResponse);

			// A KO reply from the service yields null instead of a bean.
			if (response instanceof KOResponse) {
				SLog.e("JSON Error " + response.getReturnCode());
				return null;
			}

			ret = new LoanPointsBean(jResponse);

		} catch (Exception e) {
			SLog.e("Error fetching news bean", e);
			return null;
		}

		return ret;
	}

	@Override
	protected void onPostExecute(LoanPointsBean result) {

		if (dialog != null) {
			dialog.dismiss();
			RotationUtils.unlock(activity);
		}

		// Receives null for missing credentials, KO replies and parse errors alike.
		handler.receive(result);
	}

	@Override
	protected void onCancelled() {
		// Runs instead of onPostExecute after cancellation, so the handler gets no result; dialog
		// is null if the task was cancelled for lack of network.
		if (dialog != null) {
			dialog.dismiss();
			RotationUtils.unlock(activity);
		}
	}
}
