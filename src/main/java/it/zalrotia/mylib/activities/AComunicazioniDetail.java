/*
 * Shows one message passed as the serializable extra "comunicazioni" and marks it as read on the
 * server. The header is filled by reusing AComunicazioni.LICache on the content view, and the body
 * is rendered from HTML. MarkReadTask sends the read mark in the background while a progress
 * dialog is shown. Going back, by button or system key, starts the list again, because the list
 * closed itself when it opened this screen.
 */
package it.zalrotia.mylib.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Comunicazioni;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.Interactor;
import it.zalrotia.mylib.services.ImageGetter;

import org.json.JSONObject;

public class AComunicazioniDetail extends MSActivity {

	Comunicazioni comunicazioni;

	private MarkReadTask caller;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comunicazioni_detail);

		comunicazioni = (Comunicazioni) getIntent().getSerializableExtra("comunicazioni");

		// With no message to show, the screen shows a toast and closes at once, and no read mark
		// is sent.
		if (comunicazioni == null) {
			Talk.lToast(this, R.string.newsError);
			finish();
		} else {
			final AComunicazioni.LICache cache = new AComunicazioni.LICache(getContentView());
			cache.populate(comunicazioni);

			final TextView testo = (TextView) findView(R.id.testo);
			// ImageGetter supplies the images for img tags in the HTML body.
			testo.setText(Html.fromHtml(comunicazioni.getDsEstesa(), new ImageGetter(), null));

			// Kept in a field so onDestroy can close the task's dialog.
			caller = new MarkReadTask();
			caller.execute();
		}
	}

    public void doBack(final View v) {
		// Android does not return a result for a negative request code, so this acts as a plain
		// start of the list screen, which then reloads.
		final Intent i = new Intent(AComunicazioniDetail.this, AComunicazioni.class);
		setResult(RESULT_CANCELED, i);
		startActivityForResult(i, -1);
		finish();
    }

    @Override
    public void onBackPressed() {
    	final Intent i = new Intent(AComunicazioniDetail.this, AComunicazioni.class);
    	setResult(RESULT_CANCELED, i);
    	startActivityForResult(i, -1);
		finish();
    }

	@Override
	protected void onDestroy() {
		// Closes the dialog if the screen is destroyed while the task is still running.
		if (caller != null && caller.pdLoading.isShowing()) {
			caller.pdLoading.dismiss();
		}
		super.onDestroy();
	}

	private class MarkReadTask extends AsyncTask<Void, Void, Void> { //setPdaMsgR
		ProgressDialog pdLoading = new ProgressDialog(AComunicazioniDetail.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//this method will be running on UI thread
			pdLoading.setMessage("\tLoading...");
			pdLoading.show();
		}

		@Override
		protected Void doInBackground(final Void... params) {
			try {
				final Uri.Builder pairs = new Uri.Builder();
				// The read mark is sent only when credentials are stored, with the pairs
				// ac=setPDAMsgR and idMess=<message id>.
				final boolean hasCredentials = Credentials.get(pairs);
				if (hasCredentials) {
					pairs.appendQueryParameter("ac", "setPDAMsgR");
					pairs.appendQueryParameter("idMess", "" + comunicazioni.getId());
					final JSONObject json = Interactor.getNewSSL(pairs);
					Response response = Response.get(json);
					// A KO response and any exception are only logged; the user sees nothing, and
					// the message still shows.
					if (response instanceof KOResponse) {
						SLog.e("JSON Error " + response.getReturnCode());
					}
				}
			} catch (final Exception e) {
				SLog.e("Error fetching comunicazioni bean", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			//this method will be running on UI thread

			if (pdLoading.isShowing()) {
				pdLoading.dismiss();
			}
		}
	}
}
