/*
 * Opens the beacon screen as the beacon detector would for the first configured beacon, and checks
 * what a logged-in user sees there, what happens without a login, and which sections disappear
 * when the beacon preferences are switched off.
 */
package it.zalrotia.mylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import it.zalrotia.mylib.activities.ABiblioMultipleLista;
import it.zalrotia.mylib.beacons.ABeacons;
import it.zalrotia.mylib.beacons.LeggoBeacons;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BeaconsTest extends Harness {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Opens the screen as the beacon detector does for the profile's beacon. */
	private ABeacons nearTheBeacon() {
		// The first configured beacon stands for the detected one; its library fields go in as the
		// screen's extras.
		LeggoBeacons.Beacons beacon = LeggoBeacons.getBeacons()[0];
		return start(ABeacons.class, new Intent(app, ABeacons.class).putExtra("region", beacon.bib).putExtra("bib_ds", beacon.bib_ds));
	}

	@Test
	public void nearTheCentralLibrarysBeaconTheUserSeesItsNewsItsTitlesAndHisLists() {
		login("mario", "rossi1");
		ABeacons beacons = nearTheBeacon();
		ListView lists = beacons.findViewById(R.id.listView);
		// Content arrives asynchronously, so the wait lasts until the lists adapter, a title and a
		// news item are all present.
		waitFor(() -> lists.getAdapter() != null && text(beacons).contains("Guerra e pace") && text(beacons).contains("Incontro"));
		String shown = text(beacons);
		// The whole screen text is the failure message, so a failing check shows what was actually
		// displayed.
		assertTrue(shown, shown.contains("Bibliografie di Biblioteca Centrale") && shown.contains("Notizie vicino a te")
				&& shown.contains("Il nome della rosa") && !shown.contains("Corso di lettura"));
		assertEquals(2, lists.getAdapter().getCount());
		assertTrue(text(lists.getAdapter().getView(1, null, lists)).contains("Classici"));
		// Clicking the first list opens the multiple-list screen with that list's titles.
		lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0);
		String list = text(follow(beacons, ABiblioMultipleLista.class));
		assertTrue(list, list.contains("Da leggere quest'estate") && list.contains("La guerra dei mondi"));
	}

	@Test
	public void beaconsNeedALoginAndLeaveOutTheTitlesAndNewsSwitchedOff() {
		ABeacons anonymous = nearTheBeacon();
		// Without a login the screen finishes itself and leaves a toast.
		waitFor(() -> anonymous.isFinishing());
		assertEquals("Nessun elemento presente", ShadowToast.getTextOfLatestToast());

		login("mario", "rossi1");
		// Written before the screen opens, so it starts with titles and news off.
		app.getSharedPreferences("MyPrefsFile", 0).edit().putBoolean("beacons_news", false).putBoolean("beacons_titoli", false).commit();
		ABeacons beacons = nearTheBeacon();
		View titles = beacons.getSupportFragmentManager().findFragmentByTag("beaconsTitoli").getView();
		ViewPager news = beacons.findViewById(R.id.newsbox);
		// Titles are hidden rather than removed, and the news pager gets an empty adapter.
		waitFor(() -> news.getAdapter() != null && titles.getVisibility() == View.GONE);
		assertEquals(0, news.getAdapter().getCount());
	}
}
