/*
 * Reads the beacon list once from the profile JSON, under "configurations" and then "iBeacon", and
 * keeps it in a static list. getBeacons returns a new array on each call, or null when the profile
 * has no such list. Beacons is a plain holder of the fields read from each entry.
 */
package it.zalrotia.mylib.beacons;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.control.ProfileHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeggoBeacons  {
	
	private static List<Beacons> beacon=null;
	private static final String LIST_BEACONS = "iBeacon";
	
	public static Beacons[] getBeacons() {
		
		// The list is kept only when the "iBeacon" array exists; otherwise it stays null and the
		// profile is read again on every call.
		if (beacon == null) {
			final JSONObject profile =ProfileHandler.getProfileJSON();
			if(profile == null)
				throw new RuntimeException("Profile is null");
			
			final JSONObject configurations = profile.optJSONObject("configurations");
			// "configurations" must be present, since optJSONObject's result is used without a
			// check.
			JSONArray jBeac = configurations.optJSONArray(LIST_BEACONS);

			if (jBeac == null) 
				SLog.e("Non ci sono Beacons");
			else {
				beacon = new ArrayList<Beacons>(jBeac.length());
				
				for (int k=0; k<jBeac.length(); k++) {
					try {
						JSONObject jBeacons = jBeac.getJSONObject(k);
						
						final Beacons bBeac = new Beacons();
						// "ideddy" is required: when it is missing, getString throws, the catch
						// below logs it, and that entry is skipped. The other fields are read with
						// optString and so tolerate absence.
						bBeac.ideddy = jBeacons.getString("ideddy");
						bBeac.bib = jBeacons.optString("bib");
						bBeac.bib_ds = jBeacons.optString("bib_ds");
						bBeac.eddystone = jBeacons.optString("eddystone");
						if(bBeac.bib == null) 
							SLog.w("Attenzione, biblioteca non presente: "+bBeac.ideddy);
						else 
							beacon.add(bBeac);
					} 
					catch (Exception e) { 
						SLog.e("Errore beacon", e); 
					}
				
				}
			}
		}
		// A new array each call, so callers cannot change the cached list itself; the Beacons
		// objects are still shared.
		return beacon != null ? beacon.toArray(new Beacons[0]) : null;
	}
	
	public static class Beacons {
		public String ideddy;
		public String bib;
		public String bib_ds;
		public String eddystone;
		
	}
	
}
