/*
 * Runs when LockSlider's slide-out animation ends: hides the lock view and restores the thumb's
 * fade layer to full opacity for the next time it is shown.
 */
package se.ixriro.controllers.running;

import android.view.View;
import android.view.animation.Animation;

final class HideLockListener implements Animation.AnimationListener {

    private LockSlider slider;

    HideLockListener(LockSlider slider) {
        this.slider = slider;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        slider.lockView.setVisibility(View.GONE);
        slider.resetAlpha();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
