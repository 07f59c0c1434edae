/*
 * Passes PlaybackControl calls from a bound client on to its StorageService, writing the service's
 * package-visible fields directly and returning its live values. start reads objects that other
 * calls must set first: startTime comes from initialize and workoutUri from createRun. pause,
 * resume and stop rely on the service's own state checks. The getters report distance, elapsed
 * time, pace, fix and goal status straight from the service.
 */
package se.ixriro.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;

import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.audio.AudioFeedbackManager;
import se.ixriro.audio.FeedbackMode;
import se.ixriro.provider.WorkoutContentProvider;

/**
 * Binder that lets the running screen control the run the service records.
 */
public final class StorageServiceBinder extends Binder implements PlaybackControl {
	
	/**
	 * The service every call reads or writes.
	 */
	private StorageService service;
	
	public StorageServiceBinder(StorageService service) {
		this.service = service;
	}
	
	/**
	 * Inserts a new zeroed workout row and remembers its URI. This must run before start(), which
	 * updates that URI.
	 */
	@Override
	public final Uri createRun(int mode) {
		
		ContentValues values = new ContentValues();
		values.put("distance", 0);
		values.put("duration", 0);
		values.put("pause_duration", 0);
		Time now = new Time();
		now.setToNow();
		
		values.put("date", now.toMillis(true));
		values.put("mode", mode);
		
		// Copied to the service so onLocationChanged knows the goal type: 2 for duration, 3 for
		// distance.
		service.mode = mode;
		
		// The inserted row's URI is kept on the service. start, every location insert and
		// stopCollecting write through it.
		service.workoutUri = service.getContentResolver().insert(WorkoutContentProvider.buildUri(service.getApplicationContext(), "running_workouts"), values);
		return service.workoutUri;
	}

	// Starts collecting: resets the counters, goes to the foreground and stores the start date.
	@Override
	public final void start() {

		// initialize must run first, because it creates startTime, pauseTime and currentTime.
		service.state = 2;
		Log.d("Ixriro", "StorageService STATE_STARTED");
		
		// Timing starts here, before the counters are reset and before the foreground notification
		// goes up.
		service.startTime.setToNow();
		
		service.distance = 0;
		service.storedDuration = 0;
		service.averageSpeed = 0;
		service.pausedDuration = 0;
		
		// The handler exists only when audio feedback was set up in initialize. The first tick
		// comes after one second.
		if(service.handler != null) service.handler.postDelayed(service.tickRunnable, service.tickInterval);
		
		// An ongoing notification that opens the launcher activity in single-top mode, so tapping
		// it brings back the existing screen when that activity is on top.
		Notification notification = new Notification(R.drawable.notification_running, service.getResources().getString(R.string.running_ticker), System.currentTimeMillis());
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		
		Intent notificationIntent = new Intent(service, Ixriro.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;
		
		notification.setLatestEventInfo(service, service.getString(R.string.running_title), service.getString(R.string.running_text), contentIntent);
		
	    // Both paths use running_ticker as the notification id, which stopForegroundCompat cancels
	    // on the older path.
	    if (service.startForegroundMethod != null) {
	        service.startForegroundArgs[0] = Integer.valueOf(R.string.running_ticker);
	        service.startForegroundArgs[1] = notification;
	        service.invokeMethod(service.startForegroundMethod, service.startForegroundArgs);
	    } else {
	        // Fall back on the old API.
	        service.setForegroundArgs[0] = Boolean.TRUE;
	        service.invokeMethod(service.setForegroundMethod, service.setForegroundArgs);
	        service.notificationManager.notify(R.string.running_ticker, notification);
	    }		
		
		
		ContentValues values = new ContentValues();
		// Replaces the date set in createRun with the actual start time.
		values.put("date", service.startTime.toMillis(false));

		service.getContentResolver().update(service.workoutUri, values, null, null);
		service.getContentResolver().notifyChange(service.workoutUri, null);

	}

	@Override
	public final void initialize(Bundle args) {

		// Audio feedback is set up only when this key is present. Any mode string other than the
		// duration one selects distance feedback.
		if(args.containsKey("audiofeedback_distance_mode")) {
			service.audioFeedback = new AudioFeedbackManager(service);
			String audioFeedbackModeString = args.getString("audiofeedback_distance_mode");
			boolean durationFeedback = audioFeedbackModeString.contentEquals("audiofeedback_mode_duration");
			FeedbackMode mode = (durationFeedback) ? FeedbackMode.DURATION : FeedbackMode.DISTANCE;
			int interval = args.getInt("audiofeedback_value");
			service.audioFeedback.start(mode, interval);
			// new Handler() binds to the calling thread's Looper, so the ticks run on that thread.
			service.handler = new Handler();
			service.tickRunnable = new PositionUpdater(service);
		}		
		
		if(args.containsKey("positioning")) {
			service.locationManager = (LocationManager)service.getSystemService(Context.LOCATION_SERVICE);
			service.locationManager.addGpsStatusListener(service);
			// Asks for every GPS update (0 ms, 0 m). The filtering happens in onLocationChanged.
			service.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, service);			
		}
		
		// Reset on each initialize. goal keeps its old value when the key is missing.
		service.goalReached = false;
		
		if(args.containsKey("goal")) {
			service.goal = args.getFloat("goal");
			Log.d("Ixriro", "StorageService goal: " + service.goal);
		}
		
		// State 0 makes getElapsed return 0 until start.
		service.state = 0;
		service.locationValues = new ContentValues();
		service.gpsFixed = false;
		service.startTime = new Time();
		service.pauseTime = new Time();
		service.currentTime = new Time();
	}

	@Override
	public final void stop() {		
		service.stopCollecting();
	}

	@Override
	public final void pause() {
		service.pause();
	}
	
	@Override
	public final void resume() {
		service.resume();
	}

	@Override
	public final int getState() {
		return service.state;
	}
	
	@Override
	public final int getDistance() {
		return (int)service.distance;			
	}

	@Override
	public final int getElapsed() {
		return service.getElapsed();
	}

	@Override
	public final float getPace() {
		// Turns meters per second into minutes per kilometer (1000 / 60 ≈ 16.67); for example,
		// 3.333 m/s gives 5.0. At a speed of 0 the float division gives Infinity and does not
		// throw.
		return 16.666666f / service.averageSpeed;
	}

	@Override
	public final boolean hasGpsFix() {
		return service.gpsFixed;
	}
	
	@Override
	public final boolean isGoalReached() {
		return service.goalReached;
	}
	
	
	
	
}
