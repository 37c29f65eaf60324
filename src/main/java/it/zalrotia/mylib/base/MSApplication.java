package it.zalrotia.mylib.base;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import it.zalrotia.andlib.SApplication;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.bean.Comunicazioni;
import it.zalrotia.mylib.bean.LocSystem;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.bean.News;
import it.zalrotia.mylib.bean.NewsType;
import it.zalrotia.mylib.bean.SearchFilter;
import it.zalrotia.mylib.bean.ShowCase;
import it.zalrotia.mylib.bean.Topic;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.util.Geo;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;

/**
 * Estende {@link SApplication} oltre ad offrire un punto di accesso alla
 * informazioni utilizzate in maniera generalizzata dall'app. Contiene alcuni
 * metodi utili per la gestione di: <li>beans (vd. {@link Localization},
 * {@link LocSystem}...)</li> <li>strutture dati più complesse.</li>
 * 
 */
public class MSApplication
    extends SApplication
{
    /**
     * Shared state kept on the Application so it outlives single activities; fields stay null
     * until some other code fills them.
     */
    public ShowCase showCase;

    public JSONArray dizionarioGre;

    public JSONArray dizionarioIta;

    public JSONArray biblioMultiple;

    /**
     * In-memory copy of the beacon lists; ABeacons reads it before the disk cache and overwrites
     * it on every successful store.
     */
    public JSONArray beacons;

    public List<News> news;

    public List<NewsType> newsTypes;

    public List<SearchFilter> filters;

    /**
     * Contiene le localizzazioni ottenute dal WS <b>locs</b>
     */
    public List<Localization> locs;

    public List<LocSystem> systems;

    public List<Topic> topics;

    public HashMap<String, Integer> locsMap;

    public Properties cache;

    public List<Comunicazioni> comunicazioni;

    /**
     * Ultima posizione nota del dispositivo
     */
    public Location curLocation;

    /**
     * Tag utilizzato da tutte le classi per lanciare debug, warning o error
     */
    public static final String TAG = "MobileSearch";
    /**
     * Array dei tracker di analytics, uno per ogni chiave configurata
     */
    public GoogleAnalyticsTracker[] trackers = null;

    /**
     * Location tracking starts here only if ACCESS_FINE_LOCATION is granted; otherwise curLocation
     * stays null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Testa se può recuperare la geolocalizzazione
        if (checkLocationPermission()) {
            // Get the location manager
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Get the last known location from the network provider
            curLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Estraggo anche la posizione al cambiamento
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 120000, 100,
                    new LocationListener() {
                        public void onLocationChanged(Location location) {
                            // A new fix replaces the current one only if it is both newer and more
                            // accurate, so a newer but coarser reading is discarded.
                            if (Geo.isNewer(location, curLocation) && Geo.isMoreAccurate(location, curLocation))
                                curLocation = location;
                        }
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }
                        public void onProviderEnabled(String provider) {
                        }
                        public void onProviderDisabled(String provider) {
                        }
                    });
        }
    }

    /**
     * Inizializza i trackers di analytics
     */
    public void initTrackers() {
        // Controlla le key
        String[] keys = Profile.getAnalyticsKeys();
        if (keys != null) {
            // The array is sized to all keys but filled only for non-blank keys, so trailing slots
            // can remain null; the tracking methods skip null slots.
            trackers = new GoogleAnalyticsTracker[keys.length];
            // Crea un tracker per ogni chiave non vuota
            for (int i = 0, c = 0; i < keys.length; i++) {
                // c counts filled slots separately from i so trackers are packed at the front of
                // the array. For example, keys {"a", "", "b"} give trackers[0] and trackers[1],
                // and trackers[2] stays null.
                if (Strings.isNotBlank(keys[i])) {
                    // Every slot receives the value returned by getInstance, and each one starts a
                    // session with its own key.
                    trackers[c] = GoogleAnalyticsTracker.getInstance();
                    // Inizia la sessione di tracciamento
                    trackers[c].startNewSession(keys[i], 60, this);
                    // Attivo l'anonimizzazione dell'Ip
                    trackers[c].setAnonymizeIp(true);
                    c++;
                }
            }
        }
    }

    /**
     * Traccia la visualizzazione di una pagina sui tracker
     * 
     * @param pagina La pagina da tracciare
     */
    public void trackPageView(String pagina) {
        // Does nothing until initTrackers has run with non-null keys.
        if (trackers != null) {
            for (int i = 0; i < trackers.length; i++)
                if (trackers[i] != null)
                    trackers[i].trackPageView(pagina);
        }
    }

    /**
     * Traccia un evento sui tracker
     * 
     * @param uno la categoria dell'evento
     * @param due l'azione dell'evento
     * @param tre la label dell'evento
     */
    public void trackEvent(String uno, String due, String tre) {
        if (trackers != null) {
            for (int i = 0; i < trackers.length; i++)
                if (trackers[i] != null)
                    trackers[i].trackEvent(uno, due, tre, 0);
        }

    }

    /**
     * Lancia NullPointerException se il riferimento è nullo
     */
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Controlla se il permesso per la geolocalizzazione esiste.
     * 
     * @return true se ho il permesso di recuperare la localizzazione
     */
    public boolean checkLocationPermission() {
		// 0 is the value of PackageManager.PERMISSION_GRANTED. The check uses the calling process
		// or this app's own permission.
		String permission = "android.permission.ACCESS_FINE_LOCATION";
		int res = checkCallingOrSelfPermission(permission);
		return (res == 0);
    }
}
