/*
 * Plays one audio clip at a time through a static MediaPlayer and manages audio focus. getInstance
 * stores the first context and its AudioManager. Each playAudio replaces the previous player with
 * a new one wired to the shared listeners and prepares it asynchronously; the prepared listener
 * then requests music focus before it starts playback. Focus changes start, pause or stop the
 * player, while completion or an error resets it and gives up focus. The player is static, so
 * every caller sees the same playback state.
 */
package it.zalrotia.mylib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

public class SingletonAudioPlayer extends BroadcastReceiver{
	/**
	 * Created when the class loads; its constructor makes a first MediaPlayer that playAudio later
	 * releases and replaces.
	 */
	private static final SingletonAudioPlayer INSTANCE = new SingletonAudioPlayer();
	protected static MediaPlayer mPlayer;
	private static AudioManager am;
	private static Context context;
	private MediaPlayer.OnPreparedListener preparedListener;
	private AudioManager.OnAudioFocusChangeListener changeListener;
	private MediaPlayer.OnCompletionListener completionListener;
	private MediaPlayer.OnErrorListener errorListener;
	
	/**
	 * Runs once, for INSTANCE. The listeners built here are attached to every new player made in
	 * playAudio.
	 */
	private SingletonAudioPlayer(){
		this.mPlayer = new MediaPlayer();
		this.preparedListener = new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts only here, after prepareAsync finishes, and only when focus for
				// the music stream is granted; otherwise the prepared clip stays silent.
				int result = am.requestAudioFocus(changeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
					mp.start();
				} else {
					System.out.println("ORRORE! No audiofocus!");
				}
			}
		};
		this.changeListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				// Regaining focus resumes playback, a permanent loss stops the player and gives up
				// focus, and a transient loss only pauses so a later gain can resume. Other
				// values, such as a loss that allows ducking, are ignored.
				if (focusChange == AudioManager.AUDIOFOCUS_GAIN){
					if(mPlayer != null) mPlayer.start();
				}else if (focusChange == AudioManager.AUDIOFOCUS_LOSS){
					am.abandonAudioFocus(changeListener);
					if(mPlayer != null) mPlayer.stop();
				}else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
					if(mPlayer != null) mPlayer.pause();
				}
			}
		};
		this.completionListener = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// reset returns the player to idle so a new data source can be set, and focus is
				// released because playback has ended.
				mPlayer.stop();
				mPlayer.reset();
				am.abandonAudioFocus(changeListener);
				System.out.println("Completed");
			}
		};
		this.errorListener = new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Only errors from the current player are handled. Returning true tells
				// MediaPlayer the error is consumed, so the completion listener is not called as
				// well.
				if(mp == mPlayer){
					try {
						// stop throws IllegalStateException in states where it is not allowed, so
						// it is caught before reset runs.
						mPlayer.stop();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					mPlayer.reset();
					am.abandonAudioFocus(changeListener);
					return true;
				}
				return false;
			}
		};
	}

	public static SingletonAudioPlayer getInstance(Context nContext) {
		// Only the first context is kept and later ones are ignored; am is set here too, so
		// getInstance must run before any play or stop call uses it.
		if(SingletonAudioPlayer.context == null){
			SingletonAudioPlayer.context = nContext;
			SingletonAudioPlayer.am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		return INSTANCE;
	}

	/**
	 * Incoming broadcasts are accepted but have no effect.
	 */
	public void onReceive(Context context, Intent intent) {}

	public void playAudio(AssetFileDescriptor afd) {
		try {
			// A released player cannot be reused, so a new one is built below and the listeners
			// are attached again.
			if(mPlayer != null){
				mPlayer.stop();
				mPlayer.reset();
				mPlayer.release();
			}
			this.mPlayer = new MediaPlayer();
			this.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.mPlayer.setOnCompletionListener(this.completionListener);
			this.mPlayer.setOnErrorListener(this.errorListener);
			this.mPlayer.setOnPreparedListener(this.preparedListener);
		}catch (Exception e){
			e.printStackTrace();
		}
	    try{
	    	this.mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	    	// prepareAsync returns at once; the prepared listener starts playback later.
	    	mPlayer.prepareAsync();
	    } catch (Exception e){
	    	e.printStackTrace();
	    }
	}
	
	public void playAudio(Uri uri) {
		try {
			if(mPlayer != null){
				mPlayer.stop();
				mPlayer.reset();
				mPlayer.release();
			}
			this.mPlayer = new MediaPlayer();
			this.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.mPlayer.setOnCompletionListener(this.completionListener);
			this.mPlayer.setOnErrorListener(this.errorListener);
			this.mPlayer.setOnPreparedListener(this.preparedListener);
		}catch (Exception e){
			e.printStackTrace();
		}
	    try{
	    	// Uses the context stored by getInstance, not the caller's.
	    	this.mPlayer.setDataSource(context, uri);
	    	mPlayer.prepareAsync();
	    } catch (Exception e){
	    	e.printStackTrace();
	    }
	}
	
	public static boolean isPlaying(){
		return mPlayer != null && mPlayer.isPlaying();
	}
	
	public void pauseAudio(){
		// Pausing keeps the position, and resumeAudio continues from it.
		if(mPlayer != null && mPlayer.isPlaying()) mPlayer.pause();
	}
	
	public void resumeAudio(){
		if(mPlayer != null) mPlayer.start();
	}
	
	public void stopAudio(){
		if(this.mPlayer != null){
			// reset after stop leaves the player idle but not released, so the next playAudio can
			// still release it.
			this.mPlayer.stop();
			this.mPlayer.reset();
		}
		// Focus is abandoned even when no player exists.
		am.abandonAudioFocus(changeListener);
	}
	
}
