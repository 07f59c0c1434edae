/*
 * Click handler that sets the owner's cancelled flag, then starts its animated hide, which ends in
 * a cancel.
 */
package se.ixriro.views;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {

    private TransitionDialog owner;

    DismissClickListener(TransitionDialog owner) {
        this.owner = owner;
    }

    public final void onClick(View v) {
        owner.cancelled = true;
        owner.hide();
    }
}
