/*
 * Robolectric tests of the news list, its categories and sorting, barcode search from it, the
 * detail's share and calendar actions, and the showcase picture gallery. The local list helper
 * finds the listView, and rows builds every entry through the adapter's getView, so entries not
 * laid out on screen still count. Screens open from home through doNews or directly, lists are
 * awaited by count, and category results are fed back with receiveResult. The gallery's pictures
 * helper counts only decoded bitmaps.
 */
package it.zalrotia.mylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.zalrotia.mylib.activities.ANewsDetail;
import it.zalrotia.mylib.activities.ANewsList;
import it.zalrotia.mylib.activities.ANewsTypeList;
import it.zalrotia.mylib.activities.ASearchResult;
import it.zalrotia.mylib.bean.News;
import it.zalrotia.mylib.picGallery.PictureGalleryActivity;
import it.zalrotia.mylib.picGallery.utils.AsyncDrawable;
import it.zalrotia.mylib.pmi.AHome;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NewsTest extends Harness {

	private static ListView list(Activity a) {
		// The view may not be there yet, so the waits check the result for null before using it.
		return (ListView) a.findViewById(R.id.listView);
	}

	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Builds each row with a fresh view from the adapter, so the text covers all getCount
		// entries even when fewer are shown.
		for (int i = 0; i < list.getCount(); i++)
			sb.append(text(list.getAdapter().getView(i, null, list)));
		return sb.toString();
	}

	@Test
	public void newsListHidesChildNewsAndFiltersByTextAndCategory() {
		AHome home = start(AHome.class);
		home.doNews(null);
		ANewsList news = follow(home, ANewsList.class);
		// Four news are listed, and the child news "Laboratorio di fumetto" must not be one of
		// them.
		waitFor(() -> list(news) != null && list(news).getCount() == 4);
		String rows = rows(list(news));
		assertTrue(rows, rows.contains("Incontro con l'autore") && rows.contains("Nuovo catalogo online")
				&& !rows.contains("Laboratorio di fumetto"));

		EditText search = (EditText) news.findViewById(R.id.search);
		search.setText("catalogo");
		waitFor(() -> list(news).getCount() == 1);
		// Text that matches nothing empties the list and shows the message view; tapping it clears
		// the filter, bringing back all four news.
		search.setText("nessuna notizia così");
		waitFor(() -> list(news).getCount() == 0 && news.findViewById(R.id.message).isShown());
		news.findViewById(R.id.message).performClick();
		waitFor(() -> list(news).getCount() == 4);

		news.doTypes(null);
		// The request is peeked before follow takes it, because receiveResult needs the same
		// intent to route the chosen category back.
		Intent request = shadowOf(news).peekNextStartedActivity();
		ANewsTypeList types = follow(news, ANewsTypeList.class);
		waitFor(() -> list(types) != null && list(types).getCount() == 3);
		assertEquals("Avvisi\nCorsi\nEventi\n", rows(list(types)));
		// Picking row 0, "Avvisi", and confirming gives a result intent that narrows the list to
		// two news.
		list(types).performItemClick(list(types).getChildAt(0), 0, 0);
		types.doConfirm(null);
		Intent chosen = shadowOf(types).getResultIntent();
		shadowOf(news).receiveResult(request, Activity.RESULT_OK, chosen);
		waitFor(() -> list(news).getCount() == 2);
		rows = rows(list(news));
		assertTrue(rows, rows.contains("Chiusura estiva") && rows.contains("Nuovo catalogo online"));
	}

	@Test
	public void sortingByPoloAndCategoryPutsTheSystemNewsThenTheNotices() throws Exception {
		// useProfile is given the size setting and a version that also sets newsListSort to
		// "POLO,AVV"; the three titles must then appear in the order checked below.
		useProfile("\"newsListSize\": \"100\"", "\"newsListSize\": \"100\", \"newsListSort\": \"POLO,AVV\"");
		ANewsList news = start(ANewsList.class);
		waitFor(() -> list(news) != null && list(news).getCount() == 4);
		String rows = rows(list(news));
		assertTrue(rows, rows.indexOf("Nuovo catalogo online") < rows.indexOf("Chiusura estiva")
				&& rows.indexOf("Chiusura estiva") < rows.indexOf("Incontro con l'autore"));
	}

	@Test
	public void aBarcodeScannedFromTheNewsListSearchesItsIsbn() {
		AHome home = start(AHome.class);
		home.doNews(null);
		ANewsList news = follow(home, ANewsList.class);
		waitFor(() -> list(news) != null && list(news).getCount() == 4);
		// A scanner result carrying an EAN_13 code must open a search whose first row is "Il nome
		// della rosa", while the news list keeps its four rows.
		news.onActivityResult(49374, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "9788845292613").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		assertTrue(SearchTest.rows(follow(news, ASearchResult.class)).startsWith("Il nome della rosa\nEco, Umberto"));
		assertEquals(4, list(news).getCount());
	}

	/** Opens from the home's news list the one news that the typed text finds. */
	private static ANewsDetail detail(String typed) {
		// Each call starts a fresh home and news list, and the typed text must match exactly one
		// news for the wait to succeed.
		AHome home = start(AHome.class);
		home.doNews(null);
		ANewsList news = follow(home, ANewsList.class);
		waitFor(() -> list(news) != null && list(news).getCount() == 4);
		((EditText) news.findViewById(R.id.search)).setText(typed);
		waitFor(() -> list(news).getCount() == 1);
		list(news).performItemClick(list(news).getChildAt(0), 0, 0);
		return follow(news, ANewsDetail.class);
	}

	@Test
	public void newsDetailSharesThePermalinkAndAddsTheEventToTheCalendar() {
		ANewsDetail detail = detail("incontro");
		assertTrue(text(detail).contains("Incontro con l'autore\nDal 10-01-2025 - al 31-12-2030\nPresentazione del nuovo romanzo"));
		ImageView icon = detail.findViewById(R.id.immagineNews);
		waitFor(() -> ImagesTest.size(icon).equals("64x64"));

		detail.doShare(null);
		// doShare starts an activity whose EXTRA_INTENT carries the title as subject and the event
		// permalink as text.
		Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Incontro con l'autore", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(server.url() + "/eventi/301.html", share.getStringExtra(Intent.EXTRA_TEXT));

		// Adding to the calendar inserts an event through the content resolver, shows a toast and
		// closes the detail; its location is "Biblioteca" followed by the library's name and
		// address.
		detail.doCalendar(null);
		assertEquals("Evento aggiunto al calendario", ShadowToast.getTextOfLatestToast());
		assertTrue(detail.isFinishing());
		ContentValues event = shadowOf(detail.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("Incontro con l'autore", event.getAsString("title"));
		assertEquals("Biblioteca Biblioteca Centrale: Via Roma 10\n10121 Torino (TO)", event.getAsString("eventLocation"));
	}

	@Test
	public void newsOfNoLibraryGoesToTheCalendarWithoutALocation() {
		ANewsDetail detail = detail("catalogo");
		detail.doCalendar(null);
		assertEquals("Evento aggiunto al calendario", ShadowToast.getTextOfLatestToast());
		ContentValues event = shadowOf(detail.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("Nuovo catalogo online", event.getAsString("title"));
		// A news of no library gets no eventLocation at all, rather than an empty one.
		assertNull(event.getAsString("eventLocation"));

		News undated = (News) detail.getIntent().getSerializableExtra("news");
		// Reopening the same news with dataDa cleared must show no calendar button.
		undated.setDataDa(null);
		ANewsDetail noDates = start(ANewsDetail.class, new Intent(detail, ANewsDetail.class).putExtra("news", undated));
		assertNull(find(noDates, "Aggiungi al calendario"));
	}

	@Test
	public void showcasePictureOpensTheGalleryThatPagesSharesAndCloses() {
		AHome home = start(AHome.class);
		View decor = home.getWindow().getDecorView();
		// Showcase entries are tagged with their title; the thumbnail is expected to be 80x80.
		waitFor(() -> decor.findViewWithTag("Il fondo antico") != null);
		assertTrue(text(decor).contains("Mostra: cento anni di fumetto\nIl fondo antico\nLa sala ragazzi rinnovata"));
		ImageView thumb = decor.findViewWithTag("Il fondo antico").findViewById(R.id.copertina);
		waitFor(() -> ImagesTest.size(thumb).equals("80x80"));
		decor.findViewWithTag("Il fondo antico").performClick();
		PictureGalleryActivity gallery = follow(home, PictureGalleryActivity.class);
		TextView title = (TextView) gallery.findViewById(R.id.pic_title);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pic_pager);
		// The gallery opens on page 1, the tapped picture, and each of the three pages must decode
		// a bitmap 640 wide.
		assertEquals(1, pager.getCurrentItem());
		waitFor(() -> pictures(pager).size() == 3);
		assertEquals("Il fondo antico", title.getText().toString());
		assertEquals(List.of(640, 640, 640), pictures(pager));

		pager.setCurrentItem(2);
		// Moving to page 2 updates the title, and sharing then sends that picture's URL with
		// "MyLib" before the title as subject.
		waitFor(() -> "La sala ragazzi rinnovata".equals(title.getText().toString()));
		gallery.doShare(null);
		Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(server.url() + "/img/vetrina/ragazzi_640x400.png", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("MyLib La sala ragazzi rinnovata", share.getStringExtra(Intent.EXTRA_SUBJECT));

		gallery.findViewById(R.id.pic_closebutton).performClick();
		// The close button finishes the gallery with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		assertTrue(gallery.isFinishing());
	}

	/** Widths of the pictures the pager's pages show, once decoded. */
	private static List<Integer> pictures(ViewPager pager) {
		// An AsyncDrawable or a null bitmap counts as not yet decoded; only the pages the pager
		// has created are checked.
		List<Integer> widths = new ArrayList<>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			Drawable d = ((ImageView) pager.getChildAt(i).findViewById(R.id.gallery_imageView)).getDrawable();
			if (d instanceof BitmapDrawable && !(d instanceof AsyncDrawable) && ((BitmapDrawable) d).getBitmap() != null)
				widths.add(((BitmapDrawable) d).getBitmap().getWidth());
		}
		return widths;
	}
}
