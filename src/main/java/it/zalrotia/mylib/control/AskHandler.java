/*
 * Fetches one JSON answer from the server in an AsyncTask and passes it to a DataHandler.
 * onPreExecute checks the network on the UI thread. It then either cancels at once or locks
 * rotation and shows a cancelable progress dialog. doInBackground adds credentials and action
 * parameters, sends them with the profile's query, and turns a KO response or any exception into
 * null. onPostExecute or onCancelled then closes the dialog and unlocks rotation. The dialog field
 * is set only when the network check passes, so both end hooks use it to tell whether there is
 * anything to undo.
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
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.interactor.Interactor;
import it.zalrotia.mylib.util.Network;

import org.json.JSONObject;

public class AskHandler extends AsyncTask<Void, Void, JSONObject>{
	
	private DataHandler<JSONObject> handler;
	private Activity activity;
	private Dialog dialog;
	
	public AskHandler(DataHandler<JSONObject> handler, Activity activity){
		this.handler = handler;
		this.activity = activity;
	}
	
	// PREEXECUTE
	
	protected void onPreExecute(){
		// Without a network the handler is told of the cancellation here, and cancel(true) makes
		// AsyncTask call onCancelled instead of onPostExecute, so receive is not called.
		if(!Network.checkStatusWithDialog(activity)){
			handler.cancel(new Exception("No network"));
			cancel(true);
		}
		else{
			RotationUtils.lock(activity);
			// The dialog is indeterminate and cancelable, and backing out of it cancels the task.
			dialog  = ProgressDialog.show(activity, "", activity.getString(R.string.wait4news), true, true, new DialogInterface.OnCancelListener() {			
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);				
				}
			});			
		}
	}
	
	// BACKGROUND
	
	protected JSONObject doInBackground(Void... params) {
		String query = Profile.askQuery();
		// Without a query there is nothing to ask, and the handler gets a null result.
		if (Strings.isBlank(query)) return null;
		
		JSONObject json = null;
		
		try{
		
			Uri.Builder builder = new Uri.Builder();
			
			// A false result means no usable credentials, so no request is sent and the handler
			// gets null.
			if(!Credentials.get(builder)) 
				return null;
			
			builder.appendQueryParameter("ac", "chiedi");
			builder.appendQueryParameter("populate", Profile.getChiediPopulate());
			builder.appendQueryParameter("v", Profile.getChiediVersion());
		
			json = Interactor.getNewSSL(query, builder);
			Response res = Response.get(json);
			
			if(res instanceof KOResponse){
				SLog.e("JSON Error " + res.getReturnCode());
				json = null;
			}
		}
		catch(Exception e){
			SLog.e("Error fetching news bean", e);
			json = null;
		}
		
		return json;
	};
	
	// POSTEXECUTE
	
	@Override
	protected void onPostExecute(JSONObject json) {
		
		if(dialog != null){
			dialog.dismiss();	
			RotationUtils.unlock(activity);
		}
		
		handler.receive(json);
	}
	
	@Override
	protected void onCancelled() {		
		if(dialog != null){
			dialog.dismiss();		
			RotationUtils.unlock(activity);
		}
	}	
}
