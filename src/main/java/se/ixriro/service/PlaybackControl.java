package se.ixriro.service;

import android.net.Uri;
import android.os.Bundle;

/**
 * Controls the run that the storage service records. Distance is in metres and elapsed time in
 * milliseconds. A run is created through createRun, and initialize takes the run settings in a
 * Bundle.
 */
public interface PlaybackControl {

    /**
     * Checks if the service has a GPS fix.
     *
     * @return <code>true</code> once a fix has been had.
     */
    boolean hasGpsFix();

    /**
     * Checks if the run's goal has been reached.
     *
     * @return <code>true</code> if it is reached.
     */
    boolean isGoalReached();

    /**
     * Gets the state of the run: 0 not started, 1 stopped, 2 started, 3 paused.
     *
     * @return The current state.
     */
    int getState();

    /**
     * Gets the elapsed time of the run, without pauses.
     *
     * @return The elapsed milliseconds.
     */
    int getElapsed();

    /**
     * Gets the average pace of the run.
     *
     * @return The pace in minutes per kilometre.
     */
    float getPace();

    /**
     * Gets the distance of the run.
     *
     * @return The distance in metres.
     */
    int getDistance();

    /**
     * Sets the service up for a new run from a bundle.
     *
     * @param args The bundle.
     */
    void initialize(Bundle args);

    /**
     * Pauses the run.
     */
    void pause();

    /**
     * Starts the run.
     */
    void start();

    /**
     * Stops the run and stores its totals.
     */
    void stop();

    /**
     * Resumes the paused run.
     */
    void resume();

    /**
     * Creates the workout row for a new run.
     *
     * @param mode The run mode.
     * @return The URI of the workout.
     */
    Uri createRun(int mode);
}
