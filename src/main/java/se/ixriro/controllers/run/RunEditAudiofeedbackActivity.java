/*
 * Edits the audio feedback setting, which is a mode (distance or duration) plus a value in meters
 * or seconds. Two checkable rows choose the mode, and updatePickers re-ranges and relabels the
 * same two number pickers for it. Each picker change runs onValueChanged, which rebuilds
 * distanceMeters or durationSeconds and then calls updateLabels. Both values are kept while the
 * mode switches, but Save writes only the selected one, with the mode, to the "ixriro" preferences
 * before going back. Cancel goes back without writing.
 */
package se.ixriro.controllers.run;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import java.text.NumberFormat;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.UnitSettings;
import se.ixriro.widgets.NumberPickerView;
import se.ixriro.widgets.ValueCallback;

public class RunEditAudiofeedbackActivity extends Activity implements View.OnClickListener, ValueCallback {
	/**
	 * Distance value in meters. The metric pickers show it as whole kilometers plus the remaining
	 * meters.
	 */
	private int distanceMeters;
	/**
	 * Duration value in seconds, shown on the pickers as minutes plus seconds.
	 */
	private int durationSeconds;
	
	/**
	 * Returns true if the distance option is selected,
	 * false if the duration option is selected.
	 */
	private boolean isDistanceSelected() {
		// The distance row's checked state decides the mode for updatePickers, onValueChanged and
		// saving. onClick and onCreate keep the two rows opposite.
		return ((Checkable)findViewById(R.id.audio_edit_distance_row_checkmark_container)).isChecked();
	}
	
	private void updatePickers() {
		float value1;
		float value2;		
		
		if (isDistanceSelected()) {
			// Metric example: 2500 m splits into 2 on the first picker, by integer division, and
			// 500 on the second. onValueChanged adds them back as 2 × 1000 + 500 = 2500.
			if(UnitSettings.getInstance(this).isMetric()){
				//km
				value1 = distanceMeters/1000;
				value2 = (distanceMeters % 1000);
				((NumberPickerView)findViewById(R.id.audio_edit_distance_picker1)).setRange(10f, 1f);
				((NumberPickerView)findViewById(R.id.audio_edit_distance_picker1)).setLabel("kilometers");
				((NumberPickerView)findViewById(R.id.audio_edit_distance_picker2)).setRange(900f, 100f);
				((NumberPickerView)findViewById(R.id.audio_edit_distance_picker2)).setLabel("meters");
			} else {
				//miles
				value1 = ((int)(distanceMeters*0.62150407f))/1000;
				// The meters are scaled by the constant, and the result is split into a whole part
				// and a fraction. For example, 2500 gives 1553.76, so the first picker gets 1553 /
				// 1000 = 1 and the second gets 0.001 × 553.76 ≈ 0.554.
				value2 = 0.001f*((distanceMeters*0.62150407f) % (1000.0f));
				((NumberPickerView)findViewById(R.id.audio_edit_distance_picker1)).setRange(10f, 1f);
				((NumberPickerView)findViewById(R.id.audio_edit_distance_picker1)).setLabel("miles");
				((NumberPickerView)findViewById(R.id.audio_edit_distance_picker2)).setRange(0.9f,0.1f);
				((NumberPickerView)findViewById(R.id.audio_edit_distance_picker2)).setLabel("miles");
			}
			((NumberPickerView)findViewById(R.id.audio_edit_distance_picker1)).setValue(value1);
			((NumberPickerView)findViewById(R.id.audio_edit_distance_picker2)).setValue(value2);
		} else {
			// Duration example: 150 s gives 2 minutes and 30 seconds. As in the distance branch,
			// the values are set after the ranges.
			value1 = durationSeconds/60;
			value2 = durationSeconds % 60;
			((NumberPickerView)findViewById(R.id.audio_edit_distance_picker1)).setRange(60f, 1f);
			((NumberPickerView)findViewById(R.id.audio_edit_distance_picker1)).setLabel("minutes");
			((NumberPickerView)findViewById(R.id.audio_edit_distance_picker2)).setRange(30f, 30f);
			((NumberPickerView)findViewById(R.id.audio_edit_distance_picker2)).setLabel("seconds");

			((NumberPickerView)findViewById(R.id.audio_edit_distance_picker1)).setValue(value1);
			((NumberPickerView)findViewById(R.id.audio_edit_distance_picker2)).setValue(value2);
		}
	}

	private void updateLabels() {
		// The distance is shown with exactly one decimal, so 2500 m at a factor of 1 shows 2.5
		// before the unit string.
		final NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(1);
        formatter.setMinimumFractionDigits(1);
        formatter.setMinimumIntegerDigits(1);
        
		final String separator = " ";

        String distanceOption = getString(R.string.sprint_goal_coaching_goal_value) + separator;
        
        //	distance string
        String distanceString = formatter.format((distanceMeters/1000.0f) * UnitSettings.getInstance(this).getDistanceFactor());
        distanceString += getResources().getString(UnitSettings.getInstance(this).getDistanceUnitResId());

        distanceOption += distanceString + separator;
        ((TextView)findViewById(R.id.audio_edit_distance_row_checkmark_container).findViewById(R.id.audio_edit_distance_row_text_id)).setText(distanceOption);


        
        String durationOption = getString(R.string.sprint_goal_coaching_goal_value) + separator;
        // Minutes and seconds, so 150 s prints as "02:30" and 3600 s as "60:00".
        final String durationString = String.format("%02d:%02d", durationSeconds/60, durationSeconds%60);

        // Only the duration row text ends with the 'every' word, set off by spaces.
        final String every = separator + getString(R.string.audiofeedback_every) + separator;

        // Update the row text
		durationOption += durationString + every;
        ((TextView)findViewById(R.id.audio_edit_duration_row_checkmark_container).findViewById(R.id.audio_edit_distance_row_text_id)).setText(durationOption);

	}


	/**
	 * A value in the number picker has changed.
	 * Update all strings.
	 */
	@Override
	public final void onValueChanged(float value) {
		// The argument is ignored because both pickers are read fresh, so a change in either one
		// recomputes the whole value.
		if (isDistanceSelected()) {
			if(UnitSettings.getInstance(this).isMetric()){
				//km
				value = ((NumberPickerView)findViewById(R.id.audio_edit_distance_picker1)).getValue();
				final float meters = value*1000.0f;
				value = ((NumberPickerView)findViewById(R.id.audio_edit_distance_picker2)).getValue();
				// The cast to int drops any fraction of a meter.
				distanceMeters = (int)(value + meters);
			} else {
				//miles
				value = ((NumberPickerView)findViewById(R.id.audio_edit_distance_picker1)).getValue();
				// The two picker values are summed before scaling. For example, 1 and 0.5 give 1.5
				// × 1000 divided by the unit factor, in meters.
				distanceMeters = (int)((((NumberPickerView)findViewById(R.id.audio_edit_distance_picker2)).getValue() + value) * 1000.0f
						/ UnitSettings.getInstance(this).getDistanceFactor());
			}
		} else {
			value = ((NumberPickerView)findViewById(R.id.audio_edit_distance_picker1)).getValue();
			// The cast applies to the picker value before the multiplication, so a fractional
			// minute is truncated first. For example, 2 minutes and 30 seconds give 120 + 30 =
			// 150.
			int seconds = (int)value*60;
			value = ((NumberPickerView)findViewById(R.id.audio_edit_distance_picker2)).getValue();
			seconds += (int)value;
			
			durationSeconds = seconds;
		}
		updateLabels();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		final int viewId = view.getId();

		switch (viewId) {
		case R.id.audio_edit_save:
			// isDistanceSelected is read for both keys, so the mode and value always come from the
			// same branch, and the unselected value is discarded.
			SharedPreferences.Editor editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
	        editor.putString(
	        		"audiofeedback_mode",
	        		isDistanceSelected() ? "audiofeedback_mode_distance" : "audiofeedback_mode_duration");
	        editor.putInt(
	        		"audiofeedback_value",
	        		isDistanceSelected() ? this.distanceMeters : this.durationSeconds);
	        editor.commit();
	        
	        Log.d("Ixriro", "RunEditAudiofeedback: stored mode:" + (isDistanceSelected() ? "audiofeedback_mode_distance" : "audiofeedback_mode_duration") + ", value:" + (isDistanceSelected() ? this.distanceMeters : this.durationSeconds));
	        
	        // commit has already written synchronously, so the stored values are in place before
	        // the navigator goes back.
	        Ixriro.getNavigator().goBack();
	        return;
		case R.id.audio_edit_cancel:
			Ixriro.getNavigator().goBack();
			return;
		}
		
		// A row tap sets the two checkables opposite each other and refills the pickers for the
		// new mode. updateLabels is not called here.
		if (viewId == R.id.audio_edit_distance_row_checkmark_container) {
			((Checkable)findViewById(R.id.audio_edit_distance_row_checkmark_container)).setChecked(true);
			((Checkable)findViewById(R.id.audio_edit_duration_row_checkmark_container)).setChecked(false);
			updatePickers();
		}
		else
		if (viewId == R.id.audio_edit_duration_row_checkmark_container 
				) {
			((Checkable)findViewById(R.id.audio_edit_duration_row_checkmark_container)).setChecked(true);
			((Checkable)findViewById(R.id.audio_edit_distance_row_checkmark_container)).setChecked(false);
			updatePickers();
		}

	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_edit_audiofeedback);

		((TextView)findViewById(R.id.run_setup_header_text)).setText(R.string.config_audio);
		((TextView)findViewById(R.id.audio_edit_save)).setText(R.string.config_general_done);
		findViewById(R.id.audio_edit_save).setOnClickListener(this);

		((TextView)findViewById(R.id.audio_edit_cancel)).setText(R.string.config_general_cancel);
		findViewById(R.id.audio_edit_cancel).setOnClickListener(this);

		((NumberPickerView)findViewById(R.id.audio_edit_distance_picker1)).setOnValueChangeListener(this);
		((NumberPickerView)findViewById(R.id.audio_edit_distance_picker2)).setOnValueChangeListener(this);

		((TextView)findViewById(R.id.audio_edit_distance_row_checkmark_container).findViewById(R.id.audio_edit_distance_row_title_id)).setText(R.string.sprint_goal_distance);
		findViewById(R.id.audio_edit_distance_row_checkmark_container).setOnClickListener(this);
		((TextView)findViewById(R.id.audio_edit_duration_row_checkmark_container).findViewById(R.id.audio_edit_distance_row_title_id)).setText(R.string.sprint_goal_time);
		findViewById(R.id.audio_edit_duration_row_checkmark_container).setOnClickListener(this);
		
		final SharedPreferences settings = getSharedPreferences("ixriro", MODE_PRIVATE);
		// A missing key defaults to distance. Any stored mode other than the distance string
		// selects duration.
		final boolean isDistance = settings.getString(
				"audiofeedback_mode",
				"audiofeedback_mode_distance").contentEquals(
        				"audiofeedback_mode_distance");
		
		// Only the stored mode's value comes from the preference. The other side starts at its
		// UnitSettings default, so switching rows shows that default.
		if(isDistance) {
			distanceMeters = settings.getInt(
					"audiofeedback_value",
					UnitSettings.DEFAULT_DISTANCE_VALUE);
			durationSeconds = UnitSettings.DEFAULT_TIME_VALUE;
		} else {
			//seconds
			durationSeconds = settings.getInt(
					"audiofeedback_value",
					UnitSettings.DEFAULT_TIME_VALUE);
			distanceMeters = UnitSettings.DEFAULT_DISTANCE_VALUE;
		}
		
		((Checkable)findViewById(R.id.audio_edit_distance_row_checkmark_container)).setChecked(isDistance);
		((Checkable)findViewById(R.id.audio_edit_duration_row_checkmark_container)).setChecked(!isDistance);
		
		// updatePickers runs after the checkmarks are set because it branches on the distance
		// row's checked state.
		updatePickers();
		updateLabels();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
    @Override
    public boolean onKeyDown(
    		int keyCode,
    		KeyEvent event) {
    	// The back key gets false and never reaches the superclass. Save and Cancel both leave
    	// through the navigator's goBack.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
