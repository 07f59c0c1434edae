package se.ixriro.controllers.running;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * On ringing, or off-hook not right after ringing, stores the music playback state in
 * savedMusicState and pauses music if it was 2. On idle, resumes through togglePlayPause only when
 * the stored value is 2, then stores the current state.
 */
final class PhoneStateReceiver extends BroadcastReceiver {

    private RunningActivity activity;

    private String lastState;

    PhoneStateReceiver(RunningActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // The resume check reads the value stored by the previous state change, before it is
        // overwritten.
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            if (this.activity.savedMusicState == 2) {
                this.activity.musicController.togglePlayPause();
            }
            this.activity.savedMusicState = this.activity.musicController
                    .getPlaybackState();
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // The state is read before pausing, so 2 records that music was playing when the call
            // arrived.
            this.activity.savedMusicState = this.activity.musicController
                    .getPlaybackState();
            if (this.activity.savedMusicState == 2) {
                this.activity.musicController.togglePlayPause();
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)
                && !TelephonyManager.EXTRA_STATE_RINGING.equals(this.lastState)) {
            // An answered call has rung first: music is already paused and savedMusicState keeps
            // the state from before the call.
            this.activity.savedMusicState = this.activity.musicController
                    .getPlaybackState();
            if (this.activity.savedMusicState == 2) {
                this.activity.musicController.togglePlayPause();
            }
        }
        this.lastState = state;
    }
}
