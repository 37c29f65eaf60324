/*
 * Receives broadcasts that drive the shared SingletonAudioPlayer: START plays the URL in its
 * extra, CONTROL either toggles pause and resume or stops, and any other action is ignored. After
 * each handled command it broadcasts INFO with the resulting state code. The pause flag is static,
 * so it is shared by every receiver instance and by isAudioPlaying, which counts a paused track as
 * still playing.
 */
package it.zalrotia.mylib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.util.SingletonAudioPlayer;

/**
 * Plays audio on START (extra AUDIOPLAYER_START_EXTRA_URL), stops (0) or pauses and resumes (1)
 * on CONTROL (extra AUDIOPLAYER_CONTROL_EXTRA), and broadcasts the new state on INFO (extra
 * AUDIOPLAYER_INFO_EXTRA: 0 playing, 1 paused, 2 stopped).
 */
public class AudioPlayerReceiver extends BroadcastReceiver {

	public static final String START = "it.zalrotia.mylib.receivers.AudioPlayerReceiver_START";
	public static final String CONTROL = "it.zalrotia.mylib.receivers.AudioPlayerReceiver_CONTROL";
	public static final String INFO = "it.zalrotia.mylib.receivers.AudioPlayerReceiver_INFO";

	public static final String START_EXTRA_URL = "AUDIOPLAYER_START_EXTRA_URL";
	public static final String CONTROL_EXTRA = "AUDIOPLAYER_CONTROL_EXTRA";
	public static final String INFO_EXTRA = "AUDIOPLAYER_INFO_EXTRA";

	private static final int PLAYING = 0;
	private static final int PAUSED = 1;
	private static final int STOPPED = 2;

	private static boolean paused = false;

	/**
	 * True while a track is playing or paused.
	 */
	public static boolean isAudioPlaying() {
		return paused || SingletonAudioPlayer.isPlaying();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SingletonAudioPlayer player = SingletonAudioPlayer.getInstance(context.getApplicationContext());
		int state;
		if (START.equals(intent.getAction())) {
			String url = intent.getStringExtra(START_EXTRA_URL);
			// A blank or missing URL is only logged: no INFO is sent and the pause flag keeps its
			// previous value.
			if (Strings.isBlank(url)) {
				SLog.w("Missing audio url");
				return;
			}
			player.playAudio(Uri.parse(url));
			paused = false;
			state = PLAYING;
		} else if (CONTROL.equals(intent.getAction())) {
			// A missing extra defaults to 0, so a CONTROL without it stops playback, as does any
			// value other than 1.
			if (intent.getIntExtra(CONTROL_EXTRA, 0) == 1) {
				// Value 1 toggles on the static flag: two CONTROL 1 broadcasts in a row give
				// PAUSED and then PLAYING.
				if (paused) {
					player.resumeAudio();
					paused = false;
					state = PLAYING;
				} else {
					player.pauseAudio();
					paused = true;
					state = PAUSED;
				}
			} else {
				player.stopAudio();
				paused = false;
				state = STOPPED;
			}
		} else
			return;
		// Reached only after a START with a URL or a CONTROL, so listeners hear each state change
		// but nothing for ignored actions.
		Intent info = new Intent(INFO);
		info.putExtra(INFO_EXTRA, state);
		context.sendBroadcast(info);
	}

}
