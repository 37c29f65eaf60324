/*
 * Parses an HTML string to styled text on a background thread, with images loaded through
 * ImageGetter, then sets the result on the TextView on the UI thread.
 */
package it.zalrotia.mylib.services;

import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

public class ImageGetterAsyncTask extends AsyncTask<Void, Void, Spanned> {

	private TextView textView;
	private String string;
	
	public ImageGetterAsyncTask(TextView textView, String string) {
		this.textView = textView;
		this.string = string;
	}

	@Override
	protected Spanned doInBackground(Void... params) {
		// All image loading happens inside this call, off the UI thread.
		return Html.fromHtml(string, new ImageGetter(), null);
	}

	@Override
	protected void onPostExecute(Spanned result) {
		textView.setText(result);
	}
	
}
