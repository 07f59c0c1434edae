package se.ixriro.controllers.running;

import android.content.DialogInterface;

/**
 * Sets isRunning before starting the run, so a later dismiss does not finish the
 * activity.
 */
final class ConfirmClickListener implements DialogInterface.OnClickListener {
	private RunningActivity activity;

	ConfirmClickListener(RunningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.isRunning = true;
		activity.startRun();
	}
}
