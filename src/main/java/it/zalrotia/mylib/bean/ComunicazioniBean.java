/*
 * Reads the "MSG" array of a JSON response and turns each element into a Comunicazioni, keeping
 * the result in a list exposed by getComunicazioni.
 */
package it.zalrotia.mylib.bean;

import it.zalrotia.andlib.SLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Estrae le comunicazioni dal JSON e le mette in una lista.
 */
public class ComunicazioniBean {
	
	private List< Comunicazioni >	comunicazioni;
	
	public ComunicazioniBean() {
		super();
	}
	
	/**
	 * jBean must not be null; the list is parsed once here and never refreshed.
	 */
	public ComunicazioniBean( JSONObject jBean ) {
		comunicazioni = parseComunicazioni(jBean);
	}
	
	private List< Comunicazioni > parseComunicazioni(JSONObject jResponse) {
		JSONArray jSearchResults = jResponse.optJSONArray("MSG");
		
		List< Comunicazioni > comunicazioni;
		
		// A missing or non-array "MSG" yields null rather than an empty list, so callers must
		// check for null.
		if( jSearchResults == null )
		{
			comunicazioni = null;
		}
		else
		{
			
			comunicazioni = new ArrayList< Comunicazioni >( jSearchResults.length() );
			
			for( int i = 0 ; i < jSearchResults.length() ; i++ )
			{
				// Each element is isolated: a failure is logged and skipped, so with three
				// elements where the second has a bad date the list holds two.
				try
				{
					JSONObject jComunicazioni = jSearchResults.getJSONObject( i );
					
					Comunicazioni comunicazione = new Comunicazioni(jComunicazioni);
					
					comunicazioni.add( comunicazione );
				}
				catch( Exception e )
				{
					SLog.e( "Error parsing comunicazioni", e );
				}
				
			}
		}
		
		return comunicazioni;
	}
	
	public List< Comunicazioni > getComunicazioni() {
		return comunicazioni;
	}
	
}
