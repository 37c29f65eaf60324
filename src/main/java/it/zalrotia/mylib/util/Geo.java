package it.zalrotia.mylib.util;

import android.location.Location;

public class Geo{
	
	/**
	 * A null offset counts as 0 ms.
	 */
	public static boolean isNewer( Location that, Location then ){
		return isNewer(that, then, null);
	}
	
	/**
	 * 	Indica se il parametro "that" è più recente
	 * 	di quello "then".
	 * 
	 * 	Eg. Geo.isNewer(
	 *	 		locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER ), 
	 *	 		lastKnownLocation, 
	 *	 		>ACCEPTABLE_OFFSET_MILLIS<
	 *		)
	 *
	 * @param that Oggetto del confronto
	 * @param then Oggetto da confrontare.
	 * @param byOffset Offset millisecondi di tolleranza (minima differenza che si vuol considerare per cui @param that possa essere più recente)
	 */
	public static boolean isNewer( Location that, Location then, Long byOffset ){
		// A null "that" is never newer, and a null "then" loses to any non-null "that". The gap
		// must exceed the offset strictly, so equal times are not newer.
		boolean isNewer = false;
		if( that != null ){
			if( then == null ){
				isNewer = true;
			}
			else if( ( that.getTime() - then.getTime() ) > ( byOffset != null ? byOffset.longValue() : 0 ) ){
				isNewer = true;
			}
		}
		return isNewer;
	}

	/**
	 * The plain negation of isNewer. It is also true when "that" is null, when the times are
	 * equal, or when the gap is within the offset.
	 */
	public static boolean isOlder( Location that, Location then ){
		return !isNewer(that, then, null);
	}
	
	/**
	 * 	Indica se il parametro "that" è più vecchio
	 * 	di quello "then".
	 * 
	 * @param that Oggetto del confronto
	 * @param then Oggetto da confrontare.
	 * @param byOffset Offset millisecondi di tolleranza (minima differenza che si vuol considerare per cui @param that possa essere più vecchio)
	 */
	public static boolean isOlder( Location that, Location then, Long byOffset ){
		return !isNewer(that, then, byOffset);
	}
	
	public static boolean isMoreAccurate( Location that, Location then ){
		// A tie in accuracy is not more accurate. Nulls follow the same rules as isNewer.
		boolean isMoreAccurate = false;
		
		if( that != null ){
			if( then == null ){
				isMoreAccurate = true;
			}
			// l'accuratezza è un raggio in metri: più piccolo è, più è precisa
			else if( that.getAccuracy() < then.getAccuracy() ){
				isMoreAccurate = true;
			}
		}
		
		return isMoreAccurate;
	}
	
	/**
	 * 	Indica se il parametro "that" è meno accurato
	 * 	di quello "then".
	 * 
	 * @param that
	 * @param then
	 */
	public static boolean isLessAccurate( Location that, Location then ){
		// Negation, so it is true for ties and when "that" is null.
		return !isMoreAccurate(that, then);
	}
	
}
