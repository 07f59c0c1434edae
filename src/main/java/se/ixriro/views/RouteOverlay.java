/*
 * Draws a route on a map as one stroked line through the geographic points added so far. Points
 * accumulate in insertion order through addPoint and are never removed. Each draw projects them to
 * screen pixels with the map's current projection, so the line follows panning and zooming.
 */
package se.ixriro.views;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Iterator;

import se.ixriro.R;

public final class RouteOverlay extends Overlay {
	
	private final Activity activity;
	private ArrayList points = new ArrayList();
	private Paint paint;

	public RouteOverlay(Activity activity) {
		this.activity = activity;
	    this.paint = new Paint();
	    this.paint.setColor(this.activity.getResources().getColor(
	    		R.color.red));
	    this.paint.setAntiAlias(true);
	    this.paint.setStyle(Paint.Style.STROKE);
	    this.paint.setStrokeCap(Paint.Cap.ROUND);
	    this.paint.setStrokeWidth(this.activity.getResources()
	        .getDimensionPixelSize(R.dimen.map_stroke));
	    this.paint.setPathEffect(new CornerPathEffect(2));
	    this.paint.setShadowLayer(2, 1, 1, Color.DKGRAY); 
	}
	
	public final void addPoint(GeoPoint point) {
		this.points.add(point);
	}
	
	/**
	 * The path is rebuilt on every call because pixel positions depend on the current projection,
	 * and the shadow flag is ignored. The first point starts the path and each later one extends
	 * it, so with no points an empty path is drawn.
	 */
	public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
	    Path path = new Path();
	    Iterator it = this.points.iterator();
	    Point point = new Point();
	    if (it.hasNext()) {
	      projection.toPixels((GeoPoint)it.next(), point);
	      path.moveTo(point.x, point.y);
	    }
	    while (it.hasNext()) {
	      projection.toPixels((GeoPoint)it.next(), point);
	      path.lineTo(point.x, point.y);
	    }
	    canvas.drawPath(path, this.paint);
	}
}
