/*
 * Distance goal editor opened from the goals screen. It reuses EditDistanceActivity, replaces the
 * title after the parent's onCreate has set the header, and records the /goals/distance page view.
 */
package se.ixriro.controllers.goals;

import android.os.Bundle;
import android.widget.TextView;

import se.ixriro.R;
import se.ixriro.Ixriro;

public class GoalsDistanceActivity extends EditDistanceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.header_title)).setText(R.string.title_goals_distance);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ixriro.getTracker(this).trackPageView("/goals/distance");
    }
}
