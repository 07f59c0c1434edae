package se.ixriro.controllers.goals;

import android.view.View;

import java.util.Date;

/**
 * Restamps the distance goal with the current month and redraws the cards, which no longer treat it
 * as expired. The goal value is kept.
 */
final class ResetDistanceMonthListener implements View.OnClickListener {
    private GoalsActivity activity;

    ResetDistanceMonthListener(GoalsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.prefsEditor.putString("goals_distance_month", activity.monthFormat.format(new Date()));
        activity.prefsEditor.commit();
        activity.refreshStats();
    }
}
