/*
 * Asks the server to deliver one digital copy in one format, then acts on the reply. A "PREB"
 * request only shows a confirmation, and a non-empty chapter list opens the audiobook screen.
 * Formats that are neither web resources nor free are downloaded to storage, and any other URL
 * opens in the browser. onPreExecute shows a cancelable progress dialog, doInBackground does the
 * request and download and reports bytes to onProgressUpdate, and onPostExecute opens the saved
 * file. A failure sets replyMsg and cancels the task, so onCancelled shows that message and closes
 * the dialog.
 */
package it.zalrotia.mylib.control.interactor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Streams;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.ADettAudioLibro;
import it.zalrotia.mylib.bean.Capitoli;
import it.zalrotia.mylib.bean.DigitalCopy;
import it.zalrotia.mylib.bean.EBookFormat;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.util.Downloader;
import it.zalrotia.mylib.util.Storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractorEBook extends Interactor<File> {
	/**
	 * Set just before each cancel(true) in doInBackground. It stays null after a cancel from the
	 * dialog button or a failed download, so onCancelled then shows no alert.
	 */
	private String replyMsg;
	Activity activity;
	DigitalCopy digitalCopy;
	EBookFormat eBookFormat;
	/**
	 * Created in onPreExecute; both onPostExecute and onCancelled dismiss it.
	 */
	ProgressDialog dialog;

	public static void run(DigitalCopy digitalCopy, EBookFormat eBookFormat,
			Activity activity) {
		new InteractorEBook(digitalCopy, eBookFormat, activity)
				.execute();
	}

	public InteractorEBook(DigitalCopy digitalCopy, EBookFormat eBookFormat,
			Activity activity) {
		super();
		this.digitalCopy = digitalCopy;
		this.eBookFormat = eBookFormat;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(activity);

		// The same "PREB" code later ends doInBackground right after a successful reply, so
		// nothing is downloaded.
		if (eBookFormat.getCd().equalsIgnoreCase("PREB"))
			dialog.setTitle(R.string.downloadpren);
		else
			dialog.setTitle(R.string.download);

		// Cancelling here makes the download loop stop at its next chunk, because it checks
		// isCancelled for each chunk.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				activity.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancel(true);
					}
				});
		dialog.show();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected File doInBackground(Void... arg0) {
		Uri.Builder parameters = new Uri.Builder();
		// Credentials.get adds the login parameters to the builder. If it fails, the task returns
		// null with no replyMsg, so no alert is shown.
		if (!Credentials.get(parameters)) {
			return null;
		}

		// Query: ac is the format code, bb the copy's location code, lc the device language (e.g.
		// "it"), cd the copy id and tp the format type code.
		String action = eBookFormat.getCd();
		parameters.appendQueryParameter("ac", action);
		String bib = digitalCopy.getLocCd();
		parameters.appendQueryParameter("bb", bib);
		String loc = Locale.getDefault().getLanguage();
		parameters.appendQueryParameter("lc", loc);
		String value = Integer.valueOf(digitalCopy.getId()).toString();
		parameters.appendQueryParameter("cd", value);
		String tp = eBookFormat.getCdTipo();
		parameters.appendQueryParameter("tp", tp);

		String urlStr = "";

		final JSONObject json = getNewSSL(parameters);

		if (json == null) {
			replyMsg = activity.getString(R.string.connectionError);
			cancel(true);
			return null;
		}

		final String esito = json.optString("ESITO");
		// A null default, not an empty string, lets a missing MSG fall back to genericError below.
		final String msg = json.optString("MSG", null);

		if (esito == null || esito.equals("KO")) {
			if (msg != null) {
				replyMsg = msg;
				cancel(true);
			} else {
				replyMsg = activity.getString(R.string.genericError);
				cancel(true);
			}
			return null;
		}

		// After a successful "PREB" reply, the cancel path is reused only to show the richpren
		// message.
		if (eBookFormat.getCd().equalsIgnoreCase("PREB")) {
			replyMsg = activity.getString(R.string.richpren);
			cancel(true);
			return null;
		}

		{
			JSONArray capitoli = null;
			capitoli = json.optJSONArray("CAPITOLI");
			// A non-empty CAPITOLI array is parsed into a Capitoli list and passed to
			// ADettAudioLibro under the "capitoli" extra. If parsing throws JSONException, the
			// code goes on to the URL handling below.
			if (capitoli != null && capitoli.length() > 0) {
				ArrayList<Capitoli> cap;
				try {
					cap = Capitoli.capitoliList(json
							.optJSONArray("CAPITOLI"));

					Intent actAudio = new Intent(activity,
							ADettAudioLibro.class);
					actAudio.putExtra("capitoli", cap);
					activity.startActivity(actAudio);
					return null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		urlStr = json.optString("URL");

		if (Strings.isBlank(urlStr)) {
			replyMsg = activity.getString(R.string.downloadError);
			cancel(true);

			return null;
		}

		// Web-resource and free formats skip this block and go straight to the browser step.
		if (!eBookFormat.isRisorsaWeb() && !eBookFormat.isFree()) {
			FileOutputStream out = null;

			try {
				// Only spaces are encoded, e.g. "my book.epub" becomes "my%20book.epub".
				urlStr = urlStr.replaceAll(" ", "%20");

				HttpURLConnection urlConnection = (HttpURLConnection) new URL(
						urlStr).openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();

				// Redirection specific codes
				if ((urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM)
						|| (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)) {
					// A single 301 or 302 is handled by reconnecting to the Location header; the
					// reply from that second connection is used as it is.
					String newUrlStr = urlConnection.getHeaderField("Location");
					urlConnection = (HttpURLConnection) new URL(newUrlStr)
							.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();
				}

				// If Content-Disposition contains '=', Downloader.fileNameOf extracts the name.
				// Otherwise the last path segment of the final URL is used, e.g.
				// "/files/book.epub" gives "book.epub".
				String fileName = urlConnection
						.getHeaderField("Content-Disposition");

				if (fileName != null && fileName.indexOf("=") != -1) {
					fileName = Downloader.fileNameOf(fileName);
				} else {
					fileName = urlConnection.getURL().getPath();

					if (fileName.contains("/")) {
						fileName = fileName
								.substring(fileName.lastIndexOf('/') + 1);
					}
				}

				File f;

				// Falls back to the app cache directory when external storage isn't writable.
				if (!Storage.isExtWritable()) {
					f = activity.getCacheDir();
				} else {
					f = Storage.download();
					f.mkdirs();
				}

				// getName drops any directory part. The canonical check then rejects names that
				// resolve outside f: "..", for example, resolves to f's parent and throws, which
				// the catch below handles.
				fileName = new File(fileName).getName();
				File file = new File(f, fileName);
				if (!file.getCanonicalPath().startsWith(
						f.getCanonicalPath() + File.separator)) {
					throw new IOException("Invalid file name " + fileName);
				}
				if (file.exists()) {
					file.delete();
				}

				out = new FileOutputStream(file);

				InputStream in = urlConnection.getInputStream();
				// Set to -1 when the server sends no length; onProgressUpdate then leaves the bar
				// unchanged.
				final int totalSize = urlConnection.getContentLength();
				int downloadedSize = 0;

				byte[] buffer = new byte[1024];
				int bufferLength = 0;

				while ((bufferLength = in.read(buffer)) > 0) {
					if (this.isCancelled()) {
						return null;
					}

					out.write(buffer, 0, bufferLength);

					downloadedSize += bufferLength;

					publishProgress(downloadedSize, totalSize);
				}
				return file;

			} catch (Exception e) {
				// Any error returns null without setting replyMsg, so onPostExecute just closes
				// the dialog.
				SLog.e("Error downloading file " + urlStr, e);
				return null;

			} finally {
				// Runs on every exit, including a cancel inside the loop.
				Streams.close(out);
			}
		}

		if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://"))
			urlStr = "http://" + urlStr;

		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(urlStr));
		activity.startActivity(browserIntent);

		return null;
	}

	@Override
	protected void onProgressUpdate(final Integer... values) {
		final int dSize = values[0];
		final int tSize = values[1];

		// Scales the progress to 0..10000. For example, 512 of 1024 bytes gives 5000. An unknown
		// or zero total leaves the bar unchanged.
		if (tSize <= 0)
			return;
		// The long cast keeps dSize * 10000 from overflowing an int once more than about 214 KB
		// has arrived.
		final int progress = (int) ((long) dSize * 10 * 1000 / tSize);
		dialog.setProgress(progress);
	}

	@Override
	protected void onPostExecute(File f) {
		dialog.dismiss();

		// A null result also covers the paths that already started another activity, and there
		// replyMsg is null.
		if (isCancelled() || f == null) {
			onCancelled();
			return;
		}

		try {
			// use a generic intent
			Intent intent = new Intent();

			// specify the action, so the system knows what needs to be done
			intent.setAction(android.content.Intent.ACTION_VIEW);

			String name = f.getName();

			// The extension is everything after the first dot ("book.epub" gives "epub"). A name
			// with no dot, or a dot only at index 0, is opened without a MIME type.
			if (name.indexOf(".") > 0) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String extension = name.substring(name.indexOf(".") + 1);
				String mimetype = mime.getMimeTypeFromExtension(extension);
				intent.setDataAndType(Uri.fromFile(f), mimetype);
			} else {
				intent.setData(Uri.fromFile(f));
			}

			// call the intent
			activity.startActivity(intent);

		} catch (Exception e) {

			// Any failure to start a viewer, such as no app for the type, shows the app_ebook
			// alert with a single dismiss button.
			AlertDialog.Builder miaAlert = new AlertDialog.Builder(activity);
			miaAlert.setTitle(R.string.avviso).setIcon(R.drawable.icona)
					.setMessage(R.string.app_ebook)
					.setPositiveButton(R.string.tutorial_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

			AlertDialog alert = miaAlert.create();
			alert.show();
		}
	}

	@Override
	protected void onCancelled() {
		if (replyMsg != null) {
			Talk.alert(activity, replyMsg);
		}

		if (dialog != null) {
			dialog.dismiss();
		}

	}

}
