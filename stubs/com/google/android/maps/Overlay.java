/*
 * Stand-in for the Google Maps add-on (com.google.android.maps): something a MapView draws over its
 * background.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
