package it.zalrotia.mylib.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.News;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity per la visualizzazione dettagli novita'
 */
public class ANewsDetail extends MSActivity {

	News news;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail);

		Profile.getApp().trackPageView("/Eventi");

		news = (News) getIntent().getSerializableExtra("news");

		if (news == null) {
			Talk.lToast(this, R.string.newsError);
			finish();
		} else {

			ANewsList.LICache cache = new ANewsList.LICache(getContentView());
			cache.populate(news);

			TextView lab;

			// Visualizzazione date evento
			lab = (TextView) findViewById(R.id.data);

			if (lab != null) {
				// The date line is shown only when both dates exist; otherwise it is hidden, and so is
				// the calendar button, which needs both.
				if ((news.getDataDa() != null) && (news.getDataA() != null)) {
					Date da = news.getDataDa();
					Date a = news.getDataA();

					// For example, 5 March 2024 appears as 05-03-2024.
					SimpleDateFormat dat = new SimpleDateFormat("dd-MM-yyyy");
					String dataDa = dat.format(da);
					String dataA = dat.format(a);
					lab.setText(
							getString(R.string.datada) + " " + dataDa + " - " + getString(R.string.dataa) + " " + dataA);
					lab.setVisibility(View.VISIBLE);
				} else {
					lab.setVisibility(View.GONE);
					findViewById(R.id.calendarButton).setVisibility(View.GONE);
				}
			}

			ImageView imageView = (ImageView) findViewById(R.id.immagineNews);
			imageView.setVisibility(View.GONE);

			// For the UDA polo only the first entry of the image array is shown; in all other
			// cases the icon is shown when one is present. The download runs in the background,
			// and a failed download leaves the view visible with a null bitmap.
			if (Profile.cdPolo().equalsIgnoreCase("UDA") && news.getImmagini() != null) {
				// Visualizzazione immagine in testa
				imageView.setVisibility(View.VISIBLE);
				showBitmapFromURL(imageView, news.getImmagini()[0]);
			} else if (Strings.isNotEmpty(news.getIcona())) {
				// Visualizzazione icona in testa
				imageView.setVisibility(View.VISIBLE);
				showBitmapFromURL(imageView, news.getIcona());
			}

			// Loading immagine e testo
			WebView webView = (WebView) findViewById(R.id.testo);

			if (news.getTesto() != null) {
				// The server URL is the base, so relative links and images in the HTML text
				// resolve against it.
				webView.loadDataWithBaseURL(Profile.serverURL(), news.getTesto(), "text/html", "UTF-8", null);
			} else {
				webView.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Condivisione via whatsapp, facebook, email, twitter, etc.
	 */
	public void doShare(View view) {
		// Sharing is skipped when no news item was received in the intent.
		if (news != null) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, news.getTitolo());
			sendIntent.putExtra(Intent.EXTRA_TEXT, news.getPermalink());
			startActivity(Intent.createChooser(sendIntent, null));
		}
	}

	public void doBack(View view) {
		onBackPressed();
	}

	public void doCalendar(View view) {

		// Both dates are set here, as the button is hidden otherwise; the location is built as
		// "Biblioteca <description>: <address>" when the news belongs to a library of the profile.
		String posizione = Profile.getLocDs(news.getCdBibl());
		if (posizione != null)
			posizione = "Biblioteca " + posizione + ": " + Profile.getLoc(news.getCdBibl()).getIndirizzo();

		pushAppointmentsToCalendar(this, news.getTitolo(), news.getRiepilogo(), posizione, 0, news.getDataDa().getTime(),
				news.getDataA().getTime(), false, false);
		Context context = getApplicationContext();
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, R.string.caleok, duration);
		toast.show();

		// The toast is shown and the activity closes once the insert returns.
		finish();

	}

	/***
	 * Metodo per l'inserimento di eventi in calendario
	 */
	public static long pushAppointmentsToCalendar(Activity curActivity, String title, String addInfo, String place,
			int status, long startDate, long endDate, boolean needReminder, boolean needMailService) {
		/*
		 * Questo metodo prende come input diverse informazioni sull'evento e
		 * le aggiunge direttamente al calendario
		 */

		String eventUriString = "content://com.android.calendar/events";
		ContentValues eventValues = new ContentValues();

		// Calendar 1 is always used for the event.
		eventValues.put("calendar_id", 1); // id, We need to choose from our
																				// mobile for primary its 1
		eventValues.put("title", title);
		eventValues.put("description", addInfo);
		eventValues.put("eventLocation", place);

		Date ds = new Date(startDate);

		// A start time of exactly 00:00 local time is treated as date-only and moved to 09:00, for
		// example midnight plus 9*60*60*1000 = 32400000 ms; the end date is not shifted.
		if (ds.getHours() == 0 && ds.getMinutes() == 0) {
			startDate = startDate + 9 * 60 * 60 * 1000;
		}

		// In questo caso differisco la data dal servizio perche' deve essere
		// 9.00

		eventValues.put("dtstart", startDate);
		eventValues.put("dtend", endDate);

		eventValues.put("eventStatus", status); // This information is
																			// sufficient for most
																			// entries tentative (0),
																			// confirmed (1) or canceled
																			// (2):
		eventValues.put("hasAlarm", 1); // 0 for false, 1 for true

		// (optional). If not set, it defaults to the time zone of the phone.
		eventValues.put("eventTimezone", Time.getCurrentTimezone());

		Uri eventUri = curActivity.getApplicationContext().getContentResolver().insert(Uri.parse(eventUriString),
				eventValues);
		// The new event id is the last path segment of the returned URI, and the reminder and
		// attendee rows depend on it; a null URI from the insert throws here.
		long eventID = Long.parseLong(eventUri.getLastPathSegment());

		if (needReminder) {
			/*
			 * If flag is set to true then attach reminder to the event
			 */
			String reminderUriString = "content://com.android.calendar/reminders";

			ContentValues reminderValues = new ContentValues();

			reminderValues.put("event_id", eventID);

			// Alarme a 5 minuti
			reminderValues.put("minutes", 5);
			// Method 1 with minutes 5 requests an alert five minutes before the start.
			reminderValues.put("method", 1);

			curActivity.getApplicationContext().getContentResolver().insert(Uri.parse(reminderUriString),
					reminderValues);

		}
		if (needMailService) {
			/*
			 * If the flag is set to true then we need to attach the mail
			 * service
			 */
			String attendeesUriString = "content://com.android.calendar/attendees";

			/********
			 * To add multiple attendees need to insert ContentValues multiple
			 * times
			 *******/
			ContentValues attendeesValues = new ContentValues();
			attendeesValues.put("event_id", eventID);
			attendeesValues.put("attendeeName", "xxxxx"); // Attendees name
			attendeesValues.put("attendeeEmail", "yyyy@gmail.com");// Attendee
																																// E
																																// mail
																																// id
			attendeesValues.put("attendeeRelationship", 0); // Relationship_Attendee
			attendeesValues.put("attendeeType", 0); // None required
			attendeesValues.put("attendeeStatus", 0); // NOne required
			curActivity.getApplicationContext().getContentResolver()
					.insert(Uri.parse(attendeesUriString), attendeesValues);

		}
		return eventID;
	}

	/**
	 * Downloads the image off the UI thread and shows it in the view when it arrives.
	 */
	private static void showBitmapFromURL(final ImageView view, String src) {
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... url) {
				return getBitmapFromURL(url[0]);
			}

			@Override
			protected void onPostExecute(Bitmap bimage) {
				view.setImageBitmap(bimage);
			}
		}.execute(src);
	}

	public static Bitmap getBitmapFromURL(String src) {
		try {
			Log.e("src", src);
			// Only spaces are encoded before the URL is built; other characters are passed through
			// unchanged.
			src = src.replaceAll(" ", "%20");
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(input);
			Log.e("Bitmap", "returned");
			return myBitmap;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Exception", e.getMessage());
			// Any I/O failure yields null, which callers pass directly to setImageBitmap.
			return null;
		}
	}

}
