/*
 * Orders library codes. Blank codes go last, and codes in the preferred-libraries list come before
 * the rest. Among codes of the same kind, distance from the current location decides when enabled
 * and available; otherwise the order of the profile's localizations decides. The constructor takes
 * a snapshot of the profile's codes, the preferred list and the distance flag, while the current
 * location is read again on every comparison.
 */
package it.zalrotia.mylib.control;

import android.location.Location;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.bean.Localization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Comparators {
	
	public static class Locs implements Comparator<String>{
		
		private List<String> locs = new ArrayList<>();
		private String[] prefLibs;
		private boolean sortLibByDist;
		
		public Locs(){
			List<Localization> ll = Profile.getLocs();
			
			for(Localization l : ll)
				locs.add(l.getCd());
			
			prefLibs = Preferences.getPrefLibs();
			
	        // binarySearch in compare needs a sorted array, and without this sort the preferred
	        // test could miss codes.
	        Arrays.sort(prefLibs);
	        
	        sortLibByDist = Profile.getSortLibByDist();
		}

		@Override
		public int compare(String cd1, String cd2) {
	        int i;

	        // Example: comparing "" with "B" gives 1, so a blank code sorts after any non-blank
	        // one.
	        if (Strings.isBlank(cd1) && Strings.isBlank(cd2))
	            i = 0;
	        else if (Strings.isBlank(cd1))
	            i = 1;
	        else if (Strings.isBlank(cd2))
	            i = -1;
	        else {
	            int pref1 = Arrays.binarySearch(prefLibs, cd1);
	            int pref2 = Arrays.binarySearch(prefLibs, cd2);

	            // Only a difference in preference decides here; when both or neither code is
	            // preferred, the later rules apply.
	            if(pref1 >= 0 && pref2 < 0)
	            	return -1;  
	            if(pref2 >= 0 && pref1 < 0)
	            	return 1; 
	            
	            if(sortLibByDist){
	            	Location curLocation = Profile.getCurrentLocation();
	            	if(curLocation != null) {
	            		Localization l1 = Profile.getLoc(cd1);
	            		Localization l2 = Profile.getLoc(cd2);
	            		
	            		double d1 = l1.distanceFrom(curLocation);
	            		double d2 = l2.distanceFrom(curLocation);
	            		
	            		// The distances are compared as doubles, so small differences still order the codes.
	            		return Double.compare(d1, d2); 
	            	}
	            }
	            
	            // The first profile entry that matches either code decides the order; when neither
	            // code matches, or the same entry matches both, they compare as equal.
	            for(String curLoc : locs)
	            	if(curLoc.equals(cd1) || curLoc.endsWith(cd1))
		            	return (curLoc.equals(cd2) || curLoc.endsWith(cd2)) ? 0 : -1;
	            	else if(curLoc.equals(cd2) || curLoc.endsWith(cd2))
		            	return 1;
	            
	            return 0;
	        }

	        return i;
	    }
	}
}
