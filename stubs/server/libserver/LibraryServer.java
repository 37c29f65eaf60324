package libserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the library's web service, on 127.0.0.1 at the port of server.url in the shipped
 * profile asset. Every answer is computed from data.json (libraries come from the profile
 * asset) and the state a run changes stays until stop(). Run it alone with main(), from the
 * project root or with the root as argument.
 */
public final class LibraryServer implements HttpHandler {

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	private static final String[] COLORS = { "#339966", "#996633", "#663399", "#CC9900" };

	private final HttpServer http;
	private final String base, profileKey, profileText, sslPath, rawData;
	private final Map<String, Object> profile, data;
	private final long started = System.currentTimeMillis() / 1000 * 1000;
	private final Map<String, String> tokens = new HashMap<>(), tickets = new HashMap<>();
	private final Random random = new Random();
	private int nextId = 1000;

	private LibraryServer(Path root) throws IOException {
		Matcher m = Pattern.compile("name=\"profile_key\"[^>]*>([^<]+)<").matcher(read(root.resolve("src/main/res/values/server.xml")));
		if (!m.find())
			throw new IOException("profile_key not found");
		profileKey = m.group(1).trim();
		profileText = read(root.resolve("src/main/assets/" + profileKey));
		profile = map(Json.parse(profileText.replaceAll("/\\*(?:.|[\\n\\r])*?\\*/", "")));
		URI url = URI.create(str(map(profile.get("server")).get("url")));
		base = "http://127.0.0.1:" + url.getPort();
		sslPath = URI.create(str(map(profile.get("server")).get("SSL"))).getPath();
		rawData = read(root.resolve("stubs/server/libserver/data.json")).replace("{BASE}", base);
		data = map(Json.parse(rawData));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), url.getPort()), 0);
		http.createContext("/", this);
		http.start();
	}

	/** Starts the server with the files of the project in the working directory. */
	public static LibraryServer start() throws IOException {
		return new LibraryServer(Paths.get("").toAbsolutePath());
	}

	public static void main(String[] args) throws IOException {
		LibraryServer s = new LibraryServer(Paths.get(args.length > 0 ? args[0] : "").toAbsolutePath());
		System.out.println("Library server on " + s.base);
	}

	public void stop() {
		http.stop(0);
	}

	/** The server's base address, e.g. http://127.0.0.1:18765. */
	public String url() {
		return base;
	}

	/** A copy of a user's current data: movs, sugg, preferiti, liste, messaggi, dati, tkPDA. */
	public synchronized Map<String, Object> user(String id) {
		return Json.copy(findUser(id));
	}

	/** A copy of a document's current data (comment, inv with prenotazioni/richieste, ...). */
	public synchronized Map<String, Object> doc(String id) {
		return Json.copy(findDoc(id));
	}

	/** A copy of a top-level entry of the data, e.g. "domande" (questions to the librarian). */
	public synchronized Object data(String key) {
		return Json.copy(data.get(key));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			form(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
			Object r;
			synchronized (this) {
				r = route(ex, ex.getRequestURI().getPath(), p);
			}
			if (r == null)
				send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
			else if (r instanceof Raw)
				send(ex, 200, ((Raw) r).type, ((Raw) r).body);
			else if (r instanceof Integer)
				send(ex, (Integer) r, null, new byte[0]);
			else
				send(ex, 200, "application/json; charset=UTF-8", Json.write(r).getBytes(UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	private Object route(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		switch (path) {
		case "/profile":
			return !profileKey.equals(p.get("key")) ? null : notModified(ex) ? (Object) 304
					: new Raw("application/json; charset=ISO-8859-1", profileText.getBytes(ISO_8859_1));
		case "/locs":
			return notModified(ex) ? 304 : obj("localizations", profile.get("localizations"), "systems", profile.get("systems"));
		case "/news":
			return notModified(ex) ? 304 : obj("news", first(list(data.get("news")), number(p.get("n"), 100)), "tipologie", data.get("tipologie"));
		case "/search":
			return search(p.get("q"), p.get("n"), p.get("o"), !"N".equals(p.get("f")), null);
		case "/detail":
			return detail(p.get("id"), "S".equals(p.get("scheda")));
		case "/dispo":
			return dispo(p.get("id"), p.getOrDefault("bb", ""));
		case "/top":
			return top(p);
		case "/aunica":
			return aunica(p);
		case "/oauth/login":
			return oauth(ex, p);
		case "/edicola/sfoglia":
			return html("<h1>Edicola</h1><p>Quotidiani e riviste per " + esc(p.get("utente")) + "</p>");
		}
		Matcher lib = Pattern.compile("/(?:web|opac)/bib/(\\w+)").matcher(path);
		if (path.equals("/web") || lib.matches())
			return webPage(lib.matches() ? lib.group(1) : null);
		if (path.startsWith("/img/"))
			return image(path);
		if (path.startsWith("/files/"))
			return file(ex, path);
		Map<String, Object> u = user(p);
		if (path.equals("/loanpoints"))
			return u == null ? authKO() : loanPoints(p.get("id"));
		if (path.equals("/edicola"))
			return u == null ? authKO() : obj("url", base + "/edicola/sfoglia?utente=" + u.get("id"));
		if (path.startsWith(sslPath))
			return action(p.getOrDefault("ac", ""), p, u);
		return null;
	}

	private Object action(String ac, Map<String, String> p, Map<String, Object> u) {
		if (ac.equals("prox") || ac.equals("proxnu"))
			return prox(ac, p, u);
		if (ac.equals("chiedi") && !p.containsKey("populate"))
			return ask(p, u);
		if (u == null)
			return authKO();
		switch (ac) {
		case "check":
			return obj("OK", "Utente riconosciuto");
		case "infoUser":
			return obj("DISPLAY_NAME", u.get("nome") + " " + u.get("cognome"));
		case "chiedi":
			Map<String, Object> ask = new LinkedHashMap<>(map(data.get("chiedi")));
			ask.put("email", datum(u, "EMAIL"));
			ask.put("telefono", datum(u, "TELEFONO"));
			return ask;
		case "search":
			return search(p.get("q"), p.get("mr"), p.get("o"), !"N".equals(p.get("af")), u);
		case "situ":
			return situ(u);
		case "richPror":
			return renew(u, p.get("im"));
		case "cancPres":
		case "cancPren":
			return cancel(u, p.get("im"));
		case "richPres":
		case "richPresInt":
		case "richPren":
			return request(u, ac, p);
		case "richPresPP":
		case "richPrenPP":
			return requestAtPoint(u, ac, p.get("bb"), p.get("do"));
		case "PB_DA_PREB":
			return eLoanFromReservation(u, p.get("im"));
		case "listSugg":
			return obj("OK", "Suggerimenti", "INFO_UTE", byLibrary(list(u.get("sugg")), "SUGG"));
		case "bibAbiSugg":
			List<Object> bibs = new ArrayList<>();
			for (Object c : list(data.get("bibSugg")))
				bibs.add(obj("CD", c));
			return obj("BIB", bibs);
		case "sugg":
			return suggest(u, p);
		case "cancSugg":
			Map<String, Object> s = find(list(u.get("sugg")), "ID", p.get("is"));
			if (s == null || !Boolean.TRUE.equals(s.get("CANC")))
				return ko("Il suggerimento non puo' essere annullato");
			list(u.get("sugg")).remove(s);
			return obj("OK", "Suggerimento annullato");
		case "getBib":
			List<Object> favs = new ArrayList<>();
			for (Object id : list(u.get("preferiti")))
				favs.add(brief(findDoc(str(id)), u));
			return obj("RESULT", favs);
		case "setBib":
			List<Object> pref = list(u.get("preferiti"));
			for (String id : codes(p.get("add")))
				if (findDoc(id) != null && !pref.contains(id))
					pref.add(id);
			pref.removeAll(codes(p.get("rem")));
			return obj("OK", "Preferiti aggiornati");
		case "getBib2":
			return obj("liste", lists(u));
		case "setBib2":
			return editLists(u, p.get("json"));
		case "commenta":
			return comment(u, p);
		case "datiUtente":
			return obj("dati", u.get("dati"));
		case "datiUtenteModifica":
			return editData(u, p);
		case "getPDAMessage":
			return obj("MSG", u.get("messaggi"));
		case "setPDAMsgR":
			Map<String, Object> msg = find(list(u.get("messaggi")), "id", p.get("idMess"));
			if (msg == null)
				return ko("Messaggio non trovato");
			msg.put("dsStato", "L");
			return obj("OK", "Messaggio letto");
		case "gestPDA":
			u.put("tkPDA", p.get("tkPDA"));
			return obj("OK", "Dispositivo registrato");
		case "remPDA":
			u.remove("tkPDA");
			return obj("OK", "Dispositivo rimosso");
		default:
			return eBook(u, ac, p);
		}
	}

	/* ---------------- catalogue ---------------- */

	private Object search(String q, String n, String sort, boolean facets, Map<String, Object> u) {
		if (q == null || q.isBlank())
			return ko("Nessun termine di ricerca");
		List<String> words = new ArrayList<>();
		Predicate<Map<String, Object>> match = new Query(q, words).expr();
		List<Map<String, Object>> hits = new ArrayList<>();
		for (Object d : list(data.get("docs")))
			if (match.test(map(d)))
				hits.add(map(d));
		switch (sort == null ? "" : sort) {
		case "Titolo":
			hits.sort(Comparator.comparing(d -> norm(str(d.get("title")))));
			break;
		case "Autore":
			hits.sort(Comparator.comparing(d -> norm(str(d.get("descrizione")))));
			break;
		case "Anno":
			hits.sort(Comparator.comparing((Map<String, Object> d) -> str(d.get("date"))).reversed());
			break;
		default:
			hits.sort(Comparator.comparingInt(d -> -score(d, words)));
		}
		List<Object> res = new ArrayList<>();
		for (Object d : first(new ArrayList<>(hits), number(n, 60)))
			res.add(brief(map(d), u));
		Map<String, Object> r = obj("RESULT", res);
		if (facets)
			r.put("FACCETTE", facets(hits));
		return r;
	}

	private static int score(Map<String, Object> d, List<String> words) {
		int s = 0;
		for (String w : words)
			s += hasWords(str(d.get("title")), w) ? 2 : hasWords(text(d), w) ? 1 : 0;
		return s;
	}

	private List<Object> facets(List<Map<String, Object>> hits) {
		String[][] groups = { { "TDOC", "Tipo documento" }, { "AUT", "Autore" }, { "LING", "Lingua" }, { "BIB", "Biblioteca" } };
		List<Object> out = new ArrayList<>();
		for (String[] g : groups) {
			Map<String, Map<String, Object>> vals = new LinkedHashMap<>();
			for (Map<String, Object> d : hits) {
				List<String[]> cds = new ArrayList<>();
				if (g[0].equals("TDOC"))
					cds.add(new String[] { str(d.get("tdoc")), str(d.get("tdocds")) });
				else if (g[0].equals("AUT"))
					cds.add(new String[] { str(d.get("descrizione")), str(d.get("descrizione")) });
				else if (g[0].equals("LING"))
					cds.add(new String[] { str(d.get("lingua")), str(map(data.get("lingue")).getOrDefault(str(d.get("lingua")), d.get("lingua"))) });
				else
					for (String loc : locs(d))
						cds.add(new String[] { loc, libDs(loc) });
				for (String[] c : cds)
					if (!c[0].isEmpty())
						vals.computeIfAbsent(c[0], k -> obj("NOME", c[1], "CD", k, "COUNT", 0)).merge("COUNT", 1, (a, b) -> (Integer) a + (Integer) b);
			}
			List<Map<String, Object>> val = new ArrayList<>(vals.values());
			val.sort(Comparator.comparingInt((Map<String, Object> v) -> -(Integer) v.get("COUNT")).thenComparing(v -> str(v.get("NOME"))));
			if (!val.isEmpty())
				out.add(obj("NAME", g[0], "DS", g[1], "VAL", val));
		}
		return out;
	}

	/** The query text the app builds: words, FIELD:value / FIELD:"value", AND, OR, brackets. */
	private final class Query {
		private final List<String> tokens = new ArrayList<>();
		private final List<String> words;
		private int pos;

		Query(String q, List<String> words) {
			this.words = words;
			Matcher m = Pattern.compile("[()]|[^\\s()\"]*\"[^\"]*\"?|[^\\s()]+").matcher(q);
			while (m.find())
				tokens.add(m.group());
		}

		Predicate<Map<String, Object>> expr() {
			Predicate<Map<String, Object>> a = or();
			while (pos < tokens.size() && !tokens.get(pos).equals(")")) {
				if (tokens.get(pos).equals("AND"))
					pos++;
				a = a.and(or());
			}
			return a;
		}

		private Predicate<Map<String, Object>> or() {
			Predicate<Map<String, Object>> a = primary();
			while (pos < tokens.size() && tokens.get(pos).equals("OR")) {
				pos++;
				a = a.or(primary());
			}
			return a;
		}

		private Predicate<Map<String, Object>> primary() {
			if (pos >= tokens.size())
				return d -> true;
			String t = tokens.get(pos++);
			if (t.equals("(")) {
				Predicate<Map<String, Object>> a = expr();
				pos++;
				return a;
			}
			int c = t.indexOf(':');
			String f = c > 0 && t.substring(0, c).matches("[A-Za-z_]+") ? t.substring(0, c).toUpperCase() : "";
			String v = (f.isEmpty() ? t : t.substring(c + 1)).replace("\"", "");
			switch (f) {
			case "ISBN":
				String digits = v.replaceAll("\\D", "");
				return d -> str(d.get("isbn")).equals(digits);
			case "BIB":
				return d -> locs(d).contains(v) || d.get("copie") != null && map(d.get("copie")).containsKey(v);
			case "TDOC":
				return d -> v.equalsIgnoreCase(str(d.get("tdoc")));
			case "LING":
				return d -> v.equalsIgnoreCase(str(d.get("lingua")));
			case "AUT":
				return d -> v.equalsIgnoreCase(str(d.get("descrizione"))) || hasWords(str(d.get("descrizione")), v);
			case "TIT":
				return d -> hasWords(str(d.get("title")), v);
			case "SOGG":
				return d -> hasWords(str(d.get("soggetti")), v);
			case "ANNO":
				return d -> str(d.get("date")).startsWith(v);
			default:
				words.add(v);
				return d -> hasWords(text(d), v);
			}
		}
	}

	private static String text(Map<String, Object> d) {
		return d.get("title") + " " + d.get("descrizione") + " " + d.get("publisher") + " " + str(d.get("soggetti")) + " "
				+ str(d.get("isbn")) + " " + d.get("date");
	}

	/** Every word of value starts a word of text (case and accents ignored). */
	private static boolean hasWords(String text, String value) {
		List<String> tw = List.of(norm(text).split("[^\\p{L}\\p{N}]+"));
		for (String w : norm(value).split("[^\\p{L}\\p{N}]+"))
			if (!w.isEmpty() && tw.stream().noneMatch(t -> t.startsWith(w)))
				return false;
		return true;
	}

	private static String norm(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	private Map<String, Object> brief(Map<String, Object> d, Map<String, Object> u) {
		Map<String, Object> r = obj("source", d.get("source"), "title", d.get("title"), "descrizione", d.get("descrizione"),
				"publisher", d.get("publisher"), "date", d.get("date"), "cover", d.get("cover"), "classes", "", "tdoc", d.get("tdoc"),
				"tdocds", d.get("tdocds"), "locs", locs(d));
		if (d.get("copie") != null)
			r.put("locsEB", new ArrayList<>(map(d.get("copie")).keySet()));
		if (u != null) {
			List<Object> in = new ArrayList<>();
			for (Object l : list(u.get("liste")))
				if (find(list(map(l).get("RESULT")), "source", str(d.get("source"))) != null)
					in.add(obj("tit", map(l).get("titolo"), "id", map(l).get("id"), "color", map(l).get("colore")));
			r.put("liste", in);
		}
		return r;
	}

	private Object detail(String id, boolean card) {
		Map<String, Object> d = findDoc(id);
		if (d == null)
			return null;
		Map<String, Object> r = obj("localization", locs(d));
		if (d.get("copie") != null)
			r.put("localizationEB", new ArrayList<>(map(d.get("copie")).keySet()));
		r.put("abstract", str(d.get("abstract")));
		List<Object> comments = list(d.get("comment"));
		double sum = 0;
		for (Object c : comments)
			sum += number(str(map(c).get("rating")), 0);
		if (!comments.isEmpty())
			r.put("rating", String.format(Locale.ROOT, "%.1f", sum / comments.size()));
		r.put("comment", comments);
		r.put("review", list(d.get("review")));
		r.put("linkdigobj", list(d.get("link")));
		r.put("permalink", base + "/opac/doc/" + id);
		if (d.get("isbn") != null)
			r.put("open_url", base + "/sfx?isbn=" + d.get("isbn"));
		if (d.get("anteprima") != null)
			r.put("anteprima", d.get("anteprima"));
		List<Object> sugg = new ArrayList<>();
		for (Object o : list(d.get("suggerimenti"))) {
			Map<String, Object> s = findDoc(str(map(o).get("source")));
			sugg.add(obj("source", s.get("source"), "title", s.get("title"), "descrizione", s.get("descrizione"), "peso", map(o).get("peso"),
					"abstract", str(s.get("abstract")), "freq", map(o).get("freq"), "idOpera", s.get("source"), "cover", s.get("cover")));
		}
		r.put("suggestion", sugg);
		List<Object> parts = new ArrayList<>();
		for (Object o : list(d.get("contiene"))) {
			Map<String, Object> s = findDoc(str(o));
			parts.add(obj("source", s.get("source"), "title", s.get("title"), "descrizione", s.get("descrizione"), "cover", s.get("cover"), "classes", ""));
		}
		r.put("contiene", parts);
		if (d.get("partedi") != null) {
			Map<String, Object> s = findDoc(str(map(d.get("partedi")).get("source")));
			r.put("partedi", obj("source", s.get("source"), "DS", s.get("title"), "NT", map(d.get("partedi")).get("NT"),
					"descrizione", s.get("descrizione"), "cover", s.get("cover"), "classes", ""));
		}
		if (card) {
			List<Object> sc = new ArrayList<>();
			sc.add(obj("tit", "Titolo", "ds", d.get("title") + (str(d.get("descrizione")).isEmpty() ? "" : " / " + d.get("descrizione"))));
			sc.add(obj("tit", "Pubblicazione", "ds", d.get("publisher") + ", " + d.get("date")));
			if (d.get("isbn") != null)
				sc.add(obj("tit", "ISBN", "ds", d.get("isbn")));
			sc.add(obj("tit", "Soggetti", "ds", str(d.get("soggetti"))));
			sc.addAll(list(d.get("scheda")));
			r.put("scheda", sc);
		}
		if (d.get("inv") != null)
			r.put("dispo_polo", dispoPolo(d));
		return r;
	}

	private Object dispo(String id, String bb) {
		Map<String, Object> d = findDoc(id);
		if (d == null)
			return null;
		List<String> cds = codes(bb);
		if (cds.size() == 1)
			return holding(d, cds.get(0));
		Map<String, Object> r = new LinkedHashMap<>();
		for (String c : cds)
			if (locs(d).contains(c))
				r.put(c, holding(d, c));
		return r;
	}

	private Map<String, Object> holding(Map<String, Object> d, String code) {
		if (d.get("copie") != null && map(d.get("copie")).containsKey(code))
			return obj("COPIA_DG", map(d.get("copie")).get(code));
		Map<String, Object> h = d.get("inv") == null ? null : map(map(d.get("inv")).get(code));
		if (h == null)
			return obj("INV", new ArrayList<>());
		List<Object> inv = new ArrayList<>();
		int free = 0;
		for (Object o : list(h.get("INV"))) {
			Map<String, Object> i = map(o);
			String[] st = status(i);
			int pren = number(str(i.get("prenotazioni")), 0);
			free += st[1].equals("PREST") ? 1 : 0;
			inv.add(obj("SERIE", i.get("SERIE"), "NR", i.get("NR"), "APP", i.get("APP"), "COLL", i.get("COLL"), "NOTE", str(i.get("NOTE")),
					"DISP", "D".equals(i.get("stato")) ? "1" : "0", "DISP_DS", st[0], "DT_FINE", str(i.get("DT_FINE")), "PREN_NUM", String.valueOf(pren),
					"PREN_NUM_DS", pren > 0 ? "Prenotazioni:" : "", "RICH_NUM", String.valueOf(number(str(i.get("richieste")), 0)),
					"AZIONE", st[1], "AZIONE_DS", st[2]));
		}
		return obj("SEGN", h.get("SEGN"), "SINT", inv.size() + (inv.size() == 1 ? " copia, " : " copie, ") + free + " disponibili per il prestito", "INV", inv);
	}

	/** DISP_DS, AZIONE and AZIONE_DS of an inventory from its state. */
	private static String[] status(Map<String, Object> i) {
		switch (str(i.get("stato"))) {
		case "D":
			return new String[] { "Disponibile", "PREST", "Richiedi il prestito" };
		case "P":
			return new String[] { "In prestito fino al", "PRENO", "Prenota" };
		case "C":
			return new String[] { "Solo consultazione in sede", "PREST:NO-CIRC", "Richiedi in sede" };
		default:
			return new String[] { "Non disponibile", "", "" };
		}
	}

	private Map<String, Object> dispoPolo(Map<String, Object> d) {
		int pre = 0, free = 0, cons = 0, pren = 0, rich = 0;
		String due = "";
		for (Object h : map(d.get("inv")).values())
			for (Object o : list(map(h).get("INV"))) {
				String st = str(map(o).get("stato"));
				pre += st.equals("D") || st.equals("P") ? 1 : 0;
				free += st.equals("D") ? 1 : 0;
				cons += st.equals("C") ? 1 : 0;
				if (st.equals("P") && due.isEmpty())
					due = str(map(o).get("DT_FINE"));
				pren += number(str(map(o).get("prenotazioni")), 0);
				rich += number(str(map(o).get("richieste")), 0);
			}
		return obj("NR_COPIE_PRE", pre, "NR_DISPO_PRE", free, "NR_COPIE_CONS", cons, "NR_DISPO_CONS", cons, "NR_PREN", pren,
				"NR_RICH", rich, "FL_PREST", pre > 0, "FL_CONSULT", cons > 0, "CD_DISPO", free > 0 ? "D" : pre > 0 ? "P" : "C",
				"AZIONE", free > 0 ? "PREST" : pre > 0 ? "PRENO" : "NONE",
				"AZIONE_DS", free > 0 ? "Richiedi a un punto prestito" : pre > 0 ? "Prenota a un punto prestito" : "",
				"AZIONE_MSG", free == 0 && pre > 0 ? "Tutte le copie sono in prestito" : "", "DT_FINE", free > 0 ? "" : due,
				"MSG_NR_COPIE_PRESTITO", "Copie per il prestito: " + pre, "MSG_NR_COPIE_DISP_PRESTITO", "Disponibili: " + free,
				"MSG_NR_COPIE_PRENOTATE", pren > 0 ? "Prenotazioni: " + pren : "");
	}

	private Object loanPoints(String id) {
		Map<String, Object> d = findDoc(id);
		List<Object> out = new ArrayList<>();
		if (d != null && d.get("inv") != null) {
			Map<String, Object> polo = dispoPolo(d);
			boolean prest = polo.get("AZIONE").equals("PREST");
			for (Object o : list(data.get("puntiPrestito"))) {
				Map<String, Object> r = new LinkedHashMap<>(map(o));
				r.putAll(polo);
				Map<String, Object> here = map(map(d.get("inv")).get(str(r.get("CDBIB"))));
				boolean now = here != null && list(here.get("INV")).stream().anyMatch(i -> "D".equals(map(i).get("stato")));
				int gg = now ? 0 : number(str(r.get("GGDISPOMEDIA")), 0);
				r.put("GGDISPOMEDIA", gg);
				r.put("DSDISPOMEDIA", !prest ? "Al rientro di una copia" : gg == 0 ? "Disponibile subito" : "Disponibile in circa " + gg + " giorni");
				r.put("AZIONE_DS", prest ? "Richiedi qui" : "Prenota qui");
				r.put("BLOCCANTE", false);
				out.add(r);
			}
		}
		return obj("PUNTOPRESTITO", out);
	}

	private Object top(Map<String, String> p) {
		List<String> bb = codes(p.get("bb"));
		List<Object> res = new ArrayList<>();
		for (Object o : list(data.get("docs")))
			if (Boolean.TRUE.equals(map(o).get("novita")) && (bb.isEmpty() || heldAt(map(o), bb)))
				res.add(brief(map(o), null));
		Map<String, Object> r = new LinkedHashMap<>(map(data.get("vetrina")));
		r.put("RESULT", first(res, number(p.get("n"), 10)));
		r.put("schede", data.get("schede"));
		return r;
	}

	private Object prox(String ac, Map<String, String> p, Map<String, Object> u) {
		String bb = p.getOrDefault("bb", "");
		Map<String, Object> r = obj("DS_RESULT", "In evidenza: " + libDs(bb), "html", "");
		List<Object> news = new ArrayList<>(), titles = new ArrayList<>();
		for (Object n : list(data.get("news")))
			if ("S".equals(p.get("news")) && bb.equals(map(n).get("cdBibl")))
				news.add(n);
		for (Object d : list(data.get("docs")))
			if ("S".equals(p.get("titoli")) && heldAt(map(d), List.of(bb)))
				titles.add(brief(map(d), null));
		r.put("news", news);
		r.put("tipologie", data.get("tipologie"));
		r.put("RESULT", first(titles, 10));
		if (ac.equals("prox") && u != null)
			r.put("liste", lists(u));
		return r;
	}

	private Object comment(Map<String, Object> u, Map<String, String> p) {
		Map<String, Object> d = findDoc(p.get("source"));
		if (d == null)
			return ko("Documento non trovato");
		if (str(p.get("ds")).isBlank())
			return ko("Il commento e' vuoto");
		d.computeIfAbsent("comment", k -> new ArrayList<>());
		list(d.get("comment")).add(obj("id", nextId++, "cd", str(p.get("cd")), "ds", p.get("ds"),
				"rating", Math.max(0, Math.min(5, number(p.get("rating"), 0))), "_user", u.get("id")));
		return obj("OK", "Commento inserito");
	}

	/* ---------------- reader ---------------- */

	private Object situ(Map<String, Object> u) {
		return obj("INFO_UTE", byLibrary(list(u.get("movs")), null));
	}

	/** Groups movements (by TP, for situ) or suggestions (under key) by library, as INFO_UTE. */
	private List<Object> byLibrary(List<Object> items, String key) {
		Map<String, Map<String, Object>> libs = new LinkedHashMap<>();
		for (Object o : items) {
			String bib = str(map(o).get("BIB"));
			Map<String, Object> lib = libs.computeIfAbsent(bib, k -> {
				Map<String, Object> l = obj("BIB_ID", libId(k), "BIB", k);
				if (key == null && map(data.get("msgBib")).containsKey(k))
					l.put("MSG_BIB", map(data.get("msgBib")).get(k));
				return l;
			});
			String group = key != null ? key : str(map(o).get("TP"));
			if (key == null)
				lib.computeIfAbsent(group, k -> obj("DS", map(data.get("tipiMov")).getOrDefault(k, k), "MOV", new ArrayList<>()));
			else
				lib.computeIfAbsent(group, k -> new ArrayList<>());
			list(key == null ? map(lib.get(group)).get("MOV") : lib.get(group)).add(o);
		}
		return new ArrayList<>(libs.values());
	}

	private Object renew(Map<String, Object> u, String im) {
		Map<String, Object> mv = find(list(u.get("movs")), "ID", im);
		if (mv == null || !"PE".equals(mv.get("TP")) || !Boolean.TRUE.equals(mv.get("PROROGABILE")))
			return ko("Il prestito non e' prorogabile");
		String due = LocalDate.parse(str(mv.get("DT_FINE")), DATE).plusDays(30).format(DATE);
		mv.put("DT_FINE", due);
		mv.put("PROROGABILE", false);
		mv.put("SCADUTO", false);
		return obj("OK", "Prestito prorogato fino al " + due, "DT_FINE", due);
	}

	private Object cancel(Map<String, Object> u, String im) {
		Map<String, Object> mv = find(list(u.get("movs")), "ID", im);
		if (mv == null || !Boolean.TRUE.equals(mv.get("CANC")))
			return ko("La richiesta non puo' essere annullata");
		list(u.get("movs")).remove(mv);
		Map<String, Object> inv = mv.get("_inv") == null ? null : inventory(str(mv.get("_inv")).split("\\|", -1))[1];
		if (inv != null) {
			String counter = mv.get("TP").equals("PRE") ? "prenotazioni" : "richieste";
			inv.put(counter, Math.max(0, number(str(inv.get(counter)), 0) - 1));
		}
		return obj("OK", "Richiesta annullata");
	}

	/** Loan (richPres), in-house loan (richPresInt) or reservation (richPren) of an inventory. */
	private Object request(Map<String, Object> u, String ac, Map<String, String> p) {
		String[] key = { str(p.get("bb")), str(p.get("sr")), str(p.get("in")), str(p.get("ap")) };
		Map<String, Object>[] found = inventory(key);
		if (found == null)
			return ko("Copia non trovata");
		String tp = ac.equals("richPres") ? "RPE" : ac.equals("richPresInt") ? "RPI" : "PRE";
		String need = ac.equals("richPres") ? "PREST" : ac.equals("richPresInt") ? "PREST:NO-CIRC" : "PRENO";
		if (!status(found[1])[1].equals(need))
			return ko("Operazione non consentita per questa copia");
		String ref = String.join("|", key);
		for (Object o : list(u.get("movs")))
			if (ref.equals(map(o).get("_inv")) && tp.equals(map(o).get("TP")))
				return ko("Richiesta gia' presente");
		String counter = tp.equals("PRE") ? "prenotazioni" : "richieste";
		int n = number(str(found[1].get(counter)), 0) + 1;
		found[1].put(counter, n);
		Map<String, Object> mv = newMov(u, tp, key[0], found[0]);
		mv.put("INV", key[1] + " " + key[2]);
		mv.put("CANC", true);
		mv.put("_inv", ref);
		if (tp.equals("PRE"))
			mv.put("NUM_PREN", n);
		else
			mv.putAll(obj("STATO_MOV", "I", "STATO_MOV_DS", "Richiesta inviata", "PUNTO_RITIRO", key[0]));
		return obj("OK", (tp.equals("PRE") ? "Prenotazione registrata presso ##" : "Richiesta inviata a ##") + key[0] + "##");
	}

	private Object requestAtPoint(Map<String, Object> u, String ac, String bb, String docName) {
		Map<String, Object> point = find(list(data.get("puntiPrestito")), "CDBIB", bb);
		Map<String, Object> d = findDoc(docName);
		if (point == null || d == null)
			return ko("Punto di prestito o documento non valido");
		String tp = ac.equals("richPresPP") ? "RPE" : "PRE";
		for (Object o : list(u.get("movs")))
			if (str(docName).equals(map(o).get("_doc")) && tp.equals(map(o).get("TP")))
				return ko("Richiesta gia' presente");
		Map<String, Object> mv = newMov(u, tp, libDs(bb).isEmpty() ? cdPolo() : bb, d);
		mv.putAll(obj("CANC", true, "PUNTO_RITIRO", bb, "STATO_MOV", "A", "STATO_MOV_DS", "In attesa di ritiro", "_doc", docName));
		return obj("OK", "Richiesta registrata: ritiro presso " + point.get("NOMEPP"));
	}

	/** E-book action (the format's AZIONE): PREB reserves, any other lends and answers URL or CAPITOLI. */
	private Object eBook(Map<String, Object> u, String ac, Map<String, String> p) {
		for (Object d : list(data.get("docs")))
			for (Object copies : map(d).get("copie") == null ? List.of() : map(map(d).get("copie")).values())
				for (Object c : list(copies))
					for (Object f : list(map(c).get("FORMATI")))
						if (str(map(c).get("ID_COPIA")).equals(p.get("cd")) && ac.equals(map(f).get("AZIONE"))
								&& str(map(f).get("CD_TIPO")).equals(p.get("tp"))) {
							String source = str(map(d).get("source"));
							Map<String, Object> mine = null;
							for (Object o : list(u.get("movs")))
								if (source.equals(map(o).get("_doc")) && ("PB".equals(map(o).get("TP")) || "PREB".equals(map(o).get("TP"))))
									mine = map(o);
							if (ac.equals("PREB")) {
								if (mine != null)
									return obj("ESITO", "KO", "MSG", "Titolo gia' prenotato o in prestito");
								newMov(u, "PREB", str(map(c).get("BIB")), map(d)).putAll(obj("CANC", true, "REGPB", true, "_doc", source));
								return obj("ESITO", "OK", "MSG", "Prenotazione registrata");
							}
							Map<String, Object> r = obj("ESITO", "OK", "MSG", Boolean.TRUE.equals(map(f).get("FREE")) ? "Accesso libero" : "Prestito digitale attivo");
							if (!Boolean.TRUE.equals(map(f).get("FREE")) && (mine == null || "PREB".equals(mine.get("TP"))))
								lend(mine != null ? mine : newMov(u, "PB", str(map(c).get("BIB")), map(d)), source, map(f));
							if (map(f).get("_CAPITOLI") != null)
								r.put("CAPITOLI", map(f).get("_CAPITOLI"));
							else
								r.put("URL", map(f).get("_URL"));
							return r;
						}
		return ko("Azione non disponibile: " + ac);
	}

	private Object eLoanFromReservation(Map<String, Object> u, String im) {
		Map<String, Object> mv = find(list(u.get("movs")), "ID", im);
		Map<String, Object> d = mv == null ? null : findDoc(str(mv.get("_doc")));
		if (d == null || !"PREB".equals(mv.get("TP")))
			return obj("ESITO", "KO", "MSG", "Prenotazione non trovata");
		for (Object copies : map(d.get("copie")).values())
			for (Object c : list(copies))
				for (Object f : list(map(c).get("FORMATI")))
					if (!"PREB".equals(map(f).get("AZIONE"))) {
						lend(mv, str(d.get("source")), map(f));
						return obj("ESITO", "OK", "MSG", "Prestito digitale attivato");
					}
		return obj("ESITO", "KO", "MSG", "Nessun formato disponibile");
	}

	private void lend(Map<String, Object> mv, String source, Map<String, Object> format) {
		List<Object> chapters = list(format.get("_CAPITOLI"));
		mv.putAll(obj("TP", "PB", "DT_FINE", LocalDate.now().plusDays(14).format(DATE), "CANC", false, "REGPB", false, "_doc", source,
				"DOWNLOAD", chapters.isEmpty() ? format.get("_URL") : map(chapters.get(0)).get("URL")));
		if (!chapters.isEmpty())
			mv.put("CAPITOLI", chapters);
	}

	private Map<String, Object> newMov(Map<String, Object> u, String tp, String bib, Map<String, Object> d) {
		Map<String, Object> mv = obj("TP", tp, "ID", "M" + nextId++, "BIB", bib, "TIT", d.get("title"), "DT_INI", LocalDate.now().format(DATE));
		list(u.get("movs")).add(mv);
		return mv;
	}

	/** The document and the inventory at key {bb, sr, in, ap}, or null. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<String, Object>[] inventory(String[] key) {
		for (Object d : list(data.get("docs"))) {
			Map<String, Object> h = map(d).get("inv") == null ? null : map(map(map(d).get("inv")).get(key[0]));
			for (Object i : h == null ? List.of() : list(h.get("INV")))
				if (key[1].equals(map(i).get("SERIE")) && key[2].equals(map(i).get("NR")) && key[3].equals(str(map(i).get("APP"))))
					return new Map[] { map(d), map(i) };
		}
		return null;
	}

	private Object suggest(Map<String, Object> u, Map<String, String> p) {
		if (!list(data.get("bibSugg")).contains(p.get("bb")))
			return ko("La biblioteca non accetta suggerimenti");
		if (str(p.get("tt")).isBlank())
			return ko("Il titolo e' obbligatorio");
		list(u.get("sugg")).add(obj("ID", "S" + nextId++, "BIB", p.get("bb"), "TIT", p.get("tt"), "AU", str(p.get("au")), "EDIT", str(p.get("ed")),
				"ANNO", str(p.get("an")), "DT", LocalDate.now().format(DATE), "PREZZO", str(p.get("pr")), "NT", str(p.get("nt")), "NTB", "",
				"STATO", "I", "STATO_DS", "Inserito", "CANC", true));
		return obj("OK", "Suggerimento inviato");
	}

	/** setBib2: json {"add":[{idList,idDoc} | {idDoc,titList,dsList,ntList,pubList}], "del":[{id} | {idList}],
	 * "upd":[{idList,titList,dsList,ntList,pubList} | {id,note,stato}]}. */
	private Object editLists(Map<String, Object> u, String json) {
		Map<String, Object> req;
		try {
			req = map(Json.parse(str(json)));
		} catch (RuntimeException e) {
			return ko("Richiesta non valida");
		}
		List<Object> lists = list(u.get("liste"));
		for (Object o : list(req.get("add"))) {
			Map<String, Object> a = map(o), l = find(lists, "id", str(a.get("idList")));
			if (findDoc(str(a.get("idDoc"))) == null)
				continue;
			Map<String, Object> entry = obj("id", nextId++, "source", a.get("idDoc"), "note", "", "stato", "leggere");
			if (l == null && a.get("titList") != null)
				lists.add(obj("id", nextId++, "titolo", a.get("titList"), "colore", COLORS[lists.size() % COLORS.length], "ds", str(a.get("dsList")),
						"link", "", "note", str(a.get("ntList")), "pubblica", a.get("pubList") == null ? "N" : a.get("pubList"), "RESULT", new ArrayList<>(List.of(entry))));
			else if (l != null && find(list(l.get("RESULT")), "source", str(a.get("idDoc"))) == null)
				list(l.get("RESULT")).add(entry);
		}
		for (Object o : list(req.get("del"))) {
			Map<String, Object> a = map(o);
			if (a.get("idList") != null)
				lists.remove(find(lists, "id", str(a.get("idList"))));
			else
				for (Object l : lists)
					list(map(l).get("RESULT")).remove(find(list(map(l).get("RESULT")), "id", str(a.get("id"))));
		}
		for (Object o : list(req.get("upd"))) {
			Map<String, Object> a = map(o);
			Map<String, Object> l = find(lists, "id", str(a.get("idList")));
			String[][] names = { { "titList", "titolo" }, { "dsList", "ds" }, { "ntList", "note" }, { "pubList", "pubblica" } };
			for (String[] n : names)
				if (l != null && a.get(n[0]) != null)
					l.put(n[1], a.get(n[0]));
			for (Object ll : a.get("idList") == null ? lists : List.of()) {
				Map<String, Object> e = find(list(map(ll).get("RESULT")), "id", str(a.get("id")));
				for (String k : new String[] { "note", "stato" })
					if (e != null && a.get(k) != null)
						e.put(k, a.get(k));
			}
		}
		return obj("liste", lists(u));
	}

	/** The user's lists with their entries filled with the documents' fields. */
	private List<Object> lists(Map<String, Object> u) {
		List<Object> out = new ArrayList<>();
		for (Object o : list(u.get("liste"))) {
			Map<String, Object> l = new LinkedHashMap<>(map(o));
			List<Object> res = new ArrayList<>();
			for (Object e : list(l.get("RESULT"))) {
				Map<String, Object> r = obj("id", map(e).get("id"));
				r.putAll(brief(findDoc(str(map(e).get("source"))), null));
				r.put("note", map(e).get("note"));
				r.put("stato", map(e).get("stato"));
				res.add(r);
			}
			l.put("RESULT", res);
			out.add(l);
		}
		return out;
	}

	private Object editData(Map<String, Object> u, Map<String, String> p) {
		for (Object o : list(u.get("dati"))) {
			Map<String, Object> f = map(o);
			String v = p.get(str(f.get("codice")));
			if (v == null || !Boolean.TRUE.equals(f.get("editabile")))
				continue;
			if (v.isBlank() && Boolean.TRUE.equals(f.get("obbligatorio")))
				return ko("Il campo " + f.get("nome") + " e' obbligatorio");
			if (f.get("combo") != null && find(list(f.get("combo")), "codice", v) == null)
				return ko("Valore non valido per " + f.get("nome"));
		}
		for (Object o : list(u.get("dati"))) {
			String v = p.get(str(map(o).get("codice")));
			if (v != null && Boolean.TRUE.equals(map(o).get("editabile")))
				map(o).put("valore", v);
		}
		return obj("OK", "Dati aggiornati");
	}

	private Object ask(Map<String, String> p, Map<String, Object> u) {
		if (str(p.get("email")).isBlank() || str(p.get("ds")).isBlank())
			return ko("Indicare e-mail e domanda");
		list(data.get("domande")).add(obj("utente", u == null ? "" : u.get("id"), "email", p.get("email"), "ds", p.get("ds"), "tp", str(p.get("tp")),
				"mot", str(p.get("mot")), "nt", str(p.get("nt")), "tel", str(p.get("tel")), "data", LocalDate.now().format(DATE)));
		return obj("OK", "Domanda inviata");
	}

	/* ---------------- login ---------------- */

	private Map<String, Object> user(Map<String, String> p) {
		if (p.containsKey("OAUTH_TOKEN")) {
			String id = tokens.get(p.get("OAUTH_TOKEN"));
			return id != null && id.equals(p.get("USER")) ? findUser(id) : null;
		}
		Map<String, Object> u = findUser(p.containsKey("ti") ? tickets.get(p.get("ti")) : p.get("us"));
		if (u == null)
			return null;
		return p.containsKey("ti") ? (str(u.get("idPersona")).equals(p.get("us")) ? u : null) : (str(u.get("pw")).equals(p.get("pw")) ? u : null);
	}

	private Object aunica(Map<String, String> p) {
		Map<String, Object> u = findUser(p.get("user_name"));
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>OK</status>");
		if (u != null && str(u.get("pw")).equals(p.get("password"))) {
			String ticket = "TK" + Long.toHexString(random.nextLong());
			tickets.put(ticket, str(u.get("id")));
			x.append("<CODICE>0</CODICE><MESSAGGIO>Identificazione corretta</MESSAGGIO><TICKET>").append(ticket)
					.append("</TICKET><ID_PERSONA>").append(u.get("idPersona")).append("</ID_PERSONA><COGNOME>").append(u.get("cognome"))
					.append("</COGNOME><NOME>").append(u.get("nome")).append("</NOME><ACCOUNT>").append(u.get("id")).append("</ACCOUNT>");
		} else
			x.append("<CODICE>7</CODICE><MESSAGGIO>Errore di identificazione</MESSAGGIO>");
		return new Raw("text/xml; charset=UTF-8", x.append("</response>").toString().getBytes(UTF_8));
	}

	/** The OAuth page: a form; valid user and pw set the cookie oauth_token=n#user#token. */
	private Object oauth(HttpExchange ex, Map<String, String> p) {
		Map<String, Object> u = findUser(p.get("user"));
		if (u != null && str(u.get("pw")).equals(p.get("pw"))) {
			String token = Long.toHexString(random.nextLong());
			tokens.put(token, str(u.get("id")));
			ex.getResponseHeaders().add("Set-Cookie", "oauth_token=" + nextId++ + "#" + u.get("id") + "#" + token + "; Path=/");
			return html("<p>Accesso eseguito</p>");
		}
		return html((p.containsKey("user") ? "<p>Utente o password non validi</p>" : "") + "<form method=\"post\" action=\"/oauth/login?app="
				+ esc(p.get("app")) + "\">Utente <input name=\"user\"> Password <input name=\"pw\" type=\"password\"> <input type=\"submit\" value=\"Accedi\"></form>");
	}

	/** The web site of the libraries: the system's page listing them, or one library's page (its site and permalink). */
	private Object webPage(String code) {
		if (code == null) {
			StringBuilder sb = new StringBuilder("<h1>").append(esc(str(map(profile.get("server")).get("ds")))).append("</h1><ul>");
			for (Object o : list(profile.get("localizations")))
				sb.append("<li><a href=\"/web/bib/").append(esc(str(map(o).get("cd")))).append("\">").append(esc(str(map(o).get("ds")))).append("</a></li>");
			return html(sb.append("</ul>").toString());
		}
		Map<String, Object> l = find(list(profile.get("localizations")), "cd", code);
		if (l == null)
			return null;
		return html("<h1>" + esc(str(l.get("ds"))) + "</h1><p>" + esc(str(l.get("via"))) + ", " + esc(str(l.get("cap"))) + " "
				+ esc(str(l.get("citta"))) + "</p><p>Tel. " + esc(str(l.get("telefono"))) + " - " + esc(str(l.get("email"))) + "</p>"
				+ str(l.get("html")));
	}

	/* ---------------- media ---------------- */

	/** A solid PNG for an image path the data or the profile names; WxH in the name gives its size. */
	private Object image(String path) throws IOException {
		if (!rawData.contains(path) && !profileText.contains(path))
			return null;
		Matcher m = Pattern.compile("(\\d+)x(\\d+)\\.png$").matcher(path);
		boolean sized = m.find();
		int w = sized ? Integer.parseInt(m.group(1)) : 120, h = sized ? Integer.parseInt(m.group(2)) : 170;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, path.hashCode() & 0xFFFFFF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Raw("image/png", out.toByteArray());
	}

	private Object file(HttpExchange ex, String path) {
		if (!rawData.contains(path))
			return null;
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.endsWith(".html"))
			return html("<h1>" + esc(name) + "</h1><p>C'era una volta un pezzo di legno.</p>");
		ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name);
		return new Raw(name.endsWith(".mp3") ? "audio/mpeg" : "application/epub+zip", ("File di prova " + name + "\n").getBytes(UTF_8));
	}

	/* ---------------- helpers ---------------- */

	private static final class Raw {
		final String type;
		final byte[] body;

		Raw(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	private boolean notModified(HttpExchange ex) {
		String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
		try {
			return ims != null && ZonedDateTime.parse(ims, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= started;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			p.putIfAbsent(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static Raw html(String body) {
		return new Raw("text/html; charset=UTF-8", ("<html><body>" + body + "</body></html>").getBytes(UTF_8));
	}

	private static String esc(String s) {
		return str(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String read(Path p) throws IOException {
		return new String(Files.readAllBytes(p), UTF_8);
	}

	private static Map<String, Object> authKO() {
		return obj("ERROR", obj("CD", "error.authentication.ko", "DS", "Utente o password non validi"));
	}

	private static Map<String, Object> ko(String text) {
		return obj("KO", text);
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return o == null ? new ArrayList<>() : (List<Object>) o;
	}

	private static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	private static int number(String s, int def) {
		return s != null && s.matches("\\d+") ? Integer.parseInt(s) : def;
	}

	private static List<Object> first(List<Object> l, int n) {
		return new ArrayList<>(l.subList(0, Math.min(n, l.size())));
	}

	private static List<String> codes(String s) {
		List<String> l = new ArrayList<>();
		for (String c : str(s).split(","))
			if (!c.isBlank())
				l.add(c.trim());
		return l;
	}

	/** The first map of l whose key has the given text value. */
	private static Map<String, Object> find(List<Object> l, String key, String value) {
		for (Object o : l)
			if (o != null && str(map(o).get(key)).equals(value))
				return map(o);
		return null;
	}

	private Map<String, Object> findDoc(String id) {
		return find(list(data.get("docs")), "source", id);
	}

	private Map<String, Object> findUser(String id) {
		return find(list(data.get("users")), "id", id);
	}

	private static List<String> locs(Map<String, Object> d) {
		return d.get("inv") == null ? new ArrayList<>() : new ArrayList<>(map(d.get("inv")).keySet());
	}

	private static boolean heldAt(Map<String, Object> d, List<String> bibs) {
		for (String b : bibs)
			if (locs(d).contains(b) || d.get("copie") != null && map(d.get("copie")).containsKey(b))
				return true;
		return false;
	}

	private String cdPolo() {
		return str(map(profile.get("server")).get("cdPolo"));
	}

	private String libDs(String code) {
		Map<String, Object> l = find(list(profile.get("localizations")), "cd", code);
		return l == null ? "" : str(l.get("ds"));
	}

	private String libId(String code) {
		List<Object> l = list(profile.get("localizations"));
		Map<String, Object> f = find(l, "cd", code);
		return f == null ? "" : String.valueOf(l.indexOf(f) + 1);
	}

	private static String datum(Map<String, Object> u, String code) {
		Map<String, Object> f = find(list(u.get("dati")), "codice", code);
		return f == null ? "" : str(f.get("valore"));
	}
}
