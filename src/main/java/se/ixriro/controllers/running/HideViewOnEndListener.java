/*
 * Hides the activity's route panel with GONE once the animation it listens to ends; start and
 * repeat events are ignored.
 */
package se.ixriro.controllers.running;

import android.view.View;
import android.view.animation.Animation;

final class HideViewOnEndListener implements Animation.AnimationListener {
	private RunningActivity activity;

	HideViewOnEndListener(RunningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		activity.routePanel.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
