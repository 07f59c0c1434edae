/*
 * Draws a workout's route on a map. showRoute walks the workout's location samples, skipping those
 * with accuracy above 50, and adds each kept point to the route overlay and a bounding box in
 * integer microdegrees. It sums segment lengths and places a marker at each whole distance unit
 * with the elapsed time, then zooms and centers the map on the box and swaps in the new overlays.
 * onCreate and onNewIntent call it with the intent's workout URI.
 */
package se.ixriro.controllers.results;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.UnitSettings;
import se.ixriro.views.MarkerOverlay;
import se.ixriro.views.RouteOverlay;

public class ResultMapActivity extends MapActivity implements View.OnClickListener {
	/**
	 * Set in onCreate before showRoute first runs.
	 */
	private MapView mapView;	
	
	private void showRoute(Uri uri) {		
		RouteOverlay overlay = new RouteOverlay(this);
    	MarkerOverlay markerOverlay = new MarkerOverlay(this);
    	
		// nextUnit is the next whole unit that is due a marker, starting at 1.
		int nextUnit = 1;

        String[] projection = { "latitude", "longitude", "accuracy", "speed", "time" }; 
        // No sort order is given, so segments and markers follow the provider's row order.
        Cursor c = getContentResolver().query(Uri.withAppendedPath(uri, "locations"), projection, null, null, null);
        int latitudeColumn = c.getColumnIndex("latitude");
        int longitudeColumn = c.getColumnIndex("longitude");
        int accuracyColumn = c.getColumnIndex("accuracy");
        int timeColumn = c.getColumnIndex("time");
                
        // The bounds start inverted, with min above max, so kept points pull them out to the
        // route's extent.
        int minLat = 81000000;
        int maxLat = -81000000;
        int minLon = 181000000;
        int maxLon = -181000000;
        
        // -1 means no point has been kept yet; the first kept sample's time becomes the origin for
        // marker times.
        int firstTime = -1;        
                                
        // Also serves as the "nothing kept" sentinel checked after the loop.
        int lastLatitude = -1;
        int lastLongitude = -1;
                    
        float totalDistance = 0;
        // Location.distanceBetween writes the meters into element 0.
        float[] distance = new float[1];
        
        if(c.moveToFirst()) {
        	// route trail
        	
	        do {
		        // Degrees are scaled to integer microdegrees for GeoPoint: 59.329300 gives
		        // 59329300.
		        int latitude = (int)(c.getDouble(latitudeColumn) * 1E6);
		        int longitude = (int)(c.getDouble(longitudeColumn) * 1E6);
		        
		        float accuracy = c.getFloat(accuracyColumn);
		        
		        // Skipped samples affect neither the bounds nor the distance nor the markers.
		        if(accuracy > 50) {
		        	Log.d("Ixriro", "skip, bad accuracy: " + accuracy);
		        } else {		        
			        if(minLat > latitude) minLat = latitude;
			        if(maxLat < latitude) maxLat = latitude;
			        if(minLon > longitude) minLon = longitude;
			        if(maxLon < longitude) maxLon = longitude;

			        // The first kept sample opens the trail, sets the start marker and the time
			        // origin.
			        if(firstTime == -1) {
			        	firstTime = c.getInt(timeColumn);
			        	overlay.addPoint(new GeoPoint(latitude, longitude));			        	
			        	
			        	markerOverlay.setStartPoint(new GeoPoint(latitude, longitude));
			        	
			        	lastLatitude = latitude;
			        	lastLongitude = longitude;
			        } else {
			        	// The microdegrees are divided back to degrees to measure the step from
			        	// the previous kept point.
			        	Location.distanceBetween(lastLatitude / 1E6, lastLongitude / 1E6, latitude / 1E6, longitude / 1E6, distance);
			        	totalDistance += distance[0];		        	
	
			        	// The threshold is nextUnit·1000/factor meters. With a factor of 1, 1010 m rounds
			        	// to km 1, is marked with the time since the first kept point, and moves
			        	// nextUnit to 2, so each unit is marked once.
			        	if(totalDistance > nextUnit * 1000 / UnitSettings.getInstance(this).getDistanceFactor()) {
			        		int km = Math.round(totalDistance * UnitSettings.getInstance(this).getDistanceFactor() / 1000.0f);
	
				        	markerOverlay.addMarker(new GeoPoint(latitude, longitude), km, c.getInt(timeColumn) - firstTime);			        		        	
				        	// Setting nextUnit from km handles jumps that cross several units.
				        	// Going from 900 m to 3100 m with a factor of 1 places one marker
				        	// labelled 3, and the next threshold becomes 4000 m.
				        	nextUnit = km + 1;
			        	}
			        	
			        	// Each later kept point extends the trail after any marker for it is
			        	// placed.
			        	overlay.addPoint(new GeoPoint(latitude, longitude));
			        	
			        	lastLatitude = latitude;
			        	lastLongitude = longitude;
			        }
		        }
	        } while(c.moveToNext());
	        
	        // The end marker, the span and the center are set only if at least one point was kept.
	        if(lastLatitude != -1 && lastLongitude != -1) {
	        	markerOverlay.setEndPoint(new GeoPoint(lastLatitude, lastLongitude));
	        	        	
	        	// fit all this in 
	        	mapView.getController().zoomToSpan(maxLat - minLat, maxLon - minLon);
	        
	        	// center to center
	        	int centerLatitude = (maxLat + minLat) / 2;
	        	// Integer midpoints of the box in microdegrees.
	        	int centerLongitude = (maxLon + minLon) / 2;
	        
	        	// The map pans to the midpoint after zooming to the box's latitude and longitude
	        	// spans.
	        	mapView.getController().animateTo(new GeoPoint(centerLatitude, centerLongitude));
	        }
	        
			// The old overlays are cleared so a route opened by a new intent does not sit on top
			// of the previous one.
			mapView.getOverlays().clear();        
	        mapView.getOverlays().add(overlay);
	        mapView.getOverlays().add(markerOverlay);
        }
        // The cursor comes from a plain query, not a managed one, so it is closed here.
        c.close();
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		// The maps library requires this; false reports that no driving-directions route is shown.
		return false;
	}
	
	@Override
	public void onClick(View view) {
	    switch(view.getId()) {
	    case R.id.SatelliteButton:
	    	// Only the button for the other mode stays visible, so each tap switches mode.
	    	mapView.setSatellite(true);
	    	findViewById(R.id.SatelliteButton).setVisibility(View.INVISIBLE);
	    	findViewById(R.id.StreetButton).setVisibility(View.VISIBLE);
	    	break;
	    case R.id.StreetButton:
	    	mapView.setSatellite(false);
	    	findViewById(R.id.SatelliteButton).setVisibility(View.VISIBLE);
	    	findViewById(R.id.StreetButton).setVisibility(View.INVISIBLE);
	    	break;	
	    default:
	    }		
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Log.d("Ixriro", "[ResultMapActivity] onCreate()");
        
        setContentView(R.layout.result_map);
        
        mapView = (MapView)findViewById(R.id.ResultsMapView);
        mapView.setBuiltInZoomControls(true);
        mapView.setSatellite(false);
        
        findViewById(R.id.SatelliteButton).setOnClickListener(this);
        findViewById(R.id.StreetButton).setOnClickListener(this);
                                        
        Intent intent = getIntent();    
    	Uri workoutUri = intent.getParcelableExtra("runningworkout_uri");
    	
        showRoute(workoutUri);
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		
		Log.d("Ixriro", "[ResultMapActivity] onDestroy()");    		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is reported as unhandled without calling super, so the map does not finish
			// itself on Back.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);			
		}				
	}	
		
	@Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
                 
    	// Redraws for the new workout; showRoute replaces the overlays.
    	showRoute(intent.getParcelableExtra("runningworkout_uri"));
    	
    	Log.d("Ixriro", "[ResultMapActivity] onNewIntent()");    	    	    	
    }
    
	@Override 
	protected void onPause() {
		super.onPause();
				
		// A shared flag on the application object: true while paused and false again in onResume.
		Ixriro.getInstance().setMapPaused(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Ixriro.getInstance().setMapPaused(false);
		Ixriro.getTracker(this).trackPageView("/result/map");
	}
}
