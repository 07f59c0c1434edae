package se.ixriro.controllers.running;

/**
 * Sliding the lock back aborts the current run.
 */
final class RunningCallback implements SlideCallback {
    private RunningActivity activity;

    RunningCallback(RunningActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSlideBack() {
        activity.abortRun();
    }
}
