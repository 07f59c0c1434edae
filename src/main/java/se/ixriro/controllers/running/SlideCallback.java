/*
 * Lets LockSlider report that the thumb was released at the slid-back end.
 */
package se.ixriro.controllers.running;

public interface SlideCallback {
    void onSlideBack();
}
