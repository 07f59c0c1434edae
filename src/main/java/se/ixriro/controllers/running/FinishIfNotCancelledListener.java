/*
 * On dismiss, stops the run and finishes with RESULT_OK and workoutUri, but only while isRunning
 * is false; ConfirmClickListener sets it true and ResetCancelledListener sets it false.
 */
package se.ixriro.controllers.running;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class FinishIfNotCancelledListener implements DialogInterface.OnDismissListener {
	private RunningActivity activity;

	FinishIfNotCancelledListener(RunningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (!activity.isRunning) {
			activity.stopRun();
			final Intent i = new Intent();
			i.setData(activity.workoutUri);
			activity.setResult(Activity.RESULT_OK, i);
			activity.finish();
		}
	}
}
