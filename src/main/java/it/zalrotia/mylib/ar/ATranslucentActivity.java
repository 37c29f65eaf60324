package it.zalrotia.mylib.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.localization.ALocDetail;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.control.Profile;

import java.util.ArrayList;

/**
 * Activity trasparente utilizzata per notificare qualche avvenimento all'utente tramite un dialog,
 * indipendentemente da un contesto specifico dato da una attivit&agrave; generica.
 */
public class ATranslucentActivity extends Activity	{

	/**
	 * Elenco delle activity attualmente visibili.
	 */
	public static final ArrayList<ATranslucentActivity> shownActivities = new ArrayList<ATranslucentActivity>();

	/**
     * Il dialog mostrato da questa activity.
   	 */
    public AlertDialog alertDialog = null;    
    
    /**
     * Localizzazione da mostrare a video.
     */
    public Localization loc = null;
    
    /**
     * Messaggio di un evento generico, non specifico di un contesto, da mostrare a video.
     */
    public String warnReason = null;    
   
    
    /** 
     * Chiave dell'extra dell'{@link Intent} con l'identificativo del POI (posizione in Profile.getLocs()).
     */
    public final static String ATRACT_INTENT_EXTRA_POIUID = "ATranslucentActivity_INTENT_Extra_UID"; 
    
    /** 
     * Chiave dell'extra dell'{@link Intent} con il tempo di chiusura automatica.
     */
    public final static String ATRACT_INTENT_EXTRA_CLOSE_TIME = "ATranslucentActivity_INTENT_Extra_CLOSE_TIME";
    
    /**
     * Chiave dell'extra dell'{@link Intent} con il messaggio generico.
     */
    public final static String ATRACT_INTENT_EXTRA_GENERIC = "ATranslucentActivity_INTENT_Extra_GENERIC";
    
   
    private Handler myHandler = null;
    
    /**
     * Chiude l'activity allo scadere del tempo di chiusura automatica.
     */
    private Runnable closeControls = new Runnable() {
    	@Override
    	public void run() {
    		finish();
    	}
    };
    

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) 
        {
        	/*
        	 * recupero eventuale id del POI
        	 */
        	int uid = extras.getInt(ATRACT_INTENT_EXTRA_POIUID,-1);
        	if (uid != -1) loc = Profile.getLocs().get(uid);
        	
        	/*
        	 * recupero eventuale tempo di closeTime della activity
        	 */        	
        	final int closeTime = extras.getInt(ATRACT_INTENT_EXTRA_CLOSE_TIME, -1);
        	
			// -1 means no automatic close. Any other value is passed as milliseconds to
			// postDelayed.
			if (closeTime != -1) {  	
				/* 
	        	 * eseguo la chiusura dell'activity dopo il tempo indicato
	        	 * senza richiedere interazioni da parte dell'utente.
	        	 */
				myHandler = new Handler();			
				// If the user presses OK before the delay runs out, the generic dialog removes
				// this callback.
				myHandler.postDelayed(closeControls, closeTime);
			}
			
			/*
			 * recupero eventuale messaggio di warning ...
			 */
			warnReason = extras.getString(ATRACT_INTENT_EXTRA_GENERIC);

        }
    }
    
    
	@Override
    protected void onStart()
    {
        super.onStart();

        // shownActivities is a shared static list; every add and remove locks on it.
        synchronized (ATranslucentActivity.shownActivities)
        {
        	ATranslucentActivity.shownActivities.add(this);
        }

    	// The POI dialog comes first; otherwise the generic message is shown, and with neither set
    	// no dialog appears.
    	if (loc!=null) {
    		alertDialog = buildPOIAlertDialog(this);
    		alertDialog.show();    	
    		// The buttons only exist after show(), so resizing the text has to come after it.
    		alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(10);
    		alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(10);
    		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(10);
    	} else if (warnReason!=null) {
    		alertDialog = buildGenericAlertDialog(this,warnReason);
    		alertDialog.show(); 
    	}
    }  
	
	
    @Override
    protected void onStop()
    {
        super.onStop();
        // The dialog is dismissed in onStop so that it does not leak the activity's window. It is
        // rebuilt in the next onStart.
        if (alertDialog != null)
        	alertDialog.dismiss();

        synchronized (shownActivities)
        {
        	shownActivities.remove(this);
        }
    }
       

    
	private AlertDialog buildGenericAlertDialog(Context myCtx, String message) {		
    	/* 
    	 * Prepara l'alert dialog con il messaggio generico
    	 */
		AlertDialog.Builder builder = new AlertDialog.Builder(myCtx);
		
		builder.setMessage(message);
		// The dialog is not cancelable, so OK or the timer are the only ways to close this dialog.
		builder.setCancelable(false);
		

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {				
				/* 
				 * quando premo ok annullo la chiusura automatica e chiudo l'activity */
				if (myHandler!=null)
					 myHandler.removeCallbacks(closeControls);
				ATranslucentActivity.this.finish();
			}
		});
		
		return builder.create();
	}

	/**
	 * Every button, and cancelling, finishes the activity. Only the positive button also opens the
	 * localization detail, passing the code under "cd".
	 */
	private AlertDialog buildPOIAlertDialog(final Context myCtx)
    {
    	/* 
    	 * Prepara l'alert dialog del poi normale (popup-bar)
    	 */
    	AlertDialog.Builder builder = new AlertDialog.Builder(myCtx);
    	builder.setCancelable(true);
    	builder.setTitle(myCtx.getString(R.string.dialog_geo_poi_title));
    	builder.setInverseBackgroundForced(true);
    	
    	if (loc!=null) {
	    	String message_1 = myCtx.getString(R.string.dialog_geo_poi_desc1);
			String message_2 = myCtx.getString(R.string.dialog_geo_poi_desc2);		
			builder.setMessage(message_1 + "\n" + loc.getDs() + "\n" + message_2);		
    	}
	    	
	    	builder.setPositiveButton(R.string.dialog_geo_poi_ok, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	if (loc != null)
	            	{
		                /* apro il dettaglio della localizzazione */
		            	Intent poiIntent = new Intent(ATranslucentActivity.this, ALocDetail.class);
		            	
		            	poiIntent.putExtra("cd", loc.getCd());
		            	startActivity(poiIntent);
	            	}
	            	
	            	
	               finish();
	            }
	        });
	    	
	    	builder.setNegativeButton(R.string.dialog_geo_poi_cancel, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	                finish();
	            }
	        });
	    	
	    	builder.setNeutralButton(R.string.dialog_geo_poi_dnd, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	finish();
	            	
	            }
	        });    	        	

	    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {					
					
					finish();
					
				}
			});
    	
    	return builder.create();        
    }	
}
