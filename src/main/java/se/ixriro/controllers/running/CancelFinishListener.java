/*
 * Cancelling the dialog ends the activity with RESULT_CANCELED and no result data, unlike the
 * dismiss listeners, which return workoutUri.
 */
package se.ixriro.controllers.running;

import android.app.Activity;
import android.content.DialogInterface;

final class CancelFinishListener implements DialogInterface.OnCancelListener {
	private RunningActivity activity;

	CancelFinishListener(RunningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
