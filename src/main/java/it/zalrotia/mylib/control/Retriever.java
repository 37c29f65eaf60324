/*
 * Fetches a document's detail and availability JSON from web service URLs and maps the detail onto
 * a Document bean. Each request URL comes from a Profile template whose placeholder tokens are
 * replaced with the URL-encoded document name, the language, the library codes or a signature.
 * Detail payloads are kept as files under the app cache dir, with a static in-memory map of write
 * times that decides which files may be read back. retrieve checks that map first, otherwise
 * fetches, writes the cache and then calls crossWalk.
 */
package it.zalrotia.mylib.control;

import android.app.Activity;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Streams;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.BiblioMultiListe;
import it.zalrotia.mylib.bean.Comment;
import it.zalrotia.mylib.bean.DigitalCopy;
import it.zalrotia.mylib.bean.DispoPolo;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.InventoriesContainer;
import it.zalrotia.mylib.bean.Link;
import it.zalrotia.mylib.bean.MonografiaSuperiore;
import it.zalrotia.mylib.bean.PartOf;
import it.zalrotia.mylib.bean.ReadSuggestion;
import it.zalrotia.mylib.bean.SchedaCat;
import it.zalrotia.mylib.bean.parsers.InventoryParser;
import it.zalrotia.mylib.interfaces.WSConstants;
import it.zalrotia.mylib.util.Network;
import it.zalrotia.mylib.util.Signature;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Retriever implements WSConstants {
	/**
	 * Placeholder tokens searched for in the Profile query templates; each one found is replaced
	 * before the URL is opened.
	 */
	public static final String BIB = "BIB";
	public static final String LOCALE = "LOCALE";
	public static final String NOMEDOC = "NOMEDOC";
	public static final String PWD = "PWD";
	public static final String SIGNATURE = "SIGNATURE";
	public static final String USER = "USER";

	// Key used to sign the web service requests
	private static final String SIGN_KEY = "SIGN_KEY_PLACEHOLDER";

	/**
	 * Maps a document name to when its cache file was written in this process; files from earlier
	 * runs have no entry and are never read. Whichever of retrieveFromCache or writeToCache runs
	 * first creates it, together with cacheSize.
	 */
	private static Map<String, Calendar> cache = null;

	/**
	 * Bytes written to the cache dir since the last reset; it is only added to on a successful
	 * write and is reset to zero when the dir is emptied.
	 */
	private static Long cacheSize;

	/**
	 * Fills doc in place and returns nothing; callers check doc's retrieved flag. A fresh cache
	 * hit skips the network entirely; otherwise nothing happens when Network.checkStatusWithDialog
	 * reports no connection.
	 */
	public static void retrieve(final Document doc, MSActivity ctx) {
		final String docName = doc.getName();
		if (Strings.isBlank(docName))
			SLog.d("document name is null");
		else {
			String jsonString = retrieveFromCache(docName, ctx);

			if (jsonString != null) {
				crossWalk(jsonString, doc);
			} else {
				if (Network.checkStatusWithDialog(ctx)) {
					String cmd = Profile.detailQuery();
					if (cmd.indexOf(NOMEDOC) >= 0)
						cmd = cmd.replaceAll(NOMEDOC, URLEncoder.encode(docName));
					if (cmd.indexOf(LOCALE) >= 0)
						cmd = cmd.replaceAll(LOCALE, Locale.getDefault().getLanguage());
					if(cmd.indexOf(SIGNATURE) >= 0) {
						// The signature is computed over the raw document name, not the encoded
						// one.
						String sign = Signature.sign(SIGN_KEY, docName);
						cmd = cmd.replaceAll(SIGNATURE, sign);
					}
					
					InputStreamReader reader = null;
					try {
						SLog.d(cmd);
						URL url = new URL(cmd);
						reader = new InputStreamReader(url.openStream());
						jsonString = Strings.fetchFromStream(reader);
					} catch (Exception e) {
						SLog.e("Error retrieving document data", e);
					} finally {
						// Runs on success and failure alike so the connection stream is always
						// released.
						closeStream(reader);
					}

					// On a failed fetch jsonString is still null here, and doc is left untouched.
					if (jsonString != null) {
						// The raw payload is cached before parsing, so it is stored whether or not
						// crossWalk manages to map it.
						writeToCache(jsonString, docName, ctx);
						crossWalk(jsonString, doc);
					}
				}
			}
		}
	}

	/**
	 * Retrieves the inventories of the document for the given library codes
	 * 
	 * @param doc
	 * @return one inventories container per library code, or null
	 */
	public static List<InventoriesContainer> dispoInv(Document doc, String[] aLocCd, Activity ctx) {
		// Returns null when no codes are given, the request fails, or the top-level JSON cannot be
		// parsed; otherwise one container per code, in the order of aLocCd.
		List<InventoriesContainer> ret = null;
		if(aLocCd == null || aLocCd.length == 0) {
			return null;
		}
		
		String jStr = dispo(doc, aLocCd, ctx);
		if (Strings.isBlank(jStr)) {
			ret = null;
		} else {
			try {
				ret = new ArrayList<InventoriesContainer>();
				JSONObject dispo = new JSONObject(jStr);
				// With one code the whole response is that library's data; with several it is an
				// object keyed by code, e.g. {"A1":{...},"B2":{...}}.
				if(aLocCd.length == 1) {
					ret.add(InventoryParser.getInventoriesContainer(dispo, aLocCd[0]));
				} else {
					for (int i = 0; i < aLocCd.length; i++) {
						JSONObject jBib = dispo.optJSONObject(aLocCd[i]);
						if (jBib == null) {
							// A missing or unparsable library still gets an empty container, so
							// indexes keep matching aLocCd.
							ret.add(new InventoriesContainer());
						} else {
							InventoriesContainer invc;
							try {
								invc = InventoryParser.getInventoriesContainer(jBib, aLocCd[i]);
							} catch (Exception e) {
								SLog.e("error parsing inventory", e);
								ret.add(new InventoriesContainer());
								continue;
							}
							ret.add(invc);
						}
					}
				}
			} catch (Exception e) {
				SLog.e("Error parsing inventories", e);
				ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * This method exposes a webservice
	 * @param doc
	 * @param locCd
	 * @return digital copies of the document, or null
	 */
	public static DigitalCopy[] dispoEB(Document doc, String locCd, Activity a) {
		// Returns null when the response is blank, has no COPIA_DG array, or any element fails to
		// parse; an empty array gives a zero-length array.
		DigitalCopy[] copies = null;
		String jStr = dispo(doc, new String[]{locCd}, a);
		if (Strings.isBlank(jStr)) {
			copies = null;
		} else {
			try {
				JSONObject ret = new JSONObject(jStr);
				JSONArray JCopies = ret.optJSONArray("COPIA_DG");
				if (JCopies == null) {
					copies = null;
				} else {
					copies = new DigitalCopy[JCopies.length()];
					for (int i = 0; i < JCopies.length(); i++) {
						JSONObject jCopy = JCopies.getJSONObject(i);
						copies[i] = new DigitalCopy(jCopy);
					}
				}
			} catch (Exception e) {
				SLog.e("Error parsing digital copies", e);
				copies = null;
			}
		}

		return copies;
	}

	/**
	 * Performs the shared availability request for dispoInv and dispoEB and returns the raw JSON
	 * text, or null on a blank name, no network, or any exception.
	 */
	private static String dispo(Document doc, String[] aLocCd, Activity ctx) {
		InputStreamReader reader = null;
		String ret = null;
		String docName = doc.getName();
		if (Strings.isBlank(docName))
			SLog.d("document name is null");
		else {
			if (Network.checkStatusWithDialog(ctx)) {
				try {
					String cmd = Profile.dispoQuery();
					if (cmd.indexOf(NOMEDOC) >= 0)
						cmd = cmd.replaceAll(NOMEDOC, URLEncoder.encode(docName));
					if (cmd.indexOf(BIB) >= 0) {
						// Joins the codes with commas and no trailing separator, e.g. {"A1","B2"}
						// becomes "A1,B2".
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < aLocCd.length; i++) {
							sb.append(aLocCd[i]);
							if(i < aLocCd.length - 1) {
								sb.append(",");
							}
							
						}
						cmd = cmd.replace(BIB, sb.toString());
					}
					if (cmd.indexOf(LOCALE) >= 0)
						cmd = cmd.replace(LOCALE, Locale.getDefault().getLanguage());
					if (cmd.indexOf(SIGNATURE) >= 0) {
						String sign = Signature.sign(SIGN_KEY, docName);
						cmd = cmd.replace(SIGNATURE, sign);
					}
					SLog.d(cmd);
					URL url = new URL(cmd);
					reader = new InputStreamReader(url.openStream());
					ret = Strings.fetchFromStream(reader);
				} catch (Exception e) {
					SLog.e("Error retrieving dispo", e);
				} finally {
					Streams.close(reader);
				}
			}
		}
		return ret;
	}

	/**
	 * Payload saved in cache, up to 2 MB; beyond that the cache is emptied.
	 * Cache dir is /json under default cache dir.
	 * @param jsonString to be cached
	 * @param docName Filename
	 * @param ctx Needed for default cache dir 
	 */
	private static void writeToCache(String jsonString, String docName, Activity ctx) {
		// writeToCache may run before any cache lookup, so it creates the map too.
		if (cache == null) {
			cache = new HashMap<String, Calendar>();
			cacheSize = 0L;
		}
		
		File cacheDir = new File(ctx.getCacheDir(), "json");
		// When the dir cannot be created nothing is written and the map is left untouched.
		if(!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
			SLog.w("Error creating json cache dir");
			return;
		}
		
		// Over 2097152 bytes (2 MiB) every file in the dir is deleted and all write times dropped
		// before the new one is written; the check runs before writing, so the total can exceed
		// the limit by one payload.
		if(cacheSize > 2097152L) {
			File[] cf = cacheDir.listFiles();
			for(File f : cf) {
				f.delete();
			}
			cache.clear();
			cacheSize = 0L;
		} else {
			// The old write time is removed first so a failed write below leaves no entry pointing
			// at a missing or partial file.
			cache.remove(docName);
		}
		
		File out = cacheFile(cacheDir, docName);
		if(out == null) {
			SLog.w("Invalid cache file name");
			return;
		}
		
		if(out.exists() && !out.delete()) {
			SLog.w("Error deleting previous file");
			return;
		}
		
		FileWriter fr = null;
		try {
			fr = new FileWriter(out);
			fr.write(jsonString);
			// The timestamp is recorded only after the write call succeeds, so retrieveFromCache
			// never sees an entry for a file that was not written.
			cache.put(docName, Calendar.getInstance());
			cacheSize += out.length();
		} catch (IOException e) {
			SLog.e(e);
		} finally {
			closeStream(fr);
		}
	}
	
	/**
	 * Drops the cached detail of a document, so the next retrieve fetches it again.
	 */
	public static void forget(String docName) {
		// Only the in-memory entry goes; the file stays on disk but is no longer read, and the
		// next write replaces it.
		if (cache != null)
			cache.remove(docName);
	}
	
	/**
	 * Returns the cached JSON only for a document written in this process less than one day ago,
	 * otherwise null so retrieve goes to the network.
	 */
	private static String retrieveFromCache(String docName, MSActivity ctx) {
		String ret = null;
		if(cache == null) {
			cache = new HashMap<String, Calendar>();
			cacheSize = 0L;
		}
		Calendar cal = cache.get(docName);
		if(cal != null) {
			Calendar now = Calendar.getInstance();
			// Moves now back one day: an entry written at 10:00 yesterday, checked at 09:00 today,
			// compares against 09:00 yesterday and is still served.
			now.add(Calendar.DAY_OF_MONTH, -1);
			// This is true only for entries written within the last day, so stale writes are
			// never served from here.
			if(now.compareTo(cal) < 0) {
				File cacheDir = new File(ctx.getCacheDir(), "json");
				File in = cacheFile(cacheDir, docName);
				if(in != null && in.isFile() && in.canRead()) {
					FileReader fr = null;
					try {
						fr = new FileReader(in);
					} catch (FileNotFoundException e) {
						SLog.e(e);
					}
					ret = Strings.fetchFromStream(fr);
				}
			}
		}
		return ret;
	}

	/**
	 * It rides JSON response and converts it on custom document object
	 * 
	 * @param jsonString
	 * @param doc
	 *            result object
	 */
	private static void crossWalk(String jsonString, Document doc) {
		// Any exception stops mapping at that point: fields already set stay on doc and
		// setRetrieved is not called. A list section that is present replaces doc's previous list,
		// while an absent one leaves it unchanged.
		try {
			JSONObject jDoc = new JSONObject(jsonString);
			String jStr;
			JSONArray jArray = jDoc.optJSONArray("localization");
			if (jArray != null) {
				doc.setLocs(null);
				for (int i = 0; i < jArray.length(); i++) {
					doc.addLoc(jArray.getString(i));
				}
			}

			jArray = jDoc.optJSONArray("localizationEB");
			if (jArray != null) {
				doc.setLocsEB(null);
				for (int i = 0; i < jArray.length(); i++) {
					doc.addLocEB(jArray.getString(i));
				}
			}

			// optString yields an empty string for a missing key, so abstract, permalink, open_url
			// and anteprima are always overwritten.
			doc.setAbstract(jDoc.optString("abstract"));

			jArray = jDoc.optJSONArray("suggestion");
			if (jArray != null) {
				doc.setSuggRead(null);
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					ReadSuggestion sugg = new ReadSuggestion();
					// getString throws on a missing source or title, which aborts the whole
					// mapping; the other fields fall back to defaults.
					sugg.setNome(jObj.getString("source"));
					sugg.setTitolo(jObj.getString("title"));
					sugg.setAutore(jObj.optString("descrizione"));
					sugg.setPeso(jObj.optInt("peso"));
					sugg.setAbstr(jObj.optString("abstract"));
					sugg.setFreqOpera(jObj.optInt("freq"));
					sugg.setIdOpera(jObj.optString("idOpera"));
					sugg.setCoverURL(jObj.optString("cover"));
					doc.addSuggRead(sugg);
				}
			}

			jArray = jDoc.optJSONArray("contiene");
			if (jArray != null) {
				doc.setMonSup(null);
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					MonografiaSuperiore mon = new MonografiaSuperiore();
					mon.setNome(jObj.getString("source"));
					mon.setTitolo(jObj.getString("title"));
					mon.setAutore(jObj.optString("descrizione"));
					mon.setPeso(jObj.optInt("peso"));
					mon.setAbstr(jObj.optString("abstract"));
					mon.setFreqOpera(jObj.optInt("freq"));
					mon.setIdOpera(jObj.optString("idOpera"));
					mon.setCoverURL(jObj.optString("cover"));
					mon.setClasses(jObj.optString("classes"));
					doc.addMonSup(mon);
				}
			}

			jStr = jDoc.optString("rating");
			if (Strings.isNotBlank(jStr)) {
				// A rating that is not a number throws NumberFormatException, which ends the
				// mapping here.
				doc.setRating(Float.valueOf(jStr));
			}

			jArray = jDoc.optJSONArray("comment");
			if (jArray != null) {
				doc.setComment(null);
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					Comment com = new Comment();
					com.setId(jObj.getLong("id"));
					com.setTitolo(jObj.getString("cd"));
					com.setCommento(jObj.getString("ds"));
					com.setRating(jObj.getInt("rating"));
					doc.addComment(com);
				}
			}

			jArray = jDoc.optJSONArray("review");
			if (jArray != null) {
				doc.setReview(null);
				for (int i = 0; i < jArray.length(); i++) {
					doc.addReview(jArray.getString(i));
				}
			}

			jStr = jDoc.optString("permalink");
			doc.setPermalink(jStr);
			jStr = jDoc.optString("open_url");
			doc.setSfx(jStr);

			JSONObject jObj = jDoc.optJSONObject("partedi");
			if (jObj != null) {
				PartOf parteDi = new PartOf();
				parteDi.setSource(jObj.optString("source"));
				// DS is the one required field of partedi; a missing DS aborts the mapping.
				parteDi.setDs(jObj.getString("DS"));
				parteDi.setNt(jObj.optString("NT"));
				parteDi.setDescrizione(jObj.optString("descrizione"));
				parteDi.setCover(jObj.optString("cover"));
				parteDi.setClasses(jObj.optString("classes"));
				doc.setParteDi(parteDi);
			}

			jArray = jDoc.optJSONArray("linkdigobj");
			if (jArray != null) {
				doc.setLink(null);
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj2 = jArray.getJSONObject(i);
					Link lin = new Link();
					lin.setUrl(jObj2.getString("url"));
					lin.setDs(jObj2.getString("ds"));
					doc.addLink(lin);
				}
			}

			doc.setAnteprima(jDoc.optString("anteprima"));

			doc.setPim(jDoc.optBoolean("PIM", false));

			JSONArray jArray2 = jDoc.optJSONArray("scheda");
			if (jArray2 != null) {
				doc.setSchedaCat(null);
				for (int i = 0; i < jArray2.length(); i++) {
					JSONObject jObj2 = jArray2.getJSONObject(i);
					SchedaCat scheda = new SchedaCat();
					scheda.setTit(jObj2.optString("tit"));
					scheda.setDs(jObj2.optString("ds"));
					doc.addSchedaCat(scheda);
				}
			}

			JSONArray jArray3 = jDoc.optJSONArray("liste");
			if (jArray3 != null) {
				doc.setBiblioMultiListe(null);
				for (int i = 0; i < jArray3.length(); i++) {
					JSONObject jObj3 = jArray3.getJSONObject(i);
					BiblioMultiListe liste = new BiblioMultiListe();
					liste.setTit(jObj3.optString("tit"));
					liste.setId(jObj3.optInt("id"));
					liste.setColor(jObj3.optString("color"));
					doc.addBiblioMultiListe(liste);
				}
			}

			JSONObject jObj3 = jDoc.optJSONObject("dispo_polo");
			if (jObj3 != null) {
				DispoPolo dispoPolo = new DispoPolo();
				dispoPolo.setNrDispoPre(jObj3.optInt("NR_DISPO_PRE"));
				dispoPolo.setFlPrest(jObj3.optBoolean("FL_PREST", false));
				dispoPolo.setFlConsult(jObj3.optBoolean("FL_CONSULT", false));
				dispoPolo.setNrCopieCons(jObj3.optInt("NR_COPIE_CONS"));
				dispoPolo.setNrDispoCons(jObj3.optInt("NR_DISPO_CONS"));
				dispoPolo.setNrCopiePre(jObj3.optInt("NR_COPIE_PRE"));
				dispoPolo.setCdDispo(jObj3.optString("CD_DISPO"));
				dispoPolo.setNrPren(jObj3.optInt("NR_PREN"));
				dispoPolo.setAzione(jObj3.optString("AZIONE"));
				dispoPolo.setNrRich(jObj3.optInt("NR_RICH"));
				dispoPolo.setDtFine(jObj3.optString("DT_FINE"));
				dispoPolo.setMsgCopiePrest(jObj3.optString("MSG_NR_COPIE_PRESTITO"));
				dispoPolo.setMsgCopieDispPrest(jObj3.optString("MSG_NR_COPIE_DISP_PRESTITO"));
				dispoPolo.setMsgCopiePreno(jObj3.optString("MSG_NR_COPIE_PRENOTATE"));
				dispoPolo.setAzioneDs(jObj3.optString("AZIONE_DS"));
				dispoPolo.setAzioneMsg(jObj3.optString("AZIONE_MSG"));
				doc.setDispoPolo(dispoPolo);
			}

			// Reached only when every section above parsed, so callers can use this flag as the
			// success signal.
			doc.setRetrieved(true);
		} catch (Exception e) {
			SLog.e(e);
		}
	}

	/**
	 * Builds the loan points query URL for the document
	 * 
	 * @param docName
	 * @return String with the query URL, or null
	 */
	public static String loanPoints(String docName) {
		// Only builds the URL, with no network check or request; LOCALE is not substituted here.
		// Returns null for a blank name.
		String sURL = null;
		if (Strings.isBlank(docName))
			SLog.d("document name is null");
		else {
			try {
				String cmd = Profile.loanQuery();
				if (cmd.indexOf(NOMEDOC) >= 0) {
					cmd = cmd.replaceAll(NOMEDOC, URLEncoder.encode(docName));
				}
				if (cmd.indexOf(SIGNATURE) >= 0) {
					String sign = Signature.sign(SIGN_KEY, docName);					
					cmd = cmd.replace(SIGNATURE, sign);
				}
				SLog.d(cmd);
				sURL = cmd;
			} catch (Exception e) {
				SLog.e("Error retrieving loan", e);
				sURL = null;
			}
		}
		return sURL;
	}

	/**
	 * Returns null for names whose canonical path leaves the cache dir, e.g. "../x", so a document
	 * name cannot place or read files outside it.
	 */
	private static File cacheFile(File cacheDir, String docName) {
		try {
			File f = new File(cacheDir, docName);
			if (f.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator))
				return f;
		} catch (IOException e) {
			SLog.e(e);
		}
		return null;
	}

	/**
	 * Close failures are logged and swallowed so they never mask the outcome of the read or write.
	 */
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				SLog.e("Error closing stream", e);
			}
		}
	}
}
