/*
 * Animates the activity's map view to the position the location overlay reports as the current
 * location.
 */
package se.ixriro.controllers.running;

final class MapCenterRunnable implements Runnable {

    private RunningActivity activity;

    MapCenterRunnable(RunningActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.mapView.getController().animateTo(
                activity.locationOverlay.getMyLocation());
    }
}
