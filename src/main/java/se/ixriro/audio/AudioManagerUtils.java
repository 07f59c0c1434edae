package se.ixriro.audio;

import android.media.AudioManager;

public final class AudioManagerUtils {

	private AudioManagerUtils() {
	}

	/**
	 * Requests focus on the music stream; changes go to the callback. The hint is an
	 * AudioManager.AUDIOFOCUS_GAIN* constant.
	 */
	public static void requestFocus(AudioManager audioManager, FocusCallback callback, int durationHint) {
		audioManager.requestAudioFocus(callback, AudioManager.STREAM_MUSIC, durationHint);
	}
}
