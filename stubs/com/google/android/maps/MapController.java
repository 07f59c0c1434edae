/*
 * Stand-in for the Google Maps add-on (com.google.android.maps): moves and zooms a MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/** Picks the largest zoom at which the span fits the view (256 px of 360 degrees at zoom 0). */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		// Before the view has a size, the span is kept and applied once it has one.
		mapView.latSpanE6 = latSpanE6;
		mapView.lonSpanE6 = lonSpanE6;
		final int size = Math.max(1, Math.min(mapView.getWidth(), mapView.getHeight()));
		final double span = Math.max(1, Math.max(latSpanE6, lonSpanE6)) / 1E6;
		setZoom((int) Math.floor(Math.log(size * 360.0 / (256.0 * span)) / Math.log(2)));
	}
}
