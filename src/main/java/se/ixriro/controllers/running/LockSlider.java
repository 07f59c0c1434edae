/*
 * Turns horizontal drags that start on the lock view's thumb into scrolling of that view, fading
 * the thumb's fade layer as it moves. When the thumb is let go at or below the snap threshold, it
 * calls SlideCallback.onSlideBack. setLockVisible shows the view scrolled to maxScroll with a
 * slide-in and attaches the touch listener, or slides it out and detaches it. onTouch feeds every
 * event to the GestureDetector, whose onDown and onScroll callbacks here track the thumb and
 * scroll the view.
 */
package se.ixriro.controllers.running;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import se.ixriro.R;
import se.ixriro.widgets.LockView;

public final class LockSlider implements GestureDetector.OnGestureListener, View.OnTouchListener {

    private Activity activity;

    private GestureDetector gestureDetector;

    private SlideCallback callback;

    private ImageView thumb;

    /**
     * The fade_layer of the thumb's LayerDrawable; its alpha follows the scroll position.
     */
    private Drawable thumbLayer;

    /**
     * Dimensions are read once, in pixels; a scrollX at or below snapThreshold on release counts
     * as slid back.
     */
    private final int snapThreshold;

    private final int maxScroll;

    private final int minScroll;

    /**
     * Set in onDown when the touch starts on the thumb; onTouch acts on release only while it is
     * true.
     */
    private boolean isTouching;

    LockView lockView;

    public LockSlider(LockView lockView, Activity a, SlideCallback callback) {
        this.lockView = lockView;
        this.activity = a;
        this.callback = callback;
        this.gestureDetector = new GestureDetector(this.activity, this);
        this.thumb = (ImageView) this.lockView.findViewById(R.id.lock_thumb);
        this.thumb.setClickable(false);
        this.lockView.setClickable(false);
        this.thumbLayer = ((LayerDrawable) this.thumb.getDrawable())
                .findDrawableByLayerId(R.id.fade_layer);
        this.snapThreshold = (int) this.activity.getResources().getDimension(
                R.dimen.slider_snap_threshold);
        this.maxScroll = (int) this.activity.getResources().getDimension(
                R.dimen.slider_max_scroll);
        this.minScroll = (int) this.activity.getResources().getDimension(
                R.dimen.slider_min_scroll);
    }

    void resetAlpha() {
        this.thumbLayer.setAlpha(255);
        this.thumb.invalidate();
    }

    public void setLockVisible(boolean shouldBeVisible) {
        if (shouldBeVisible) {
            // Starting at maxScroll puts the slider at its locked end, with the fade layer fully
            // opaque.
            this.lockView.scrollTo(this.maxScroll, 0);
            resetAlpha();
            this.lockView.setVisibility(View.VISIBLE);
            final Animation slideAnim = AnimationUtils.loadAnimation(
                    this.activity, R.anim.slide_in_left);
            this.lockView.startAnimation(slideAnim);
            this.lockView.setOnTouchListener(this);
        } else {
            final Animation slideAnim = AnimationUtils.loadAnimation(
                    this.activity, R.anim.slide_out_right);
            slideAnim.setAnimationListener(new HideLockListener(this));
            this.lockView.startAnimation(slideAnim);
            // The touch listener is removed at once, so drags are ignored while the slide-out
            // runs; HideLockListener hides the view when it ends.
            this.lockView.setOnTouchListener(null);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Only a press inside the thumb's hit rect counts, and the result is also returned to the
        // detector.
        final Rect hitRect = new Rect();
        this.thumb.getHitRect(hitRect);
        this.isTouching = hitRect.contains((int) e.getX(), (int) e.getY());
        return this.isTouching;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        // Clamp the scroll so the view stays between minScroll and maxScroll
        if (distanceX > this.maxScroll - this.lockView.getScrollX()) {
            distanceX = this.maxScroll - this.lockView.getScrollX();
        } else if (distanceX < this.minScroll - this.lockView.getScrollX()) {
            distanceX = this.minScroll - this.lockView.getScrollX();
        }
        // Example with maxScroll 200: at scrollX 190, a distanceX of 30 is cut to 10, ending at
        // 200. Alpha is then 255 times scrollX over maxScroll, so scrollX 100 gives 127, and any
        // negative scrollX gives 0.
        this.lockView.scrollBy((int) distanceX, 0);
        final int alpha = (int) (255.0F * Math.max(0, this.lockView.getScrollX())
                / this.maxScroll);
        this.thumbLayer.setAlpha(alpha);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final boolean handled = this.gestureDetector.onTouchEvent(event);
        // On release of a thumb drag, a scroll at or below snapThreshold reports the slide back.
        // Otherwise the view scrolls back to maxScroll and the fade layer is made opaque again.
        if (this.isTouching && event.getAction() == MotionEvent.ACTION_UP) {
            this.isTouching = false;
            if (this.lockView.getScrollX() <= this.snapThreshold) {
                this.callback.onSlideBack();
            } else {
                this.lockView.smoothScrollTo(this.maxScroll);
                this.lockView.invalidate();
                this.thumbLayer.setAlpha(255);
            }
        }

        // Returns the detector's result, not whether the release was handled.
        return handled;
    }
}
