package se.ixriro.controllers.running;

/**
 * Sliding the lock back unlocks the screen; the run goes on.
 */
final class RunningCallback implements SlideCallback {
    private RunningActivity activity;

    RunningCallback(RunningActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSlideBack() {
        activity.setLockMode(false);
    }
}
