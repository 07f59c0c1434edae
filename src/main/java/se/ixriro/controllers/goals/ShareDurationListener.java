/*
 * Share button handler for a met duration goal. It formats the saved minutes and names the month
 * of the goal's stamp, then posts or goes through login the same way ShareDistanceListener does.
 */
package se.ixriro.controllers.goals;

import android.content.Intent;
import android.view.View;

import java.text.ParseException;
import java.util.Date;

import se.ixriro.facebook.LoginActivity;

final class ShareDurationListener implements View.OnClickListener {
    private GoalsActivity activity;

    ShareDurationListener(GoalsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Without a parseable "goals_duration_month" stamp, the current month is used.
        Date dateDuration = new Date();
        try {
            dateDuration = activity.monthFormat.parse(activity.prefs.getString("goals_duration_month", ""));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        int goalDuration = activity.prefs.getInt("goals_duration", 20);
        int hours = goalDuration / 60;
        int minutes = goalDuration % 60;
        // Always prints the minutes, so 120 reads 2h00m here but 2h on the card, and 135 reads
        // 2h15m in both.
        String duration = String.format("%dh%02dm", hours, minutes);
        // The month index from Date.getMonth is zero-based, as monthNames expects.
        String message = "I completed my goal to run " + duration + " in "
                + String.valueOf(activity.monthNames[dateDuration.getMonth()]);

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
