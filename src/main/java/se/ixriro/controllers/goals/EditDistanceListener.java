/*
 * Click handler that opens the distance goal editor. It reads the saved goal from the "ixriro"
 * preferences under "goals_distance", defaulting to 20 as refreshStats does, and passes it to
 * GoalsDistanceActivity under EditDistanceActivity.distanceExtra through the navigator.
 */
package se.ixriro.controllers.goals;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import se.ixriro.Ixriro;

final class EditDistanceListener implements View.OnClickListener {
    private GoalsActivity activity;

    EditDistanceListener(GoalsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(activity, GoalsDistanceActivity.class);

        float goalDistance = activity.getSharedPreferences("ixriro", Context.MODE_PRIVATE).getFloat(
                "goals_distance", 20);

        intent.putExtra(EditDistanceActivity.distanceExtra, goalDistance);
        Ixriro.getNavigator().replaceCurrentIntent(intent, true);
    }
}
