/*
 * Robolectric tests of a title's holdings screens: per-copy loans, reservations and in-house
 * requests, the availability map, loan points, digital copies, and the errors each of these
 * reports. Screens are reached through DocumentTest's summary, tap and open helpers. Rows are
 * driven by their visible label with click, and confirmations are answered with ok or yes. Results
 * are then checked in the fake server's "movs" records for the user through has. yes pairs the
 * confirm press with a poll for the next dialog and dismisses it, so each answer is read before
 * the next request starts. Map tests get the GoogleMap from MapsTest.map and poll until its
 * markers exist.
 */
package it.zalrotia.mylib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static it.zalrotia.mylib.DocumentTest.open;
import static it.zalrotia.mylib.DocumentTest.summary;
import static it.zalrotia.mylib.MapsTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import it.zalrotia.mylib.activities.ADettAudioLibro;
import it.zalrotia.mylib.activities.document.ADocDigital;
import it.zalrotia.mylib.activities.document.ADocInventory;
import it.zalrotia.mylib.activities.document.ADocInventoryPoints;
import it.zalrotia.mylib.activities.document.ADocLoanPoints;
import it.zalrotia.mylib.activities.document.ADocSummary;
import it.zalrotia.mylib.activities.localization.ALocMapViewDispo2;
import it.zalrotia.mylib.activities.localization.ALocMapViewLP2;
import it.zalrotia.mylib.bean.LoanPoint;
import it.zalrotia.mylib.receivers.AudioPlayerReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A 2000dp tall screen lets lists lay out all the rows the tests tap by label.
 */
@Config(qualifiers = "h2000dp")
public class HoldingsTest extends Harness {

	/** Taps the view showing label, or the nearest of its parents that takes taps. */
	private static void click(View root, String label) {
		View v = find(root, label);
		// The failure message carries all the text under root, so a missing label shows what was
		// on screen instead.
		assertTrue(label + " not in\n" + text(root), v != null);
		// Climbs from the labelled view to the first ancestor with a click listener, since the
		// label itself may not take taps; the label must sit inside some tappable view.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	private static AlertDialog ok() {
		// Returns the confirmed dialog so yes can tell it apart from the answer dialog shown after
		// it.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return ask;
	}

	/** Says yes to the question shown and returns the answer shown next. */
	private static String yes() {
		AlertDialog ask = ok();
		// A one-element array lets the lambda store the text, since a local captured by a lambda
		// must be effectively final.
		String[] said = { null };
		waitFor(() -> {
			// Each poll scans every dialog shown so far and skips the confirmed one, any already
			// closed and any progress dialog. Dismissing the one it reads stops a later yes from
			// reading it again; if several match, the last one scanned wins.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d != ask && d.isShowing() && !(d instanceof ProgressDialog)) {
					said[0] = text(d.getWindow().getDecorView());
					d.dismiss();
				}
			return said[0] != null;
		});
		return said[0];
	}

	/** Whether one of the user's movements has all the given key, value pairs. */
	@SuppressWarnings("unchecked")
	private boolean has(String user, String... kv) {
		// kv holds alternating keys and values. For example has("anna", "TP", "RPE", "INV", "CEN
		// 1001") needs one movement whose "TP" equals "RPE" and whose "INV" equals "CEN 1001". A
		// mismatch jumps to the next movement through the label. An odd-length kv throws at kv[i +
		// 1], and an empty kv matches the first movement.
		next: for (Object m : (List<Object>) server.user(user).get("movs")) {
			for (int i = 0; i < kv.length; i += 2)
				if (!kv[i + 1].equals(((Map<String, Object>) m).get(kv[i])))
					continue next;
			return true;
		}
		return false;
	}

	@Test
	public void holdingsTakeALoanAReservationAndAnInHouseRequest() {
		login("anna", "bianchi2");
		ADocInventory inv = DocumentTest.tap(summary("PMI0000001"), R.id.ddLocsLabel, ADocInventory.class);
		ExpandableListView list = inv.findViewById(R.id.ddInventoryList);
		waitFor(() -> text(list).contains("Biblioteca Sud"));
		// Group 0's copies appear only once it is expanded; the first copy must show a loan with
		// one reservation.
		list.expandGroup(0);
		waitFor(() -> text(list).contains("In prestito fino al 15/04/2025\nPrenotazioni: 1"));
		click(list, "Richiedi il prestito");
		assertTrue(yes().contains("Richiesta inviata a Biblioteca Centrale"));
		click(list, "Prenota");
		assertTrue(yes().contains("Prenotazione registrata presso Biblioteca Centrale"));
		// After the reservation the list text is polled until the count shown rises from 1 to 2.
		waitFor(() -> text(list).contains("Prenotazioni: 2"));
		list.expandGroup(1);
		waitFor(() -> text(list).contains("Copia con dedica dell'autore"));
		click(list, "Richiedi in sede");
		assertTrue(yes().contains("Richiesta inviata a Biblioteca Nord"));
		// Each of the three requests must leave its own movement, matched by its TP value and
		// inventory number.
		assertTrue(has("anna", "TP", "RPE", "INV", "CEN 1001") && has("anna", "TP", "PRE", "INV", "CEN 1002") && has("anna", "TP", "RPI", "INV", "NOR 2001"));
	}

	@Test
	public void availabilityMapMarksTheLibrariesAndOpensTheirHoldings() {
		ALocMapViewDispo2 map = DocumentTest.tap(summary("PMI0000001"), R.id.ddLocsMapLabel, ALocMapViewDispo2.class);
		GoogleMap g = map(map);
		// The map is ready only once all three library markers are placed, so the test polls the
		// marker count.
		waitFor(() -> g.getMarkers().size() == 3);
		List<String> titles = new ArrayList<>();
		for (Marker m : g.getMarkers())
			titles.add(m.getTitle());
		// red markers (nothing on the shelf) come before green ones
		assertEquals("[Biblioteca Nord, Biblioteca Centrale, Biblioteca Sud]", titles.toString());
		// By the order asserted above, marker 1 is Biblioteca Centrale; its info window opens that
		// library's holdings, showing copy CEN 1002.
		g.performInfoWindowClick(g.getMarkers().get(1));
		ADocInventory inv = follow(map, ADocInventory.class);
		waitFor(() -> text(inv).contains("Inventario: CEN 1002"));
	}

	@Test
	public void loanPointsBookACopyAndShowThePointOnTheMap() throws Exception {
		// Switches the profile's puntiPrestito setting from false to true before login, so the
		// summary offers the loan point request.
		useProfile("\"puntiPrestito\": \"false\"", "\"puntiPrestito\": \"true\"");
		login("mario", "rossi1");
		ADocSummary summary = summary("PMI0000001");
		assertTrue(text(summary).contains("Copie per il prestito: 3  Disponibili: 2  Prenotazioni: 1"));
		click(summary.findViewById(R.id.ddPuntiPrestito), "Richiedi a un punto prestito");
		ADocLoanPoints points = follow(summary, ADocLoanPoints.class);
		ListView rows = points.findViewById(R.id.lplistView);
		waitFor(() -> text(rows).contains("Armadietto Stazione Porta Nuova"));
		// The loan point list must leave the screen orientation unspecified.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, points.getRequestedOrientation());
		assertTrue(text(rows).contains("Biblioteca Centrale - banco prestiti\nVia Roma 10, Torino\nDisponibile subito"));
		shadowOf(rows).performItemClick(0);
		assertTrue(yes().contains("Richiesta registrata: ritiro presso Biblioteca Centrale - banco prestiti"));
		// Confirming the first point closes the list and shows the sent toast.
		assertTrue(points.isFinishing());
		assertEquals("Richiesta inviata al punto di prestito", ShadowToast.getTextOfLatestToast());
		// the same request again is refused: no confirmation, and the points stay open
		int toasts = ShadowToast.shownToastCount();
		click(summary.findViewById(R.id.ddPuntiPrestito), "Richiedi a un punto prestito");
		ADocLoanPoints again = follow(summary, ADocLoanPoints.class);
		ListView againRows = again.findViewById(R.id.lplistView);
		waitFor(() -> againRows.getChildCount() > 0);
		shadowOf(againRows).performItemClick(0);
		assertTrue(yes().contains("Richiesta gia' presente"));
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(again.isFinishing());

		// A second title goes through the holdings-with-points screen, whose button opens the same
		// point list; there, row 1 is expected to be available in about three days.
		ADocInventoryPoints holdings = DocumentTest.tap(summary("PMI0000003"), R.id.ddLocsLabel, ADocInventoryPoints.class);
		waitFor(() -> text(holdings).contains("Biblioteca Universitaria"));
		ADocLoanPoints points2 = DocumentTest.tap(holdings, R.id.richiestaPuntoPrestito, ADocLoanPoints.class);
		ListView rows2 = points2.findViewById(R.id.lplistView);
		waitFor(() -> text(rows2).contains("Disponibile in circa 3 giorni"));
		shadowOf(rows2).performItemClick(1);
		assertTrue(yes().contains("ritiro presso Biblioteca Nord"));
		// Both pickups must be stored for mario, matched by document id and PUNTO_RITIRO value.
		assertTrue(has("mario", "_doc", "PMI0000001", "PUNTO_RITIRO", "BCEN") && has("mario", "_doc", "PMI0000003", "PUNTO_RITIRO", "BNOR"));

		ADocInventoryPoints noCopies = start(ADocInventoryPoints.class, DocumentTest.open(ADocInventoryPoints.class, "PMI0000007"));
		// For PMI0000007 the point list still opens, but its intent carries no "tipo" extra.
		assertNull(DocumentTest.tap(noCopies, R.id.richiestaPuntoPrestito, ADocLoanPoints.class).getIntent().getStringExtra("tipo"));

		// The map intent is built by hand from the LoanPoint in row 1, copying its code, position,
		// name and address into the extras the map screen is started with.
		LoanPoint p = (LoanPoint) rows2.getAdapter().getItem(1);
		Intent show = new Intent(points2, ALocMapViewLP2.class).putExtra("locCD", p.getCd()).putExtra("lat", p.getLat())
				.putExtra("lon", p.getLon()).putExtra("biblio", p.getNome()).putExtra("indirizzo", p.getIndirizzo());
		ALocMapViewLP2 map = start(ALocMapViewLP2.class, show);
		GoogleMap g = map(map);
		waitFor(() -> g.getMarkers().size() == 1);
		assertEquals("Corso Giulio Cesare 90, Torino", g.getMarkers().get(0).getSnippet());
		g.performInfoWindowClick(g.getMarkers().get(0));
		// Tapping the marker's info window starts an activity whose "cd" extra is the point code.
		assertEquals("BNOR", shadowOf(map).getNextStartedActivity().getStringExtra("cd"));
	}

	@Test
	public void digitalCopiesDownloadAnEbookOpenTheWebOneAndPlayAnAudiobook() throws Exception {
		login("mario", "rossi1");
		ADocDigital digital = DocumentTest.tap(summary("PMI0000011"), R.id.ddEBook, ADocDigital.class);
		waitFor(() -> text(digital).contains("Leggi online"));
		click(digital.findViewById(R.id.ddDigitalList), "Scarica");
		ok();
		Intent[] opened = { null };
		// The assignment inside the lambda keeps the started intent for the asserts;
		// getNextStartedActivity also removes it from the queue, so the second wait sees only the
		// web copy's intent.
		waitFor(() -> (opened[0] = shadowOf(digital).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
		// The downloaded file is read back from the VIEW intent's path and its text is compared.
		assertEquals("File di prova pinocchio.epub\n", new String(Files.readAllBytes(new File(opened[0].getData().getPath()).toPath()), UTF_8));
		click(digital.findViewById(R.id.ddDigitalList), "Leggi online");
		ok();
		waitFor(() -> (opened[0] = shadowOf(digital).getNextStartedActivity()) != null);
		assertEquals(server.url() + "/files/pinocchio.html", opened[0].getDataString());

		ADocDigital audio = DocumentTest.tap(summary("PMI0000007"), R.id.ddEBook, ADocDigital.class);
		waitFor(() -> text(audio).contains("Ascolta"));
		click(audio.findViewById(R.id.ddDigitalList), "Ascolta");
		ok();
		// peekNextStartedActivity leaves the intent queued, so follow can still take it.
		waitFor(() -> shadowOf(audio).peekNextStartedActivity() != null);
		ADettAudioLibro player = follow(audio, ADettAudioLibro.class);
		ListView chapters = player.findViewById(R.id.listViewAudio);
		assertEquals("Inferno, canto I\nInferno, canto II\nInferno, canto III\n", text(chapters));
		// ShadowMediaPlayer needs MediaInfo registered for a source before it can play it; here
		// the source is 60000 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player, Uri.parse(server.url() + "/files/commedia_02.mp3")), new MediaInfo(60000, 0));
		// Row 1 is the second chapter, whose file is the one registered above.
		shadowOf(chapters).performItemClick(1);
		waitFor(() -> AudioPlayerReceiver.isAudioPlaying() && player.findViewById(R.id.audio_pausa).getVisibility() == View.VISIBLE);
		// A click on audio_artista must then stop playback and hide audio_pausa.
		player.findViewById(R.id.audio_artista).performClick();
		waitFor(() -> !AudioPlayerReceiver.isAudioPlaying() && player.findViewById(R.id.audio_pausa).getVisibility() == View.GONE);
	}

	@Test
	public void refusedRequestsMissingHoldingsAndUnknownPointsAreReported() {
		login("mario", "rossi1");
		// The "loc" extra BCEN opens that library's holdings. Its reservation repeats one already
		// stored, and the whole answer text is compared, including the dialog's OK button.
		ADocInventory inv = start(ADocInventory.class, open(ADocInventory.class, "PMI0000001").putExtra("loc", "BCEN"));
		waitFor(() -> text(inv).contains("Prenota"));
		click(inv.findViewById(R.id.ddInventoryList), "Prenota");
		assertEquals("Richiesta gia' presente\nOK\n", yes());
		ADocDigital audio = start(ADocDigital.class, open(ADocDigital.class, "PMI0000007"));
		waitFor(() -> text(audio).contains("Prenota"));
		click(audio.findViewById(R.id.ddDigitalList), "Prenota");
		assertEquals("Titolo gia' prenotato o in prestito\nOK\n", yes());

		// A title with no holdings closes the holdings screen.
		ADocInventory none = start(ADocInventory.class, open(ADocInventory.class, "PMI0000007"));
		waitFor(() -> none.isFinishing());
		ALocMapViewDispo2 noMap = start(ALocMapViewDispo2.class, open(ALocMapViewDispo2.class, "PMI0000007").putStringArrayListExtra("locs", new ArrayList<>()));
		// With an empty "locs" list, once dialogText is empty the map must have finished with
		// RESULT_CANCELED.
		waitFor(() -> dialogText().isEmpty());
		assertTrue(noMap.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noMap).getResultCode());
		// The map is started for point LOCK1 with these coordinates; it must close at once and
		// show the not-found toast.
		Intent locker = new Intent(RuntimeEnvironment.getApplication(), ALocMapViewLP2.class).putExtra("locCD", "LOCK1").putExtra("lat", 45.062)
				.putExtra("lon", 7.678).putExtra("biblio", "Armadietto Stazione Porta Nuova").putExtra("indirizzo", "Corso Vittorio Emanuele II 53");
		assertTrue(start(ALocMapViewLP2.class, locker).isFinishing());
		assertEquals("Biblioteca non trovata sulla mappa", ShadowToast.getTextOfLatestToast());
	}
}
