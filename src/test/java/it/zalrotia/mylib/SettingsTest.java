/*
 * Tests the APreferences screen. It covers choosing preferred libraries and news types on list
 * screens, the result-size dialog, the document-type filter and the beacon switches. The last test
 * checks the account, privacy and credits dialogs, the server site link, cache clearing and the
 * personal-data screen. Choices are made on one screen and read back from a second, freshly
 * started one, so they must persist beyond the first instance. Helpers search the view tree by
 * predicate, tick list rows and hand the list screen's result back, and type into the result-size
 * dialog.
 */
package it.zalrotia.mylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import it.zalrotia.mylib.activities.ADatiUtente;
import it.zalrotia.mylib.activities.ALoginSOL;
import it.zalrotia.mylib.activities.ANewsTypeList;
import it.zalrotia.mylib.activities.APreferences;
import it.zalrotia.mylib.activities.localization.ALocList;
import it.zalrotia.mylib.pmi.AHome;
import it.zalrotia.mylib.services.ImageService;

import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends Harness {

	/**
	 * Depth-first, parent before children. It returns the first view that matches, or null when
	 * none under v does.
	 */
	private static View find(View v, Predicate<View> p) {
		if (p.test(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), p) != null)
				return find(((ViewGroup) v).getChildAt(i), p);
		return null;
	}

	/** Ticks the first two rows of the list screen opened from the settings, confirms and goes back. */
	private static void pickTwo(APreferences prefs, Activity list, ListView rows, Runnable confirm) {
		// The list must already show at least two rows; positions and ids are the row indices.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		confirm.run();
		// Delivers the list screen's result to the settings, using the list's own start intent as
		// the matching request.
		shadowOf(prefs).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	private static void resultSize(String typed) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText)).setText(typed);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !d.isShowing());
	}

	@Test
	public void settingsKeepLibrariesNewsTypesResultSizeFilterAndBeaconsAndLogTheUserOut() {
		login("mario", "rossi1");
		AHome home = start(AHome.class);
		find(home, "Impostazioni").performClick();
		APreferences prefs = follow(home, APreferences.class);
		assertTrue(text(prefs).contains("Sei collegato come mario"));

		prefs.findViewById(R.id.prefLocalizationButton).performClick();
		ALocList locs = follow(prefs, ALocList.class);
		// The libraries list is confirmed by its "Conferma" button; the news-type list is
		// confirmed through doConfirm.
		pickTwo(prefs, locs, locs.findViewById(R.id.localization_list), () -> find(locs, "Conferma").performClick());
		prefs.findViewById(R.id.prefNewsTypeButton).performClick();
		ANewsTypeList types = follow(prefs, ANewsTypeList.class);
		ListView typeRows = types.findViewById(R.id.listView);
		// News types load after start; pickTwo needs at least two rows on screen.
		waitFor(() -> typeRows.getChildCount() > 1);
		pickTwo(prefs, types, typeRows, () -> types.doConfirm(null));
		find(prefs, "Modifica").performClick();
		resultSize("25");
		find(prefs, "Libri").performClick();
		// The title-beacons switch starts on, so this click leaves it off, while the news-beacons
		// switch stays on.
		find(prefs, "Mostra i titoli").performClick();

		APreferences again = start(APreferences.class);
		String shown = text(again);
		// The two libraries show as one comma-separated summary, as do the two news types.
		assertTrue(shown, shown.contains("Biblioteca Nord, Biblioteca Centrale") && shown.contains("Avvisi, Corsi")
				&& shown.contains("Numero massimo di risultati: 25"));
		assertTrue(((CompoundButton) find(again, "Libri")).isChecked());
		assertFalse(((CompoundButton) again.findViewById(R.id.sw_beacons_titoli)).isChecked());
		assertTrue(((CompoundButton) again.findViewById(R.id.sw_beacons_news)).isChecked());

		find(again, "Esci").performClick();
		// Logging out replaces the account line with the login entry, which may appear only after
		// a delay.
		waitFor(() -> text(again).contains("Accedi"));
		assertFalse(text(again).contains("Sei collegato"));
	}

	@Test
	public void withoutLoginTheAccountOpensTheLoginAndTheResultSizeStaysAtLeastTen() {
		APreferences prefs = start(APreferences.class);
		// Without a login, the personal-data row is hidden.
		assertEquals(View.GONE, prefs.findViewById(R.id.prefDatiUtente).getVisibility());
		find(prefs, "Modifica").performClick();
		resultSize("5");
		// A limit below 10 is raised to 10; typing 5 gives 10.
		assertTrue(text(prefs).contains("Numero massimo di risultati: 10"));
		find(prefs, "Accedi").performClick();
		follow(prefs, ALoginSOL.class);
	}

	@Test
	public void theShippedProfileOffersCachePersonalDataPrivacyCreditsAndTheServersSite() throws Exception {
		login("mario", "rossi1");
		APreferences prefs = start(APreferences.class);

		find(prefs, "Leggi l'informativa").performClick();
		WebView page = (WebView) find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), v -> v instanceof WebView);
		// The privacy text and the credits each open in a dialog holding a WebView loaded from a
		// string, not from a URL.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("I dati personali sono trattati"));
		prefs.findViewById(R.id.prefDMLogo).performClick();
		page = (WebView) find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), v -> v instanceof WebView);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("App del Polo bibliotecario PMI"));
		prefs.findViewById(R.id.prefServerLink).performClick();
		String site = shadowOf(prefs).getNextStartedActivity().getDataString();
		// The server link opens the server's base URL plus "/web", and that page must really be
		// served.
		assertEquals(server.url() + "/web", site);
		assertTrue(fetch(site).contains("<h1>Polo bibliotecario PMI</h1>"));

		find(prefs, "Svuota la cache").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the confirmation, ImageService is started with "clean" true; the start can come
		// later, hence the wait.
		waitFor(() -> shadowOf(prefs.getApplication()).peekNextStartedService() != null);
		Intent clean = shadowOf(prefs.getApplication()).getNextStartedService();
		assertTrue(clean.getComponent().getClassName().equals(ImageService.class.getName()) && clean.getBooleanExtra("clean", false));

		prefs.findViewById(R.id.datUtenteButton).performClick();
		follow(prefs, ADatiUtente.class);
	}
}
