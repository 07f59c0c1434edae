/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no package registry serves and
 * whose tiles come from a server this machine cannot reach: a view that draws its overlays over a
 * plain background (green for satellite, grey for the street map) through a simple equirectangular
 * projection around its centre.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private boolean satellite;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 15;
	int latSpanE6, lonSpanE6;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public Projection getProjection() {
		final double pixelsPerDegree = 256.0 * Math.pow(2, zoom) / 360.0;
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint in, Point out) {
				final Point point = out != null ? out : new Point();
				point.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * pixelsPerDegree);
				point.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * pixelsPerDegree);
				return point;
			}
		};
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (latSpanE6 > 0 || lonSpanE6 > 0) {
			controller.zoomToSpan(latSpanE6, lonSpanE6);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xff2e4d2e : 0xffe0ddd5);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}
}
