/*
 * Timed run setup. It adds a row that shows the run duration and opens the duration editor, and it
 * starts the run with mode "2" and the duration as the value. The duration is in minutes: it is
 * read from preferences in onCreate, replaced and saved when a new intent carries a "duration"
 * extra, and shown as hours and minutes each time the screen resumes.
 */
package se.ixriro.controllers.run;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.controllers.goals.EditDurationActivity;

public class RunTimeActivity extends RunSetupActivity {

	/**
	 * Used when no duration has been saved yet, which shows 00:20 on the row.
	 */
	private static int defaultDuration = 20;
	
	private int duration;
	
	@Override
	protected final void addModeHeader() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
		View pickButtonView = inflater.inflate(R.layout.workout_list_pickbutton, listView, false);
		pickButtonView.findViewById(R.id.workout_pick).setOnClickListener(this);
		// The row is not selectable, so only its button reacts, through onClick.
		listView.addHeaderView(pickButtonView, null, false);
	}

	@Override
	protected final Bundle createExtras() {
		Bundle bundle = new Bundle();
		bundle.putString("mode", String.valueOf(2));
		bundle.putInt("value", duration);
		return bundle;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the editor with the current duration; any other id falls through to the base class
		// handler.
		case R.id.workout_pick: {
			Intent intent = new Intent(this, EditDurationActivity.class);
			intent.putExtra(EditDurationActivity.durationExtra, duration);
			Ixriro.getNavigator().replaceCurrentIntent(intent, true);
			break;
		}
		default:
			super.onClick(v);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState);
		TextView headerText = (TextView)findViewById(R.id.list_menubar_text);
		headerText.setText(R.string.mode_time);
		
		duration = getSharedPreferences("ixriro", MODE_PRIVATE).getInt("run_duration", defaultDuration);
		
		setupPlaylistList(listView);
	}
	
	@Override
	protected void onNewIntent(Intent intent) { super.onNewIntent(intent);
		// Only intents with a "duration" extra change the value. It is saved under run_duration so
		// onCreate restores it, and the onResume that follows refreshes the row.
		if (intent.hasExtra("duration")) {
			duration = intent.getIntExtra("duration", defaultDuration);
			
			SharedPreferences prefs = getSharedPreferences("ixriro", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("run_duration", duration);
			edit.commit();
		}
	}
	
	@Override
	protected void onResume() { super.onResume();
		// Update goal list entry
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		Date date = new Date();
		// The date only carries hours and minutes: 90 gives 01:30 with the HH:mm pattern.
		date.setHours(duration / 60);
		date.setMinutes(duration % 60);
		((TextView)listView.findViewById(R.id.workout_pick_text)).setText(sdf.format(date));
		
		Ixriro.getTracker(this).trackPageView("/run/time");
	}
}
