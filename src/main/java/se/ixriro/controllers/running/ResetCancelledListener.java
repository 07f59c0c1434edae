/*
 * Cancelling clears isRunning, the flag FinishIfNotCancelledListener checks before stopping the
 * run and finishing the activity.
 */
package se.ixriro.controllers.running;

import android.content.DialogInterface;

final class ResetCancelledListener implements DialogInterface.OnCancelListener {
	private RunningActivity activity;

	ResetCancelledListener(RunningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.isRunning = false;
	}
}
