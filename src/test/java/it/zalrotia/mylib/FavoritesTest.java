/*
 * Robolectric tests of the favorites list, which check both the rows on screen and the fake
 * server's "preferiti" list for mario. The first test adds titles locally, from a result row's
 * star and from a detail menu item, then removes one through the row's context menu. The second
 * logs in and waits for an add and a clear to reach the server. The third checks that an empty
 * list closes itself and that a sync against a stopped server still shows the entry held locally.
 */
package it.zalrotia.mylib;

import static it.zalrotia.mylib.SearchTest.click;
import static it.zalrotia.mylib.SearchTest.list;
import static it.zalrotia.mylib.SearchTest.rows;
import static it.zalrotia.mylib.SearchTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import it.zalrotia.mylib.activities.AFavorites;
import it.zalrotia.mylib.activities.ASearchResult;
import it.zalrotia.mylib.activities.document.ADocAbstract;
import it.zalrotia.mylib.activities.document.ADocSummary;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.pmi.AHome;
import it.zalrotia.mylib.view.StarSwitch;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The h1000dp qualifier gives a tall screen, so the ListView lays out enough rows for getChildAt
 * to reach the ones the tests use.
 */
@Config(qualifiers = "h1000dp")
public class FavoritesTest extends Harness {

	/**
	 * Long-presses the row, then scans the context menu's adapter for the first entry whose text
	 * equals the string resource item, and clicks it. The scan has no bound, so the entry must be
	 * in the menu.
	 */
	static void contextMenu(ListView list, int row, int item) {
		list.getChildAt(row).performLongClick();
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		int i = 0;
		while (!menu.getAdapter().getItem(i).toString().equals(list.getContext().getString(item)))
			i++;
		menu.performItemClick(menu.getChildAt(i), i, i);
		// Idling the main looper runs the work the item click posted, so its toast and list change
		// are in place for the caller's next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private List<Object> favourites() {
		// The unchecked cast relies on the server keeping mario's "preferiti" entry as a list, so
		// callers can use contains and isEmpty on it.
		return (List<Object>) server.user("mario").get("preferiti");
	}

	@Test
	public void favouritesAddedFromResultsAndDetailAreListedAndRemoved() {
		AHome home = start(AHome.class);
		click(home, R.string.bt_favorites);
		// Before anything is added, the favorites button shows a dialog saying that no element is
		// present.
		assertTrue(dialogText().contains("Nessun elemento presente"));

		ASearchResult a = search("guerra");
		rows(a);
		// The star on result row 0 is flipped directly, while row 1 is added from its detail
		// screen through menu item 6; both paths must show the same toast.
		StarSwitch star = list(a).getChildAt(0).findViewById(R.id.dlStar);
		star.performClick();
		assertTrue(star.isChecked());
		assertEquals("Aggiunto ai preferiti", ShadowToast.getTextOfLatestToast());
		list(a).performItemClick(list(a).getChildAt(1), 1, 1);
		ADocSummary detail = follow(a, ADocSummary.class);
		shadowOf(detail).clickMenuItem(6);
		assertEquals("Aggiunto ai preferiti", ShadowToast.getTextOfLatestToast());
		assertTrue(((StarSwitch) detail.findViewById(R.id.dlStar)).isChecked());
		// a document screen opened without its document offers neither list item
		Menu menu = shadowOf(start(ADocAbstract.class)).getOptionsMenu();
		assertFalse(menu.findItem(6).isVisible() || menu.findItem(7).isVisible());

		// Reopening favorites after both adds: row 0 must be "Guerra e pace" and the other added
		// title must also be listed. Removing row 0 leaves one row, now headed by "La guerra dei
		// mondi".
		click(home, R.string.bt_favorites);
		AFavorites favs = follow(home, AFavorites.class);
		String shown = rows(favs);
		assertTrue(shown, shown.startsWith("Guerra e pace\nTolstoj, Lev") && shown.contains("La guerra dei mondi\n"));
		contextMenu(list(favs), 0, R.string.lists_remove);
		assertEquals("Tolto dai preferiti", ShadowToast.getTextOfLatestToast());
		assertTrue(rows(favs).startsWith("La guerra dei mondi\nWells"));
		assertEquals(1, list(favs).getCount());
	}

	@Test
	public void aLoggedReadersFavouritesAreKeptOnTheServer() {
		login("mario", "rossi1");
		// The last-check value in the session is set to 1 before favorites opens, and that visit
		// is then expected to show the synchronized toast.
		Profile.getSession().edit().putLong("favorites_last_check", 1).commit();
		ASearchResult a = search("eco");
		assertTrue(rows(a).contains("Il pendolo di Foucault"));
		contextMenu(list(a), 1, R.string.lists_add);
		// The add reaches the server only after a delay, so the test polls mario's stored list for
		// the document id.
		waitFor(() -> favourites().contains("PMI0000002"));

		shadowOf(a).clickMenuItem(3);
		AFavorites favs = follow(a, AFavorites.class);
		// Three rows are expected: the title just added plus the two others listed with it, so the
		// screen shows the server's list and not only local adds.
		waitFor(() -> list(favs).getCount() == 3);
		String shown = rows(favs);
		assertTrue(shown, shown.contains("Il nome della rosa") && shown.contains("Guerra e pace") && shown.contains("Il pendolo di Foucault"));
		assertEquals("Preferiti sincronizzati", ShadowToast.getTextOfLatestToast());

		// Menu item 5 asks for confirmation; pressing the positive button must empty the server's
		// copy of the list.
		shadowOf(favs).clickMenuItem(5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> favourites().isEmpty());
	}

	@Test
	public void anEmptyListClosesAndAFailedSyncKeepsTheLocalOne() {
		AFavorites empty = start(AFavorites.class);
		waitFor(() -> "Nessun elemento presente".equals(ShadowToast.getTextOfLatestToast()));
		// With no favorites, opening the screen directly shows the empty toast and the activity
		// finishes itself.
		assertTrue(empty.isFinishing());

		login("mario", "rossi1");
		ASearchResult a = search("war");
		rows(a);
		contextMenu(list(a), 0, R.string.lists_add);
		waitFor(() -> favourites().contains("PMI0000013"));
		// The server is stopped after the add has reached it, so the forced sync fails, and the
		// screen must still list the one locally saved entry.
		server.stop();
		Profile.getSession().edit().putLong("favorites_last_check", 1).commit();
		shadowOf(a).clickMenuItem(3);
		AFavorites favs = follow(a, AFavorites.class);
		assertTrue(rows(favs).startsWith("The war of the worlds\nSpielberg, Steven"));
		assertEquals(1, list(favs).getCount());
	}
}
