/*
 * Click handler for a dialog's first button: it reports index 0 to the owner's button listener,
 * when one is set, and then starts the owner's animated hide.
 */
package se.ixriro.views;

import android.app.Dialog;
import android.view.View;

final class DialogPositiveListener implements View.OnClickListener {

    private TransitionDialog owner;
    private Dialog dialog;

    DialogPositiveListener(TransitionDialog owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    public final void onClick(View v) {
        if (owner.clickListener != null) {
            owner.clickListener.onClick(dialog, 0);
        }
        owner.hide();
    }
}
