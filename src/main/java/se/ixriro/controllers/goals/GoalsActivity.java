/*
 * Builds the goals screen from inflated cards and keeps them current. onCreate inflates the
 * distance card and, depending on UnitSettings.isPro, a duration card or a count card, and
 * attaches this package's edit, share and reset listeners to them. refreshStats totals this
 * month's running workouts from the content provider and compares them with the stored goals,
 * setting the progress, success and expiry views. Editor results arrive through onNewIntent, which
 * stores the new goal stamped with the current yyyy-MM month, and the onResume that follows
 * redraws the cards. The package-private fields are shared state that the listener classes read
 * and write directly.
 */
package se.ixriro.controllers.goals;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.UnitSettings;
import se.ixriro.facebook.FacebookHelper;
import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.widgets.ProgressBarView;

/**
 * Monthly goal overview. It shows a distance card plus either a duration card or a count card,
 * drawn from this month's workouts, with the goals kept in the "ixriro" preferences.
 */
public class GoalsActivity extends Activity {
    /**
     * Shared with ShareDistanceListener, so the card and the share message format the goal the
     * same way: at most one fraction digit, so 20 shows as 20 and 20.5 as 20.5.
     */
    NumberFormat distanceFormat;
    /**
     * Writes goal month stamps as yyyy-MM in onNewIntent and the reset listeners, and parses them
     * back in refreshStats and the share listeners.
     */
    SimpleDateFormat monthFormat;
    /**
     * Indexed by a zero-based month, from Calendar.MONTH here and from Date.getMonth in the share
     * listeners, so it needs twelve entries starting with January.
     */
    CharSequence[] monthNames;
    SharedPreferences prefs;
    /**
     * One editor is reused for every write from this class and from the reset listeners; each
     * write is followed by commit.
     */
    SharedPreferences.Editor prefsEditor;

    com.facebook.android.Facebook facebook;
    /**
     * Message held by a share listener while LoginActivity runs; onActivityResult posts it after a
     * successful login.
     */
    String pendingShareText;

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Ixriro", "[GoalsActivity] onResume()");
        Ixriro.getTracker(this).trackPageView("/goals");

        // Redraws on each return to the screen, including after onNewIntent has stored a new goal.
        refreshStats();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goals);

        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        LinearLayout layout = (LinearLayout) findViewById(R.id.content);

        // The distance card goes in first at index 0, and the second card is inserted at index 1
        // below.
        View v = li.inflate(R.layout.goals_distance, layout, false);
        layout.addView(v, 0);

        v.findViewById(R.id.edit_button).setOnClickListener(new EditDistanceListener(this));
        v.findViewById(R.id.share_button).setOnClickListener(new ShareDistanceListener(this));
        v.findViewById(R.id.reset_button).setOnClickListener(new ResetDistanceMonthListener(this));

        UnitSettings.getInstance(this);
        // Second card: the duration goal when enabled, otherwise the count goal
        if (UnitSettings.isPro(this)) {
            v = li.inflate(R.layout.goals_duration, layout, false);
            layout.addView(v, 1);

            v.findViewById(R.id.edit_button).setOnClickListener(new EditDurationListener(this));
            v.findViewById(R.id.share_button).setOnClickListener(new ShareDurationListener(this));
            v.findViewById(R.id.reset_button).setOnClickListener(new ResetDurationMonthListener(this));
        }
        else {
            v = li.inflate(R.layout.goals_count_card, layout, false);
            // The count card is clickable as a whole and has no separate edit, share or reset
            // buttons.
            v.setOnClickListener(new CountCardListener(this));
            layout.addView(v, 1);
        }

        distanceFormat = NumberFormat.getInstance();
        distanceFormat.setMaximumFractionDigits(1);
        distanceFormat.setMinimumFractionDigits(0);
        distanceFormat.setMinimumIntegerDigits(1);

        monthFormat = new SimpleDateFormat("yyyy-MM");

        monthNames = getResources().getTextArray(R.array.goals_month_names);

        prefs = getSharedPreferences("ixriro", MODE_PRIVATE);
        // Both open the same "ixriro" file, so changes committed through the editor show up in
        // later reads through prefs.
        prefsEditor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();

        facebook = FacebookHelper.getSession(this);

        // Comes after the formats, month names and prefs are set, since refreshStats uses all of
        // them.
        refreshStats();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("Ixriro", "[GoalsActivity] onNewIntent()");

        // Checked in this order, so an intent carrying both extras updates only the distance goal.
        // Stamping the current month marks the new goal as not expired.
        if (intent.hasExtra("distance")) {
            float distance = intent.getFloatExtra("distance", 0f);
            prefsEditor.putFloat("goals_distance", distance);
            prefsEditor.putString("goals_distance_month", monthFormat.format(new Date()));
            prefsEditor.commit();
        }
        else if (intent.hasExtra("duration")) {
            int duration = intent.getIntExtra("duration", 0);
            prefsEditor.putInt("goals_duration", duration);
            prefsEditor.putString("goals_duration_month", monthFormat.format(new Date()));
            prefsEditor.commit();
        }
    }

    void refreshStats() {
        Calendar calendar = Calendar.getInstance();

        // Fraction of the month elapsed, drawn as the second progress marker; day 15 of a 30-day
        // month gives 0.5.
        float monthRatio = (float) calendar.get(Calendar.DAY_OF_MONTH)
                / calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Rewinds the same calendar to midnight on the 1st; its month field is still read later
        // for the month label.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long firstOfMonth = calendar.getTimeInMillis();

        int monthDistance = 0;
        int monthDuration = 0;
        int monthCount = 0;

        // Aggregates without GROUP BY collapse all matching workouts into one row of totals.
        String[] projection = { "_id", "date",
                "sum(distance) as distance",
                "sum(duration) as duration",
                "count(_id) as month_count",
        };

        String[] selectionArgs = null;

        // Workout dates are compared as epoch milliseconds against the start of the month.
        String selection = "date >= " + firstOfMonth;

        Uri uriWorkouts = WorkoutContentProvider.buildUri(getApplicationContext(), "running_workouts");

        Cursor cursor = getContentResolver().query(uriWorkouts, projection, selection, selectionArgs, null);

        Uri notifyUri = WorkoutContentProvider.buildUri(getApplicationContext(), "running_workouts");
        cursor.setNotificationUri(getContentResolver(), notifyUri);

        // With no row the totals stay 0. Duration totals arrive in milliseconds and become whole
        // minutes, so 5,400,000 ms gives 90.
        if (cursor.moveToFirst()) {
            monthDistance = cursor.getInt(cursor.getColumnIndex("distance"));
            monthDuration = cursor.getInt(cursor.getColumnIndex("duration")) / 1000 / 60;
            monthCount = cursor.getInt(cursor.getColumnIndex("month_count"));
        }
        cursor.close();

        // Distance
        Date today = new Date();
        Date dateDistance = new Date();

        try {
            // An empty or unparseable stamp leaves dateDistance as now, so a goal that was never
            // stamped counts as this month's and not expired.
            dateDistance = monthFormat.parse(prefs.getString("goals_distance_month", ""));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        float goalDistance = prefs.getFloat("goals_distance", 20f);
        // Workout distance is summed in metres and the goal kept in kilometres, hence the × 0.001:
        // 15,000 m against a goal of 20 gives 0.75. A goal of 0 counts as met, and the ratio is
        // capped at 1.
        float ratioDistance = goalDistance == 0 ? 1
                : Math.min(1f, ((monthDistance / goalDistance) * 0.001f));

        boolean expired = false;
        // Months are compared as year × 12 + month, so a December stamp counts as expired in the
        // following January even though its month number is larger.
        if (today.getYear() * 12 + today.getMonth() > dateDistance.getYear() * 12 + dateDistance.getMonth()) {
            expired = true;
        }
        boolean success = false;
        if (ratioDistance >= 1f) {
            success = true;
        }
        boolean failure = false;
        // Failure needs both a past month and an unmet goal; a goal met in a past month still
        // shows as success.
        if (expired && !success) {
            failure = true;
        }

        Log.d("Ixriro", "dateDistance: " + dateDistance);
        Log.d("Ixriro", "goalDistance: " + goalDistance);
        Log.d("Ixriro", "ratioDistance: " + ratioDistance);
        Log.d("Ixriro", "expired: " + expired);
        Log.d("Ixriro", "success: " + success);
        Log.d("Ixriro", "failure: " + failure);

        View v = findViewById(R.id.distance_card);

        v.findViewById(R.id.check).setVisibility(success ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.flag).setVisibility(success ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.failure).setVisibility(failure ? View.VISIBLE : View.GONE);

        ((ProgressBarView) v.findViewById(R.id.progress)).setIndeterminate(failure);
        ((ProgressBarView) v.findViewById(R.id.progress))
                .setLabel(distanceFormat.format((monthDistance / 1000.0) * UnitSettings.getInstance(this).getDistanceFactor())
                        + getResources().getString(UnitSettings.getInstance(this).getDistanceUnitResId()));
        ((ProgressBarView) v.findViewById(R.id.progress)).setRange(ratioDistance, monthRatio);

        // Share appears only for a met goal and reset only for an expired one;
        // ResetDistanceMonthListener restamps the month and calls refreshStats again.
        v.findViewById(R.id.share_button).setVisibility(success ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.reset_button).setVisibility(expired ? View.VISIBLE : View.GONE);

        ((TextView) v.findViewById(R.id.month)).setText(String.valueOf(monthNames[calendar.get(Calendar.MONTH)]));
        ((TextView) v.findViewById(R.id.goal)).setText(distanceFormat.format(goalDistance
                * UnitSettings.getInstance(this).getDistanceFactor())
                + getResources().getString(UnitSettings.getInstance(this).getDistanceUnitResId()));
        ((TextView) v.findViewById(R.id.run_count)).setText(monthCount + (monthCount == 1 ? " workout" : " workouts"));

        UnitSettings.getInstance(this);
        if (UnitSettings.isPro(this)) {
            // Duration
            Date dateDuration = new Date();

            try {
                dateDuration = monthFormat.parse(prefs.getString("goals_duration_month", ""));
            }
            catch (ParseException e) {
                e.printStackTrace();
            }

            int goalDuration = prefs.getInt("goals_duration", 20);
            // Both sides are in minutes, so 90 against a goal of 120 gives 0.75. As with distance,
            // a zero goal counts as met and the ratio is capped at 1.
            float ratioDuration = goalDuration == 0 ? 1 : Math.min(1f, ((monthDuration / (float) goalDuration)));

            boolean expiredDuration = false;
            if (today.getYear() * 12 + today.getMonth() > dateDuration.getYear() * 12 + dateDuration.getMonth()) {
                expiredDuration = true;
            }
            boolean successDuration = false;
            if (ratioDuration >= 1f) {
                successDuration = true;
            }
            boolean failureDuration = false;
            if (!successDuration && expiredDuration) {
                failureDuration = true;
            }

            Log.d("Ixriro", "dateDuration: " + dateDuration);
            Log.d("Ixriro", "goalDuration: " + goalDuration);
            Log.d("Ixriro", "ratioDuration: " + ratioDuration);
            Log.d("Ixriro", "expired: " + expiredDuration);
            Log.d("Ixriro", "success: " + successDuration);
            Log.d("Ixriro", "failure: " + failureDuration);

            // Splits the minutes for the label, so 90 shows as 1h30m.
            int monthHours = monthDuration / 60;
            int monthMinutes = monthDuration % 60;

            int goalHours = goalDuration / 60;
            int goalMinutes = goalDuration % 60;

            v = findViewById(R.id.duration_card);

            v.findViewById(R.id.check).setVisibility(successDuration ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.flag).setVisibility(successDuration ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.failure).setVisibility(failureDuration ? View.VISIBLE : View.GONE);
            ((ProgressBarView) v.findViewById(R.id.progress)).setIndeterminate(failureDuration);
            ((ProgressBarView) v.findViewById(R.id.progress)).setLabel(String.format("%dh%02dm", monthHours, monthMinutes));
            ((ProgressBarView) v.findViewById(R.id.progress)).setRange(ratioDuration, monthRatio);

            // Share and reset follow the same rules as on the distance card. Further down, the
            // goal text drops the minutes when they are zero, so 120 shows as 2h and 135 as 2h15m.
            v.findViewById(R.id.share_button).setVisibility(successDuration ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.reset_button).setVisibility(expiredDuration ? View.VISIBLE : View.GONE);

            ((TextView) v.findViewById(R.id.month)).setText(String.valueOf(monthNames[calendar.get(Calendar.MONTH)]));
            ((TextView) v.findViewById(R.id.goal)).setText(goalMinutes == 0 ? String.format("%dh", goalHours, goalMinutes)
                    : String.format("%dh%02dm", goalHours, goalMinutes));
            ((TextView) v.findViewById(R.id.run_count))
                    .setText(monthCount + (monthCount == 1 ? " workout" : " workouts"));
        }
    }

    /**
     * Posts through FacebookHelper with the stored session. It is called directly when the session
     * is valid and from onActivityResult after a login.
     */
    final void shareGoal(String message) {
        FacebookHelper.publishToFeed(facebook, this, message, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one the share listeners use to start LoginActivity, and only
        // RESULT_OK posts the pending message.
        if (requestCode == 1 /* login */) {
            if (resultCode == RESULT_OK) {
                shareGoal(pendingShareText);
            }
        }
    }

}
