/*
 * Dialog whose window animates in on show and out on hide, closing only when the hide animation
 * ends. The back key and the dismiss button set the shared cancelled flag so the close is a
 * cancel; the two dialog buttons report index 0 or 1 to the button listener and close with a
 * dismiss. The layout needs R.id.window and dialogButton1; the content container and other buttons
 * are optional.
 */
package se.ixriro.views;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import se.ixriro.R;

public final class TransitionDialog extends Dialog {

    /*===================================== FIELDS
     *=====================================*/

    private Animation showAnim;
    private Animation hideAnim;
    private Animation hideContentAnim;
    private Animation showContentAnim;
    /**
     * Package-private so the button listeners can call it; may be null.
     */
    OnClickListener clickListener;
    /**
     * Read when the hide animation ends: true cancels, false dismisses.
     */
    boolean cancelled;

    /*===================================== METHODS
     *=====================================*/

    public TransitionDialog(Context context) {
        super(context, R.style.Ixriro_Dialog);
        cancelled = false;
        showAnim = AnimationUtils.loadAnimation(getContext(),
                R.anim.show_transition_dialog);
        hideAnim = AnimationUtils.loadAnimation(getContext(),
                R.anim.hide_transition_dialog);
        // Only the hide animation closes the dialog, through this listener.
        hideAnim.setAnimationListener(new DialogAnimationListener(this, this));
        showContentAnim = AnimationUtils.loadAnimation(getContext(),
                R.anim.show_dialog_content);
        hideContentAnim = AnimationUtils.loadAnimation(getContext(),
                R.anim.hide_dialog_content);
    }

    public final void setOnButtonClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public final void show() {
        // super.show runs first so the content exists before its views are looked up.
        super.show();
        // Reset lets the same animations replay from the start on each show.
        showAnim.reset();
        showContentAnim.reset();
        View viewToAnimate = findViewById(R.id.contentContainer);
        if (viewToAnimate != null) {
            viewToAnimate.setAnimation(showContentAnim);
        }
        View windowToAnimate = findViewById(R.id.window);
        windowToAnimate.startAnimation(showAnim);
    }

    /**
     * Does not call super.hide; the window stays until the hide animation ends and its listener
     * closes the dialog.
     */
    @Override
    public final void hide() {
        hideAnim.reset();
        hideContentAnim.reset();
        View viewToAnimate = findViewById(R.id.contentContainer);
        if (viewToAnimate != null) {
            viewToAnimate.setAnimation(hideContentAnim);
        }
        View windowToAnimate = findViewById(R.id.window);
        windowToAnimate.startAnimation(hideAnim);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and ends as a cancel after the hide animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelled = true;
            hide();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected final void onStart() {
        Log.d("Ixriro", "TransitionDialog.onStart()");
        super.onStart();
        // Listeners are attached on each start; dialogButton1 must exist, the other buttons may be
        // absent.
        View ok = findViewById(R.id.dialogButton1);
        ok.setOnClickListener(new DialogPositiveListener(this, this));
        View cancel = findViewById(R.id.dialogButton2);
        if (cancel != null) {
            cancel.setOnClickListener(new DialogNegativeListener(this, this));
        }
        View dismiss = findViewById(R.id.dialogButtonDismiss);
        if (dismiss != null) {
            dismiss.setOnClickListener(new DismissClickListener(this));
        }
    }
}
