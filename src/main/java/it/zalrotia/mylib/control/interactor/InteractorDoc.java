package it.zalrotia.mylib.control.interactor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.Inventory;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.bean.response.OKResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;

import org.json.JSONObject;

/**
 * Sends loan and reservation requests for a library copy, either to the server or by email. rent
 * and prenote use the server when Credentials.hold() is true, when email requests are off in
 * Profile, or when the location has no request address; otherwise they open an email chooser
 * addressed to the location. Server requests carry credentials, the action code and the copy's
 * library, series, number and appendix. They show the server's message in an alert and return true
 * only for an OKResponse. The loan-point variants send a library code and a document name instead.
 */
public class InteractorDoc {

    static public boolean rent(Document d, Localization l, Inventory v, Activity a) {

        // Example: hold false, email requests on and a location address set together choose email.
        // Any single one of the three conditions switches the request to the server.
        return (Credentials.hold() || !Profile.emailRichieste() || l.geteMailRichieste() == null) ? requestByWS(Actions.RICH_PRES, v, a) :
                requestByMail(Actions.RICH_PRES, d, l, v, a);

    }

    static public boolean rentInt(Document d, Localization l, Inventory v, Activity a) {

        // Internal loans always go to the server, whatever the email settings are.
        return requestByWS(Actions.RICH_PRES_INT, v, a);

    }

    static public boolean prenote(Document d, Localization l, Inventory v, Activity a) {

        return (Credentials.hold() || !Profile.emailRichieste() || l.geteMailRichieste() == null) ? requestByWS(Actions.RICH_PREN, v, a) :
                requestByMail(Actions.RICH_PREN, d, l, v, a);

    }

    static private boolean requestByMail(String action, Document d, Localization l, Inventory v, Activity a) {
        String[] TO = {l.geteMailRichieste()};
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
        // Any action other than RICH_PRES gets the reservation subject and text.
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                action.equals(Actions.RICH_PRES) ? a.getString(R.string.prestito_soggetto) : a.getString(R.string.prenotazione_soggetto));
        // Arguments are title, author, publisher, shelf mark, the copy's toString and note, in
        // that order, so the resource's placeholders must follow the same order.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                a.getString(action.equals(Actions.RICH_PRES) ? R.string.prestito_messaggio : R.string.prenotazione_messaggio
                , d.getTitle(), d.getAuthor(), d.getPublisher(), v.getCollocazione(), v.toString(), d.getNote()));
        emailIntent.setType("message/rfc822");

        a.startActivity(Intent.createChooser(emailIntent, null));

        // Returns true once the chooser has been started; this does not tell whether an email was
        // actually sent.
        return true;
    }

    static private boolean requestByWS(String action, Inventory v, Activity a) {
        boolean result = false;
        Uri.Builder params = new Uri.Builder();
        // Without credentials nothing is sent, no alert is shown and false is returned.
        if (Credentials.get(params)) {

            params.appendQueryParameter("ac", action);

            String bb = v.getBiblioteca();
            params.appendQueryParameter("bb", bb);

            String sr = v.getSerie();
            params.appendQueryParameter("sr", sr);

            String in = v.getNumero();
            params.appendQueryParameter("in", in);

            String ap = v.getAppendice();
            params.appendQueryParameter("ap", ap);

            JSONObject json = Interactor.getNewSSL(params);
            Response r = Response.get(json);

            // The server's message is shown whether the request succeeded or failed.
            Talk.alert(a, r.getMessage());
            result = (r instanceof OKResponse) ? true : false;
        }

        return result;
    }

    static public boolean rentLoanPoint(String docName, String cdbib, Activity a) {

        return requestByLP(Actions.RICH_PRES_PP, docName, cdbib, a);
    }

    static public boolean rentLoanPointPre(String docName, String cdbib, Activity a) {

        return requestByLP(Actions.RICH_PREN_PP, docName, cdbib, a);
    }

    /**
     * Same flow as requestByWS, except the request names the document by docName and the library
     * by cdbib instead of inventory fields.
     */
    static private boolean requestByLP(String action, String docName, String cdbib, Activity a) {
        boolean result = false;
        Uri.Builder params = new Uri.Builder();
        if (Credentials.get(params)) {

            params.appendQueryParameter("ac", action);
            params.appendQueryParameter("bb", cdbib);
            params.appendQueryParameter("do", docName);
            JSONObject json = Interactor.getNewSSL(params);
            Response r = Response.get(json);

            Talk.alert(a, r.getMessage());

            result = (r instanceof OKResponse) ? true : false;
        }


        return result;
    }
}
