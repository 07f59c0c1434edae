/*
 * Makes the running dialog's OK button visible; the null checks make it do nothing when the dialog
 * or the button is missing.
 */
package se.ixriro.controllers.running;

import android.view.View;

import se.ixriro.R;

final class ShowViewRunnable implements Runnable {
    private RunningActivity activity;

    ShowViewRunnable(RunningActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.runningDialog != null) {
            View v = activity.runningDialog
                    .findViewById(R.id.button_ok);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }
}
