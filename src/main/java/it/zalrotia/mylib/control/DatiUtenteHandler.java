/*
 * Fetches the user's data as JSON from the server in an AsyncTask and hands it to a DataHandler.
 * On the UI thread, onPreExecute either reports a missing network and cancels, or locks rotation
 * and shows a cancelable progress dialog. onPostExecute and onCancelled dismiss the dialog and
 * unlock rotation only when it was shown. The background step adds credentials and the datiUtente
 * action. It yields null when credentials are missing, the server answers with a KO response, or
 * anything throws.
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
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.interactor.Interactor;
import it.zalrotia.mylib.util.Network;

import org.json.JSONObject;

public class DatiUtenteHandler extends AsyncTask<Void, Void, JSONObject> {

    private DataHandler<JSONObject> handler;
    private Activity activity;
    private Dialog dialog;

    public DatiUtenteHandler(DataHandler<JSONObject> handler, Activity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    // PREEXECUTE
    protected void onPreExecute() {
        // Cancelling here means AsyncTask calls onCancelled rather than onPostExecute, so
        // handler.cancel is the only notice the handler gets.
        if (!Network.checkStatusWithDialog(activity)) {
            handler.cancel(new Exception("No network"));
            cancel(true);
        } else {
            RotationUtils.lock(activity);
            dialog = ProgressDialog.show(activity, "", activity.getString(R.string.wait4news), true, true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the task, and onCancelled then dismisses the
                    // dialog and unlocks rotation.
                    cancel(true);
                }
            });
        }
    }

    // BACKGROUND
    protected JSONObject doInBackground(Void... params) {
        JSONObject json = null;
        try {
            Uri.Builder builder = new Uri.Builder();

            // Without credentials no request is made, so json stays null and the handler receives
            // null.
            if (Credentials.get(builder)) {
                builder.appendQueryParameter("ac", "datiUtente");
                json = Interactor.getNewSSL(builder);

                Response res = Response.get(json);
                if (res instanceof KOResponse) {
                    SLog.e("JSON Error " + res.getReturnCode());
                    json = null;
                }
            }
        } catch (Exception e) {
            SLog.e("Error fetching news bean", e);
            json = null;
        }
        return json;
    }

    // POSTEXECUTE
    protected void onPostExecute(JSONObject json) {
        if (dialog != null) {
            dialog.dismiss();
            RotationUtils.unlock(activity);
        }
        // The handler is called even with null, so it must cope with a failed fetch as well as a
        // result.
        handler.receive(json);
    }

    @Override
    protected void onCancelled() {
        if (dialog != null) {
            dialog.dismiss();
            RotationUtils.unlock(activity);
        }
    }

}
