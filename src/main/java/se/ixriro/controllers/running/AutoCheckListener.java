package se.ixriro.controllers.running;

import android.widget.CompoundButton;

/**
 * Passes every checked change of the button straight to RunningActivity.setSprintMode.
 */
final class AutoCheckListener implements CompoundButton.OnCheckedChangeListener {
	private RunningActivity activity;

	AutoCheckListener(RunningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		activity.setSprintMode(checked);
	}
}
