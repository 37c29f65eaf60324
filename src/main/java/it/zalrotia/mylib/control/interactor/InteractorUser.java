/*
 * Checks a username and password in the background while a progress dialog with a cancel button is
 * shown. When Profile.isAUnicaLogin() holds, AUnicaLogin.checkUser is tried first, and only a
 * non-null reply without code 0 goes on to the server's "check" action. The dialog is closed on
 * completion or on cancellation.
 */
package it.zalrotia.mylib.control.interactor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.response.AULResponse;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.OKResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Profile;

public abstract class InteractorUser extends Interactor<Response> {

	ProgressDialog dialog;
	/**
	 * Set only by doInBackground when the AUnica login is on, then passed to
	 * AUnicaLogin.checkResponse in onPostExecute.
	 */
	AULResponse resp;

	String username;
	String password;

	Activity activity;

	public InteractorUser(String username, String password, Activity ctx) {
		this.username = username;
		this.password = password;
		this.activity = ctx;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(activity);
		dialog.setTitle(R.string.credentialsTitle);
		// The button closes the dialog and cancels the task, so onCancelled runs instead of
		// onPostExecute.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				InteractorUser.this.cancel(true);
			}
		});
		dialog.show();
	}

	@Override
	protected Response doInBackground(Void... args) {

		if (Profile.isAUnicaLogin()) {
			resp = AUnicaLogin.checkUser(username, password, activity);

			// Code 0 counts as success with no server request. Another code, or a null code, falls
			// through to the server check below.
			if ((resp != null) && (resp.getCodice() != null) && (resp.getCodice().intValue() == 0)) {
				return new OKResponse();
			} else if (resp == null) {
				return new KOResponse();
			}
		}

		Uri.Builder params = new Uri.Builder();
		params.appendQueryParameter(Params.ACTION, "check");
		params.appendQueryParameter(Params.USER, username);
		params.appendQueryParameter(Params.PWD, password);
		
		// The same credentials are checked by the server under the "check" action.
		return Response.get(getNewSSL(params));
	}

	@Override
	protected void onPostExecute(Response response) {
		if(Profile.isAUnicaLogin()) {
			// resp may be null here if checkUser returned null.
			AUnicaLogin.checkResponse(resp, activity);
		}

		dialog.dismiss();
	}

	@Override
	protected void onCancelled() {
		dialog.dismiss();
	}
}
