/*
 * Animation listener that closes a dialog when an animation ends: it cancels when the owner's
 * cancelled flag is set and dismisses otherwise, so the dialog stays visible until the animation
 * finishes.
 */
package se.ixriro.views;

import android.app.Dialog;
import android.view.animation.Animation;

final class DialogAnimationListener implements Animation.AnimationListener {

    private TransitionDialog owner;
    private Dialog dialog;

    DialogAnimationListener(TransitionDialog owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    public final void onAnimationEnd(Animation animation) {
        if (owner.cancelled) {
            dialog.cancel();
        } else {
            dialog.dismiss();
        }

    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }
}
