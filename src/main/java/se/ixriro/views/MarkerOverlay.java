/*
 * Paints run markers over a MapView: addMarker queues distance markers with elapsed times, and
 * setStartPoint and setEndPoint give an optional start and end. draw projects each point to screen
 * pixels and places icons and labels at density-scaled offsets from it. Each distance marker shows
 * its value and its time as clock text.
 */
package se.ixriro.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.format.DateUtils;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import se.ixriro.R;

public final class MarkerOverlay extends Overlay {

    /**
     * Untyped list holding TimedGeoPoint entries in insertion order; draw casts each element back
     * to TimedGeoPoint.
     */
    private ArrayList markers;
    private GeoPoint startPoint;
    private GeoPoint endPoint;
    /**
     * Source of the density, text size and bitmaps used on each draw.
     */
    private Activity activity;

    public MarkerOverlay(Activity activity) {
        super();
        markers = new ArrayList();
        this.activity = activity;
    }

    public final void setStartPoint(GeoPoint point) {
        startPoint = point;
    }

    /**
     * The distance becomes the marker's label value and the time its elapsed milliseconds.
     */
    public final void addMarker(GeoPoint point, int distance, int time) {
        markers.add(new TimedGeoPoint(point, distance, time));
    }

    public final void setEndPoint(GeoPoint point) {
        endPoint = point;
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Projection projection = mapView.getProjection();
        float scale = activity.getResources().getDisplayMetrics().density;
        // Offsets are dp scaled to pixels with +0.5 before truncation: at density 1.5, -31 dp
        // gives (int)(-46.5 + 0.5) = -46 px.
        int iconOffset = (int) (-31 * scale + 0.5f);
        int timeOffsetX = (int) (-11 * scale + 0.5f);
        int distanceOffsetX = (int) (-24 * scale + 0.5f);
        int offsetY = (int) (-13 * scale + 0.5f);
        int startOffsetX = (int) (-16 * scale + 0.5f);
        int endOffsetX = (int) (-9 * scale + 0.5f);
        int startEndOffsetY = (int) (-22 * scale + 0.5f);
        
        Paint paint = new Paint();
        // Alpha 230 of 255 draws every bitmap about 90% opaque.
        paint.setAlpha(230);

        // Label paints, the icon and the formatter are only built when at least one marker exists.
        if (!markers.isEmpty()) {

            Paint distancePaint = new Paint();
            distancePaint.setColor(Color.WHITE);
            distancePaint.setAntiAlias(true);
            distancePaint.setTextSize(activity.getResources()
                    .getDimensionPixelSize(R.dimen.smallFontSize));
            distancePaint.setFakeBoldText(true);
            // A negative dy puts the dark gray shadow one pixel above the white text.
            distancePaint.setShadowLayer(1.0f, 0.0f, -1.0f, Color.DKGRAY);

            Paint timePaint = new Paint();
            timePaint.setColor(Color.DKGRAY);
            timePaint.setAntiAlias(true);
            timePaint.setTextSize(activity.getResources()
                    .getDimensionPixelSize(R.dimen.smallFontSize));
            timePaint.setFakeBoldText(true);

            Bitmap markerIcon = BitmapFactory.decodeResource(activity
                    .getResources(), R.drawable.marker_kilometer_small);

            Iterator it = markers.iterator();

            Point screenPoint = new Point();
            NumberFormat timeFormat = NumberFormat.getInstance();
            timeFormat.setMaximumFractionDigits(0);
            timeFormat.setMinimumFractionDigits(0);
            timeFormat.setMinimumIntegerDigits(1);

            while (it.hasNext()) {
                TimedGeoPoint m = (TimedGeoPoint) it.next();
                // One Point is reused; toPixels overwrites it with each marker's screen position.
                projection.toPixels(m.point, screenPoint);
                canvas.drawBitmap(markerIcon, iconOffset + screenPoint.x,
                        iconOffset + screenPoint.y, paint);
                // Both labels share one baseline 13 dp above the point; the distance starts 24 dp
                // left of it and the time 11 dp left.
                canvas.drawText(String.valueOf(m.value), distanceOffsetX + screenPoint.x,
                        offsetY + screenPoint.y, distancePaint);
                // formatElapsedTime takes seconds, so 125000 ms becomes 125 s and is shown as
                // 02:05.
                canvas.drawText(DateUtils.formatElapsedTime(m.elapsedMillis / 1000), timeOffsetX
                        + screenPoint.x, offsetY + screenPoint.y, timePaint);
            }
        }

        // Start and end icons are painted after the markers and so sit on top of them.
        if (startPoint != null) {
            Bitmap marker = BitmapFactory.decodeResource(activity
                    .getResources(), R.drawable.marker_start);
            Point screenPoint = new Point();
            projection.toPixels(startPoint, screenPoint);
            canvas.drawBitmap(marker, startOffsetX + screenPoint.x,
                    startEndOffsetY + screenPoint.y, paint);
        }

        if (endPoint != null) {
            Bitmap marker = BitmapFactory.decodeResource(activity
                    .getResources(), R.drawable.marker_end);
            Point screenPoint = new Point();
            projection.toPixels(endPoint, screenPoint);
            canvas.drawBitmap(marker, endOffsetX + screenPoint.x,
                    startEndOffsetY + screenPoint.y, paint);
        }
    }
}
