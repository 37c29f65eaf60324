/*
 * Robolectric tests drive the library's activities against the test server, covering plain, single
 * sign-on and OAuth login, push registration, the reader panel's loans and reservations, purchase
 * suggestions and personal data editing. Each test starts an activity, follows the intents it
 * launches, and taps labelled controls or dialog items. It then waits for toasts, dialogs or
 * changes in the server-side user record. Tests that need a signed-in user call login first, and
 * the single sign-on and OAuth tests switch the profile's auth setting with useProfile before any
 * activity starts. The private helpers at the end find dialog items, expandable-list rows, tab
 * specs and the user's stored entries, so assertions can read both screen and server state.
 */
package it.zalrotia.mylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gcm.GCMRegistrar;

import it.zalrotia.andlib.view.ListLayout;
import it.zalrotia.mylib.activities.ADatiUtente;
import it.zalrotia.mylib.activities.ALoginOAuth;
import it.zalrotia.mylib.activities.ALoginSOL;
import it.zalrotia.mylib.activities.AMovements;
import it.zalrotia.mylib.activities.APreferences;
import it.zalrotia.mylib.activities.ASuggestionInsert;
import it.zalrotia.mylib.activities.ASuggestions;
import it.zalrotia.mylib.activities.AUserPanel;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.pmi.AHome;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/**
 * Outcomes that depend on a server reply are wrapped in waitFor, while validation toasts and some
 * dialogs are asserted right after the tap.
 */
public class UserTest extends Harness {

	@Test
	public void loginFromTheHomeRegistersForPushAndOpensTheReaderPanel() {
		AHome home = start(AHome.class);
		home.findViewById(R.id.login).performClick();
		ALoginSOL login = follow(home, ALoginSOL.class);
		EditText user = login.findViewById(R.id.username), pw = login.findViewById(R.id.password);

		// Only the username is filled, so the first tap must stop at the input check with a toast,
		// asserted without waiting.
		user.setText("mario");
		tap(login, "Accedi");
		assertEquals("Inserisci nome utente e password", ShadowToast.getTextOfLatestToast());

		// A wrong password is rejected in a dialog, and no credentials may be stored.
		pw.setText("bianchi2");
		tap(login, "Accedi");
		waitFor(() -> dialogText().contains("Utente o password non validi"));
		assertFalse(Credentials.hold());

		// With the right password the login activity finishes with RESULT_OK and stores the
		// username.
		pw.setText("rossi1");
		tap(login, "Accedi");
		waitFor(() -> login.isFinishing());
		assertEquals("Accesso eseguito", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("mario", Credentials.getUsername());
		// The push registration id must carry the expected sender prefix, and the server must
		// receive it under tkPDA with an "Andr" prefix.
		String pushId = GCMRegistrar.getRegistrationId(login);
		assertTrue(pushId, pushId.startsWith("123456789012:"));
		waitFor(() -> ("Andr" + pushId).equals(server.user("mario").get("tkPDA")));
		waitFor(() -> "Mario Rossi".equals(Profile.getSession().getString("user_name_displayed", null)));

		// The reader panel opens only once the login result is handed back to the home activity;
		// its two tabs are then checked by tag and label.
		shadowOf(home).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
		AUserPanel panel = follow(home, AUserPanel.class);
		assertEquals("Prestiti", tab(panel, "sitlet").getIndicatorLabel());
		assertEquals("Suggerimenti", tab(panel, "buyingSuggestions").getIndicatorLabel());

		// Logging out from the settings clears the local credentials and removes the push token
		// from the server record.
		APreferences settings = start(APreferences.class);
		tap(settings, "Esci");
		waitFor(() -> !Credentials.hold());
		assertFalse(server.user("mario").containsKey("tkPDA"));
	}

	@Test
	public void singleSignOnLoginSendsThePersonAndTicketOnLaterRequests() throws Exception {
		// Switches the profile's auth value from standard to aunica. The display name then arrives
		// in the session only if the request that follows the login succeeds.
		useProfile("\"auth\": \"standard\"", "\"auth\": \"aunica\"");
		ALoginSOL login = start(ALoginSOL.class);
		((EditText) login.findViewById(R.id.username)).setText("mario");
		((EditText) login.findViewById(R.id.password)).setText("rossi1");
		tap(login, "Accedi");
		waitFor(() -> login.isFinishing());
		waitFor(() -> "Mario Rossi".equals(Profile.getSession().getString("user_name_displayed", null)));
	}

	@Test
	public void oauthLoginTakesTheTokenFromTheCookieTheServerSets() throws Exception {
		useProfile("\"auth\": \"standard\"", "\"auth\": \"oauth\"");

		AHome home = start(AHome.class);
		home.findViewById(R.id.login).performClick();
		ALoginOAuth login = follow(home, ALoginOAuth.class);
		// The OAuth activity's WebView is the first child of its content view.
		WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		String page = server.url() + "/oauth/login?app=PMIAPP";
		waitFor(() -> page.equals(shadowOf(web).getLastLoadedUrl()));

		WebViewClient client = shadowOf(web).getWebViewClient();
		// A wrong password gets no Set-Cookie header back, so the helper returns null.
		assertNull(oauthCookie(page, "rossi"));
		// Robolectric does not load pages, so page completion is signalled by hand; with no cookie
		// stored, no credentials may appear.
		client.onPageFinished(web, page);
		assertFalse(Credentials.hold());

		// Once the cookie is in CookieManager for the page URL, the next page-finished call must
		// take the login from it and finish with RESULT_OK.
		CookieManager.getInstance().setCookie(page, oauthCookie(page, "rossi1"));
		client.onPageFinished(web, page);
		assertTrue(Credentials.hold());
		assertEquals("mario", Credentials.getUsername());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		waitFor(() -> "Mario Rossi".equals(Profile.getSession().getString("user_name_displayed", null)));
	}

	@Test
	public void readerPanelRenewsCancelsAndTurnsAnEReservationIntoALoan() {
		login("mario", "rossi1");
		AUserPanel panel = start(AUserPanel.class);
		// The movements screen is started with the intent of the panel's sitlet tab, as the tab
		// host would start it.
		AMovements movs = start(AMovements.class, tab(panel, "sitlet").getContentAsIntent());
		ExpandableListView list = movs.findViewById(R.id.slMovementList);
		waitFor(() -> list.getExpandableListAdapter() != null);
		String groups = text(list);
		assertTrue(groups, groups.contains("Prestiti in corso") && groups.contains("Prenotazioni digitali")
				&& groups.contains("Prestiti interbibliotecari") && groups.contains("Messaggi delle biblioteche"));

		View loan = movement(list, "Prestiti in corso", "Guerra e pace");
		assertTrue(text(loan), text(loan).contains("31/03/2025") && text(loan).contains("Proroga"));
		// A renewal must update the dialog, the row text and the loan's end date in the server
		// record.
		choose(loan, "Proroga");
		waitFor(() -> dialogText().contains("Prestito prorogato fino al 30/04/2025"));
		assertTrue(text(loan).contains("30/04/2025"));
		assertEquals("30/04/2025", held("movs", "ID", "M0001").get("DT_FINE"));

		// Later steps run on the AMovements activity that the first one launched.
		movs = follow(movs, AMovements.class);
		ExpandableListView again = movs.findViewById(R.id.slMovementList);
		waitFor(() -> again.getExpandableListAdapter() != null);
		// The current adapter is kept so that the wait can tell when the list has been reloaded
		// after the cancellation.
		ExpandableListAdapter first = again.getExpandableListAdapter();
		choose(movement(again, "Prenotazioni", "Il nome della rosa"), "Annulla la richiesta");
		waitFor(() -> alerted("Richiesta annullata") && again.getExpandableListAdapter() != first);
		assertNull(held("movs", "ID", "M0003"));

		ExpandableListAdapter second = again.getExpandableListAdapter();
		// Turning the e-reservation into a loan changes its type to PB on the server, and the row
		// moves to the digital loans group with a listen action.
		choose(movement(again, "Prenotazioni digitali", "La Divina Commedia"), "Trasforma in prestito");
		waitFor(() -> alerted("Prestito digitale attivato") && again.getExpandableListAdapter() != second);
		assertEquals("PB", held("movs", "ID", "M0006").get("TP"));
		View eLoan = movement(again, "Prestiti digitali", "La Divina Commedia");
		assertTrue(text(eLoan), text(eLoan).contains("Ascolta"));
	}

	@Test
	public void cancellingAnEBookReservationShowsOnlyTheCancelReply() {
		login("mario", "rossi1");
		ExpandableListView list = start(AMovements.class).findViewById(R.id.slMovementList);
		waitFor(() -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter before = list.getExpandableListAdapter();
		choose(movement(list, "Prenotazioni digitali", "La Divina Commedia"), "Annulla la richiesta");
		waitFor(() -> alerted("Richiesta annullata") && list.getExpandableListAdapter() != before);
		// Exactly the cancel reply must appear, with no not-found message, and the reservation
		// must be gone from the server.
		assertFalse(alerted("Prenotazione non trovata"));
		assertNull(held("movs", "ID", "M0006"));
	}

	@Test
	public void suggestionsListRemoveAndInsert() {
		login("mario", "rossi1");
		AUserPanel panel = start(AUserPanel.class);
		ASuggestions suggs = start(ASuggestions.class, tab(panel, "buyingSuggestions").getContentAsIntent());
		ExpandableListView list = suggs.findViewById(R.id.slSuggestionList);
		waitFor(() -> list.getExpandableListAdapter() != null);
		// Group 1 is expanded by index. Each row's text shows the library name above the title.
		list.expandGroup(1);
		waitFor(() -> find(list, "Se questo e' un uomo") != null);
		String shown = text(list);
		assertTrue(shown, shown.contains("Biblioteca Centrale\nIl sistema periodico") && shown.contains("Biblioteca Nord"));

		ExpandableListAdapter a = list.getExpandableListAdapter();
		// Group 0's child view is passed as convertView for group 1's child, so reuse must still
		// leave the price visible and the row not clickable.
		View reused = a.getChildView(1, 0, false, a.getChildView(0, 0, false, null, list), list);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.suggPrezzo).getVisibility());
		assertFalse(reused.performClick());

		// find returns the title view, and its parent is the row that opens the action menu.
		choose((View) find(list, "Se questo e' un uomo").getParent(), "Elimina il suggerimento");
		assertTrue(alerted("Suggerimento annullato"));
		assertNull(held("sugg", "TIT", "Se questo e' un uomo"));

		// Insertion first checks the title and then the library, each with its own toast, before
		// anything is sent.
		suggs.findViewById(R.id.suggInsert).performClick();
		ASuggestionInsert insert = follow(suggs, ASuggestionInsert.class);
		((EditText) insert.findViewById(R.id.suggAutoreEdit)).setText("Calvino, Italo");
		insert.findViewById(R.id.suggInsert).performClick();
		assertEquals("Inserisci il titolo", ShadowToast.getTextOfLatestToast());
		((EditText) insert.findViewById(R.id.suggTitoloEdit)).setText("Le citta' invisibili");
		insert.findViewById(R.id.suggInsert).performClick();
		assertEquals("Scegli la biblioteca", ShadowToast.getTextOfLatestToast());
		choose(insert.findViewById(R.id.suggBiblioteca), "Biblioteca Universitaria");
		insert.findViewById(R.id.suggInsert).performClick();
		assertTrue(dialogText().startsWith("Suggerimento inviato"));
		// Confirming the sent-suggestion dialog closes the insert activity, and the server stores
		// the library under its code.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> insert.isFinishing());
		assertEquals("BUNI", held("sugg", "TIT", "Le citta' invisibili").get("BIB"));

		// Handing the insert result back makes the list reload, after which both groups are
		// expanded again to find the new title.
		shadowOf(suggs).receiveResult(insert.getIntent(), shadowOf(insert).getResultCode(), null);
		ExpandableListAdapter before = list.getExpandableListAdapter();
		waitFor(() -> list.getExpandableListAdapter() != before);
		list.expandGroup(0);
		list.expandGroup(1);
		waitFor(() -> find(list, "Le citta' invisibili") != null);
		assertTrue(text(list).contains("Biblioteca Universitaria"));
	}

	@Test
	public void personalDataFromTheSettingsAreEditedOnTheServer() {
		login("mario", "rossi1");
		APreferences settings = start(APreferences.class);
		View button = settings.findViewById(R.id.datUtenteButton);
		assertTrue(button.isShown());
		button.performClick();
		ADatiUtente data = follow(settings, ADatiUtente.class);
		ViewGroup form = data.findViewById(R.id.datiutenteContainer);
		// The form's fields are built with tags named after the data keys, and the wait ends once
		// the LINGUA field exists.
		waitFor(() -> form.findViewWithTag("LINGUA") != null);
		String shown = text(form);
		assertTrue(shown, shown.contains("E-mail*\nmario.rossi@example.org") && shown.contains("Via Garibaldi 3, Torino")
				&& shown.contains("Lingua preferita\nItaliano"));
		EditText email = form.findViewWithTag("EMAIL");
		assertFalse(((View) form.findViewWithTag("INDIRIZZO")).isEnabled());

		// Emptying the required e-mail must block the submit with a dialog.
		email.setText("");
		tap(data, "Conferma");
		assertTrue(dialogText().contains("Compila i campi obbligatori (*)"));

		email.setText("m.rossi@example.org");
		((EditText) form.findViewWithTag("TELEFONO")).setText("011 7654321");
		((Spinner) form.findViewWithTag("LINGUA")).setSelection(1);
		tap(data, "Conferma");
		waitFor(() -> data.isFinishing());
		assertEquals("Dati aggiornati", ShadowToast.getTextOfLatestToast());
		String stored = server.user("mario").get("dati").toString();
		assertTrue(stored, stored.contains("m.rossi@example.org") && stored.contains("011 7654321") && stored.contains("valore=eng"));
	}

	@Test
	public void aRejectedPasswordClosesTheLoansAndAnEmptySuggestionListIsSaid() {
		// A wrong password passes to the helper, and the movements activity must then close with a
		// failure toast.
		login("mario", "rossi2");
		AMovements movs = start(AMovements.class);
		waitFor(() -> movs.isFinishing());
		assertEquals("Accesso non riuscito", ShadowToast.getTextOfLatestToast());

		// This user has no suggestions, so an empty-list dialog must appear.
		login("anna", "bianchi2");
		start(ASuggestions.class);
		waitFor(() -> dialogText().contains("Nessun suggerimento d'acquisto"));
	}

	/** Posts the OAuth page's form as the WebView would; returns the cookie the server sets, or null. */
	private static String oauthCookie(String page, String password) throws Exception {
		// setDoOutput makes this a POST of the form fields, and reading a header sends the
		// request; the input stream is closed afterwards to release the connection.
		HttpURLConnection http = (HttpURLConnection) new URL(page).openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(("user=mario&pw=" + password).getBytes(StandardCharsets.UTF_8));
		String cookie = http.getHeaderField("Set-Cookie");
		http.getInputStream().close();
		return cookie;
	}

	/** Whether a dialog showing the message is open, also under a later wait dialog. */
	private static boolean alerted(String message) {
		// Every shown dialog is scanned, not just the latest, so a message still counts when a
		// later wait dialog is on top; dismissed dialogs are skipped.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && text(d.getWindow().getDecorView()).contains(message))
				return true;
		return false;
	}

	/** Taps a view and picks an item from the dialog it opens. */
	private static void choose(View tapped, String action) {
		tapped.performClick();
		// The latest alert dialog is taken to be the one opened by the tap, and items are matched
		// by their toString text.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (action.equals(items.getItemAtPosition(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		// Fails with the action's name when the menu does not offer it.
		throw new AssertionError("no action " + action);
	}

	/** Expands the movement group with the given name and returns the row with the given title. */
	private static View movement(ExpandableListView list, String group, String title) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			if (text(a.getGroupView(g, false, null, list)).equals(group + "\n")) {
				list.expandGroup(g);
				list.setSelectedGroup(g);
			}
		waitFor(() -> find(list, title) != null);
		View v = find(list, title);
		// The search climbs from the title view to the row that is a direct child of a ListLayout.
		while (!(v.getParent() instanceof ListLayout))
			v = (View) v.getParent();
		return v;
	}

	private static ShadowTabHost.ShadowTabSpec tab(AUserPanel panel, String tag) {
		// Returns the shadow of the tab spec with the given tag, giving access to its label and
		// content intent.
		return Shadow.extract(shadowOf(panel.getTabHost()).getSpecByTag(tag));
	}

	/** mario's entry of the server list key whose field has the value, or null. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> held(String key, String field, String value) {
		// Scans the list stored under the key in the user's server record and returns the first
		// entry whose field equals the value.
		for (Object o : (List<Object>) server.user("mario").get(key))
			if (value.equals(((Map<String, Object>) o).get(field)))
				return (Map<String, Object>) o;
		return null;
	}
}
