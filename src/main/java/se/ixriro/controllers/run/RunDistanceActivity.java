/*
 * Sets up a distance run. It keeps a goal distance loaded from the "ixriro" preference
 * "run_distance", shows it in a mode header row, and supplies mode "3" with that value through
 * createExtras. Tapping the goal row passes the current value to EditDistanceActivity. An intent
 * arriving at onNewIntent with a "distance" extra replaces the goal and stores it. onResume
 * redraws the goal text each time.
 */
package se.ixriro.controllers.run;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.NumberFormat;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.UnitSettings;
import se.ixriro.controllers.goals.EditDistanceActivity;

public class RunDistanceActivity extends RunSetupActivity {
	/**
	 * Fallback used when the preference is absent, and by getFloatExtra when the extra is present
	 * but not a float.
	 */
	private static float defaultDistance = 3.0f;

	private float distance;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final TextView textView = (TextView)findViewById(R.id.run_setup_header_text);

		textView.setText(R.string.sprint_distancerun);

		// Distance goal
		final SharedPreferences settings = getSharedPreferences("ixriro", MODE_PRIVATE);
		distance = settings.getFloat(
				"run_distance",
				defaultDistance);
		
		setupPlaylistList(listView);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(
			Intent intent)
	{
		super.onNewIntent(intent);

		Log.d("Ixriro", "[RunDistanceActivity] onNewIntent()");
		
		// Intents without the extra leave both the current goal and the stored preference
		// unchanged.
		if (!intent.hasExtra("distance"))
			return;
		
		distance = intent.getFloatExtra("distance", defaultDistance);
		
		SharedPreferences.Editor editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
        editor.putFloat("run_distance", distance);
        editor.commit();
	}

	/* (non-Javadoc)
	 * @see se.ixriro.controllers.run.RunSetupActivity#createExtras()
	 */
	@Override
	protected final Bundle createExtras() {
		final Bundle bundle = new Bundle();
		
		// The mode is sent as the string "3", not an int. The goal goes under "value" in the same
		// units as the stored preference.
		bundle.putString("mode", String.valueOf(3));
		bundle.putFloat("value", distance);
		
		return bundle;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(
			View view)
	{
		switch (view.getId()) {
		case R.id.sprint_distancerun_goal:
		{
        	final Intent intent = new Intent(this, EditDistanceActivity.class);
        	intent.putExtra(EditDistanceActivity.distanceExtra, distance);
        	Ixriro.getNavigator().replaceCurrentIntent(intent, true);
			return;
		}
		}
		
		super.onClick(view);
	}

	/* (non-Javadoc)
	 * @see se.ixriro.controllers.run.RunSetupActivity#addModeHeader()
	 */
	@Override
	protected final void addModeHeader() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View modeHeaderView = inflater.inflate(R.layout.list_row_cell_distancemode_header, listView, false);
		modeHeaderView.findViewById(R.id.sprint_distancerun_goal).setOnClickListener(this);
		// Passing false makes the header not selectable, so taps reach only the goal view's own
		// listener, which is this activity's onClick.
		listView.addHeaderView(modeHeaderView, null, false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        
        final NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(1);
        formatter.setMinimumFractionDigits(1);
        formatter.setMinimumIntegerDigits(1);

        // The stored value is multiplied by the unit factor and shown with exactly one decimal.
        // For example, a goal of 3 with a factor of 1 prints 3.0 followed by the unit string.
        String string = formatter.format(distance * UnitSettings.getInstance(this).getDistanceFactor());
        string += getResources().getString(UnitSettings.getInstance(this).getDistanceUnitResId());
        
		// The goal label lives in the mode header row, so it is found through the list view.
		final TextView textView = (TextView)listView.findViewById(R.id.sprint_distancerun_goal_value);
		textView.setText(string);
		
		Ixriro.getTracker(this).trackPageView(
        		"/run/distance");
	}
}
