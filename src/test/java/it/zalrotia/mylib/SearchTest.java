/*
 * Tests the catalogue search flow. It covers search intents into ASearchResult, rejecting a blank
 * query and saving recent queries as suggestions. It also covers barcode scanning from the home,
 * the advanced options screen (sorting, result limit, preferred libraries, filters), facets, and
 * alerts on no hits or a failed server. ASearchResult opens ASearchAdvanced and ASearchFacets for
 * a result. The helpers start those screens from the pending intent and hand their result back, so
 * each round trip runs as on a device. The last test builds SearchParams directly and checks the
 * query URL it produces.
 */
package it.zalrotia.mylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import it.zalrotia.mylib.activities.ASearchAdvanced;
import it.zalrotia.mylib.activities.ASearchFacets;
import it.zalrotia.mylib.activities.ASearchResult;
import it.zalrotia.mylib.bean.SearchFilter;
import it.zalrotia.mylib.bean.SearchParams;
import it.zalrotia.mylib.control.Preferences;
import it.zalrotia.mylib.control.Searcher;
import it.zalrotia.mylib.pmi.AHome;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The 1000dp-tall screen lets every result row get a child view, which the wait in rows() depends
 * on.
 */
@Config(qualifiers = "h1000dp")
public class SearchTest extends Harness {

	static ASearchResult search(String query) {
		// Sends the query the way the system search UI does: ACTION_SEARCH with the text under
		// SearchManager.QUERY.
		return start(ASearchResult.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
	}

	static ListView list(Activity a) {
		return a.findViewById(R.id.listView);
	}

	static String rows(Activity a) {
		ListView list = list(a);
		// Waits until the list has one child view per adapter item, so the returned text covers
		// all results and not only those laid out so far.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
		return text(list);
	}

	static void click(Activity a, int textId) {
		click(a, a.getString(textId));
	}

	static void click(Activity a, String label) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches visible text case-insensitively and by containment. A label
		// that is part of a longer text also matches, and the first match in tree order gets the
		// click.
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	@Test
	public void searchForAWordListsTheTwoTitlesAndOffersItAgain() {
		ASearchResult a = search("guerra");
		String rows = rows(a);
		assertTrue(rows, rows.startsWith("Guerra e pace\nTolstoj, Lev") && rows.contains("La guerra dei mondi\nWells, Herbert George"));
		assertEquals("Hai cercato: guerra", a.getTitle().toString());
		// The selection " ?" with the typed prefix "gue" is the form the search UI sends to a
		// suggestions provider. The first suggestion must be the word just searched.
		Uri suggest = Uri.parse("content://it.zalrotia.mylib.pmi.SuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		waitFor(() -> {
			try (Cursor c = a.getContentResolver().query(suggest, null, " ?", new String[] { "gue" }, null)) {
				return c.moveToFirst() && c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)).equals("guerra");
			}
		});

		// A query of spaces only is rejected with a toast, and the result screen closes.
		ASearchResult blank = search("  ");
		assertEquals("Scrivi cosa cercare", ShadowToast.getTextOfLatestToast());
		assertTrue(blank.isFinishing());
	}

	@Test
	public void scanningIsbnsFromTheHomeFindsTheirBooks() {
		AHome home = start(AHome.class);
		// Registers an activity for the scanner's SCAN action, so the home's barcode button finds
		// a target to start for result.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);

		// Each pair is an EAN-13 code and the single title the search must find for it.
		for (String[] book : new String[][] { { "9788845292613", "Il nome della rosa" }, { "9788845292866", "Il pendolo di Foucault" } }) {
			click(home, R.string.bt_barcode);
			// Returns the scan to the home as RESULT_OK with the code and its format; the home
			// then starts a search screen.
			shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putExtra("SCAN_RESULT", book[0]).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
			ASearchResult a = follow(home, ASearchResult.class);
			assertTrue(rows(a).startsWith(book[1] + "\nEco, Umberto"));
			assertEquals(1, list(a).getCount());
		}

		click(home, R.string.bt_barcode);
		// A cancelled scan with no data starts no search and only shows a toast.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("Codice a barre non letto", ShadowToast.getTextOfLatestToast());
	}

	static <A extends Activity> A open(ASearchResult a, int button, Class<A> cls) {
		a.findViewById(button).performClick();
		// Peeks rather than pops the pending request, so reply() can later pop that same request
		// and pair it with the result.
		return start(cls, shadowOf(a).peekNextStartedActivityForResult().intent);
	}

	/**
	 * Must follow open(): it pops the pending request and passes the screen's result code and data
	 * to ASearchResult's result handler.
	 */
	static void reply(ASearchResult a, Activity screen) {
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	@Test
	public void advancedOptionsSortLimitAndKeepToPreferredLibraries() {
		// BCEN is stored as preferred, but the first search does not use it, so all three "storia"
		// titles are listed.
		Preferences.setPrefLibs(new String[] { "BCEN" });
		ASearchResult a = search("storia");
		rows(a);
		assertEquals(3, list(a).getCount());

		ASearchAdvanced adv = open(a, R.id.sortButton, ASearchAdvanced.class);
		// Sorting by year with a limit of 2 leaves two rows, with volume 2 first.
		adv.findViewById(R.id.sortAnno).performClick();
		((TextView) adv.findViewById(R.id.maxRes)).setText("2");
		click(adv, R.string.conferma);
		reply(a, adv);
		waitFor(() -> list(a).getCount() == 2);
		String rows = rows(a);
		assertTrue(rows, rows.startsWith("Storia d'Italia. 2: Dal Rinascimento a oggi\n") && rows.contains("Storia d'Italia\n"));

		adv = open(a, R.id.sortButton, ASearchAdvanced.class);
		adv.findViewById(R.id.preferiteRicerca).performClick();
		TextView max = adv.findViewById(R.id.maxRes);
		((ViewGroup) max.getParent()).getChildAt(0).performClick();
		assertEquals("10", max.getText().toString());
		click(adv, R.string.conferma);
		reply(a, adv);
		waitFor(() -> list(a).getCount() == 1);
		// With the preferred-library filter on, only the BCEN title remains, one row.
		assertTrue(rows(a).startsWith("Storia d'Italia. 1: Dalle origini al Medioevo\nBianchi"));

		adv = open(a, R.id.sortButton, ASearchAdvanced.class);
		((TextView) adv.findViewById(R.id.maxRes)).setText("");
		click(adv, R.string.conferma);
		assertTrue(adv.isFinishing());
	}

	@Test
	public void choosingAFacetNarrowsTheResults() {
		ASearchResult a = search("fantascienza");
		assertTrue(rows(a).contains("The war of the worlds"));
		ASearchFacets facets = open(a, R.id.facetButton, ASearchFacets.class);
		ExpandableListView list = facets.findViewById(R.id.facetContent);
		list.expandGroup(0);
		waitFor(() -> list.getChildCount() > 4);
		String shown = text(list);
		// Each facet value shows its count before its label. The first group lists one modern book
		// and one video.
		assertTrue(shown, shown.startsWith("Tipo documento\n1\nLibro moderno\n1\nVideo\nAutore"));
		// getChildAt counts only views on screen, so the child's flat position is shifted by the
		// first visible position before the click.
		int video = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
		list.performItemClick(list.getChildAt(video - list.getFirstVisiblePosition()), video, 1);
		reply(a, facets);
		// The chosen video facet narrows the three-keyword search to the single film row.
		waitFor(() -> list(a).getCount() == 1);
		assertTrue(rows(a).startsWith("The war of the worlds\nSpielberg, Steven"));
	}

	static void filter(ASearchResult a, String label) {
		ASearchAdvanced adv = open(a, R.id.sortButton, ASearchAdvanced.class);
		click(adv, label);
		click(adv, R.string.conferma);
		reply(a, adv);
	}

	/**
	 * The OK click queues work on the main looper; idling runs it, so the finishing check that
	 * follows sees its effect.
	 */
	static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noHitsOrNoServerAlertAndCloseOnlyAFreshSearch() {
		ASearchResult a = search("fantascienza");
		filter(a, "Video");
		waitFor(() -> list(a).getCount() == 1);
		// Narrowing a search that already has results down to none shows the alert but keeps the
		// result list. Only a new search with no hits closes after OK.
		filter(a, "Periodici");
		waitFor(() -> dialogText().contains("Nessun risultato"));
		pressOk();
		assertFalse(a.isFinishing());
		assertTrue(rows(a).startsWith("The war of the worlds"));

		ASearchResult none = search("zanzibar");
		waitFor(() -> dialogText().contains("Nessun risultato"));
		pressOk();
		assertTrue(none.isFinishing());

		// With the server stopped, the next search can only end in the error alert.
		server.stop();
		search("guerra");
		waitFor(() -> dialogText().contains("Errore durante la ricerca"));
	}

	@Test
	public void searchParamsJoinFacetsFilterAndLibrariesIntoTheQuery() throws Exception {
		Preferences.setPrefLibs(new String[] { "BCEN", "BSUD" });
		SearchParams p = new SearchParams("guerra");
		// The TDOC facet is passed as selected and the AUT facet as not. Only TDOC:"M" appears in
		// the query, so unselected facets are left out.
		p.setStatusFacet("TDOC", "Libro moderno", "M", 2, true);
		p.setStatusFacet("AUT", "Wells", "Wells, Herbert George", 1, false);
		p.setSearchFilter(new SearchFilter("{\"query\":\"LING:ita\"}"));
		p.setFilterByPrefLibs(true);
		p.setSorting(SearchParams.SORT_TITLE);
		Uri url = Uri.parse(p.getURL().toString());
		// Parts are joined with AND in this order: the words, the facet, the filter's query, then
		// the preferred libraries ORed in parentheses. SORT_TITLE becomes o=Titolo.
		assertEquals("guerra AND TDOC:\"M\" AND LING:ita AND (BIB:BCEN OR BIB:BSUD)", url.getQueryParameter("q"));
		assertEquals("Titolo", url.getQueryParameter("o"));
		assertEquals("Guerra e pace", Searcher.search(p).get()[0].getTitle());
		// The same parameters find exactly one item, the first being the Tolstoy novel.
		assertEquals(1, Searcher.search(p).size());

		// The FIELD extra EAN_13 turns the query into an ISBN field query. Parameters with no
		// query make Searcher.search return null.
		SearchParams isbn = new SearchParams(new Intent().putExtra("query", "9788845292613").putExtra("FIELD", "EAN_13"));
		assertEquals("ISBN:9788845292613", Uri.parse(isbn.getURL().toString()).getQueryParameter("q"));
		assertEquals(null, Searcher.search(new SearchParams()));
	}
}
