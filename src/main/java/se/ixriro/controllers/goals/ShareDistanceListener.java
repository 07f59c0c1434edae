/*
 * Share button handler for a met distance goal. It builds a message from the saved goal and the
 * month it was stamped with. It then posts through GoalsActivity.shareGoal or, when there is no
 * valid session, hands off to LoginActivity.
 */
package se.ixriro.controllers.goals;

import android.content.Intent;
import android.view.View;

import java.text.ParseException;
import java.util.Date;

import se.ixriro.UnitSettings;
import se.ixriro.facebook.LoginActivity;

final class ShareDistanceListener implements View.OnClickListener {
    private GoalsActivity activity;

    ShareDistanceListener(GoalsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Without a parseable "goals_distance_month" stamp, the message names the current month.
        Date dateDistance = new Date();
        try {
            dateDistance = activity.monthFormat.parse(activity.prefs.getString("goals_distance_month", ""));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        float goalDistance = activity.prefs.getFloat("goals_distance", 20f);
        // Uses the activity's distanceFormat, factor and unit, so the text matches the goal shown
        // on the card; a goal of 20 with a factor of 1 reads 20 followed by the unit string.
        String distance = activity.distanceFormat.format(goalDistance * UnitSettings.getInstance(activity).getDistanceFactor())
                + activity.getResources().getString(UnitSettings.getInstance(activity).getDistanceUnitResId());

        // Date.getMonth is zero-based, which matches the order of monthNames used on the cards.
        String message = "I completed my goal to run " + distance + " in "
                + String.valueOf(activity.monthNames[dateDistance.getMonth()]);

        // When isSessionValid() is false, the message waits in pendingShareText and LoginActivity
        // starts with request code 1. GoalsActivity.onActivityResult then posts it.
        if (!activity.facebook.isSessionValid()) {
            activity.pendingShareText = message;

            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivityForResult(intent, 1);
        }
        else {
            activity.shareGoal(message);
        }
    }
}
