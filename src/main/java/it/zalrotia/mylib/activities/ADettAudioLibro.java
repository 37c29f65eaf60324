/*
 * Lists the audiobook chapters passed in the "capitoli" extra and drives a player only through
 * broadcasts. Tapping a chapter sends a START broadcast with its URL when nothing is playing, or
 * CONTROL code 0 while audio plays. The speaker icon sends CONTROL 0 and the pause button sends
 * CONTROL 1. AudioInfoReceiver, registered between onResume and onPause, shows or hides those
 * controls from INFO states 0 playing, 1 paused and 2 stopped. onCreate and onResume also set them
 * from AudioPlayerReceiver.isAudioPlaying(), so they are right before any INFO arrives.
 */
package it.zalrotia.mylib.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.adapters.DAudioLibro;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Capitoli;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.receivers.AudioPlayerReceiver;

import java.util.ArrayList;

public class ADettAudioLibro extends MSActivity {
	/**
	 * Guards registration of audReceiver so onResume and onPause never register or unregister it
	 * twice.
	 */
	public Boolean audReceiverIsRegistered=false;
	public AudioInfoReceiver audReceiver=null;
	private MSActivity activity;
	String nomeDoc = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.audiolibro_list );
		
		ArrayList<Capitoli> capitoli = (ArrayList<Capitoli>) getIntent().getSerializableExtra("capitoli");
		
		ListView listView = (ListView) findViewById(R.id.listViewAudio);
		DAudioLibro adapter = new DAudioLibro(this,R.layout.audiolibro_list_item, capitoli);
		listView.setAdapter(adapter);
		ImageView speaker = (ImageView) findViewById( R.id.audio_artista );
		// When nothing plays the speaker is hidden. When audio plays, the pause button is shown
		// and the speaker shows the stop icon.
		if( ! AudioPlayerReceiver.isAudioPlaying() )
			speaker.setVisibility(View.GONE);
		else{
			findViewById( R.id.audio_pausa ).setVisibility(View.VISIBLE);
			speaker.setImageResource( R.drawable.tool_speak_stop );
			speaker.setVisibility(View.VISIBLE);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
		            Capitoli cap = (Capitoli) parent.getItemAtPosition(position);
		            // While audio plays, a tap on any chapter sends control code 0 instead of
		            // starting that chapter, so this tap does not start the tapped chapter.
		            if(AudioPlayerReceiver.isAudioPlaying())
		            {
		            	
		        		Intent audio_ctrl=new Intent("it.zalrotia.mylib.receivers.AudioPlayerReceiver_CONTROL");			
		        		audio_ctrl.putExtra("AUDIOPLAYER_CONTROL_EXTRA", 0);
		        		sendBroadcast( audio_ctrl);
		        		  
		            }
		            else
		            {
		            	
			/*          the listener restituisce un oggetto di tipo cap che è un oggetto di tipo
			 			capitoli che in Audio libro è l' oggetto che contiene i dati relativi all'audio
			 			libro. In particolare è l'oggetto con cui passiamo ad utilzzare il broadcast
			 			passandogli l'url di riproduzione per lanciare l'audioPlayer quindi l'url di 
			 			riproduzione dell'audio libro. */
			            Intent playaudio_intent = new Intent("it.zalrotia.mylib.receivers.AudioPlayerReceiver_START");	            
			        	playaudio_intent.putExtra("AUDIOPLAYER_START_EXTRA_URL",cap.getUrl());	            	
			        	sendBroadcast(playaudio_intent);
			        	
		            }	
			}
		});
			
			

		
		//Inizializza ricevitore di aggiornamento rapido (comunicazione e notifiche)
		audReceiver=new AudioInfoReceiver();
		// The speaker icon sends the same control code 0 that a chapter tap sends during playback.
		speaker.setOnClickListener( 
		
			new android.view.View.OnClickListener() {
				
				public void onClick(View v) {
					//ferma la riproduzione
					Intent audio_ctrl = new Intent("it.zalrotia.mylib.receivers.AudioPlayerReceiver_CONTROL");			
		    		audio_ctrl.putExtra("AUDIOPLAYER_CONTROL_EXTRA", 0);
		    		sendBroadcast( audio_ctrl);
					
				}
			});
	 
	    //setta il listener del pulsante pausa
	    findViewById( R.id.audio_pausa ).setOnClickListener(

	    	new View.OnClickListener() {

	    		 public void onClick(View v) {

	    			Intent audio_ctrl = new Intent("it.zalrotia.mylib.receivers.AudioPlayerReceiver_CONTROL");			
	        		audio_ctrl.putExtra("AUDIOPLAYER_CONTROL_EXTRA", 1);
	        		sendBroadcast(audio_ctrl);
	    					
	    		}

	    	});
	    
		audReceiver=new AudioInfoReceiver();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Login runs on every onStart; its result comes back through onActivityResult.
		Credentials.doLogin( this );
	}
	
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) { super.onActivityResult( requestCode, resultCode, data ); switch( requestCode ) { case REQUEST_LOGIN: if( resultCode != Activity.RESULT_OK ) finish(); break; } }
	
	
	
	public void onCancel( View v ){

		onBackPressed();

	}
	
	
	private class AudioInfoReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Intents without extras are skipped, and a missing state extra defaults to 2, the
			// stopped case.
			if(intent.getAction().equals("it.zalrotia.mylib.receivers.AudioPlayerReceiver_INFO") && intent.getExtras()!=null)
			{
		        int info_stato=intent.getIntExtra("AUDIOPLAYER_INFO_EXTRA", 2);
		        ImageView speaker = (ImageView) findViewById( R.id.audio_artista );
		        switch(info_stato)
		        {
		        	case 0:	// in riproduzione
		        		findViewById( R.id.audio_pausa ).setVisibility(View.VISIBLE);
		        		speaker.setImageResource( R.drawable.tool_speak_stop );
		        		speaker.setVisibility(View.VISIBLE);
		        		break;		        		
		        	// Paused keeps the speaker visible with the stop icon and leaves the pause
		        	// button's visibility as it was.
		        	case 1:	// in pausa
		        		speaker.setImageResource( R.drawable.tool_speak_stop );
		        		speaker.setVisibility(View.VISIBLE);
		        		break;		        		
		        	case 2:	// fermo
		        		findViewById( R.id.audio_pausa ).setVisibility(View.GONE);
		        		speaker.setVisibility(View.GONE);
		        		break;
		        }
			}
		}

	}
	@Override
	public void onResume()
	{
		super.onResume();
		ImageView speaker = (ImageView) findViewById( R.id.audio_artista );
		if( ! AudioPlayerReceiver.isAudioPlaying() )
			speaker.setVisibility(View.GONE);
		else
		{
			findViewById( R.id.audio_pausa ).setVisibility(View.VISIBLE);
			speaker.setImageResource( R.drawable.tool_speak_stop );
			speaker.setVisibility( View.VISIBLE );
		}
		//Abilito il ricevitore di comunicazioni dal player audio
		if(audReceiverIsRegistered==false)
		{
			// Registered only while resumed and undone in onPause, so no INFO broadcast updates
			// the views while paused.
			registerReceiver( audReceiver, new IntentFilter("it.zalrotia.mylib.receivers.AudioPlayerReceiver_INFO"));
			audReceiverIsRegistered=true;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		//Disabilito il ricevitore di comunicazioni dal player audio
		if(audReceiverIsRegistered)
		{
			unregisterReceiver(audReceiver);
			audReceiverIsRegistered=false;
		}	
	}
	
	/**
	 * Closes with finish() directly, unlike onCancel, which goes through onBackPressed.
	 */
	public void doClose( View v )
	{
		finish();
	}

	
    

}
