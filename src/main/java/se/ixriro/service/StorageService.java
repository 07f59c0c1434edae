/*
 * A bound service that records a run. It takes GPS fixes as a LocationListener, keeps those good
 * enough in accuracy, time and distance, adds up distance and average speed, and inserts each kept
 * point as a location row under workoutUri through the content resolver. StorageServiceBinder
 * drives it: initialize sets up the Time objects, location updates and optional audio feedback;
 * createRun sets workoutUri; start moves to state 2 and enters the foreground. pause, resume and
 * stopCollecting then move between states. Elapsed time is wall-clock time since start minus time
 * spent paused, and stopCollecting writes the final totals to the workout row.
 */
package se.ixriro.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import se.ixriro.R;
import se.ixriro.audio.AudioFeedbackManager;

public class StorageService extends Service 
implements 
GpsStatus.Listener, 
LocationListener
{	
	private final int defaultDistance = 0;	
	private final int defaultDuration = 0;
	
	/**
	 * A fix is kept only if it is at least 10 m and 10000 ms past the last kept fix. The first fix
	 * is given these exact intervals, so it always passes those two checks.
	 */
	private final int minDistance = 10;
	private final int minTimeInterval = 10000;
	
	/**
	 * Delay in ms before the first tick that start posts.
	 */
	final int tickInterval = 1000;
	
	private StorageServiceBinder binder = new StorageServiceBinder(this);
	
	LocationManager locationManager;
	NotificationManager notificationManager;
	Runnable tickRunnable;
	Handler handler;
	AudioFeedbackManager audioFeedback;
	
	Uri workoutUri;	
	
	ContentValues locationValues;
	Time startTime;	
	Time currentTime;

	Time pauseTime;
	/**
	 * Total ms of finished pauses. The pause in progress is added by resume, or computed on the
	 * fly in getElapsed.
	 */
	long pausedDuration;
	
	private Location lastLocation;
	float distance;
	/**
	 * Final duration in ms, set by stopCollecting and returned by getElapsed once stopped.
	 */
	long storedDuration;
	int mode;
	/**
	 * Meters per second, recomputed on each kept fix.
	 */
	float averageSpeed;	
	
	// 0 = not started, 1 = stopped, 2 = started, 3 = paused
	int state = 0;
	boolean gpsFixed;
	
	/**
	 * Set by initialize. In mode 2 it is read as minutes of duration; in mode 3 as kilometers of
	 * distance.
	 */
	float goal;
	boolean goalReached;

	/**
	 * Parameter types used by onCreate to look up the foreground methods by reflection.
	 */
	private static final Class[] SET_FOREGROUND_ARGS = new Class[] { boolean.class };
	private static final Class[] START_FOREGROUND_ARGS = new Class[] { int.class, Notification.class };
	private static final Class[] STOP_FOREGROUND_ARGS = new Class[] { boolean.class };

	
	private Method stopForegroundMethod;
	Method startForegroundMethod;
	Method setForegroundMethod;

	/**
	 * Argument arrays reused for every reflective call.
	 */
	Object[] setForegroundArgs = new Object[1];
	Object[] startForegroundArgs = new Object[2];
	private Object[] stopForegroundArgs = new Object[1];

	  /**
	   * Calls the method on this service. Invocation errors are logged and dropped, so a failed
	   * foreground change does not stop recording.
	   */
	  final void invokeMethod(Method method, Object[] args) {
	        try {
	            method.invoke(this, args);
	        } catch (InvocationTargetException e) {
	            Log.w("Ixriro", "Unable to invoke method", e);
	        } catch (IllegalAccessException e) {
	            Log.w("Ixriro", "Unable to invoke method", e);
	        }
	    }

	    /**
	     * This is a wrapper around the new stopForeground method, using the older
	     * APIs if it is not available.
	     */
	    private void stopForegroundCompat() {
	        // If we have the new stopForeground API, then use it.
	        if (stopForegroundMethod != null) {
	            // True asks stopForeground to remove the notification as well.
	            stopForegroundArgs[0] = Boolean.TRUE;
	            try {
	                stopForegroundMethod.invoke(this, stopForegroundArgs);
	            } catch (InvocationTargetException e) {
	                Log.w("Ixriro", "Unable to invoke stopForeground", e);
	            } catch (IllegalAccessException e) {
	                Log.w("Ixriro", "Unable to invoke stopForeground", e);
	            }
	        } else {
	            // Fall back on the old API.
	        	notificationManager.cancel(R.string.running_ticker);
	            setForegroundArgs[0] = Boolean.FALSE;
	    		invokeMethod(setForegroundMethod, setForegroundArgs);
	    	}
	    }
	       
	  
	/**
	 * The result depends on state. Started: now minus start minus paused time. Paused: the current
	 * pause is also subtracted, so the value holds still. Stopped: storedDuration. Not started: 0.
	 * For example, a start at 10:00:00 with 60000 ms paused, read at 10:05:00, gives 240000. The
	 * result is cut to int.
	 */
	final int getElapsed() {		
		long elapsed = 0;
		
		if(state == 2) {
			currentTime.setToNow();
			elapsed = (currentTime.toMillis(false) - startTime.toMillis(false) - pausedDuration);
		} else if(state == 3) {
			currentTime.setToNow();
			long currentPausedDuration = currentTime.toMillis(false) - pauseTime.toMillis(false);
			elapsed = (currentTime.toMillis(false) - startTime.toMillis(false) - pausedDuration - currentPausedDuration);
		} else if(state == 1) {
			elapsed = storedDuration;
		}
		return (int)elapsed;
	}
	
	/**
	 * Only a started run can pause. Other states are ignored, so calling it twice does not move
	 * pauseTime.
	 */
	public final void pause() { 
		if(state == 2) {
			state = 3;
			Log.d("Ixriro", "StorageService STATE_PAUSED");
			
			pauseTime.setToNow();
		}
	}
	
	/**
	 * Adds the length of the pause that just ended. For example, a pause at 10:02:00 resumed at
	 * 10:03:30 adds 90000 ms.
	 */
	public final void resume() {

		if(state == 3) {
		
			state = 2;
			Log.d("Ixriro", "StorageService STATE_STARTED");
			
			currentTime.setToNow();
			long currentPausedDuration = currentTime.toMillis(false) - pauseTime.toMillis(false);
			this.pausedDuration += currentPausedDuration;
			Log.d("Ixriro", "resume, paused: " + pausedDuration + " +(" + currentPausedDuration + ")");
		}
		
	}
	
	/**
	 * Location updates and foreground status are dropped in every state. Totals are written only
	 * when the run was started or paused.
	 */
	public final void stopCollecting() {
		if(locationManager != null) locationManager.removeUpdates(this);
		stopForegroundCompat();
		Log.d("Ixriro", "StorageService stopCollecting()");
		
		if(state == 3 || state == 2) {
			
			if(state == 2) {
				currentTime.setToNow();
				storedDuration = currentTime.toMillis(false) - startTime.toMillis(false) - pausedDuration;
			} else if(state == 3) {
				// When stopped while paused, pauseTime is the end, so the open pause counts
				// neither in the duration nor in pause_duration.
				storedDuration = pauseTime.toMillis(false) - startTime.toMillis(false) - pausedDuration;
			}
			
			state = 1;
			Log.d("Ixriro", "StorageService STATE_STOPPED");
			
			ContentValues values = new ContentValues();
			values.put("distance", (int)distance);
			values.put("duration", (int)storedDuration);
			// Meters per millisecond here, unlike the averageSpeed field. For example, 5000 m over
			// 1500000 ms gives about 0.00333.
			float averageSpeed = (storedDuration > 0) ? (distance / storedDuration) : 0;
			values.put("average_speed", averageSpeed);
			values.put("pause_duration", (int)pausedDuration);
			

			
			Log.d("Ixriro", "duration: " + storedDuration);
			Log.d("Ixriro", "distance: " + distance);
			Log.d("Ixriro", "average speed: " + ((storedDuration > 0) ? (distance / storedDuration) : 0));
			Log.d("Ixriro", "paused duration: " + pausedDuration);
			
			
			
			// Requires workoutUri, which is set by StorageServiceBinder.createRun.
			getContentResolver().update(workoutUri,  values, null, null);
			getContentResolver().notifyChange(workoutUri, null);			

		}
		
		
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("Ixriro", "StorageService.onBind()");
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d("Ixriro", "StorageService.onCreate()");
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// getMethod finds public methods by signature. If startForeground is missing, both new
		// methods are nulled and setForeground is looked up; if that is missing too, the service
		// cannot be created.
		try {
            startForegroundMethod = getClass().getMethod("startForeground",
                    START_FOREGROUND_ARGS);
            stopForegroundMethod = getClass().getMethod("stopForeground",
                    STOP_FOREGROUND_ARGS);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            startForegroundMethod = stopForegroundMethod = null;
            try {
                setForegroundMethod = getClass().getMethod("setForeground",
                        SET_FOREGROUND_ARGS);
            } catch (NoSuchMethodException ee) {
                throw new IllegalStateException(
                        "OS doesn't have Service.startForeground OR Service.setForeground!");
            }
        }
	}
	
	
		
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		Log.d("Ixriro", "StorageService.onDestroy()");
		
		// Tears down everything initialize may have set up. Nulling the fields makes the later
		// null checks skip them.
		stopForegroundCompat();
		
		if(locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.removeGpsStatusListener(this);
			locationManager = null;
		}
		if(handler != null) {
			handler.removeCallbacks(tickRunnable);
			handler = null;
			tickRunnable = null;
		}

		if(audioFeedback != null) {
			audioFeedback.shutdown();
			audioFeedback = null;
		}

		
	}
	
	@Override
	public void onGpsStatusChanged(int event) {
		switch(event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				Log.d("Ixriro", "onGpsStatusChanged: GPS_EVENT_FIRST_FIX");
				gpsFixed = true;
				break;
			case GpsStatus.GPS_EVENT_STARTED:
				Log.d("Ixriro", "onGpsStatusChanged: GPS_EVENT_STARTED");
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				Log.d("Ixriro", "onGpsStatusChanged: GPS_EVENT_STOPPED");
				break;
			default:
				break;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		
		// Fixes that arrive while paused, stopped or not started are dropped without changing
		// lastLocation.
		if(state == 2) {
			int elapsedSeconds = getElapsed() / 1000;
			
			// duration goal
			if(mode == 2) {
				Log.d("Ixriro", "StorageService goal: " + (goal * 60) + ", actual: " + elapsedSeconds);
				// Checked on every fix, kept or not. The goal in minutes becomes seconds: a goal
				// of 30 is reached at 1800 s.
				goalReached = elapsedSeconds >= (goal * 60);
			}
			
			// Both intervals are measured from the last kept fix, not the last received one. For
			// example, a fix 8 s after it is rejected, while one at 12 s that is 10 m or more away
			// is kept.
			long timeInterval = (lastLocation != null) ? (location.getTime() - lastLocation.getTime()) : minTimeInterval;
			float distanceInterval = (lastLocation != null) ? lastLocation.distanceTo(location) : minDistance;
			
			boolean accepted = true;
			float maxAccuracy = 50f;
			float accuracy = location.getAccuracy();
			
			
			// Accuracy NOT good enough (worse than 50 meters)
			if(accuracy > maxAccuracy) {
				accepted = false;
				Log.d("Ixriro", "StorageService: Coordinate not accurate enough" + " " + "(" + accuracy + ")");
			} 
			
			// Time interval BAD (< 10 seconds)
			if(accepted && timeInterval < minTimeInterval) {
				accepted = false;
				Log.d("Ixriro", "StorageService: Coordinate too close in time");
			} 
			
			// Distance interval BAD (< 10 meters)
			if(accepted && distanceInterval < minDistance) {
				accepted = false;
				Log.d("Ixriro", "StorageService: Coordinate too close in distance");
			} 
			
			if(accepted) {
				
				// A kept fix also marks the GPS as fixed, even without a first-fix event.
				gpsFixed = true;
				
				if(lastLocation != null) distance += lastLocation.distanceTo(location);
				
				// distance goal
				if(mode == 3) {
					
					Log.d("Ixriro", "StorageService goal: " + goal + ", actual: " + distance);
					// Distance is in meters and the goal in kilometers, so a goal of 5 is reached
					// at 5000 m.
					goalReached = (distance / 1000f >= goal);
				}
				
				
				int duration = getElapsed();
				// Gives meters per second. For example, 1200 m over 400000 ms gives 3.0.
				if(duration > 0) 
					averageSpeed = distance / (duration / 1000f);
				
				if(audioFeedback != null) audioFeedback.onUpdate(getElapsed() / 1000, (int)distance);
				
				ContentResolver contentResolver = getContentResolver();
				// The shared ContentValues created in initialize is reused, so it is cleared to
				// drop the previous point's keys.
				locationValues.clear();
				locationValues.put("latitude", location.getLatitude());
				locationValues.put("longitude", location.getLongitude());				
				locationValues.put("altitude", location.getAltitude());
				locationValues.put("speed", location.getSpeed());
				locationValues.put("time", location.getTime());
				locationValues.put("accuracy", location.getAccuracy());
				
				// Each point goes under the workout URI with a "locations" path segment added.
				contentResolver.insert(Uri.withAppendedPath(workoutUri, "locations"), locationValues);				
				
				lastLocation = location;
			} 
			
			// goalReached stays true until the next initialize, so after a resume the next fix
			// pauses the run again.
			if(goalReached) {
				Log.d("Ixriro", "StorageService goal: COMPLETED");
				pause();
			}
			
		}
		
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("Ixriro", "StorageService.onUnbind()");
		return super.onUnbind(intent);
	}

}
