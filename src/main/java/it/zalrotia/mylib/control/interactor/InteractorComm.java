/*
 * Submits a user's rating and comment on an item to the server. add puts the credentials, source
 * id, rating, title and text on the request and passes them to a ServerTask under the commenta
 * action. The callback receives true only for an HTTP 200 result, and false for any other code or
 * on error. Without credentials it starts the login flow instead, and the callback is not run.
 */
package it.zalrotia.mylib.control.interactor;

import android.app.Activity;
import android.net.Uri;

import it.zalrotia.mylib.bean.Comment;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Credentials;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class InteractorComm {

    private final static String PARAM_SOURCE = "source";
    private static final String PARAM_RATING = "rating";
    private static final String PARAM_CD = "cd";
    private static final String ACTION_COMMENTA = "commenta";
    private static final String PARAM_DS = "ds";

    private Activity activity;

    public InteractorComm(Activity activity) {
        this.activity = activity;
    }


    public void add(String id, Comment comment, final Response response) {

        Uri.Builder params = new Uri.Builder();

        // Credentials.get adds the login parameters to params; when it returns false the login
        // flow is started in the else branch.
        if (Credentials.get(params)) {

            params.appendQueryParameter(PARAM_SOURCE, id);
            // The numeric rating is sent as its decimal string, for example 4 becomes "4".
            params.appendQueryParameter(PARAM_RATING, String.valueOf(comment.getRating()));
            params.appendQueryParameter(PARAM_CD, comment.getTitolo());
            params.appendQueryParameter(PARAM_DS, comment.getCommento());

            new ServerTask(ACTION_COMMENTA, params, null, true) {

                @Override
                protected void onResponse(int rc, JSONObject obj) {
                    if (rc != HttpURLConnection.HTTP_OK) {
                        response.run(false, null);
                    } else {
                        response.run(true, null);
                    }
                }

                @Override
                protected void onError() {
                    response.run(false, null);

                }
            };
        } else {
            Credentials.doLogin(activity);
        }
    }
}
