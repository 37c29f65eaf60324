/*
 * Static helpers that turn the localizations held by Profile into map markers, find a nearby point
 * and download images. getLocalizationMarkers groups localizations by system into the shared
 * static fields, then reads the group saved under "syst". It sorts that group by distance from
 * ARData's current location and keeps the nearest 50. Each kept point becomes an IconMarker drawn
 * with its cached image, or with the bundled drawable if none is found.
 */
package it.zalrotia.mylib.protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;

import it.zalrotia.andlib.util.ImageUtils;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.LocSystem;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.data.ARData;
import it.zalrotia.mylib.drawables.PoIAnnotationDrawable;
import it.zalrotia.mylib.ui.IconMarker;
import it.zalrotia.mylib.ui.Marker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SamiraDataSource {
		
	public static final String SAMIRA_UPDATE_INTENT = "it.zalrotia.mylib.protocol.SamiraDataSource_UPDATE";
	public static final String SAMIRA_UPDATE_EXTRA = "SamiraDataSource_UPDATE_Intent_EXTRA";

	public static final int SAMIRA_UPDATE_TYPE_ITINERARIUPDATED = 0;
	public static final int SAMIRA_UPDATE_TYPE_NEWSUPDATED= 1;
	/**
	 * These three share value 0 with itineraries, so a receiver cannot tell them apart by this
	 * value; only news uses 1.
	 */
	public static final int SAMIRA_UPDATE_TYPE_POIUPDATED= SAMIRA_UPDATE_TYPE_ITINERARIUPDATED ;
	public static final int SAMIRA_UPDATE_TYPE_POI2UPDATED= SAMIRA_UPDATE_TYPE_ITINERARIUPDATED ;
	public static final int SAMIRA_UPDATE_TYPE_PROVINCEUPDATED= SAMIRA_UPDATE_TYPE_ITINERARIUPDATED;

	// gestisce le tipologie del prodotto
	public static final String TIPO_ITINERARI = "itinerari";
	public static final String TIPO_POI = "poi";
	public static final String TIPO_POI2 = "poi2";
	public static final String TIPO_EVENTI = "eventi";
	
	private static Handler updaterHandle = null;
	private static Runnable updaterRunnable = null;
	private static boolean AGGIORNA_IMMAGINI = true;

	static HashMap<String, List<Localization>> locsChild;
	static List <LocSystem> systs;

	/**
	 * Acts only when both the handler and the runnable are set, and clears them, so a second call
	 * does nothing.
	 */
	public static void stopUpdateCycle() {
		if (updaterHandle != null && updaterRunnable != null) {
			updaterHandle.removeCallbacks(updaterRunnable);
			updaterHandle = null;
			updaterRunnable = null;
		}
	}

	/**
	 * Orders by ascending distance, so the nearest locations come first after sorting.
	 */
	private static final Comparator<DistanceLocation> comparator = new Comparator<DistanceLocation>() {
		public int compare(DistanceLocation object1, DistanceLocation object2) {
			return Double.compare(object1.distance, object2.distance);
		}
	};

	/**
	 * @param ctx
	 * @return the first Localization that has coordinates, or null if there is none
	 */
	public static Localization getPointInProximity(Context ctx, Location currentPos, int proximity_meters) {
		// Scans in list order and stops at the first localization within proximity_meters, so the
		// result is the first match, not necessarily the closest; null when nothing is in range.
		Localization proximityPoint=null;
		Localization thisPoint;
		
		List<Localization> allLocs = getLocalizationList(ctx);
		for(Iterator<Localization> i = allLocs.iterator(); i.hasNext();) {
			thisPoint = i.next();
			if (thisPoint.getLatitude()!=null && thisPoint.getLongitude()!=null) {
				Location nextLoc = new Location("");	
				nextLoc.setLatitude(thisPoint.getLatitude2());
				nextLoc.setLongitude(thisPoint.getLongitude2());
	
				float distance = nextLoc.distanceTo(currentPos);
				if (distance <= proximity_meters) {
					proximityPoint = thisPoint;
					break;
				}
			}

		}
		
		return proximityPoint;
		
	}

	public static List<Marker> getLocalizationMarkers(Context ctx) {
		List<Localization> loclist = null;
		loclist = Profile.getLocs();

		// Rebuilt on every call: the entry keyed by the "tutte" string holds every localization,
		// and each system with matches gets its own entry.
		locsChild = new HashMap();
		systs = Profile.getSystems();

		locsChild.put(ctx.getString(R.string.tutte), loclist);
		for (int i = 0; i < systs.size(); i++) {
			LocSystem system = systs.get(i);
			// System codes are matched case-insensitively against each localization's code. A
			// system with no matches gets no entry, and a later system with the same description
			// overwrites an earlier one.
			String[] lista = system.getLocs();
			List listaBiblio = new ArrayList();
			if (lista != null) {
				for (int y = 0; y < lista.length; ++y) {
					String codice = lista[y];
					Iterator locIterator = loclist.iterator();
					while (locIterator.hasNext()) {
						Localization loc = (Localization) locIterator.next();
						if (codice.equalsIgnoreCase(loc.getCd()))
							listaBiblio.add(loc);
					}
				}
			}
			if (listaBiblio != null && !listaBiblio.isEmpty())
				locsChild.put(system.getDs(), listaBiblio);
		}

		SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		
		// preparo prefs editor
		SharedPreferences.Editor editor = settings.edit();

		// legge il sottosistema selezionato
		String sottosistema = settings.getString("syst", ctx.getString(R.string.tutte));
		// If the saved group has no entry in the map, loclist becomes null and an empty marker
		// list is returned.
		loclist = locsChild.get(sottosistema);

		List<Marker> cachedMarkers = new ArrayList<Marker>();


		int markerSideSize;
		// Screen size classes 3 and 4 (large and extra large) get 100dp markers and all others
		// 80dp; at density 2.0, 100dp becomes 200 pixels.
		switch (ctx.getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK ){
			case 3: case 4:	markerSideSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, ctx.getResources().getDisplayMetrics()); break; 
			default: markerSideSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, ctx.getResources().getDisplayMetrics()); break; 
		}

		// Hints the runtime to collect garbage before many bitmaps are decoded.
		Runtime.getRuntime().gc();
		
		if (loclist!=null) {
			// Make a list of locations sorted by distance from the current location
			ArrayList<DistanceLocation> markerList = new ArrayList();
			for(Localization loc: loclist) {
				
				if (loc.getLatitude()!=null &&	loc.getLongitude()!=null) {
					DistanceLocation dl = new DistanceLocation();
					dl.loc = loc;
					// updateDistance throws NullPointerException when ARData has no current
					// location, so this needs a location fix first.
					dl.updateDistance(ARData.getCurrentLocation());
					markerList.add(dl);
				}
			}
			Collections.sort(markerList, comparator);
			
			// Make sure we don't take more than 50 images into memory!!!!
			List <DistanceLocation> currentMarkerList = markerList;
			// subList gives the nearest 50; for example, 120 located points yield 50 markers.
			if (currentMarkerList.size()>50) currentMarkerList = currentMarkerList.subList(0,50);

			for(DistanceLocation dloc: currentMarkerList) {
				Bitmap poiPic = null;
				
				// Prepare options - do not forget the free RAM!!
				BitmapFactory.Options options = new BitmapFactory.Options();

				// This options object is passed to the cached file decode and to the fallback
				// decode, where it is reset to 1.
				options.inSampleSize = 5;
				if (dloc.loc.getImages()!=null) {
					String imp[] = dloc.loc.getImages();
					// Only the first image is used, looked up by name in the app's private "TMP"
					// directory; decodeFile returns null when that file is missing, which leads to
					// the fallback below.
					String impOk = imp[0];
	                final File fimage = new File(Profile.getApp().getDir("TMP", Context.MODE_PRIVATE), ImageUtils.getImageName(impOk));
	                if (imp!=null) poiPic = BitmapFactory.decodeFile(fimage.getAbsolutePath(), options);
				}
				
                if (poiPic==null) {
                	// Reset so the bundled fallback drawable is decoded at full resolution rather
                	// than shrunk like the cached files.
                	options.inSampleSize = 1;
    				poiPic = BitmapFactory.decodeResource(ctx.getResources(),  R.drawable.pigna, options);
                }

				final PoIAnnotationDrawable annotDrawable = new PoIAnnotationDrawable(
						poiPic, 0xff666680, 0xff000026, 0xff666666
				);	
				// Square bounds sized by the screen class chosen above.
				annotDrawable.setBounds(0, 0, markerSideSize, markerSideSize);
				Marker marker = new IconMarker(dloc.loc.getDs(), dloc.loc.getCd(), dloc.loc.getLatitude2(), dloc.loc.getLongitude2(), 0, 0xff444444,annotDrawable);

			
				cachedMarkers.add(marker);
				Log.i("DEVLOG", "Aggiungo punto: "+dloc.loc.getDs()+" lat:"+dloc.loc.getLatitude()+" lon:"+dloc.loc.getLongitude());
			}

		}

		return cachedMarkers;
	}

	public static List<Localization> getLocalizationList(Context ctx) {

		List<Localization> pl = Profile.getLocs();

		// A null list is only logged and then returned, so callers must handle null.
		if (pl == null) {
			Log.i("SamiraDataSource",
					"ListHelper.getPOIListAll ha restituito una lista nulla!!!!");
			pl = null;
		}

		return pl;

	}


	/**
	 * Performs blocking network I/O, so it must run off the UI thread. It returns null after
	 * logging an IOException, or when the downloaded data cannot be decoded.
	 */
	public static Bitmap download_Image(String url) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (IOException e) {
			Log.e("Hub", "Error getting the image from server : "
					+ e.getMessage().toString());
		}
		return bm;
	}

	/**
	 * Pairs a localization with its distance in meters from the current position, so the list can
	 * be sorted by the comparator above.
	 */
	private static class DistanceLocation {
		public Localization loc;
		public double distance;

		public synchronized void updateDistance(Location realTimeLocation) {
			if (realTimeLocation == null) throw new NullPointerException();
			float[] result = new float[1];
			// distanceBetween writes the distance in meters into result[0].
			Location.distanceBetween(loc.getLatitude2(), loc.getLongitude2(), realTimeLocation.getLatitude(),realTimeLocation.getLongitude(), result);
			this.distance = result[0];
		} 
	}

}
