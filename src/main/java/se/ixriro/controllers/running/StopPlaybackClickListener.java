package se.ixriro.controllers.running;

import android.content.DialogInterface;

/**
 * Every button of the dialog resumes the run; which is ignored.
 */
final class StopPlaybackClickListener implements DialogInterface.OnClickListener {
	private RunningActivity activity;

	StopPlaybackClickListener(RunningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.storageService.resume();
	}
}
