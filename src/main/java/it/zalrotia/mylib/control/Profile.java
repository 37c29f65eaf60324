package it.zalrotia.mylib.control;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSApplication;
import it.zalrotia.mylib.bean.LocSystem;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.bean.SearchFilter;
import it.zalrotia.mylib.bean.SearchParams;
import it.zalrotia.mylib.bean.Topic;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrMatcher;
import org.apache.commons.lang3.text.StrTokenizer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for managing the profile.
 *
 */
public class Profile {

    private static MSApplication app;

    private static final String MODULES = "modules";
    private static final String CONFIGURATIONS = "configurations";
    private static final String FILTERS = "filters";
    private static final String TOPICS = "topicSearches";
    private static final String SERVER = "server";
    private static final String DEBUG = "debug";

    public static final String SEBINAYOU = "sebinayou";
    public static final String OPAC = "opac";

    /**
     * Static and shared by the whole process; it selects which server URL serverURL(false)
     * returns.
     */
    private static Mode mode = Mode.BASE;

	/* ========================================================
	 * Enums
	 * ======================================================*/

    public enum Mode {
        BASE,
        RAGAZZI
    } // end enum Mode

    public enum Auth {
        STANDARD,
        AUNICA,
        OAUTH
    } // end enum Auth

    private interface Level {
        String toString();
    }

    public enum Module implements Level {

        SEARCH("search"),
        BARCODE("barcode"),
        FAVORITES("list"),
        SETTINGS("settings"),
        TOPICS("topicSearches"),
        AVAILABILITY("availability"),
        RENTAL("rental"),
        SUGGESTIONS("suggestions"),
        SUGGESTIONSREMOVE("removesuggestionsinventory"),
        READERSITUATION("readerSituation"),
        SORTING("sorting"),
        COMMENTS("comments"),
        READSUGGESTIONS("readSuggestions"),
        PREFLOCINLIST("prefLocInList"),
        FACCETTE("faccette"),
        NEWS("eventi"),
        APPESTERNA("appesterna"),
        COMUNICAZIONI("comunicazioni"),
        DISPOLIST("dispoListLoc"),
        SCHEDACATALOG("schedaCatalografica"),
        TUTORIAL("tutorial"),
        PREVIEW("anteprima"),
        ASKEXTRAFIELDS("askExtraFields"),
        LINK("linkMultimediali"),
        EDICOLA("edicola"),
        MAPDISPO("mapDispo"),
        INVENTARIO("inventario"),
        SFX("openUrl"),
        CACHE("cache"),
        IMAGELINK("openImageLink"),
        UM1NPL("um1ImmaginiRagazzi"),
        MESSBIB("messaggiBiblioteche"),
        TIPIMAPPA("tipiMappa"),
        NEWSBOXIMAGE("newsBoxImageBig"),
        VOTAAPP("votaApp"),
        BIBLIOMULTIPLE("bibliografieMultiple"),
        DATIUTENTE("datiutente");

        private String cd;

        private Module(String cd) {
            this.cd = cd;
        }

        public String toString() {
            return cd;
        }
    }

	/* ========================================================
	 * Init Methods
	 * ======================================================*/

    public static void init(Application application) throws Exception {

        // The cache is reset before loading so no values from an earlier profile outlive init.
        app = (MSApplication) application;
        app.cache = new Properties();
        ProfileHandler.load();
    }

    /**
     * Lets an activity recover the static application reference without reloading the profile;
     * does nothing once it is set.
     */
    public static void fastInit(Activity a) {
        if (app == null)
            app = (MSApplication) a.getApplication();
    }

    /**
     * Swaps the cached properties and topics only inside the success callback of the profile
     * refresh, so the old values stay in use until new ones arrive. Localizations are refreshed
     * only when the current profile enables "aggiornaBibliotecheDaServer".
     */
    public static void update() {
        ProfileHandler.updateProfile(new Runnable() {

            @Override
            public void run() {
                app.cache = new Properties();
                app.topics = null;
            }
        }, null, app.getApplicationContext());

        if (locsFromServer()) {
            ProfileHandler.updateLocs(new Runnable() {

                @Override
                public void run() {
                    app.locs = null;
                    app.locsMap = null;
                }
            }, null, app);
        }
    }

    public static String profileKey() {
        return app.getString(R.string.profile_key);
    }

    public static String getProfileURL() {
        return app.getString(R.string.profile_URL);
    }

    public static MSApplication getApp() {
        return app;
    }

    public static SharedPreferences getPreferences() {
        return app.getSharedPreferences("PREFERENCES", 0);
    }


    public static SharedPreferences getSession() {
        return app.getSharedPreferences("SESSION", 0);
    }

	/* ========================================================
	 * Public Methods
	 * ======================================================*/

    /**
     * Get the menu items list from res/values/arrays.xml
     *
     * @return String[]
     */
    public static String[] menuBarItems() {
        return app.getResources().getStringArray(R.array.menubar);
    }

    /**
     * Get the summary items list from res/values/arrays.xml
     *
     * @return String[]
     */
    public static String[] summaryItems() {
        return app.getResources().getStringArray(R.array.summary);
    }

    /**
     * Check if the application is signed with a debug key
     *
     * @return boolean
     */
    public static boolean isDebuggable() {
        // Returns true as soon as any signing certificate has the standard Android debug subject.
        // Any failure reading the signatures is swallowed and gives false.
        boolean debuggable = false;
        try {
            PackageInfo pinfo = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = pinfo.signatures;
            for (int i = 0; i < signatures.length; i++) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                debuggable = cert.getSubjectX500Principal().equals(new X500Principal("CN=Android Debug,O=Android,C=US"));
                if (debuggable)
                    break;
            }
        } catch (Exception e) {
        }
        return debuggable;
    }

    public static boolean isModActive(Module module) {
        boolean b = false;
        switch (module) {
            case SEARCH:
                b = getBoolean(MODULES, module.toString());
                break;
            case BARCODE:
                //check for barcode module and hardware support
                PackageManager manager = app.getPackageManager();
                // The barcode module counts as active only on devices with a camera and autofocus,
                // whatever the profile says.
                if (manager.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                        manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) &&
                        getBoolean(MODULES, module.toString()))
                    b = true;
                break;
            case FAVORITES:
                b = getBoolean(Module.FAVORITES);
                break;
            case SETTINGS:
                b = getBoolean(Module.SETTINGS);
                break;
            case TOPICS:
                b = getBoolean(Module.TOPICS);
                break;
            case AVAILABILITY:
                b = getBoolean(Module.AVAILABILITY);
                break;
            case RENTAL:
                b = getBoolean(Module.RENTAL);
                break;
            case SUGGESTIONS:
                b = getBoolean(Module.SUGGESTIONS);
                break;
            case SUGGESTIONSREMOVE:
                b = getBoolean(Module.SUGGESTIONSREMOVE);
                break;
            case READERSITUATION:
                b = getBoolean(Module.READERSITUATION);
                break;
            case SORTING:
                b = getBoolean(Module.SORTING);
                break;
            case COMMENTS:
                b = getBoolean(Module.COMMENTS);
                break;
            case READSUGGESTIONS:
                b = getBoolean(Module.READSUGGESTIONS);
                break;
            case PREFLOCINLIST:
                b = getBoolean(Module.PREFLOCINLIST);
                break;
            case FACCETTE:
                b = getBoolean(Module.FACCETTE);
                break;
            case NEWS:
                b = getBoolean(Module.NEWS);
                break;
            case APPESTERNA:
                b = getBoolean(Module.APPESTERNA);
                break;
            case COMUNICAZIONI:
                b = getBoolean(Module.COMUNICAZIONI);
                break;
            case DISPOLIST:
                b = getBoolean(Module.DISPOLIST);
                break;
            case SCHEDACATALOG:
                b = getBoolean(Module.SCHEDACATALOG);
                break;
            case TUTORIAL:
                b = getBoolean(Module.TUTORIAL);
                break;
            case PREVIEW:
                b = getBoolean(Module.PREVIEW);
                break;
            case ASKEXTRAFIELDS:
                b = getBoolean(Module.ASKEXTRAFIELDS);
                break;
            case LINK:
                b = getBoolean(Module.LINK);
                break;
            case EDICOLA:
                b = getBoolean(Module.EDICOLA);
                break;
            case MAPDISPO:
                b = getBoolean(Module.MAPDISPO);
                break;
            case INVENTARIO:
                b = getBoolean(Module.INVENTARIO);
                break;
            case SFX:
                b = getBoolean(Module.SFX);
                break;
            case CACHE:
                b = getBoolean(Module.CACHE);
                break;
            case IMAGELINK:
                b = getBoolean(Module.IMAGELINK);
                break;
            case UM1NPL:
                b = getBoolean(Module.UM1NPL);
                break;
            case MESSBIB:
                b = getBoolean(Module.MESSBIB);
                break;
            case TIPIMAPPA:
                b = getBoolean(Module.TIPIMAPPA);
                break;
            case NEWSBOXIMAGE:
                b = getBoolean(Module.NEWSBOXIMAGE);
                break;
            case VOTAAPP:
                b = getBoolean(Module.VOTAAPP);
                break;
            case BIBLIOMULTIPLE:
                b = getBoolean(Module.BIBLIOMULTIPLE);
                break;
            case DATIUTENTE:
                b = getBoolean(Module.DATIUTENTE);
                break;
        }
        return b;
    } // end isModActive

    /**
     * Get the auth type: AUnica if auth="aunica", OAuth if auth="oauth", standard otherwise
     *
     * @return Auth
     */
    public static Auth getAuth() {
        String auth = get(SERVER, "auth");
        // Comparison ignores case. A missing or unknown value means STANDARD.
        return "aunica".equalsIgnoreCase(auth) ? Auth.AUNICA
                : "oauth".equalsIgnoreCase(auth) ? Auth.OAUTH : Auth.STANDARD;
    }

    /**
     * Unlike getAuth, these also require the related settings to be non-blank, so getAuth can
     * report AUNICA while this returns false.
     */
    public static boolean isAUnicaLogin() {
        return "aunica".equalsIgnoreCase(get(SERVER, "auth")) && Strings.isNotBlank(getAUnicaCApplication())
                && Strings.isNotBlank(getAUnicaURL());
    }

    public static String getAUnicaCApplication() {
        return get(SERVER, "AUnica.cApplication");
    }

    public static String getAUnicaURL() {
        return get(SERVER, "AUnica.URL");
    }

    public static String getAUnicaKeyStore() {
        return get(SERVER, "AUnica.keyStore");
    }

    public static boolean isOAuth() {
        return "oauth".equalsIgnoreCase(get(SERVER, "auth")) && Strings.isNotBlank(getOAuthAppName())
                && Strings.isNotBlank(getOAuthURL());
    }

    public static String getOAuthAppName() {
        return get(SERVER, "app_name");
    }

    public static String getOAuthURL() {
        return get(SERVER, "OAuth.URL");
    }

    /**
     * Check if the ISBD configuration is enabled
     *
     * @return ISBD
     */
    public static boolean ISBD() {
        return getBoolean(CONFIGURATIONS, "ISBD");
    }

    /**
     * Check if the COLL configuration is enabled
     *
     * @return COLL
     */
    public static boolean COLL() {
        return getBoolean(CONFIGURATIONS, "COLL");
    }

    /**
     * Check if the TPDOC configuration is enabled
     *
     * @return TPDOC
     */
    public static boolean TPDOC() {
        return getBoolean(CONFIGURATIONS, "TPDOC");
    }

    /**
     * Check if suggestions by mail are enabled
     *
     * @return "suggAcq"
     */
    public static boolean emailSuggerimenti() {
        return getBoolean(CONFIGURATIONS, "suggAcq");
    }


    /**
     * Check if document requests by mail are enabled
     *
     * @return "richiestaDocEmail"
     */
    public static boolean emailRichieste() {
        return getBoolean(CONFIGURATIONS, "richiestaDocEmail");
    }

    /**
     * Check if digital document requests are enabled
     *
     * @return "richiestaDocDigitali"
     */
    public static boolean emailRiproduzioni() {
        return getBoolean(CONFIGURATIONS, "richiestaDocDigitali");
    }

    /**
     * Check if libraries should be sorted by distance
     *
     * @return "sortLibByDist"
     */
    public static boolean getSortLibByDist() {
        return getBoolean(CONFIGURATIONS, "sortLibByDist");
    }

    /**
     * Check if empty datail should be shown
     *
     * @return "visDettVuoto"
     */
    public static boolean getVisDettVuoto() {
        return getBoolean(CONFIGURATIONS, "visDettVuoto");
    }

    /**
     * Check if images should be shown in the localizations list
     *
     * @return "locListImages"
     */
    public static boolean getLocListImages() {
        return getBoolean(CONFIGURATIONS, "locListImages");
    }


    /**
     * Get minute refresh time for PDA
     *
     * @return "minuteRefreshPda"
     */
    public static int getMinuteRefreshPda() {
        return getInt(CONFIGURATIONS, "minuteRefreshPda", 120);
    }

    /**
     * Get loan points
     *
     * @return "puntiPrestito"
     */
    public static boolean getPuntiPrestito() {
        return getBoolean(CONFIGURATIONS, "puntiPrestito");
    }

    /**
     * Permette di rimuovere elementi virtuali quando l'utente aggiunge file preferiti tramite la dispo
     *
     * @return "noVirtualiInPreferite"
     */
    public static boolean getNoVirtualiInPreferite() {
        return getBoolean(CONFIGURATIONS, "noVirtualiInPreferite");
    }

    /**
     * Check if Chiedi should be populated
     *
     * @return "chiediPopulate"
     */
    public static String getChiediPopulate() {
        return get(CONFIGURATIONS, "chiediPopulate");
    }

    /**
     * Check Chiedi version
     *
     * @return "chiediVersion"
     */
    public static String getChiediVersion() {
        return get(CONFIGURATIONS, "chiediVersion");
    }

    /**
     * External app string
     *
     * @return "appesterna"
     */
    public static String getAppEsterna() {
        return get(CONFIGURATIONS, "appesterna");
    }

    /**
     * Get showcase cache
     *
     * @return "vetrinaCache"
     */
    public static boolean getCacheVetrina() {
        return getBoolean(CONFIGURATIONS, "vetrinaCache");
    }


    /**
     * Get 'assistance - 1' html
     *
     * @return "unoHtml"
     */
    public static String unoHtml() {
        return get(CONFIGURATIONS, "unoHtml");
    }

    /**
     * Get 'assistance - 2' html
     *
     * @return "dueHtml"
     */
    public static String dueHtml() {
        return get(CONFIGURATIONS, "dueHtml");
    }

    /**
     * Get 'assistance - 3' html
     *
     * @return "treHtml"
     */
    public static String treHtml() {
        return get(CONFIGURATIONS, "treHtml");
    }

    /**
     * Get 'credits' html
     *
     * @return "credits"
     */
    public static String creditsHtml() {
        return get(CONFIGURATIONS, "credits");
    }

    /**
     * Get 'privacy' html
     *
     * @return "privacy"
     */
    public static String privacyHtml() {
        return get(CONFIGURATIONS, "privacy");
    }

    /**
     * Get server cdPolo
     *
     * @return "cdPolo"
     */
    public static String cdPolo() {
        return get(SERVER, "cdPolo");
    }

    /**
     * Get server library system name
     *
     * @return "ds"
     */
    public static String dsPolo() {
        return get(SERVER, "ds");
    }

    /**
     * Get server webService URL
     *
     * @return "url" + "/ws"
     */
    public static String webServiceURL() {
        return serverURL(false) + "/ws";
    }

    /**
     * Get server baseURL
     *
     * @return "url"
     */
    public static String serverURL() {
        return serverURL(false);
    }

    /**
     * Get server baseURL with mode enabling
     *
     * @param overrideMode - override current mode
     * @return "url" or "url.ragazzi"
     */
    public static String serverURL(boolean overrideMode) {
        // Any mode other than BASE reads "url.ragazzi". Passing true always uses the base "url",
        // which the detail, dispo and localization URLs rely on.
        return (overrideMode || mode == null || mode.equals(Mode.BASE)) ? get(SERVER, "url") : get(SERVER, "url.ragazzi");
    }

    /**
     * Override dispo request addon parameters
     *
     * @return "queryMod"
     */
    public static String serverQueryMod() {
        return get(SERVER, "queryMod");
    }

    /**
     * Get server webURL
     *
     * @return "web"
     */
    public static String serverWebURL() {
        return get(SERVER, "web");
    }

    /**
     * Check if server type is sebinayou
     *
     * @return "type".equals("sebinayou")
     */
    public static boolean isZalrotiaYOU() {
        // Throws NullPointerException when "server.type" is missing from both the profile and
        // resources.
        return get(SERVER, "type").equals(SEBINAYOU);
    }

    /**
     * Check if server type is opac
     *
     * @return "type".equals("opac")
     */
    public static boolean isOPAC() {
        return get(SERVER, "type").equals(OPAC);
    }

    /**
     * Get server SSL URL
     *
     * @return "SSL"
     */
    public static String serverSSLURL() {
        return get(SERVER, "SSL");
    }

    /**
     * Get collezioni URL
     *
     * @return "collezioni"
     */
    public static String serverCollezioni() {
        return get(SERVER, "collezioni");
    }

    /**
     * Get glossario URL
     *
     * @return "glossario"
     */
    public static String serverGlossario() {
        return get(SERVER, "glossario");
    }


    /**
     * Get archives text
     *
     * @return "testoArchivi"
     */
    public static String serverTestoArchivi() {
        return get(SERVER, "testoArchivi");
    }

    /**
     * Check whether localizations should be received at update
     *
     * @return locsFromServer
     */
    public static boolean locsFromServer() {
        return getBoolean(SERVER, "aggiornaBibliotecheDaServer");
    }

    /**
     * Get library info page (italian)
     *
     * @return "pageinfoita"
     */
    public static String infoPageIta() {
        return get(SERVER, "pageinfoita");
    }

    /**
     * Get library info page (english)
     *
     * @return "pageinfoen"
     */
    public static String infoPageEn() {
        return get(SERVER, "pageinfoen");
    }

    /**
     * Get library images (localizations) string
     *
     * @return "linkImmaginiDaServer"
     */
    public static String linkImm() {
        return get(SERVER, "linkImmaginiDaServer");
    }

    /**
     * Get library images (localizations) extension type
     *
     * @return "estensioneImmaginiDaServer"
     */
    public static String estensioniImm() {
        return get(SERVER, "estensioneImmaginiDaServer");
    }

    /**
     * Get complete detail query
     *
     * @return detailQuery
     */
    public static String detailQuery() {
        String path = null;
        if (isZalrotiaYOU()) {
            if (isModActive(Module.SCHEDACATALOG))
                path = get(null, "SY.detailcat");
            else
                path = get(null, "SY.detail");
        } else {
            if (isModActive(Module.SCHEDACATALOG))
                path = get(null, "OPAC.detailcat");
            else
                path = get(null, "OPAC.detail");
        }
        // The catalog-card path is used when the SCHEDACATALOG module is on. Any server type that
        // is not sebinayou falls back to the OPAC keys.
        return (path == null) ? null : serverURL(true) + path;
    }

    /**
     * Get complete search query
     *
     * @return listQuery
     */
    public static String listQuery() {
        String path = null;
        if (isZalrotiaYOU())
            path = get(null, "SY.list");
        else
            path = get(null, "OPAC.list");
        // This is the only query URL that follows the current mode; the others force the base
        // server URL.
        return (path == null) ? null : serverURL() + path;
    }

    /**
     * Get complete dispo query
     *
     * @return dispoQuery
     */
    public static String dispoQuery() {
        String path = null;
        if (isZalrotiaYOU())
            path = get(null, "SY.dispo");
        else
            path = get(null, "OPAC.dispo");

        return (path == null) ? null : serverURL(true) + path;
    }

    /**
     * Get complete top query
     *
     * @return topQuery
     */
    public static String topQuery() {
        String path = null;

        if (isZalrotiaYOU()) {
            path = get(null, "SY.top");
            // Only sebinayou servers have a top query; other types always get null.
            return (path == null) ? null : serverURL(true) + path;
        }

        return null;
    }

    /**
     * Get complete loanQuery
     *
     * @return loanQuery
     */
    public static String loanQuery() {
        String path = get(null, "loanpoints.URL");
        return (path == null) ? null : serverURL(true) + path;
    }

    /**
     * Get complete ask query
     *
     * @return askQuery
     */
    public static String askQuery() {
        String path = get(null, "chiedi.URL");
        // Chiedi, credential and user-data URLs are built on the SSL server URL, not the base one.
        return (path == null) ? null : serverSSLURL() + path;
    }

    /**
     * Get complete askCred query
     *
     * @return askCredQuery
     */
    public static String askCredQuery() {
        String path = get(null, "chiedicred.URL");
        return (path == null) ? null : serverSSLURL() + path;
    }

    /**
     * Get complete ediCred query
     *
     * @return ediCredQuery
     */
    public static String ediCredQuery() {
        String path = get(null, "edicola.URL");
        return (path == null) ? null : serverURL(true) + path;
    }

    /**
     * Get complete datiUtente query
     *
     * @return datiUtenteQuery
     */
    public static String datiUtenteQuery() {
        String path = get(null, "datiutente.URL");
        return (path == null) ? null : serverSSLURL() + path;
    }


    /**
     * Get debug server
     *
     * @return "debug.ds"
     */
    public static String debugURL() {
        return get(DEBUG, "ds");
    }

    /**
     * Get debug port
     *
     * @return "debug.port"
     */
    public static Integer debugPort() {
        // Throws when the port is missing or not a number.
        return Integer.valueOf(get(DEBUG, "port"));
    }

    /**
     * Get debug username
     *
     * @return "debug.username"
     */
    public static String debugUsername() {
        return get(DEBUG, "username");
    }

    /**
     * Get debug password
     *
     * @return "debug.password"
     */
    public static String debugPassword() {
        return get(DEBUG, "password");
    }

    /**
     * Get debug sender
     *
     * @return "debug.from"
     */
    public static String debugFrom() {
        return get(DEBUG, "from");
    }

    /**
     * Get debug recipient
     *
     * @return "debug.to"
     */
    public static String debugTo() {
        return get(DEBUG, "to");
    }

    /**
     * Get tutorial title
     *
     * @return "tutorial.titolo"
     */
    public static String titoloTUT() {
        return get("tutorial", "titolo");
    }

    /**
     * Get tutorial description
     *
     * @return "tutorial.ds"
     */
    public static String dsTUT() {
        return get("tutorial", "ds");
    }

    public static boolean isSingleLocalization() {
        return getLocs().size() == 1;
    }

    public static String getLocDs(String locCd) {
        Localization loc = getLoc(locCd);

        return (loc == null) ? null : loc.getDs();
    }

    public static boolean hasLoc(String locCd) {
        return getLoc(locCd) != null;
    }

    /**
     * Returns null for a null code or one not in the profile, logging the latter. The
     * code-to-index map is built lazily from getLocs and indexes app.locs. The two must be rebuilt
     * together, which is why update() clears both.
     */
    public static Localization getLoc(String locCd) {
        Localization loc = null;
        Integer pos;

        if (locCd != null) {
            if (app.locsMap == null) {
                //Create an HashMap for localizations checks
                int i = 0;
                app.locsMap = new HashMap<String, Integer>();
                List<Localization> locS = getLocs();
                for (Localization l : locS) {
                    // A repeated code keeps the index of its last occurrence.
                    app.locsMap.put(l.getCd(), i++);
                }
            }

            pos = app.locsMap.get(locCd);
            if (pos == null) {
                SLog.w("Localization not in profile " + locCd);
            } else {
                // Indexing app.locs directly relies on getLocs having filled it just before the
                // map was built.
                loc = app.locs.get(pos);
            }
        }

        return loc;
    }


    /**
     * Get localizations list
     *
     * @return List<Localization>
     */
    public static List<Localization> getLocs() {

        // The parsed list is built once and cached on the application. Entries that fail to parse
        // are logged and skipped, so the list may be shorter than the JSON array.
        if (app.locs == null) {
            JSONArray jLocs;

            // The cache is assigned before parsing. A null or empty JSON array therefore leaves an
            // empty cached list, and the JSON is not read again until app.locs is cleared.
            app.locs = new ArrayList<Localization>();
            jLocs = ProfileHandler.getLocsJSON();
            if (jLocs == null || jLocs.length() == 0) return app.locs;
            for (int i = 0; i < jLocs.length(); i++) {
                try {
                    JSONObject jObj = jLocs.getJSONObject(i);
                    app.locs.add(new Localization(jObj));
                } catch (Exception e) {
                    SLog.e(e);
                    continue; // continue loop with the other locs
                }
            }
        }
        // Callers get a copy, so changes to the returned list do not affect the cache.
        return new ArrayList<Localization>(app.locs);
    }

    /**
     * Check if system is present in systems list
     *
     * @param sysCd String
     * @return boolean
     */
    public static boolean hasSystem(String sysCd) {
        return getSystem(sysCd) != null;
    }

    public static LocSystem getSystem(String sysCd) {
        if (sysCd == null)
            return null;
        List<LocSystem> systems = getSystems();
        for (LocSystem sys : systems) {
            if (sysCd.equals(sys.getCd()))
                return sys;
        }
        return null;
    }

    /**
     * Get systems list
     *
     * @return List<LocSystem>
     */
    public static List<LocSystem> getSystems() {
        // Same lazy, skip-on-error caching as getLocs. Nothing in this class clears app.systems,
        // so it is never reloaded here after the first build.
        if (app.systems == null) {
            JSONArray jSystems;

            app.systems = new ArrayList<LocSystem>();
            jSystems = ProfileHandler.getSysJSON();
            if (jSystems == null || jSystems.length() == 0) return app.systems;
            for (int i = 0; i < jSystems.length(); i++) {
                try {
                    JSONObject jSys = jSystems.getJSONObject(i);
                    app.systems.add(new LocSystem(jSys));
                } catch (Exception e) {
                    SLog.e("Error parsing system", e);
                    continue; // continue loop with the other systems
                }
            }
        }
        return new ArrayList<LocSystem>(app.systems);
    }

    /**
     * Get filter list
     *
     * @return List<SearchFilter>
     */
    public static List<SearchFilter> getSearchFilters() {
        SearchFilter f;
        JSONArray jFilters;
        JSONObject jFilter, profile;

        // Built once per application. A profile without "filters" caches an empty list, and
        // getProfileJSON must not return null here.
        if (app.filters == null) {
            app.filters = new ArrayList<SearchFilter>();

            profile = ProfileHandler.getProfileJSON();
            if (!profile.has(FILTERS)) return app.filters;

            try {
                jFilters = profile.getJSONArray(FILTERS);

                // A catch-all entry with only a description and no query is put first, but only
                // when at least one real filter exists.
                if (jFilters.length() > 0) {
                    f = new SearchFilter();
                    f.setDs(app.getString(R.string.advFilterTutto));
                    app.filters.add(f);
                }

                for (int i = 0; i < jFilters.length(); i++) {
                    jFilter = jFilters.getJSONObject(i);
                    f = new SearchFilter();
                    f.setDs(jFilter.getString("ds"));
                    f.setQuery(jFilter.getString("query"));
                    // A malformed filter ends the loop at the outer catch. The filters added
                    // before it are kept and the list is still cached.
                    app.filters.add(f);
                }

            } catch (Exception e) {
                SLog.e("Error retrieving filters", e);
            }
        }
        return app.filters;
    }

    /**
     * Get topic list
     *
     * @return List<Topic>
     */
    public static List<Topic> getTopics() {
        Topic t;
        JSONArray jTops;
        JSONObject jTop, profile;
        String query;
        SearchParams sp;

        // Unlike the filters, each topic has its own try, so one bad entry is skipped and the rest
        // still load. update() resets this cache to null.
        if (app.topics == null) {
            app.topics = new ArrayList<Topic>();
            profile = ProfileHandler.getProfileJSON();
            if (!profile.has(TOPICS)) return app.topics;

            try {
                jTops = profile.getJSONArray(TOPICS);
                for (int i = 0; i < jTops.length(); i++) {
                    try {
                        jTop = jTops.getJSONObject(i);
                        t = new Topic();
                        t.setDs(jTop.getString("ds"));
                        if (jTop.has("image"))
                            t.setImage(jTop.getString("image"));
                        if (jTop.has("user"))
                            t.setUser(jTop.getString("user"));

                        // "ds" and "query" are required; every other field is optional and set
                        // only when present.
                        query = jTop.getString("query");
                        sp = new SearchParams(query);
                        if (jTop.has("field"))
                            sp.setField(jTop.getString("field"));
                        if (jTop.has("sorting"))
                            sp.setSorting(jTop.getInt("sorting"));
                        if (jTop.has("maxResults"))
                            sp.setMaxRes(jTop.getInt("maxResults"));
                        if (jTop.has("path"))
                            sp.setCustomURL(jTop.getString("path"));

                        t.setSearchParams(sp);
                        app.topics.add(t);

                    } catch (Exception e) {
                        SLog.e(e);
                    }
                }
            } catch (Exception e) {
                SLog.e(e);
            }
        }
        return app.topics;
    }

    /**
     * Set the current mode
     *
     * @param m
     */
    public static void setMode(Mode m) {
        mode = m;
    }

    /**
     * Get the current mode
     *
     * @return mode
     */
    public static Mode getMode() {
        return mode;
    }

    /**
     * Get server SSL key store
     *
     * @return "keyStore"
     */
    public static String getSSLKeyStore() {
        return get(SERVER, "keyStore");
    }


    /**
     * Get server SSL type
     *
     * @return "sslTrustAll"
     */
    public static boolean isSSLOpen() {
        return getBoolean(CONFIGURATIONS, "sslTrustAll");
    }

    /**
     * Get server complete localizations URL
     *
     * @return serverURL + locs_URL
     */
    public static String getLocalizationsURL() {
        return serverURL(true) + app.getString(R.string.locs_URL);
    }

    /**
     * Get server complete news URL
     *
     * @return "news" or serverURL + news_URL if not set
     */
    public static String getNewsURL() {
        String news;
        // A missing or empty "server.news" falls back to the base server URL plus the bundled news
        // path.
        if (get(SERVER, "news") != null) {
            news = get(SERVER, "news");
            if (news == null || news.length() <= 0) {
                news = serverURL(true) + app.getString(R.string.news_URL);
            }
        } else {
            news = serverURL(true) + app.getString(R.string.news_URL);
        }
        return news;
    }

    /**
     * Get news list size
     *
     * @return newsListSize
     */
    public static int getNewsListSize() {
        return getInt(CONFIGURATIONS, "newsListSize", 100);
    }

    /**
     * Get libraryInMapList size
     *
     * @return libraryInMapList
     */
    public static int getBiblioInMapDispoSize() {
        return getInt(CONFIGURATIONS, "biblioInMapDispoSize", 10);
    }

    /**
     * Get showCaseSize
     *
     * @return showCaseSize
     */
    public static String getShowCaseSize() {
        return get(CONFIGURATIONS, "showCaseSize");
    } // end getShowCaseSize

    /**
     * Get showCaseEscludi
     *
     * @return showCaseEscludi
     */
    public static List<String> getShowCaseEscludi() {
        return getStringList(CONFIGURATIONS, "showCaseEscludi");
    } // end getShowCaseEscludi

    /**
     * Get the news sort items list from configurations
     *
     * @return List<String>
     */
    public static List<String> getNewsListSort() {
        return getStringList(CONFIGURATIONS, "newsListSort");
    }

    /**
     * Get number of displayed news
     *
     * @return "newsincopertina"
     */
    public static int getNumberOfNews() {
        return getInt(CONFIGURATIONS, "newsincopertina", 10);
    }

    /**
     * Get number of displayed showcase
     *
     * @return "titoliincopertina"
     */
    public static int getNumberOfShowcase() {
        return getInt(CONFIGURATIONS, "titoliincopertina", 10);
    }

    /**
     * Get comunicazioni list size
     *
     * @return comunicazioniListSize
     */
    public static int getComunicazioniListSize() {
        return getInt(CONFIGURATIONS, "comunicazioniListSize", 100);
    }

    /**
     * Get sender id
     *
     * @return senderid
     */
    public static String getSenderId() {
        return get(CONFIGURATIONS, "senderid");
    }

    /**
     * Get current position
     *
     * @return current location stored in the application
     */
    public static Location getCurrentLocation() {
        return app.curLocation;
    }

    /**
     * Get maximum number of inventories to show in dispo list
     *
     * @return maxInvInDispo, 1 if not set
     */
    public static int getMaxInvInDispo() {
        String s = get(CONFIGURATIONS, "maxInvInDispo");

        // Defaults apply only to blank values. A non-numeric value makes Integer.valueOf throw,
        // unlike getInt.
        if (Strings.isBlank(s))
            s = "1";

        return Integer.valueOf(s);
    }

    /**
     * Check for biblio button in dispo
     *
     * @return showBiblioButtonInDispo
     */
    public static boolean getShowBiblioButtonInDispo() {
        String s = get(CONFIGURATIONS, "showBiblioButtonInDispo");

        if (Strings.isBlank(s))
            s = "true";

        // Defaults to true when unset; any text other than "true" in any case reads as false.
        return Boolean.valueOf(s);
    }

    /**
     * Check default timeout
     *
     * @return dialogTimeout
     */
    public static int getDefaultTimeout() {
        String s = get(CONFIGURATIONS, "dialogTimeout");

        // Unset means 15; the unit is whatever the dialog callers use.
        if (Strings.isBlank(s))
            s = "15";

        return Integer.valueOf(s);
    }

    public static String[] getAnalyticsKeys() {
        JSONArray an = ProfileHandler.getProfileJSON().optJSONArray("analytics");
        String[] aTrackersid = null;

        // Returns null, not an empty array, when there are no analytics keys. An item that cannot
        // be read leaves a null slot at its index.
        if (an == null || an.length() == 0) return null;

        aTrackersid = new String[an.length()];

        for (int i = 0; i < an.length(); i++) {
            try {
                aTrackersid[i] = an.getString(i);
            } catch (Exception e) {
                SLog.e(e);
                continue; // continue loop with the other items
            }
        }

        return aTrackersid;
    }

    /**
     * Get int from properties
     *
     * @param group
     * @param key
     * @param def
     * @return value / def if not not found
     */
    private static int getInt(String group, String key, int def) {
        String s = get(group, key);
        // Only all-digit strings are parsed. "-5", "+5" and "" all give the default, while a digit
        // string too large for an int makes parseInt throw.
        return (s != null && StringUtils.isNumeric(s)) ? Integer.parseInt(s) : def;
    }

    /**
     * Return boolean from module level
     *
     * @param level
     * @return getBoolean(MODULES, level.toString()) if level is a Module, false otherwise
     */
    private static boolean getBoolean(Level level) {
        // Level only has Module as an implementation here, so in practice this reads
        // "modules.<cd>" from the profile.
        return (level instanceof Module) ? getBoolean(MODULES, level.toString()) : false;
    }

    /**
     * Return boolean from properties
     *
     * @param group
     * @param key
     * @return true if group.key equals to "true", false otherwise
     */
    private static boolean getBoolean(String group, String key) {
        // parseBoolean is true only for "true" in any case; a missing key (null) or any other text
        // reads as false.
        return Boolean.parseBoolean(get(group, key));
    }

    /**
     * Return string list
     *
     * @param group
     * @param key
     * @return List<String> or null
     */
    private static List<String> getStringList(String group, String key) {
        String param = get(group, key);
        if (param == null) return null;

        // Splits on commas and honours single or double quotes, so a quoted item may contain a
        // comma. Returns null when the key is absent, not an empty list.
        StrTokenizer tokenizer = new StrTokenizer(param);
        tokenizer.setDelimiterMatcher(StrMatcher.commaMatcher());
        tokenizer.setQuoteMatcher(StrMatcher.quoteMatcher());
        return tokenizer.getTokenList();
    }

    /**
     * Get a property from cache searching in keys first in a group
     *
     * @param group String
     * @param key   String
     */
    private static String get(String group, String key) {
        // Looks up a dotted key ("group.key") in this order: the in-memory cache, then the profile
        // JSON walked one object per token, then an Android string resource of the same name. The
        // first hit is cached, so later calls never reach the JSON again until the cache is
        // replaced. Throws when init or fastInit has not set the application; returns null for a
        // blank key.
        String value = null;

        // A missing cache is recreated on the fly, so callers that only ran fastInit still get
        // lookups. A null app cannot be recovered from here.
        if (app != null && app.cache == null) {
            app.cache = new Properties();
        } else if (app == null) {
            throw new RuntimeException("Il profilo non Ã¨ stato caricato");
        }

        if (!Strings.isBlank(key)) {
            // With a blank group the key is used as it is, which is how the query getters read
            // top-level or already dotted keys such as "SY.detail".
            if (Strings.isNotBlank(group))
                key = group + "." + key;

            value = app.cache.getProperty(key);
            if (value == null) { //cache does not contain the key

                StringTokenizer tokenizer = new StringTokenizer(key, ".");

                try {// look up the key in the profile JSON, then in string resources
                    JSONObject profile = ProfileHandler.getProfileJSON();

                    // Every token but the last must name a nested JSON object. For
                    // "server.AUnica.URL" the walk goes into "server", then "AUnica", and reads
                    // "URL". The first missing level drops the JSON lookup and falls back to
                    // resources.
                    while (tokenizer.countTokens() > 1) {
                        String token = tokenizer.nextToken();
                        if (!profile.has(token)) {
                            profile = null;
                            break;
                        } else {
                            // If a middle level holds a non-object value, getJSONObject throws.
                            // The catch below then logs it and the method returns null without
                            // trying the resources.
                            profile = profile.getJSONObject(token);
                        }
                    }

                    String token = tokenizer.nextToken();
                    if (profile != null && profile.has(token)) {
                        // getString turns numbers and booleans into their text form, so getInt and
                        // getBoolean can parse any scalar the profile holds.
                        value = profile.getString(token);
                    }

                    if (value == null) {
                        // The resource name is the full dotted key. getIdentifier returns 0 when
                        // nothing matches, hence the check for a positive id.
                        int resId = app.getResources().getIdentifier(key, "string", app.getPackageName());
                        if (resId > 0)
                            value = app.getString(resId);
                    }

                    // Only values that were found are cached, so a missing key is searched again
                    // on every call.
                    if (value != null)
                        app.cache.setProperty(key, value);
                } catch (Exception e) {
                    SLog.e(e);
                }
            }
        }
        return value;
    }


    public static boolean getBibMultiLogin() {
        // multiple bibliographies only with favorites active, the module enabled and a logged user
        return (!isModActive(Module.FAVORITES) || isModActive(Module.BIBLIOMULTIPLE) && Credentials.hold())
                && isModActive(Module.FAVORITES);
    }

} // end class Profile
