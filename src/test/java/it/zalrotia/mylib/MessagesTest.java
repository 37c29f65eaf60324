/*
 * Robolectric tests of the ask-the-librarian form, the messages list and detail, and the home
 * newsstand and app buttons, with and without a login. Home buttons are tapped by label and the
 * started screens are followed. Results are checked on screen or in the fake server's data: the
 * "domande" list for sent questions, and mario's "messaggi" for read state, which readState reads
 * back. One test removes the ask service from the profile and runs AsyncTasks inline, to show that
 * the form stays open and empty without it.
 */
package it.zalrotia.mylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import it.zalrotia.mylib.activities.AChiediBibliotecario;
import it.zalrotia.mylib.activities.AComunicazioni;
import it.zalrotia.mylib.activities.AComunicazioniDetail;
import it.zalrotia.mylib.activities.ALoginSOL;
import it.zalrotia.mylib.pmi.AHome;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends Harness {

	@Test
	public void askTheLibrarianSendsTheQuestionWithTypeAndReason() throws Exception {
		login("mario", "rossi1");
		AHome home = start(AHome.class);
		tap(home, "Chiedi");
		AChiediBibliotecario ask = follow(home, AChiediBibliotecario.class);
		EditText email = ask.findViewById(R.id.email);
		// The form fills the contact fields only after a delay, so the test polls for email text
		// before checking email, phone and user.
		waitFor(() -> email.getText().length() > 0);
		assertEquals("mario.rossi@example.org", email.getText().toString());
		assertEquals("333 1234567", ((EditText) ask.findViewById(R.id.telefono)).getText().toString());
		assertEquals("mario", ((TextView) ask.findViewById(R.id.utente)).getText().toString());

		tap(ask, "Invia");
		// Sending with no question text is refused with a toast, and the form stays open.
		assertEquals("Scrivi la tua domanda", ShadowToast.getTextOfLatestToast());

		((EditText) ask.findViewById(R.id.testo)).setText("Avete i romanzi di Calvino in inglese?");
		((EditText) ask.findViewById(R.id.fonti)).setText("Catalogo online");
		((Spinner) ask.findViewById(R.id.tipo)).setSelection(1);
		((Spinner) ask.findViewById(R.id.motivo)).setSelection(2);
		// The wait makes sure the motivo selection has taken effect before sending.
		waitFor(() -> ((Spinner) ask.findViewById(R.id.motivo)).getSelectedItemPosition() == 2);
		tap(ask, "Invia");
		waitFor(() -> ask.isFinishing());
		assertEquals("Domanda inviata", ShadowToast.getTextOfLatestToast());
		// The first stored question must hold the text, the user, "2" for tipo at position 1, "P"
		// for motivo at position 2, and the sources text as "nt".
		Map<?, ?> question = (Map<?, ?>) ((List<?>) server.data("domande")).get(0);
		assertEquals("Avete i romanzi di Calvino in inglese?", question.get("ds"));
		assertEquals("mario", question.get("utente"));
		assertEquals("2", question.get("tp"));
		assertEquals("P", question.get("mot"));
		assertEquals("Catalogo online", question.get("nt"));

		// a profile without the ask service leaves the form empty and open; the task runs on the
		// test's thread, where an error in it fails the test as it would end the app
		useProfile("\"chiedi\": {\"URL\": \"/chiedi\"},", "");
		// overrideExecutor(Runnable::run) makes each AsyncTask run at once on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		tap(home, "Chiedi");
		AChiediBibliotecario noService = follow(home, AChiediBibliotecario.class);
		// Once the latest dialog has closed, the load has ended, and email must still be empty.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", ((EditText) noService.findViewById(R.id.email)).getText().toString());
		assertFalse(noService.isFinishing());
	}

	@Test
	public void messagesOpenFromThePushExtraFilterAndAreMarkedRead() {
		login("mario", "rossi1");
		// The "message" extra set to "comunicazioni" makes home open the messages list straight
		// away.
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), AHome.class).putExtra("message", "comunicazioni");
		AHome home = start(AHome.class, launch);
		AComunicazioni messages = follow(home, AComunicazioni.class);
		ListView list = messages.findViewById(R.id.listView);
		waitFor(() -> list.getChildCount() == 2);
		String shown = text(list);
		assertTrue(shown, shown.contains("Prestito in scadenza") && shown.contains("Prenotazione disponibile"));
		// The pallino dot shows on the first message and not on the second.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.pallino).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.pallino).getVisibility());

		((EditText) messages.findViewById(R.id.search)).setText("SCAD");
		TextView clear = messages.findViewById(R.id.message);
		waitFor(() -> list.getChildCount() == 1 && clear.getVisibility() == View.VISIBLE);
		assertTrue(text(list).contains("Prestito in scadenza"));
		clear.performClick();
		waitFor(() -> list.getChildCount() == 2);

		list.performItemClick(list.getChildAt(0), 0, 0);
		AComunicazioniDetail detail = follow(messages, AComunicazioniDetail.class);
		assertTrue(text(detail).contains("Il prestito di 'Guerra e pace' scade il 31/03/2025."));
		// Opening the detail must set message 501's state to "L" on the server; back on the list,
		// its dot is gone.
		waitFor(() -> "L".equals(readState(501)));
		detail.onBackPressed();
		ListView again = follow(detail, AComunicazioni.class).findViewById(R.id.listView);
		waitFor(() -> again.getChildCount() == 2);
		assertEquals(View.GONE, again.getChildAt(0).findViewById(R.id.pallino).getVisibility());
	}

	@Test
	public void newsstandOpensTheBrowserAfterLoginAndTheAppButtonTheMarket() {
		AHome home = start(AHome.class);
		tap(home, "Edicola");
		// Without a login, Edicola opens the login screen.
		follow(home, ALoginSOL.class);

		login("mario", "rossi1");
		tap(home, "Edicola");
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// With a login, the browser URL carries the user and a return link to the app.
		assertEquals(server.url() + "/edicola/sfoglia?utente=mario&u=solsearchpolopmi://home", browser.getDataString());

		tap(home, "App");
		assertEquals("market://details?id=it.example.lettore", shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void aRejectedPasswordShowsTheCachedMessagesAndNoNewsstand() {
		login("mario", "rossi1");
		ListView fresh = start(AComunicazioni.class).findViewById(R.id.listView);
		waitFor(() -> fresh.getChildCount() == 2);

		// After a login with password "rossi2", the two messages loaded earlier still show, while
		// Edicola fails with a toast and starts nothing.
		login("mario", "rossi2");
		ListView cached = start(AComunicazioni.class).findViewById(R.id.listView);
		waitFor(() -> cached.getChildCount() == 2);
		assertTrue(text(cached).contains("Prestito in scadenza"));

		AHome home = start(AHome.class);
		tap(home, "Edicola");
		waitFor(() -> "Operazione non riuscita".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void askAndMessagesWithoutLoginOpenTheLoginAndLoadAfterIt() {
		AHome home = start(AHome.class);
		tap(home, "Chiedi");
		AChiediBibliotecario ask = follow(home, AChiediBibliotecario.class);
		AComunicazioni messages = start(AComunicazioni.class);
		login("mario", "rossi1");
		for (Activity a : new Activity[] { ask, messages }) {
			// Both screens asked for the login with a result request; delivering RESULT_OK to each
			// makes them load, after which email and the list both fill.
			Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals(ALoginSOL.class.getName(), request.getComponent().getClassName());
			shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
		}
		ListView list = messages.findViewById(R.id.listView);
		waitFor(() -> ((EditText) ask.findViewById(R.id.email)).getText().length() > 0 && list.getChildCount() == 2);
	}

	@SuppressWarnings("unchecked")
	private Object readState(int id) {
		// Returns the dsStato of mario's message with that id, or null if none has it; ids go
		// through Number.intValue so any stored numeric type matches.
		for (Object m : (List<Object>) server.user("mario").get("messaggi"))
			if (((Number) ((Map<String, Object>) m).get("id")).intValue() == id)
				return ((Map<String, Object>) m).get("dsStato");
		return null;
	}
}
