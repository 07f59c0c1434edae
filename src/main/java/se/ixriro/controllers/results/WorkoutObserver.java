/*
 * Reloads the owning result screen whenever the watched workout URI changes, with callbacks run
 * through the Handler given to the constructor.
 */
package se.ixriro.controllers.results;

import android.database.ContentObserver;
import android.os.Handler;

final class WorkoutObserver extends ContentObserver {
	private ResultActivity activity;
	

	WorkoutObserver(ResultActivity activity, Handler handler) {
		super(handler);
		
		this.activity = activity;
	}
	
	@Override
	public final void onChange(boolean selfChange)	{
		activity.loadWorkout();		
	}		
}
