package se.ixriro.audio;

import android.media.AudioManager;

/**
 * Told of audio focus changes after AudioManagerUtils.requestFocus. The value is one of the
 * AudioManager.AUDIOFOCUS_* constants.
 */
public interface FocusCallback extends AudioManager.OnAudioFocusChangeListener {
	void onAudioFocusChange(int focusChange);
}
