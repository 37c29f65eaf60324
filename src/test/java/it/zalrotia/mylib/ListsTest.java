/*
 * Drives the screens for a user's lists of documents. It covers opening them, editing an entry and
 * a list, and adding a document to lists, plus the replies for a rejected password or a user with
 * no lists. Each test first stores credentials with Harness.login. It then checks both the screens
 * and the server's own record, which list(title) reads from mario's liste on the server. tapMenu
 * clicks buttons of the home menu bar by their label.
 */
package it.zalrotia.mylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import it.zalrotia.mylib.activities.ABiblioMultiple;
import it.zalrotia.mylib.activities.ABiblioMultipleAggiungi;
import it.zalrotia.mylib.activities.ABiblioMultipleLista;
import it.zalrotia.mylib.activities.ABiblioMultipleListaModifica;
import it.zalrotia.mylib.activities.ABiblioMultipleModifica;
import it.zalrotia.mylib.activities.ANewsList;
import it.zalrotia.mylib.bean.parsers.DocumentParserSY;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.pmi.AHome;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ListsTest extends Harness {

	@Test
	public void openAListAndMarkAnEntryRead() {
		login("mario", "rossi1");
		AHome home = start(AHome.class);
		// Preferiti on the home menu bar opens the lists screen.
		tapMenu(home, "Preferiti");
		ABiblioMultiple lists = follow(home, ABiblioMultiple.class);
		ListView rows = lists.findViewById(R.id.listView);
		waitFor(() -> rows.getChildCount() == 2);
		String shown = text(rows);
		assertTrue(shown, shown.contains("Da leggere quest'estate") && shown.contains("Classici"));

		// Row 0 is Da leggere quest'estate, whose entries are checked on the server below.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		ABiblioMultipleLista list = follow(lists, ABiblioMultipleLista.class);
		ListView docs = list.findViewById(R.id.listViewDoc);
		waitFor(() -> docs.getChildCount() == 2);
		shown = text(list);
		assertTrue(shown, shown.contains("Romanzi per le vacanze") && shown.contains("Guerra e pace")
				&& shown.contains("La guerra dei mondi") && shown.contains("Di prossima lettura"));

		docs.getChildAt(0).findViewById(R.id.modifica).performClick();
		ABiblioMultipleListaModifica entry = follow(list, ABiblioMultipleListaModifica.class);
		// The entry screen starts with the note already saved for the first document.
		assertEquals("Lungo!", ((EditText) entry.findViewById(R.id.noteEdit)).getText().toString());
		((RadioButton) entry.findViewById(R.id.radio4)).setChecked(true);
		((EditText) entry.findViewById(R.id.noteEdit)).setText("Finito ad agosto");
		entry.findViewById(R.id.invia).performClick();
		waitFor(() -> entry.isFinishing());
		assertEquals("Modifiche salvate", ShadowToast.getTextOfLatestToast());

		// After saving, the entry screen opens the list again, which shows the saved note once it
		// has loaded.
		ABiblioMultipleLista again = follow(entry, ABiblioMultipleLista.class);
		ListView updated = again.findViewById(R.id.listViewDoc);
		waitFor(() -> updated.getChildCount() == 2);
		shown = text(updated);
		assertTrue(shown, shown.contains("Finito ad agosto") && shown.contains("Letto"));
		assertEquals("letto", ((Map<?, ?>) ((List<?>) list("Da leggere quest'estate").get("RESULT")).get(0)).get("stato"));
	}

	@Test
	public void renameAListAndMakeItPublic() {
		login("mario", "rossi1");
		ABiblioMultiple lists = start(ABiblioMultiple.class);
		ListView rows = lists.findViewById(R.id.listView);
		waitFor(() -> rows.getChildCount() == 2);
		rows.getChildAt(1).findViewById(R.id.modifica).performClick();
		ABiblioMultipleModifica edit = follow(lists, ABiblioMultipleModifica.class);
		EditText title = edit.findViewById(R.id.titoloEdit);
		assertEquals("Classici", title.getText().toString());
		// Classici is saved with radio1 checked; choosing radio2 below makes the server store
		// pubblica S.
		assertTrue(((RadioButton) edit.findViewById(R.id.radio1)).isChecked());

		// A title of spaces alone is refused like an empty one.
		title.setText(" ");
		edit.findViewById(R.id.invia).performClick();
		assertEquals("Inserisci il titolo", ShadowToast.getTextOfLatestToast());

		title.setText("Classici italiani");
		((RadioButton) edit.findViewById(R.id.radio2)).setChecked(true);
		edit.findViewById(R.id.invia).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals("Modifiche salvate", ShadowToast.getTextOfLatestToast());
		ABiblioMultiple reopened = follow(edit, ABiblioMultiple.class);
		ListView again = reopened.findViewById(R.id.listView);
		waitFor(() -> again.getChildCount() == 2);
		assertTrue(text(again), text(again).contains("Classici italiani"));
		assertEquals("S", list("Classici italiani").get("pubblica"));
	}

	/** Mario's screen that adds "Il nome della rosa" to his lists, once it shows them. */
	private static ABiblioMultipleAggiungi addTheRose() throws Exception {
		login("mario", "rossi1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ABiblioMultipleAggiungi.class);
		// The document reaches the screen as the parser builds it from just a source code and a
		// title.
		intent.putExtra("document", new DocumentParserSY().fromJSON(
				new JSONObject().put("source", "PMI0000001").put("title", "Il nome della rosa")));
		ABiblioMultipleAggiungi add = start(ABiblioMultipleAggiungi.class, intent);
		ListView rows = add.findViewById(R.id.listeDisponibili);
		// Returns only once both of mario's lists are shown.
		waitFor(() -> rows.getChildCount() == 2);
		return add;
	}

	@Test
	public void aNewListTheServerDidNotSaveIsNotReportedSaved() throws Exception {
		ABiblioMultipleAggiungi add = addTheRose();
		((EditText) add.findViewById(R.id.titoloEdit)).setText("Gialli");
		// With the server stopped the save fails; the screen must show the error and stay open
		// rather than report the list saved.
		server.stop();
		add.findViewById(R.id.invia).performClick();
		waitFor(() -> "Si è verificato un errore".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
	}

	@Test
	public void addADocumentToAListAndToANewList() throws Exception {
		ABiblioMultipleAggiungi add = addTheRose();
		ListView rows = add.findViewById(R.id.listeDisponibili);
		View classici = rows.getChildAt(1);
		// Classici does not yet hold the document, so its add button shows. After adding, the
		// remove button shows and the server's list has two entries.
		assertEquals(View.VISIBLE, classici.findViewById(R.id.aggiungi).getVisibility());
		classici.findViewById(R.id.aggiungi).performClick();
		waitFor(() -> rows.getChildAt(1).findViewById(R.id.elimina).getVisibility() == View.VISIBLE);
		assertEquals(2, ((List<?>) list("Classici").get("RESULT")).size());

		add.findViewById(R.id.invia).performClick();
		assertEquals("Inserisci il titolo", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.titoloEdit)).setText("Gialli");
		((EditText) add.findViewById(R.id.descrizioneEdit)).setText("Misteri e indagini");
		((RadioButton) add.findViewById(R.id.radio3)).setChecked(true);
		add.findViewById(R.id.invia).performClick();
		waitFor(() -> add.isFinishing());
		assertEquals("Bibliografia salvata", ShadowToast.getTextOfLatestToast());
		Map<String, Object> gialli = list("Gialli");
		assertEquals("Misteri e indagini", gialli.get("ds"));
		assertEquals("F", gialli.get("pubblica"));
		assertEquals("PMI0000001", ((Map<?, ?>) ((List<?>) gialli.get("RESULT")).get(0)).get("source"));
	}

	@Test
	public void aRejectedPasswordShowsTheCachedListsOrNothingAndNoListsIsSaid() {
		// rossi2 is refused and nothing is cached yet, so the screen closes with a toast.
		login("mario", "rossi2");
		ABiblioMultiple rejected = start(ABiblioMultiple.class);
		waitFor(() -> rejected.isFinishing());
		assertEquals("Nessun elemento presente", ShadowToast.getTextOfLatestToast());

		// A successful load fills the cache in Profile.getApp().biblioMultiple; with the refused
		// password again, the two cached lists are shown. The order matters: without the first
		// load there is nothing cached.
		login("mario", "rossi1");
		start(ABiblioMultiple.class);
		waitFor(() -> Profile.getApp().biblioMultiple != null);
		login("mario", "rossi2");
		ListView cached = start(ABiblioMultiple.class).findViewById(R.id.listView);
		waitFor(() -> cached.getChildCount() == 2);

		// anna gets no lists: a toast says so and the list stays empty.
		login("anna", "bianchi2");
		ABiblioMultiple none = start(ABiblioMultiple.class);
		waitFor(() -> "Nessun elemento da mostrare".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) none.findViewById(R.id.listView)).getChildCount());
	}

	@Test
	public void openingTheListsLeavesYesterdaysNewsToBeRefreshed() {
		login("mario", "rossi1");
		// Empties the held news and dates the last news check one day back (86400000 ms). After
		// the lists load, the news screen is expected to show four items.
		Profile.getApp().news = new ArrayList<>();
		Profile.getSession().edit().putLong("news_last_check", System.currentTimeMillis() - 86400000L).commit();
		ListView rows = start(ABiblioMultiple.class).findViewById(R.id.listView);
		waitFor(() -> rows.getChildCount() == 2);
		ANewsList news = start(ANewsList.class);
		waitFor(() -> news.findViewById(R.id.listView) != null && ((ListView) news.findViewById(R.id.listView)).getCount() == 4);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> list(String title) {
		for (Object l : (List<Object>) server.user("mario").get("liste"))
			if (title.equals(((Map<String, Object>) l).get("titolo")))
				return (Map<String, Object>) l;
		throw new AssertionError("no list " + title);
	}

	private static void tapMenu(Activity a, String label) {
		// Each child of the bar is cast to Button, and every one whose label matches is clicked,
		// not just the first.
		ViewGroup bar = a.findViewById(R.id.menubar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (label.contentEquals(((Button) bar.getChildAt(i)).getText()))
				bar.getChildAt(i).performClick();
	}
}
