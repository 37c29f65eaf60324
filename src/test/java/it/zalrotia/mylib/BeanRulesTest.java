/*
 * Checks the bean and response classes on their own, with no screen: Parcel round trips, parsing
 * of server JSON, sorting, and the messages a reply maps to. reparcel writes a bean into an
 * Android Parcel and reads it back with the class's CREATOR, so each parcel test compares only
 * what survives the trip. The first test's steps share the filter stored in Preferences, each
 * store replacing the last. The search-result test reads its replies from the server that Harness
 * starts for every test, at the URL that SearchParams builds.
 */
package it.zalrotia.mylib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;
import android.os.Parcelable;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.bean.Capitoli;
import it.zalrotia.mylib.bean.Comment;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.FavoriteList;
import it.zalrotia.mylib.bean.Link;
import it.zalrotia.mylib.bean.NewsType;
import it.zalrotia.mylib.bean.SearchFilter;
import it.zalrotia.mylib.bean.SearchParams;
import it.zalrotia.mylib.bean.SearchResult;
import it.zalrotia.mylib.bean.Suggestion;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.OKResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Preferences;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class BeanRulesTest extends Harness {

	/**
	 * Round trip through a pooled Parcel with no write flags. The rewind is needed because writing
	 * leaves the position at the end of the data, so without it the creator would read past the
	 * last written value.
	 */
	private static <T extends Parcelable> T reparcel(T in, Parcelable.Creator<T> creator) {
		Parcel p = Parcel.obtain();
		in.writeToParcel(p, 0);
		p.setDataPosition(0);
		T out = creator.createFromParcel(p);
		p.recycle();
		return out;
	}

	@Test
	public void searchFilterSurvivesThePreferencesAndTheSearchParcel() throws Exception {
		SearchFilter books = new SearchFilter();
		books.setDs("Libri");
		books.setQuery("TDOC:M");
		Preferences.setSearchFilter(books);
		assertEquals(books, Preferences.getSearchFilter());
		SearchFilter all = new SearchFilter();
		all.setDs("Tutti");
		Preferences.setSearchFilter(all);
		assertEquals(all, Preferences.getSearchFilter());
		// A filter with a description but no query counts as empty, as the assert expects.
		assertTrue(Preferences.getSearchFilter().isEmpty());
		// Storing null clears the saved filter, so the getter returns null rather than a default.
		Preferences.setSearchFilter(null);
		assertNull(Preferences.getSearchFilter());
		// Text that is not JSON yields an empty filter instead of an exception.
		assertTrue(new SearchFilter("not json").isEmpty());

		SearchParams params = new SearchParams("guerra");
		params.setSearchFilter(books);
		SearchParams back = reparcel(params, SearchParams.CREATOR);
		assertEquals(books, back.getSearchFilter());
		// The URL is percent-encoded, so it is decoded before looking for the term joined to the
		// filter query with AND: guerra plus TDOC:M gives guerra AND TDOC:M.
		assertTrue(URLDecoder.decode(back.getURL().toString(), "UTF-8").contains("guerra AND TDOC:M"));
	}

	@Test
	public void documentKeepsItsCommentsAndLinksThroughAParcel() {
		Document doc = new Document();
		doc.setName("PMI0000001");
		Comment c = new Comment();
		c.setTitolo("Bello");
		c.setCommento("Da rileggere");
		c.setRating(4);
		doc.addComment(c);
		// A comment with no fields set, used to check that a missing rating comes back as null,
		// not as zero.
		doc.addComment(new Comment());
		Link l = new Link();
		l.setUrl("http://example.org/a.jpg");
		l.setDs("Immagine");
		doc.addLink(l);
		Document back = reparcel(doc, Document.CREATOR);
		assertEquals(2, back.getComment().size());
		assertEquals("Da rileggere", back.getComment().get(0).getCommento());
		assertEquals(Integer.valueOf(4), back.getComment().get(0).getRating());
		assertNull(back.getComment().get(1).getRating());
		assertEquals("Immagine", back.getLink().get(0).getDs());
		// A document with no comments or links must still parcel, and it comes back reporting
		// neither.
		Document bare = reparcel(new Document(), Document.CREATOR);
		assertFalse(bare.hasComment() || bare.hasLink());
	}

	@Test
	public void newsTypesSortByNameIgnoringCase() throws Exception {
		// org.json accepts unquoted keys and values and single-quoted strings, so the replies are
		// written compactly.
		JSONArray types = new JSONArray("[{cd:EVE,ds:eventi},{cd:COR,ds:Corsi},{cd:AVV,ds:Avvisi,icona:'http://x/a.png'}]");
		List<NewsType> list = new ArrayList<>();
		for (int i = 0; i < types.length(); i++)
			list.add(new NewsType(types.getJSONObject(i)));
		list.add(new NewsType());
		Collections.sort(list);
		assertNull(list.get(0).getDs());
		assertEquals("AVV", list.get(1).getCd());
		// Expected order after the sort: the type with no fields first, then Avvisi, Corsi,
		// eventi, so index 3 is eventi.
		assertEquals("eventi", list.get(3).getDs());
	}

	@Test
	public void favoriteListIsBuiltFromTheReply() throws Exception {
		// A null reply or one without RESULT gives null; an empty RESULT gives a list with zero
		// documents.
		assertNull(FavoriteList.get(null));
		assertNull(FavoriteList.get(new JSONObject("{OK:'x'}")));
		assertEquals(0, FavoriteList.get(new JSONObject("{RESULT:[]}")).getDocs().length);
		// Of the three entries, the one without source is dropped, leaving two, the second being
		// PMI0000003.
		Document[] docs = FavoriteList.get(new JSONObject(
				"{RESULT:[{source:PMI0000001,title:'Il nome della rosa'},{title:'senza codice'},{source:PMI0000003,title:'Guerra e pace'}]}"))
				.getDocs();
		assertEquals(2, docs.length);
		assertEquals("PMI0000003", docs[1].getName());
	}

	@Test
	public void chaptersAreBuiltFromTheReplyAndNeedAnUrl() throws Exception {
		List<Capitoli> chapters = Capitoli.capitoliList(new JSONArray("[{TIT:'Canto I',URL:'http://x/1.mp3'},{URL:'http://x/2.mp3'}]"));
		assertEquals("Canto I", chapters.get(0).getTit());
		assertEquals("http://x/2.mp3", chapters.get(1).getUrl());
		// A chapter without URL must make parsing throw JSONException, while a missing TIT is
		// accepted.
		try {
			Capitoli.capitoliList(new JSONArray("[{TIT:'Canto III'}]"));
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void suggestionHasMoreOnlyWithDetailsBeyondTheTitle() {
		Suggestion s = new Suggestion();
		s.setTitolo("Il Gattopardo");
		// An author of spaces alone does not count as a detail; a librarian's note does.
		s.setAutore("  ");
		assertFalse(s.hasMore());
		s.setNotaBibliotecario("Ordinato");
		assertTrue(s.hasMore());
	}

	@Test
	public void responseClassifiesKoErrorAndOkRepliesWithTheirMessages() throws Exception {
		// No reply at all is treated as a failed connection: a KOResponse with its own message.
		Response none = Response.get(null);
		assertTrue(none instanceof KOResponse);
		assertEquals("Errore di connessione al server", none.getMessage());
		assertEquals("Prestito non rinnovabile", Response.get(new JSONObject("{KO:'Prestito non rinnovabile'}")).getMessage());
		Response auth = Response.get(new JSONObject("{ERROR:{CD:'error.authentication.ko'}}"));
		assertTrue(auth instanceof KOResponse);
		assertEquals("Nome utente o password non validi", auth.getMessage());
		// An ERROR code with no known text is returned as the code itself; an ERROR without CD
		// gives the generic message.
		assertEquals("error.unknown", Response.get(new JSONObject("{ERROR:{CD:'error.unknown'}}")).getMessage());
		assertEquals("Si è verificato un errore", Response.get(new JSONObject("{ERROR:{}}")).getMessage());
		// OK text has its ##BCEN## marker replaced by that library's name, Biblioteca Centrale.
		Response ok = Response.get(new JSONObject("{OK:'Ritira il libro a ##BCEN##'}"));
		assertTrue(ok instanceof OKResponse);
		assertEquals("Ritira il libro a Biblioteca Centrale", ok.getMessage());
		assertNull(Response.get(new JSONObject("{RESULT:[]}")).getMessage());
	}

	@Test
	public void searchResultParsesTheDocumentsAndFacetsOfTheReply() throws Exception {
		// Fetches the reply the app would get for the search guerra, then expects two documents,
		// PMI0000003 first, and facet groups in the order of the reply.
		SearchResult res = new SearchResult(new JSONObject(Strings.fetchFromStream(new SearchParams("guerra").getURL(), Strings.UTF8)));
		assertEquals(2, res.size());
		assertEquals("PMI0000003", res.get()[0].getName());
		String[] groups = new String[res.facetSize()];
		for (int i = 0; i < groups.length; i++)
			groups[i] = res.getFacetGroups(i).cd;
		assertArrayEquals(new String[] { "TDOC", "AUT", "LING", "BIB" }, groups);
		SearchResult ebook = new SearchResult(new JSONObject(Strings.fetchFromStream(new SearchParams("pinocchio").getURL(), Strings.UTF8)));
		assertEquals(List.of("PMI"), ebook.get()[0].getLocsEB());

		SearchResult empty = new SearchResult(new JSONObject(
				"{RESULT:[],FACCETTE:[{NAME:AUT,DS:Autore,VAL:[{NOME:Tolstoj,CD:Tolstoj,COUNT:1},{NOME:alcott,CD:Alcott,COUNT:1},{NOME:Eco,CD:Eco,COUNT:3}]},{NAME:LING,DS:Lingua}]}"));
		assertEquals(0, empty.size());
		assertNull(empty.get());
		// Sorts a copy of the first group's three facets. The expected order puts the two with
		// COUNT 1 first, alcott before Tolstoj, and Eco with COUNT 3 last. An empty RESULT makes
		// get() return null, and a group without VAL keeps null facets.
		SearchResult.Facet[] facets = Arrays.copyOf(empty.getFacetGroups(0).facets, 3, SearchResult.Facet[].class);
		Arrays.sort(facets);
		assertEquals("alcott Tolstoj Eco", facets[0].ds + " " + facets[1].ds + " " + facets[2].ds);
		assertNull(empty.getFacetGroups(1).facets);
	}
}
