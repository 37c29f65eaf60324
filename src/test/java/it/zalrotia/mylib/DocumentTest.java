/*
 * Drives the document screens under Robolectric against the server that Harness starts for each
 * test. open builds an Intent whose Document has only its name, so the screen loads everything
 * else. detail waits until the summary has loaded or has ended. tap clicks a view and starts the
 * screen that click opened, failing on any other class. Tests go from search results to the detail
 * and its sections, cover and links, then post a comment and check the cases that close a screen
 * with a message.
 */
package it.zalrotia.mylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import it.zalrotia.mylib.activities.ACommentInsert;
import it.zalrotia.mylib.activities.ALink;
import it.zalrotia.mylib.activities.ALinkViewImage;
import it.zalrotia.mylib.activities.ALoginSOL;
import it.zalrotia.mylib.activities.ASearchResult;
import it.zalrotia.mylib.activities.AWebviewImage;
import it.zalrotia.mylib.activities.document.ADocAbstract;
import it.zalrotia.mylib.activities.document.ADocComment;
import it.zalrotia.mylib.activities.document.ADocMonSup;
import it.zalrotia.mylib.activities.document.ADocReadSugg;
import it.zalrotia.mylib.activities.document.ADocReview;
import it.zalrotia.mylib.activities.document.ADocSchedaCat;
import it.zalrotia.mylib.activities.document.ADocSummary;
import it.zalrotia.mylib.bean.Document;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test runs on a screen 2000dp tall, so ListView lays out more rows as children; the
 * getChildCount waits depend on rows being laid out.
 */
@Config(qualifiers = "h2000dp")
public class DocumentTest extends Harness {

	static Intent open(Class<? extends Activity> cls, String id) {
		Document d = new Document();
		d.setName(id);
		return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("document", d);
	}

	static ADocSummary detail(ADocSummary s) {
		// Finishing also ends the wait, so a document that fails to load returns at once instead
		// of timing out.
		waitFor(() -> s.findViewById(R.id.addComment).getVisibility() == View.VISIBLE || s.isFinishing());
		return s;
	}

	static ADocSummary summary(String id) {
		return detail(start(ADocSummary.class, open(ADocSummary.class, id)));
	}

	static <A extends Activity> A tap(Activity from, int id, Class<A> cls) {
		from.findViewById(id).performClick();
		return follow(from, cls);
	}

	@Test
	public void searchResultsOpenTheDetailAndShareIt() {
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "eco");
		ASearchResult result = start(ASearchResult.class, search.setClass(RuntimeEnvironment.getApplication(), ASearchResult.class));
		ListView list = result.findViewById(R.id.listView);
		waitFor(() -> list.getChildCount() == 2);
		// The first result row is Il nome della rosa, as the next asserts check.
		shadowOf(list).performItemClick(0);
		ADocSummary rosa = detail(follow(result, ADocSummary.class));
		assertTrue(text(rosa).contains("Il nome della rosa\nEco, Umberto\nBompiani\n1980\nLibro moderno\nNel 1327"));
		assertTrue(text(rosa).contains("Presente in 3 biblioteche"));
		rosa.findViewById(R.id.share).performClick();
		// Sharing starts a chooser; the Intent carrying the text and subject is the one held in
		// its EXTRA_INTENT.
		Intent share = shadowOf(rosa).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(server.url() + "/opac/doc/PMI0000001", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Il nome della rosa / Eco, Umberto", share.getStringExtra(Intent.EXTRA_SUBJECT));

		// Opens the second row through its context menu. RoboMenuItem carries no menu info, so
		// getMenuInfo is overridden to return this row at position 1.
		ContextMenuInfo row = new AdapterContextMenuInfo(list.getChildAt(1), 1, 1);
		result.onContextItemSelected(new RoboMenuItem(R.id.detail) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return row;
			}
		});
		ADocSummary pendolo = detail(follow(result, ADocSummary.class));
		assertTrue(text(pendolo).contains("Il pendolo di Foucault\nEco, Umberto\nBompiani\n1988"));
		assertTrue(text(pendolo).contains("Tre redattori di una casa editrice milanese"));
	}

	@Test
	public void detailSectionsShowAbstractReviewsCardCommentsSuggestionsAndParts() {
		ADocSummary rosa = summary("PMI0000001");
		assertTrue(text(tap(rosa, R.id.ddAbstract, ADocAbstract.class)).contains("Guglielmo da Baskerville"));
		assertTrue(text(tap(rosa, R.id.ddReview, ADocReview.class)).contains("Un giallo medievale"));
		String card = text(tap(rosa, R.id.ddSchedaCat, ADocSchedaCat.class));
		assertTrue(card, card.contains("ISBN\n9788845292613") && card.contains("Descrizione fisica\n503 p. ; 21 cm"));
		String comments = text(tap(rosa, R.id.ddCommentLabel, ADocComment.class));
		assertTrue(comments.contains("Un classico\nDa rileggere ogni dieci anni.") && comments.contains("Impegnativo"));
		ADocReadSugg sugg = tap(rosa, R.id.ddSuggRead, ADocReadSugg.class);
		View list = sugg.findViewById(R.id.ddSuggReadList);
		// (?s) lets .* span line breaks, so this checks that Il pendolo di Foucault is listed
		// before Guerra e pace.
		assertTrue(text(list).matches("(?s)Il pendolo di Foucault.*Guerra e pace.*"));
		((ViewGroup) list).getChildAt(0).performClick();
		assertTrue(text(detail(follow(sugg, ADocSummary.class))).contains("Tre redattori"));

		ADocSummary volume = summary("PMI0000009");
		// A volume shows the title of the work it belongs to; clicking it opens that work's
		// detail, whose parts list both volumes.
		View parent = volume.findViewById(R.id.ddFaParteDiText);
		assertEquals("Storia d'Italia", ((TextView) parent).getText().toString());
		parent.performClick();
		ADocSummary work = detail(follow(volume, ADocSummary.class));
		String parts = text(tap(work, R.id.ddMonSup, ADocMonSup.class));
		assertTrue(parts, parts.contains("Storia d'Italia. 1: Dalle origini al Medioevo") && parts.contains("Storia d'Italia. 2: Dal Rinascimento a oggi"));
	}

	@Test
	public void coverImageLinksTheImageViewerTheBrowserSfxAndPreview() throws Exception {
		ADocSummary rosa = summary("PMI0000001");
		WebView cover = tap(rosa, R.id.dlCover, AWebviewImage.class).findViewById(R.id.webview);
		assertEquals(server.url() + "/img/doc/PMI0000001.png", shadowOf(cover).getLastLoadedUrl());
		assertTrue(fetch(shadowOf(cover).getLastLoadedUrl()).startsWith("\u0089PNG"));
		ALink links = tap(rosa, R.id.ddlink, ALink.class);
		ListView list = links.findViewById(R.id.listViewLink);
		assertTrue(text(list).contains("Frontespizio") && text(list).contains("Voce di Wikipedia"));
		shadowOf(list).performItemClick(0);
		ALinkViewImage image = follow(links, ALinkViewImage.class);
		assertTrue(text(image).contains("Frontespizio"));
		WebView web = image.findViewById(R.id.webview);
		assertEquals(server.url() + "/img/digobj/PMI0000001_600x800.png", shadowOf(web).getLastLoadedUrl());
		// The second link is not an image, so instead of the image screen it starts an Intent
		// whose data is the Wikipedia address.
		shadowOf(list).performItemClick(1);
		assertEquals("https://it.wikipedia.org/wiki/Il_nome_della_rosa", shadowOf(links).getNextStartedActivity().getDataString());
		rosa.findViewById(R.id.ddsfx).performClick();
		// The SFX address is built from the document's ISBN.
		assertEquals(server.url() + "/sfx?isbn=9788845292613", shadowOf(rosa).getNextStartedActivity().getDataString());

		ADocSummary pinocchio = summary("PMI0000011");
		// The preview opens its HTML page and the summary finishes.
		pinocchio.findViewById(R.id.ddEBookAnteprima).performClick();
		assertEquals(server.url() + "/files/pinocchio_anteprima.html", shadowOf(pinocchio).getNextStartedActivity().getDataString());
		assertTrue(pinocchio.isFinishing());
	}

	@Test
	public void aPostedCommentIsHeldByTheServerAndListed() {
		login("mario", "rossi1");
		ACommentInsert insert = tap(summary("PMI0000001"), R.id.addComment, ACommentInsert.class);
		((EditText) insert.findViewById(R.id.body)).setText("Si legge d'un fiato.");
		// With a body but no title the comment is refused with a toast, and the screen stays open.
		insert.onAdd(null);
		assertEquals("Inserisci il titolo", ShadowToast.getTextOfLatestToast());
		((EditText) insert.findViewById(R.id.title)).setText("Avvincente");
		((RatingBar) insert.findViewById(R.id.ratingBar)).setRating(4);
		insert.onAdd(null);
		waitFor(() -> insert.isFinishing());
		assertEquals("Commento inviato", ShadowToast.getTextOfLatestToast());
		// The post is the third comment the server holds for PMI0000001, after the two already
		// listed. The server stores the title as cd, the body as ds, the rating, and the logged-in
		// user name.
		@SuppressWarnings("unchecked")
		Map<String, Object> posted = (Map<String, Object>) ((List<Object>) server.doc("PMI0000001").get("comment")).get(2);
		assertEquals("[Avvincente, Si legge d'un fiato., 4, mario]", List.of(posted.get("cd"), posted.get("ds"), posted.get("rating"), posted.get("_user")).toString());
		// A new comments screen loads from the server, so the new comment must appear beside the
		// earlier ones.
		ADocComment comments = start(ADocComment.class, open(ADocComment.class, "PMI0000001"));
		waitFor(() -> text(comments).contains("Avvincente\nSi legge d'un fiato."));
		assertTrue(text(comments).contains("Un classico"));
	}

	@Test
	public void anUnknownDocumentAMissingLoginAndNoImageLinkEndTheirScreens() throws Exception {
		// Renames the profile key linkImmaginiDaServer so the app no longer finds it; the cover
		// tap below then ends with no link available.
		useProfile("\"linkImmaginiDaServer\"", "\"_linkImmaginiDaServer\"");
		// PMI0000099 is unknown to the server, so the summary closes with a toast.
		assertTrue(summary("PMI0000099").isFinishing());
		assertEquals("Impossibile caricare il documento", ShadowToast.getTextOfLatestToast());
		ADocSummary rosa = summary("PMI0000001");
		assertTrue(tap(rosa, R.id.dlCover, AWebviewImage.class).isFinishing());
		assertEquals("Nessun collegamento disponibile", ShadowToast.getTextOfLatestToast());
		// Without a login the insert screen opens the login screen first; cancelling that login
		// ends the insert screen.
		ACommentInsert insert = tap(rosa, R.id.addComment, ACommentInsert.class);
		Intent login = shadowOf(insert).getNextStartedActivity();
		assertEquals(ALoginSOL.class.getName(), login.getComponent().getClassName());
		shadowOf(insert).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(insert.isFinishing());
	}
}
