/*
 * Click handler that opens the duration goal editor. It passes the saved "goals_duration" minutes
 * from the "ixriro" preferences, defaulting to 20 like refreshStats, to GoalsDurationActivity
 * under EditDurationActivity.durationExtra.
 */
package se.ixriro.controllers.goals;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import se.ixriro.Ixriro;

final class EditDurationListener implements View.OnClickListener {
    private GoalsActivity activity;

    EditDurationListener(GoalsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(activity, GoalsDurationActivity.class);

        int goalDuration = activity.getSharedPreferences("ixriro", Context.MODE_PRIVATE).getInt("goals_duration",
                20);

        intent.putExtra(EditDurationActivity.durationExtra, goalDuration);
        Ixriro.getNavigator().replaceCurrentIntent(intent, true);
    }
}
