/*
 * Lets the user correct a workout's distance with two number pickers. onCreate reads the stored
 * meters, converts them to the shown unit and splits them into a whole and a fractional picker
 * value. Each picker change recomputes distance in kilometers and the label. Save writes whole
 * meters back and notifies the workout URI so the observing result screen reloads; cancel just
 * goes back.
 */
package se.ixriro.controllers.results;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.text.NumberFormat;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.UnitSettings;
import se.ixriro.widgets.NumberPickerView;
import se.ixriro.widgets.ValueCallback;

public class ResultEditDistanceActivity extends Activity implements View.OnClickListener, ValueCallback {
		
	private Uri workoutUri;
	/**
	 * Held in kilometers; it is multiplied by the distance factor only for display.
	 */
	private float distance;
	
	private void updateDistanceText() {
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(1);
		format.setMinimumFractionDigits(1);
		format.setMinimumIntegerDigits(1);
						
		// One decimal in the shown unit: 5.5 km with a factor of 1 gives "5.5" plus the unit
		// string.
		String distanceText = format.format(distance * UnitSettings.getInstance(this).getDistanceFactor()) + getResources().getString(UnitSettings.getInstance(this).getDistanceUnitResId());
		TextView view = (TextView)findViewById(R.id.NewDistanceTextView);
		view.setText(distanceText);		
	}
	
	@Override
    public final void onValueChanged(float value) {    
    	// The passed value is ignored; both pickers are read each time, so either picker's change
    	// yields the full distance.
    	if(UnitSettings.getInstance(this).isMetric()) {
    		float wholekm = ((NumberPickerView)findViewById(R.id.NumberPickerView1)).getValue();
    		float fracm = ((NumberPickerView)findViewById(R.id.NumberPickerView2)).getValue();
    		
    		// The second picker holds meters: 5 and 300 give 5.3 km.
    		distance = wholekm + 0.001f * fracm;
    	} else {
    		float wholemiles = ((NumberPickerView)findViewById(R.id.NumberPickerView1)).getValue();
    		float fracmiles = ((NumberPickerView)findViewById(R.id.NumberPickerView2)).getValue();
    		
    		// The second picker holds tenths of a mile directly, so 3 and 0.4 give 3.4 miles.
    		// Dividing by the factor turns that back into kilometers.
    		distance = (wholemiles + fracmiles) / UnitSettings.getInstance(this).getDistanceFactor();
    	}
		updateDistanceText();
    }

	/** Called when the button is clicked. */
	@Override
	public void onClick(View view) { 
	    ContentValues values;

	    switch(view.getId()) {
	    case R.id.CellButton:
	    	values = new ContentValues();
	    	// Kilometers become whole meters, truncated by the cast: 5.5 km is stored as 5500.
	    	values.put("distance", (int)(1000.0f * distance));
	    	getContentResolver().update(workoutUri, values, null, null);
	    	// Notifying workoutUri wakes the result screen's WorkoutObserver, which reloads the
	    	// new distance.
	    	getContentResolver().notifyChange(workoutUri, null);
	      	Ixriro.getNavigator().goBack();
	    	break;	
	    // In this layout CellEditButton is the cancel button; nothing is written.
	    case R.id.CellEditButton:
	    	Ixriro.getNavigator().goBack();
	    	break;
	    default:
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        setContentView(R.layout.result_edit_distance);
        
        Intent intent = getIntent();
    	
        ((TextView)findViewById(R.id.CellTextView)).setText(R.string.result_set_distance);    	
        ((TextView)findViewById(R.id.CellButton)).setText(R.string.result_save);
        findViewById(R.id.CellButton).setOnClickListener(this);
        ((TextView)findViewById(R.id.CellEditButton)).setText(R.string.result_cancel);
        findViewById(R.id.CellEditButton).setOnClickListener(this);
        
    	workoutUri = intent.getParcelableExtra("runningworkout_uri");        		    
    	
		String[] projection = { "date", "distance", "duration", "remote_id",
				"strftime('%Y', date/1000, 'unixepoch') as year", "strftime('%m', date/1000, 'unixepoch') as month" };
    	// If no row comes back, distance stays 0 and the pickers start at zero.
    	Cursor cursor = managedQuery(workoutUri, projection, null, null, null);
    	if(cursor != null && cursor.moveToFirst()) {
    		int d = cursor.getInt(cursor.getColumnIndex("distance"));
    		// kept in kilometers, like the values set from the pickers
    		distance = d / 1000.0f;
    	}
    	// Distance converted to the shown unit before it is split for the pickers.
    	float shownDistance = distance * UnitSettings.getInstance(this).getDistanceFactor();
		
    	float integerPart;
    	float decimalPart;
    	
    	if(UnitSettings.getInstance(this).isMetric()) {    		
    		// The distance is rounded to tenths, then split into kilometers and meters: 5.26 km
    		// gives 53, then 5 and 300, and 5.97 km gives 60, then 6 and 0.
    		integerPart = Math.round(shownDistance * 10) / 10;
    		decimalPart = Math.round(shownDistance * 10) % 10 * 100;
    		
    		((NumberPickerView)findViewById(R.id.NumberPickerView1)).setRange(999, 1);
    		((NumberPickerView)findViewById(R.id.NumberPickerView1)).setLabel("kilometers");
    		((NumberPickerView)findViewById(R.id.NumberPickerView2)).setRange(900, 100);
    		((NumberPickerView)findViewById(R.id.NumberPickerView2)).setLabel("meters");
    	} else {    		
    		// Whole miles and the remainder, e.g. 3.45 gives 3 and about 0.45.
    		integerPart = (int)shownDistance;
    		decimalPart = (shownDistance % 1);
    		
    		((NumberPickerView)findViewById(R.id.NumberPickerView1)).setRange(999, 1);
    		((NumberPickerView)findViewById(R.id.NumberPickerView1)).setLabel("miles");
    		((NumberPickerView)findViewById(R.id.NumberPickerView2)).setRange(0.9f, 0.1f);
    		((NumberPickerView)findViewById(R.id.NumberPickerView2)).setLabel("miles");
    	}
    	
		((NumberPickerView)findViewById(R.id.NumberPickerView1)).setValue(integerPart);
		((NumberPickerView)findViewById(R.id.NumberPickerView2)).setValue(decimalPart);
		((NumberPickerView)findViewById(R.id.NumberPickerView1)).setOnValueChangeListener(this);
		((NumberPickerView)findViewById(R.id.NumberPickerView2)).setOnValueChangeListener(this);
		
		((TextView)findViewById(R.id.ResultsSetDistanceTextView)).setText(R.string.result_set_distance);
        
		// The label first shows the stored distance. The pickers' listeners were attached after
		// their setValue calls, so those calls did not overwrite distance with the rounded picker
		// values.
		this.updateDistanceText();    		                	             		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is reported as unhandled without calling super, so the editor does not finish
			// itself on Back.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);			
		}
	}	
}
