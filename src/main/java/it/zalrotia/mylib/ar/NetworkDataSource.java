package it.zalrotia.mylib.ar;

import it.zalrotia.mylib.ui.Marker;

import java.util.List;

/**
 * Sorgente remota di marker: costruisce l'URL della richiesta per una posizione e un raggio (km)
 * e ne ricava i marker.
 */
public abstract class NetworkDataSource {

	public abstract String createRequestURL(double lat, double lon, double alt, float radius);

	/**
	 * Given a request URL, returns the markers it yields.
	 */
	public abstract List<Marker> parse(String url);
}
