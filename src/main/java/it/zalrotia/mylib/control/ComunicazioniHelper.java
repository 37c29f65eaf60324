/*
 * Reads the communications list that ComunicazioniHandler stores on the application object, and
 * finds one entry by id, giving null when the list is null, empty or has no match.
 */
package it.zalrotia.mylib.control;

import it.zalrotia.mylib.base.MSApplication;
import it.zalrotia.mylib.bean.Comunicazioni;

import java.util.List;

public class ComunicazioniHelper {
	
	// ANNUNCI
	
	public static List<Comunicazioni> getComunicazioni(){
		MSApplication app = Profile.getApp();

		return app.comunicazioni;
	}
	
	public static Comunicazioni getComunicazioni(int id){
		List<Comunicazioni> aComunicazioni = getComunicazioni();
		
		if(aComunicazioni != null && !aComunicazioni.isEmpty()){
			for(Comunicazioni annuncio : aComunicazioni)
				if(annuncio.getId() == id)
					return annuncio;
		}
		
		return null;
	}
}
