/*
 * Checks a user name and password against an external authentication service whose URL and
 * application code come from Profile. getResponse sends these values as query parameters on a URL
 * connection, reads the reply into an AULResponse and logs its code. checkUser simply returns what
 * getResponse returns. checkResponse treats only code 0 as success: it shows a success alert, or
 * on failure the service's message when there is one.
 */
package it.zalrotia.mylib.control.interactor;

import android.app.Activity;
import android.net.Uri;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Timer;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.response.AULResponse;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;

public class AUnicaLogin {

    public static final String PARAM_TICKET = "ti";
    private static final String CAPPLICATION = "c_application";
    private static final String USER_NAME = "user_name";
    private static final String PASSWORD = "password";

    /*
     * 	Proviamo a capire se l'utente e' davvero loggato
     */
    public static AULResponse checkUser(final String user, final String password, Activity a) {

        AULResponse aulResponse = getResponse(user, password);

        return aulResponse;
    }


    public static boolean checkResponse(AULResponse aulResponse, Activity a) {
        boolean res = true;
        // A null response, a null code or any non-zero code counts as failure. On failure an alert
        // appears only when the response carries a message.
        if (aulResponse == null || aulResponse.getCodice() == null || aulResponse.getCodice() != 0) {
            res = false;
            if (aulResponse != null && aulResponse.getMessaggio() != null)
                Talk.alert(a, aulResponse.getMessaggio());
        } else {
            Talk.alert(a, R.string.userCheckOK);
        }

        return res;
    }


    public static AULResponse getResponse(final String user, final String password) {
        Timer timer = new Timer(true);
        AULResponse aulResponse = null;

        try {
            Uri.Builder pairs = new Uri.Builder();
            pairs.appendQueryParameter(CAPPLICATION, Profile.getAUnicaCApplication());
            pairs.appendQueryParameter(USER_NAME, user);
            pairs.appendQueryParameter(PASSWORD, password);

            String aunicaURL = Profile.getAUnicaURL();
            // A Uri.Builder holding only query parameters renders as
            // "?c_application=...&user_name=...&password=...", which is appended straight after
            // the service URL.
            URL url = new URL(aunicaURL + pairs);


            URLConnection connection = url.openConnection();

            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());

            aulResponse = new AULResponse(in);

            in.close();

            // Codes 14, 7 and 0 each get their own log line, and any other code is logged along
            // with its message.
            if (aulResponse.getCodice() == 14) {
                SLog.d("No Login");
            } else if (aulResponse.getCodice() == 7) {
                SLog.d("Identification error");
            } else if (aulResponse.getCodice() == 0) {
                SLog.d("Identification correct");
            } else {
                SLog.d("response status not reconized " + aulResponse.getCodice() + " " + aulResponse.getMessaggio());
            }


        } catch (Exception e) {
            // Exceptions are logged, not rethrown. The result is then null unless the reply had
            // already been parsed before the failure.
            SLog.e(e);

        }
        return aulResponse;

    }
}
