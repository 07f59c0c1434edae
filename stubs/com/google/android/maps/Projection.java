/*
 * Stand-in for the Google Maps add-on (com.google.android.maps): turns a point into screen pixels.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);
}
