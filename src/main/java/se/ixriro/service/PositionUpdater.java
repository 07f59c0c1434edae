/*
 * Runnable that, each time it runs, reposts itself on the storage service's handler after
 * tickInterval and then passes elapsed whole seconds and average speed to the audio feedback.
 */
package se.ixriro.service;

final class PositionUpdater implements Runnable {

    /*===================================== FIELDS
     *=====================================*/

    private StorageService storage;

    /*===================================== METHODS
     *=====================================*/

    PositionUpdater(StorageService service) {
        storage = service;
    }

    public final void run() {
        storage.handler.postDelayed(this, storage.tickInterval);
        storage.audioFeedback.update(storage.getElapsed() / 1000,
                storage.averageSpeed);
    }
}
