/*
 * Shows the controller's current tab content and detaches the finished animation from it;
 * currentTab is read when the animation ends.
 */
package se.ixriro.controllers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

/*
 * Makes the current tab's content view visible once the highlight animation has ended
 */
final class ShowViewListener implements AnimationListener {
	private TabController controller;
	
	ShowViewListener(TabController controller) {
		this.controller = controller;
	}
	
	@Override
	public final void onAnimationEnd(Animation animation) {
		// TabController attaches this listener to its highlight animation, which it starts on the
		// tab it has just made current.
		controller.currentTab.contentView.setVisibility(View.VISIBLE);
		controller.currentTab.contentView.setAnimation(null);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {		
	}	
}
