/*
 * Drives the library screens: the filterable list, the choice of preferred libraries, libraries
 * grouped by system, and a library's detail with its links. rows and clickRow build each row with
 * the adapter's getView instead of reading laid-out children, so rows past the visible area count
 * too. Some tests rewrite the profile with useProfile before any screen starts.
 */
package it.zalrotia.mylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import it.zalrotia.mylib.activities.ANewsList;
import it.zalrotia.mylib.activities.localization.ALocDetail;
import it.zalrotia.mylib.activities.localization.ALocList;
import it.zalrotia.mylib.activities.localization.ALocListExpandable;
import it.zalrotia.mylib.activities.localization.ALocListWebSY;
import it.zalrotia.mylib.control.Preferences;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.pmi.AHome;

import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class LibrariesTest extends Harness {

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.localization_list);
	}

	/**
	 * getView with no view to reuse builds a fresh row for each position. text ends each row with
	 * a line break, so five rows give five lines.
	 */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			sb.append(text(list.getAdapter().getView(i, null, list)));
		return sb.toString();
	}

	/**
	 * Matches on the start of the row's text, since a row may show more lines after the name. It
	 * fails, naming the label, when no row matches.
	 */
	private static void clickRow(ListView list, String ds) {
		for (int i = 0; i < list.getCount(); i++)
			if (text(list.getAdapter().getView(i, null, list)).startsWith(ds)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		throw new AssertionError(ds);
	}

	@Test
	public void librariesListFiltersAndOpensTheDetail() {
		AHome home = start(AHome.class);
		home.doLibraries(null);
		ALocList libs = follow(home, ALocList.class);
		assertEquals("Biblioteca Centrale\nBiblioteca Nord\nBiblioteca Ragazzi\nBiblioteca Sud\nBiblioteca Universitaria\n",
				rows(list(libs)));
		EditText search = (EditText) libs.findViewById(R.id.search);
		// With ra typed, only Biblioteca Centrale and Biblioteca Ragazzi are expected to stay.
		search.setText("ra");
		waitFor(() -> list(libs).getCount() == 2);
		assertEquals("Biblioteca Centrale\nBiblioteca Ragazzi\n", rows(list(libs)));
		search.setText("nessuna");
		// Runs the Filter thread's looper and then the main looper once each, rather than waitFor,
		// because the check is that the list does not change: a text with no match keeps the last
		// two rows.
		for (Looper l : ShadowLooper.getAllLoopers())
			if (l.getThread().getName().equals("Filter"))
				shadowOf(l).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Biblioteca Centrale\nBiblioteca Ragazzi\n", rows(list(libs)));
		search.setText("");
		waitFor(() -> list(libs).getCount() == 5);
		assertEquals("Biblioteca Centrale\nBiblioteca Nord\nBiblioteca Ragazzi\nBiblioteca Sud\nBiblioteca Universitaria\n",
				rows(list(libs)));
		clickRow(list(libs), "Biblioteca Sud");
		// The detail is opened with the library's code in the cd extra.
		assertEquals("BSUD", follow(libs, ALocDetail.class).getIntent().getStringExtra("cd"));
	}

	@Test
	public void preferredLibrariesAreChosenInTheList() {
		// BNOR starts as the only preferred library and is passed to the list as already chosen.
		Preferences.setPrefLibs(new String[] { "BNOR" });
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ALocList.class);
		intent.putExtra(ALocList.SEL_LOCS, Preferences.getPrefLibs());
		ALocList libs = start(ALocList.class, intent);
		// Each click toggles a row. Centrale and Universitaria get chosen and Nord, chosen before,
		// is dropped, so confirming stores BCEN and BUNI; the set comparison ignores order.
		clickRow(list(libs), "Biblioteca Centrale");
		clickRow(list(libs), "Biblioteca Universitaria");
		clickRow(list(libs), "Biblioteca Nord");
		libs.findViewById(R.id.confirmButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(libs).getResultCode());
		assertEquals(Set.of("BCEN", "BUNI"), Set.of(Preferences.getPrefLibs()));
	}

	@Test
	public void librariesBySystemFromTheMenuBar() {
		AHome home = start(AHome.class);
		ViewGroup bar = (ViewGroup) home.findViewById(R.id.menubar);
		int seen = 0;
		// The menu bar holds two buttons labelled Biblioteche. Only the second, counted by seen,
		// is clicked, and it opens the list grouped by system.
		for (int i = 0; i < bar.getChildCount(); i++)
			if (text(bar.getChildAt(i)).equals("Biblioteche\n") && ++seen == 2)
				bar.getChildAt(i).performClick();
		ALocListExpandable systems = follow(home, ALocListExpandable.class);
		ExpandableListView groups = (ExpandableListView) systems.findViewById(R.id.lvExp);
		// The groups are Tutte and the two systems; the university system has one library.
		assertEquals("Tutte\nSistema bibliotecario urbano\nSistema bibliotecario universitario\n", text(groups));
		assertEquals(1, groups.getExpandableListAdapter().getChildrenCount(2));
		groups.expandGroup(1);
		// Expanding the urban system lists its libraries in the order Centrale, Nord, Sud,
		// Ragazzi, not alphabetically.
		waitFor(() -> text(groups).contains("urbano\nBiblioteca Centrale\nBiblioteca Nord\nBiblioteca Sud\nBiblioteca Ragazzi\nSistema"));
		View nord = groups.getExpandableListAdapter().getChildView(1, 1, false, null, groups);
		// Clicks child 1 of group 1, Biblioteca Nord, converting its packed position into the flat
		// position the list expects.
		groups.performItemClick(nord, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
		assertEquals("BNOR", follow(systems, ALocDetail.class).getIntent().getStringExtra("cd"));
	}

	@Test
	public void systemsWebPageOpensTheServerSite() throws Exception {
		// Changes the profile's polo code from PMI to BUS; the map-all button then opens the
		// systems web page at the server's /web.
		useProfile("\"cdPolo\": \"PMI\",", "\"cdPolo\": \"BUS\",");
		ALocListExpandable systems = start(ALocListExpandable.class);
		systems.findViewById(R.id.listMapAll).performClick();
		ALocListWebSY web = follow(systems, ALocListWebSY.class);
		assertEquals(server.url() + "/web", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void libraryDetailShowsContactsHtmlDirectionsNewsSiteAndShares() throws Exception {
		AHome home = start(AHome.class);
		home.doLibraries(null);
		ALocList libs = follow(home, ALocList.class);
		clickRow(list(libs), "Biblioteca Centrale");
		ALocDetail detail = follow(libs, ALocDetail.class);
		assertTrue(text(detail).contains("Biblioteca Centrale\nVia Roma 10\n10121 Torino (TO)\n011 1234567\ncentrale@biblio.example"));
		WebView html = (WebView) detail.findViewById(R.id.locHTML);
		// The library's HTML text is loaded as data, not from an address.
		assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("Orari"));

		// Sets the device's last GPS fix. The directions address sends it as saddr and the
		// library's coordinates as daddr.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.06);
		here.setLongitude(7.68);
		shadowOf((LocationManager) detail.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		detail.findViewById(R.id.locdest).performClick();
		String directions = shadowOf(detail).getNextStartedActivity().getDataString();
		// The library's coordinates may carry more digits, so the pattern allows any after 45.070
		// and 7.686.
		assertTrue(directions, directions.matches("http://maps.google.com/maps\\?daddr=45.070\\d*,7.686\\d*&saddr=45.06,7.68"));

		detail.doShare(null);
		Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Biblioteca Centrale", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(server.url() + "/opac/bib/BCEN", share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(fetch(server.url() + "/opac/bib/BCEN").contains("<h1>Biblioteca Centrale</h1><p>Via Roma 10, 10121 Torino"));
		tap(detail, "Sito web");
		String site = shadowOf(detail).getNextStartedActivity().getDataString();
		assertEquals(server.url() + "/web/bib/BCEN", site);
		assertTrue(fetch(site).contains("Tel. 011 1234567"));

		TextView newsLink = (TextView) detail.findViewById(R.id.locNews);
		// The click listener is not set when the screen opens, so the test waits for it.
		waitFor(() -> newsLink.hasOnClickListeners());
		newsLink.performClick();
		ANewsList news = follow(detail, ANewsList.class);
		ListView newsRows = (ListView) news.findViewById(R.id.listView);
		waitFor(() -> newsRows.getCount() == 1);
		assertTrue(text(newsRows).contains("Incontro con l'autore"));
	}

	@Test
	public void librariesComeFromTheServerWhenTheProfileSaysSo() throws Exception {
		// Switches on loading libraries from the server and renames the localizations and systems
		// keys, so the profile itself lists none, as the next line checks.
		useProfile("\"aggiornaBibliotecheDaServer\": false", "\"aggiornaBibliotecheDaServer\": true",
				"\"localizations\": [", "\"_localizations\": [", "\"systems\": [", "\"_systems\": [");
		assertTrue(Profile.getLocs().isEmpty());
		AHome home = start(AHome.class);
		// The server's libraries are cached in the file PMI_loc_server; the wait needs both that
		// file and five loaded libraries.
		waitFor(() -> home.getFileStreamPath("PMI_loc_server").isFile() && Profile.getLocs().size() == 5);
		home.doLibraries(null);
		ALocList libs = follow(home, ALocList.class);
		assertTrue(rows(list(libs)).startsWith("Biblioteca Centrale\nBiblioteca Nord\n"));
	}

	@Test
	public void unknownLibraryClosesTheDetailWithAMessage() {
		// BXXX is no known library code, so the detail closes with a toast.
		ALocDetail detail = start(ALocDetail.class, new Intent(RuntimeEnvironment.getApplication(), ALocDetail.class).putExtra("cd", "BXXX"));
		assertTrue(detail.isFinishing());
		assertEquals("Operazione non riuscita", ShadowToast.getTextOfLatestToast());
	}
}
