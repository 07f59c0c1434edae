/*
 * Refreshes the activity's UI, then re-posts itself on the activity handler, repeating every
 * second until removed.
 */
package se.ixriro.controllers.running;

final class TickRunnable implements Runnable {

    private RunningActivity activity;

    TickRunnable(RunningActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateUi();
        activity.handler.postDelayed(this, 1 * 1000);
    }

}
