/*
 * Plays the user's music during a run, from either a saved playlist or all tracks on external
 * storage, with back, play and skip buttons and a sprint checkbox that swaps in a single sprint
 * song. The constructor picks one cursor from preferences, and that cursor's position is the
 * current track. advanceTrack and the back button move it with wrap-around, then stopPlayback
 * followed by startPlayback loads the new row. playbackState gates startPlayback and drives
 * togglePlayPause, while a Handler tick refreshes the elapsed time each second. release must be
 * called to stop the tick and free the cursors and player.
 */
package se.ixriro.controllers.running;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.audio.AudioManagerUtils;
import se.ixriro.audio.FocusCallback;

public final class MusicManager implements MediaPlayer.OnCompletionListener,
        Handler.Callback, View.OnClickListener, FocusCallback {

    private Activity activity;

    private View view;

    /**
     * False when neither cursor could be obtained; animateControls then never shows the track
     * buttons.
     */
    private boolean hasTracks;

    private boolean controlsShown;

    /**
     * Starts true, matching a checkbox that is on screen; animateCheckbox flips it so each slide
     * runs once per change.
     */
    private boolean checkboxVisible;

    /**
     * Set only when a playlist URI is saved; when set, every track operation uses it in preference
     * to allTracksCursor.
     */
    private Cursor playlistCursor;

    /**
     * Set only when no playlist URI is saved; its rows hold the _ID, ARTIST and TITLE of external
     * media.
     */
    private Cursor allTracksCursor;

    /**
     * Null until setSprintSongUri is called; the sprint branch of onClick plays it.
     */
    private Uri sprintSongUri;

    // 0 = stopped, 1 = paused, 2 = playing
    private int playbackState;

    /**
     * Decides whether a finished track or ended sprint song moves on to the next track.
     * startPlayback sets it true, and checking sprint sets it to whether music was playing.
     */
    private boolean autoAdvance;

    private MediaPlayer player;

    private AudioManager audioManager;

    private Handler handler;

    /**
     * Loaded once in the constructor and reused by animateCheckbox for every slide.
     */
    private Animation slideInAnimation;

    private Animation slideOutAnimation;

    public MusicManager(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
        this.view.findViewById(R.id.button_back).setOnClickListener(this);
        this.view.findViewById(R.id.button_play).setOnClickListener(this);
        this.view.findViewById(R.id.button_skip).setOnClickListener(this);
        this.view.findViewById(R.id.checkbox_sprint).setOnClickListener(this);

        hasTracks = true;
        controlsShown = false;
        checkboxVisible = true;
        sprintSongUri = null;
        playbackState = 0;
        autoAdvance = true;

        // Selected marks the not-playing state: stopPlayback and pause set it, and starting or
        // resuming clears it.
        this.view.findViewById(R.id.button_play).setSelected(true);

        // Settings come from the private "ixriro" preferences. With shuffle on, the SQL ordering
        // random() gives a new track order for each query.
        SharedPreferences p = this.activity.getSharedPreferences("ixriro", Context.MODE_PRIVATE);
        String uri = p.getString("music_playlist_uri", null);
        boolean isShuffle = p.getBoolean("music_shuffle", false);

        String orderBy = null;
        if (isShuffle) {
            orderBy = "random()";
        }

        // With no saved playlist, all audio on external storage is queried instead.
        if (uri == null) {
            Uri allSongs = MediaStore.Audio.Media.getContentUri("external");
            String[] projection = new String[] {
                    android.provider.MediaStore.Audio.Media._ID,
                    android.provider.MediaStore.Audio.Media.ARTIST,
                    android.provider.MediaStore.Audio.Media.TITLE
            };
            allTracksCursor = this.activity.managedQuery(allSongs, projection, null, null, orderBy);
            if (allTracksCursor != null) {
                allTracksCursor.moveToFirst();
            }
        } else if (uri != null) {
            // The saved URI's trailing id picks the playlist, whose members are then queried from
            // the external volume.
            Uri playlistUri = Uri.parse(uri);
            long playlistId = ContentUris.parseId(playlistUri);
            playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            String[] projection = {
                    Playlists.Members.AUDIO_ID, Playlists.Members.TITLE, Playlists.Members.ARTIST
            };
            playlistCursor = this.activity.managedQuery(playlistUri, projection, null, null,
                    orderBy);
            if (playlistCursor != null) {
                playlistCursor.moveToFirst();
            }
        }

        // Only a null cursor clears hasTracks. An empty but non-null cursor keeps the buttons, and
        // startPlayback then plays nothing because it checks getCount.
        if (playlistCursor == null && allTracksCursor == null) {
            hasTracks = false;
            this.view.findViewById(R.id.row_track_buttons).setVisibility(View.INVISIBLE);
        }

        // Both slide animations run 500 ms; fillAfter on the slide-out keeps the checkbox at its
        // off-screen end position instead of jumping back.
        this.slideInAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_right);
        this.slideInAnimation.setDuration(500);

        this.slideOutAnimation = AnimationUtils.loadAnimation(this.activity,
                R.anim.slide_out_right);
        this.slideOutAnimation.setDuration(500);
        this.slideOutAnimation.setFillAfter(true);

        // One MediaPlayer is reused for every track and for the sprint song, and this class is its
        // completion listener.
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        handler = new Handler(this);
        // Starts the once-a-second tick; handleMessage re-posts message 1 each time, so it keeps
        // running until release removes it.
        handler.sendEmptyMessageDelayed(1, 1000);

        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Stops the tick, closes both cursors and releases the player; this class releases the player
     * nowhere else. RunningActivity calls it when it is destroyed.
     */
    public void release() {
        // Removing message 1 ends the tick loop; without it, the tick would keep re-posting
        // itself.
        handler.removeMessages(1);

        if (playlistCursor != null) {
            playlistCursor.close();
        }

        if (allTracksCursor != null) {
            allTracksCursor.close();
        }

        // Only a playing player is stopped; release frees it either way, and the player must not
        // be used afterwards.
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case 1:
                TextView tv = (TextView) view.findViewById(R.id.elapsed_time);
                if (player.isPlaying()) {
                    tv.setText(DateUtils.formatElapsedTime(player.getCurrentPosition() / 1000));
                } else {
                    tv.setText("");
                }
                // Re-posting here keeps the tick going. Returning true marks message 1 as handled,
                // and any other what returns false.
                handler.sendEmptyMessageDelayed(1, 1000);
                result = true;
                break;

        }
        return result;
    }

    /**
     * Builds the content URI of the row the active cursor is on, from AUDIO_ID for playlists or
     * _ID for all tracks. It returns null when neither cursor exists, and the cursor must be on a
     * valid row.
     */
    private Uri currentTrackUri() {
        Uri uri = null;
        if (playlistCursor != null) {
            long id = playlistCursor.getLong(playlistCursor
                    .getColumnIndex(Playlists.Members.AUDIO_ID));
            uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        } else if (allTracksCursor != null) {
            long id = allTracksCursor.getLong(allTracksCursor
                    .getColumnIndex(MediaStore.Audio.Media._ID));
            uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        }
        return uri;
    }

    /**
     * Moves the active cursor one row forward and restarts playback there, wrapping to the first
     * row past the last. For a three-row cursor on row 2, moveToNext fails, the cursor is after
     * the last row, and row 0 plays. stopPlayback comes first because startPlayback only acts in
     * state 0. Returns false when there is no cursor or neither move applies.
     */
    private boolean advanceTrack() {
        boolean result = false;
        if (playlistCursor != null) {
            if (playlistCursor.moveToNext()) {
                stopPlayback();
                startPlayback();
                result = true;
            } else if (playlistCursor.isAfterLast()) {
                playlistCursor.moveToFirst();
                stopPlayback();
                startPlayback();
                result = true;
            }
        } else if (allTracksCursor != null) {
            if (allTracksCursor.moveToNext()) {
                stopPlayback();
                startPlayback();
                result = true;
            } else if (allTracksCursor.isAfterLast()) {
                allTracksCursor.moveToFirst();
                stopPlayback();
                startPlayback();
                result = true;
            }
        }
        return result;
    }

    /**
     * Also fires when the sprint song ends. setChecked does not call onClick, so unchecking here
     * skips the sprint branch; autoAdvance alone decides whether the list continues or playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (((CheckBox) view.findViewById(R.id.checkbox_sprint)).isChecked()) {
            ((CheckBox) view.findViewById(R.id.checkbox_sprint)).setChecked(false);
        }
        if (autoAdvance) {
            advanceTrack();
        } else {
            stopPlayback();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                // Back mirrors advanceTrack: on row 0, moveToPrevious fails and leaves the cursor
                // before the first row, so it wraps to the last row.
                if (playlistCursor != null) {
                    if (playlistCursor.moveToPrevious()) {
                        stopPlayback();
                        startPlayback();
                    } else if (playlistCursor.isBeforeFirst()) {
                        playlistCursor.moveToLast();
                        stopPlayback();
                        startPlayback();
                    }
                } else if (allTracksCursor != null) {
                    if (allTracksCursor.moveToPrevious()) {
                        stopPlayback();
                        startPlayback();
                    } else if (allTracksCursor.isBeforeFirst()) {
                        allTracksCursor.moveToLast();
                        stopPlayback();
                        startPlayback();
                    }
                }
                break;
            case R.id.button_play:
                togglePlayPause();
                break;

            // Skip ignores advanceTrack's result, so with no cursor nothing happens.
            case R.id.button_skip:
                advanceTrack();
                break;

            case R.id.checkbox_sprint:
                // The click is reported to the tracker before the checkbox state is read.
                Ixriro.getTracker(activity).trackEvent("click", "running", "sprint");
                boolean isChecked = ((CheckBox) v).isChecked();
                // isChecked already holds the new state when onClick runs; checking the box plays
                // the sprint song in place of the current track.
                if (isChecked) {
                    // Remember whether music was playing so it can resume afterwards
                    autoAdvance = player.isPlaying();
                    stopPlayback();
                    try {
                        AudioManagerUtils.requestFocus(audioManager, this,
                                AudioManager.AUDIOFOCUS_GAIN);
                        // reset is needed to load a new data source into the reused player. Any
                        // failure in these calls is only printed, and playbackState stays at 0
                        // from stopPlayback.
                        player.reset();
                        player.setDataSource(activity, sprintSongUri);
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        player.prepare();
                        player.start();
                        view.findViewById(R.id.button_play).setSelected(false);
                        playbackState = 2;

                        TextView tv = (TextView) view.findViewById(R.id.track_info);
                        // The label stays empty when no sprint song is set; otherwise it shows the
                        // artist and title from the media row.
                        String info = "";
                        if (sprintSongUri != null) {
                            Cursor c = activity.managedQuery(sprintSongUri,
                                    new String[] {
                                            android.provider.MediaStore.Audio.Media._ID,
                                            android.provider.MediaStore.Audio.Media.ARTIST,
                                            android.provider.MediaStore.Audio.Media.TITLE
                                    }, null, null, null);
                            if (c != null && c.moveToFirst()) {
                                info = c.getString(c
                                        .getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST))
                                        + " - "
                                        + c.getString(c
                                                .getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
                            } else {
                                // Shown when sprintSongUri resolves to no media row.
                                info = "Do Run Run";
                            }
                        }
                        tv.setText(info);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Unchecking resumes the list only if music was playing when the sprint began.
                    // advanceTrack moves to the next track rather than back to the interrupted
                    // one, and if it cannot move, playback stops.
                    if (!autoAdvance || !advanceTrack()) {
                        stopPlayback();
                    }
                }
                break;
        }
    }

    /**
     * The string is parsed here but not used until the sprint branch of onClick plays it.
     */
    public void setSprintSongUri(String sprintSongUri) {
        this.sprintSongUri = Uri.parse(sprintSongUri);
    }

    /**
     * Clearing hasTracks hides the track row with GONE, freeing its space, and stops
     * animateControls from acting; setting it true does not show the row again.
     */
    public void setHasTracks(boolean hasTracks) {
        this.hasTracks = hasTracks;
        if (!this.hasTracks) {
            this.view.findViewById(R.id.row_track_buttons).setVisibility(View.GONE);
        }
    }

    /**
     * controlsShown keeps a repeated call from replaying the same fade. Buttons are not clickable
     * while hidden. The fade-in waits 500 ms before starting.
     */
    public void animateControls(boolean show) {
        // Nothing happens while hasTracks is false, so hidden track buttons never fade in.
        if (hasTracks) {
            if (show && !this.controlsShown) {
                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                anim.setStartOffset(500);
                view.findViewById(R.id.row_track_buttons).startAnimation(anim);
                view.findViewById(R.id.button_back).setClickable(true);
                view.findViewById(R.id.button_play).setClickable(true);
                view.findViewById(R.id.button_skip).setClickable(true);
                controlsShown = true;
            } else if (!show && this.controlsShown) {
                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
                view.findViewById(R.id.row_track_buttons).startAnimation(anim);
                view.findViewById(R.id.button_back).setClickable(false);
                view.findViewById(R.id.button_play).setClickable(false);
                view.findViewById(R.id.button_skip).setClickable(false);
                controlsShown = false;
            }
        }
    }

    /**
     * State 0 loads the current track, a playing player pauses to state 1, and otherwise the
     * player resumes where it paused and returns to state 2. PhoneStateReceiver uses this to pause
     * on calls and resume afterwards.
     */
    public void togglePlayPause() {
        if (playbackState == 0) {
            startPlayback();
        } else if (player.isPlaying()) {
            player.pause();
            playbackState = 1;
            view.findViewById(R.id.button_play).setSelected(true);
        } else {
            player.start();
            playbackState = 2;
            view.findViewById(R.id.button_play).setSelected(false);
        }
    }

    /**
     * Does nothing unless stopped, so callers that change tracks call stopPlayback first. Starting
     * a list track unchecks the sprint box and restores autoAdvance, and focus is requested before
     * each start so onAudioFocusChange gets volume changes. Errors are only printed and leave
     * playbackState at 0.
     */
    public void startPlayback() {
        if (playbackState == 0 && !player.isPlaying()) {
            if (((CheckBox) view.findViewById(R.id.checkbox_sprint)).isChecked()) {
                ((CheckBox) view.findViewById(R.id.checkbox_sprint)).setChecked(false);
            }
            autoAdvance = true;
            try {
                // The playlist is preferred, and an empty cursor plays nothing.
                if (playlistCursor != null && playlistCursor.getCount() > 0) {
                    AudioManagerUtils.requestFocus(audioManager, this,
                            AudioManager.AUDIOFOCUS_GAIN);
                    player.reset();
                    player.setDataSource(activity, currentTrackUri());
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepare();
                    player.start();
                    playbackState = 2;
                    view.findViewById(R.id.button_play).setSelected(false);
                    ((TextView) view.findViewById(R.id.track_info)).setText(playlistCursor
                            .getString(playlistCursor
                                    .getColumnIndex(Playlists.Members.ARTIST))
                            + " - "
                            + playlistCursor
                                    .getString(playlistCursor
                                            .getColumnIndex(Playlists.Members.TITLE)));
                } else if (allTracksCursor != null && allTracksCursor.getCount() > 0) {
                    AudioManagerUtils.requestFocus(audioManager, this,
                            AudioManager.AUDIOFOCUS_GAIN);
                    player.reset();
                    player.setDataSource(activity, currentTrackUri());
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepare();
                    player.start();
                    playbackState = 2;
                    view.findViewById(R.id.button_play).setSelected(false);
                    ((TextView) view.findViewById(R.id.track_info))
                            .setText(allTracksCursor.getString(allTracksCursor
                                    .getColumnIndex(Playlists.Members.ARTIST))
                                    + " - "
                                    + allTracksCursor.getString(allTracksCursor
                                            .getColumnIndex(Playlists.Members.TITLE)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A paused player is not stopped, only marked 0; the reset in startPlayback makes that enough
     * before the next load.
     */
    public void stopPlayback() {
        if (player.isPlaying()) {
            player.stop();
        }
        playbackState = 0;
        view.findViewById(R.id.button_play).setSelected(true);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d("Ixriro", "MusicManager.onAudioFocusChange: AUDIOFOCUS_GAIN");
                player.setVolume(1.0f, 1.0f);
                break;
            // Lose focus for unknown duration
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d("Ixriro", "MusicManager.onAudioFocusChange: AUDIOFOCUS_LOSS");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d("Ixriro", "MusicManager.onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // Lower the volume
                player.setVolume(0.1f, 0.1f);
                break;

            default:
                Log.d("Ixriro", "MusicHandler.onAudioFocusChange: unhandled " + focusChange);
                break;
        }
    }

    /**
     * checkboxVisible keeps repeated calls from replaying a slide, and the checkbox is unclickable
     * while slid out.
     */
    public void animateCheckbox(boolean show) {
        if (show && !checkboxVisible) {
            view.findViewById(R.id.checkbox_sprint).startAnimation(slideInAnimation);
            view.findViewById(R.id.checkbox_sprint).setClickable(true);
            checkboxVisible = true;
        } else if (!show && checkboxVisible) {
            view.findViewById(R.id.checkbox_sprint).startAnimation(slideOutAnimation);
            view.findViewById(R.id.checkbox_sprint).setClickable(false);
            checkboxVisible = false;
        }
    }

    /**
     * Returns 0, 1 or 2 as described at the field; PhoneStateReceiver saves it around calls.
     */
    public int getPlaybackState() {
        return playbackState;
    }
}
