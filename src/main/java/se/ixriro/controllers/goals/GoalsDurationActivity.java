/*
 * Duration goal editor opened from the goals screen. It reuses EditDurationActivity, replaces the
 * title after the parent's onCreate has set the header, and records the /goals/duration page view.
 */
package se.ixriro.controllers.goals;

import android.os.Bundle;
import android.widget.TextView;

import se.ixriro.R;
import se.ixriro.Ixriro;

public class GoalsDurationActivity extends EditDurationActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.header_title)).setText(R.string.title_goals_duration);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ixriro.getTracker(this).trackPageView("/goals/duration");
    }
}
