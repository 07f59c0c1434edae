/*
 * Holds one map marker: its geo point, the number shown as its label and its elapsed time in
 * milliseconds.
 */
package se.ixriro.views;

import com.google.android.maps.GeoPoint;

final class TimedGeoPoint {

    GeoPoint point;
    int value;
    int elapsedMillis;

    public TimedGeoPoint(GeoPoint point, int value, int elapsedMillis) {
        super();
        this.point = point;
        this.value = value;
        this.elapsedMillis = elapsedMillis;
    }
}
