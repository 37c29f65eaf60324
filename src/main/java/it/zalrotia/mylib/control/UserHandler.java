/*
 * Background task that fetches the logged-in user's display name from the SSL server with action
 * infoUser. It stores the name in the session preferences under user_name_displayed. onPreExecute
 * asks for cancellation when the network check fails. doInBackground returns null when
 * Credentials.get reports no credentials; otherwise it returns the DISPLAY_NAME value or an empty
 * string. onPostExecute and onCancelled have empty bodies, so the stored preference is the only
 * effect.
 */
package it.zalrotia.mylib.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.interactor.Interactor;
import it.zalrotia.mylib.util.Network;

import org.json.JSONObject;

public class UserHandler extends AsyncTask<Void, Void, String> {


    private Dialog              dialog;
    private Activity activity;

    public UserHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        if (!Network.checkStatusWithDialog(activity)) cancel(true);
    }

    @Override
    protected String doInBackground(Void... params) {
        SharedPreferences settings = Profile.getSession();
        Uri.Builder par = new Uri.Builder();

        par.appendQueryParameter("ac", "infoUser");

        if (Credentials.get(par)) {
            JSONObject json = Interactor.getNewSSL(par);
            String result = "";

            if (json != null) {
                if (!json.toString().equalsIgnoreCase("{}")) {
                    if (!json.toString().isEmpty()) {
                    }
                }
            }
            if (json != null) {
                // optString gives an empty string when the key is absent. So when no name comes
                // back, an empty string overwrites any name stored earlier.
                result = json.optString("DISPLAY_NAME");
            } else {
                result = "";
            }

            Response r = Response.get(json);

            // A KO response is only logged, and the name is still stored afterwards.
            if (r instanceof KOResponse) SLog.e("JSON Error " + r.getReturnCode());

            if (result != null) {
                settings.edit().putString("user_name_displayed", result).commit();
            }

            return result;
        } else {

            return null;
        }
    }


    @Override
    protected void onPostExecute(final String result) {


    }

    @Override
    protected void onCancelled() {

    }
}
