package se.ixriro.controllers.running;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * On dismiss, stops and stores the run, returns workoutUri with RESULT_OK, then closes the
 * activity.
 */
final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
	private RunningActivity activity;

	FinishOnDismissListener(RunningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		activity.stopRun();
		final Intent i = new Intent();
		i.setData(activity.workoutUri);
		activity.setResult(Activity.RESULT_OK, i);
		activity.finish();
	}
}
