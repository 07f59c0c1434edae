package se.ixriro.service;

import android.net.Uri;
import android.os.Bundle;

/**
 * Playback operations a player provides. Position, buffer position and duration are plain ints
 * with no unit fixed here. Tracks are addressed by index through getTrackUri, and restoreState
 * takes back state that was saved in a Bundle.
 */
public interface PlaybackControl {

    /**
     * Checks if the audio is currently playing at the moment.
     *
     * @return <code>true</code> if it is currently playing.
     */
    boolean isPlaying();

    /**
     * Checks if the audio is buffering at the moment.
     *
     * @return <code>true</code> if it is buffering.
     */
    boolean isBuffering();

    /**
     * Gets the current playback position of the audio.
     *
     * @return The current position.
     */
    int getPosition();

    /**
     * Gets how much of the file that is buffered up.
     *
     * @return The amount buffered up.
     */
    int getBufferPosition();

    /**
     * Gets the playback speed of the audio.
     *
     * @return The playback speed as a float.
     */
    float getPlaybackSpeed();

    /**
     * Gets the duration of the audio.
     *
     * @return The duration.
     */
    int getDuration();

    /**
     * Restores the state of the playback controller from a bundle.
     *
     * @param state The bundle.
     */
    void restoreState(Bundle state);

    /**
     * Starts the playback.
     */
    void play();

    /**
     * Stops playback.
     */
    void stop();

    /**
     * Pauses the playback.
     */
    void pause();

    /**
     * Starts playing the next track.
     */
    void skipNext();

    /**
     * Gets the URI to the track.
     *
     * @param index The index of the track to be listened to.
     * @return The URI to the track.
     */
    Uri getTrackUri(int index);
}
