/*
 * Robolectric tests that covers, news and library icons, message pictures and failed downloads
 * reach their image views. Robolectric records started services without running them, so
 * runServices drains the queued intents and handles each one with CoverService or ImageService.
 * size reduces an image view to its bitmap's "WxH", and pictures collects those sizes across a
 * list's rows. Tests wait for rows, run the services, then poll until the expected sizes show.
 */
package it.zalrotia.mylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.zalrotia.mylib.activities.ANewsList;
import it.zalrotia.mylib.activities.ASearchResult;
import it.zalrotia.mylib.activities.AComunicazioniDetail;
import it.zalrotia.mylib.activities.localization.ALocList;
import it.zalrotia.mylib.bean.Comunicazioni;
import it.zalrotia.mylib.pmi.AHome;
import it.zalrotia.mylib.services.CoverService;
import it.zalrotia.mylib.services.ImageService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ImagesTest extends Harness {

	/** Runs the image services the screens have asked for, as the host would; returns how many. */
	private static int runServices() {
		int n = 0;
		// getNextStartedService returns null once the queue is empty, which ends the loop. An
		// intent naming CoverService runs there, and any other intent runs as ImageService. Each
		// one is handled at once on the test thread, so two result rows give a count of 2.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; n++)
			if (i.getComponent().getClassName().equals(CoverService.class.getName()))
				Robolectric.buildIntentService(CoverService.class, i).create().handleIntent();
			else
				Robolectric.buildIntentService(ImageService.class, i).create().handleIntent();
		return n;
	}

	/** "WxH" of the bitmap an image view shows, "" when it shows none. */
	static String size(ImageView image) {
		Drawable d = image.getDrawable();
		// Returns "" for a hidden view or a drawable that is not a BitmapDrawable; a 120 by 170
		// bitmap gives "120x170".
		if (image.getVisibility() != View.VISIBLE || !(d instanceof BitmapDrawable))
			return "";
		Bitmap bmp = ((BitmapDrawable) d).getBitmap();
		return bmp.getWidth() + "x" + bmp.getHeight();
	}

	private static List<String> pictures(ListView list, int id) {
		List<String> sizes = new ArrayList<>();
		// Only laid-out rows whose image shows a bitmap are counted, so the list's length tells
		// how many rows have loaded a picture.
		for (int i = 0; i < list.getChildCount(); i++)
			if (!size((ImageView) list.getChildAt(i).findViewById(id)).isEmpty())
				sizes.add(size((ImageView) list.getChildAt(i).findViewById(id)));
		return sizes;
	}

	private static ListView searchRows(String words) {
		// An ACTION_SEARCH intent with the words in SearchManager.QUERY starts the result screen
		// directly; the wait for exactly two rows means both queries used here must give two
		// results.
		Intent search = new Intent(RuntimeEnvironment.getApplication(), ASearchResult.class).setAction(Intent.ACTION_SEARCH);
		ListView rows = (ListView) start(ASearchResult.class, search.putExtra(SearchManager.QUERY, words)).findViewById(R.id.listView);
		waitFor(() -> rows.getChildCount() == 2);
		return rows;
	}

	@Test
	public void homeShowcaseShowsTheCoversOfItsTitles() {
		AHome home = start(AHome.class);
		View decor = home.getWindow().getDecorView();
		// Showcase rows are tagged with the document id. The wait must come before runServices,
		// since the service intents are queued only by the rows on screen.
		waitFor(() -> decor.findViewWithTag("PMI0000011") != null);
		assertTrue(text(decor).contains("Il nome della rosa\nEco, Umberto\nGuerra e pace"));
		runServices();
		ImageView cover = (ImageView) decor.findViewWithTag("PMI0000011").findViewById(R.id.copertina);
		waitFor(() -> size(cover).equals("120x170"));
	}

	@Test
	public void resultRowsShowTheCoversFromTheCoverService() {
		ListView list = searchRows("guerra");
		// Two result rows queue two cover requests, each producing a 120x170 cover.
		assertEquals(2, runServices());
		waitFor(() -> pictures(list, R.id.dlCover).size() == 2);
		assertEquals(List.of("120x170", "120x170"), pictures(list, R.id.dlCover));
	}

	@Test
	public void newsTypeAndLibraryRowsShowTheirImagesFromTheImageService() {
		ANewsList news = start(ANewsList.class);
		ListView newsRows = (ListView) news.findViewById(R.id.listView);
		waitFor(() -> newsRows.getChildCount() > 0);
		runServices();
		// Every news row must end with an icon shown, the first being 60x60.
		waitFor(() -> pictures(newsRows, R.id.icona).size() == newsRows.getChildCount());
		assertEquals("60x60", pictures(newsRows, R.id.icona).get(0));

		ALocList libs = start(ALocList.class);
		ListView libRows = (ListView) libs.findViewById(R.id.localization_list);
		waitFor(() -> libRows.getChildCount() == 5);
		// All five library rows queue a request, but only two are expected to end with a 70x44
		// image.
		assertEquals(5, runServices());
		waitFor(() -> pictures(libRows, R.id.locImage).size() == 2);
		assertEquals(List.of("70x44", "70x44"), pictures(libRows, R.id.locImage));
	}

	@Test
	public void messageTextShowsItsPicturesThroughTheImageGetter() throws Exception {
		// The message body holds an img tag that points at the fake server; a drawable 64 wide
		// shows that the picture was fetched and sized by the image getter.
		Comunicazioni message = new Comunicazioni(new JSONObject().put("id", 1).put("dsStato", "N").put("dsBreve", "Mostra")
				.put("dsEstesa", "Vieni a vedere <img src=\"" + server.url() + "/img/news/301_64x64.png\"> la mostra"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AComunicazioniDetail.class).putExtra("comunicazioni", message);
		AComunicazioniDetail detail = start(AComunicazioniDetail.class, intent);
		// The text view holds a Spanned, and its ImageSpans are the pictures the getter produced.
		Spanned text = (Spanned) ((TextView) detail.findViewById(R.id.testo)).getText();
		ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, images.length);
		assertEquals(64, images[0].getDrawable().getBounds().width());
	}

	@Test
	public void imagesThatCannotBeDownloadedLeaveThePlaceholderOrHideTheIcon() {
		ListView docs = searchRows("eco");
		ANewsList news = start(ANewsList.class);
		ListView newsRows = (ListView) news.findViewById(R.id.listView);
		waitFor(() -> newsRows.getChildCount() > 0);
		// ImageService is run once with the "clean" extra before the server stops, and the
		// requests run afterwards find no server.
		Robolectric.buildIntentService(ImageService.class, new Intent().putExtra("clean", true)).create().handleIntent();
		server.stop();
		runServices();
		// News icons that fail to load are hidden, while the cover rows keep a 40x56 image.
		waitFor(() -> IntStream.range(0, newsRows.getChildCount())
				.allMatch(i -> newsRows.getChildAt(i).findViewById(R.id.icona).getVisibility() == View.GONE));
		assertEquals(List.of("40x56", "40x56"), pictures(docs, R.id.dlCover));
	}
}
