/*
 * Deletes the workout that the owning result screen shows when the dialog's button listener fires.
 * It then notifies the running_workouts URI so cursors watching that URI requery, and navigates
 * back.
 */
package se.ixriro.controllers.results;

import android.content.ContentResolver;
import android.content.DialogInterface;

import se.ixriro.Ixriro;
import se.ixriro.provider.WorkoutContentProvider;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	private ResultActivity activity;

	DeleteConfirmListener(ResultActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ContentResolver resolver = activity.getContentResolver();
    	resolver.delete(activity.workoutUri, null, null);									    	    	
    	// The notification goes to the list URI rather than to workoutUri. A cursor whose
    	// notification URI is running_workouts, like the monthly list, can then pick up the
    	// removal.
    	resolver.notifyChange(WorkoutContentProvider.buildUri(
    			activity.getApplicationContext(), "running_workouts"), null);
    	Ixriro.getNavigator().goBack();
	}
}
